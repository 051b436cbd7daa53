/*
 * Lets the user pick one or several videos from the device and returns their file paths to the
 * calling activity as a result. Videos are scanned on a background thread and stored in allItems.
 * Each change of search text, sort mode or data rebuilds filteredItems through applyFilters, which
 * also refreshes the count, the empty view and the adapter. The nested adapter reads filteredItems
 * and the isGridView flag, so toggleView swaps the layout manager and adapter together. The
 * multi_select extra decides whether the first row tap finishes with one path or taps toggle
 * selections until Done returns a path list.
 */
package com.dalvorix.vidux;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvorix.vidux.MediaScanner.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoListActivity extends AppCompatActivity {

    /**
     * Result extra holding a single path, set when a row is tapped in single-select mode; its
     * value is null if the tapped item has no path.
     */
    public static final String EXTRA_SELECTED_PATH  = "selected_path";
    /**
     * Result extra holding an ArrayList of paths, set only by returnSelected, which only the
     * multi-select Done button reaches.
     */
    public static final String EXTRA_SELECTED_PATHS = "selected_paths";
    /**
     * Boolean input extra; when it is absent the activity runs in single-select mode and the Done
     * button stays hidden.
     */
    public static final String EXTRA_MULTI_SELECT   = "multi_select";

    private RecyclerView         recyclerView;
    private EditText             etSearch;
    private FrameLayout          layoutSearch;
    private LinearLayout         layoutEmpty;
    private TextView             tvEmpty, tvTitle, tvCount, btnDone, btnSort, btnViewToggle;
    private TextView             btnSearch, btnClearSearch;
    private VAdapter             adapter;

    /**
     * Full scan result, replaced as a whole when a scan finishes; selection state lives in each
     * MediaItem's selected flag, so it survives filtering and sorting.
     */
    private List<MediaItem>      allItems      = new ArrayList<>();
    /**
     * Visible subset in display order and the list the adapter indexes by position; applyFilters
     * clears and refills it in place on each call.
     */
    private List<MediaItem>      filteredItems = new ArrayList<>();
    private boolean              multiSelect   = false;
    private boolean              isGridView    = false;
    /**
     * Index into the sort dialog's labels, 0 to 5; any other value leaves the filtered order
     * unchanged.
     */
    private int                  sortMode      = 0;
    /**
     * Lowercased, trimmed search text; an empty string means no name filter.
     */
    private String               searchQuery   = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdgeHelper.setup(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.medialist_pro);
        EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content));

        Intent intent   = getIntent();
        multiSelect     = intent.getBooleanExtra(EXTRA_MULTI_SELECT, false);

        // ── Bind views ──────────────────────────────────────────
        recyclerView    = findViewById(R.id.recyclerView);
        etSearch        = findViewById(R.id.etSearch);
        layoutSearch    = findViewById(R.id.layoutSearch);
        layoutEmpty     = findViewById(R.id.layoutEmpty);
        tvEmpty         = findViewById(R.id.tvEmpty);
        tvTitle         = findViewById(R.id.tvTitle);
        tvCount         = findViewById(R.id.tvCount);
        btnDone         = findViewById(R.id.btnDone);
        btnSort         = findViewById(R.id.btnSort);
        btnViewToggle   = findViewById(R.id.btnViewToggle);
        btnSearch       = findViewById(R.id.btnSearch);
        btnClearSearch  = findViewById(R.id.btnClearSearch);

        // ── Setup UI ────────────────────────────────────────────
        tvTitle.setText(multiSelect ? "Select Videos" : "Select Video");
        etSearch.setHint("Search videos...");
        btnDone.setVisibility(multiSelect ? View.VISIBLE : View.GONE);

        // ── Listeners ───────────────────────────────────────────
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnDone.setOnClickListener(v -> returnSelected());

        btnSearch.setOnClickListener(v -> toggleSearch());
        // Clearing the text fires the watcher, which refilters; toggleSearch then hides the
        // visible panel and clears and refilters once more.
        btnClearSearch.setOnClickListener(v -> { etSearch.setText(""); toggleSearch(); });

        etSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Each edit refilters the whole list; for example, typing "  Clip " keeps only
                // names containing "clip" in any case.
                searchQuery = s.toString().trim().toLowerCase();
                applyFilters();
            }
        });

        btnSort.setOnClickListener(v -> showSortDialog());
        btnViewToggle.setOnClickListener(v -> toggleView());

        // The list layout is installed up front so the RecyclerView has a layout manager before
        // checkEmptyState first attaches an adapter.
        setListLayout();

        // ── Load videos ─────────────────────────────────────────
        if (MediaScanner.hasPermission(this)) {
            loadVideos();
        } else if (PermissionHelper.checkAndRequest(this)) {
            loadVideos();
        } else {
            showEmpty("Storage permission required");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only PermissionHelper's request code with every permission granted triggers a scan; a
        // denial leaves the "Storage permission required" message in place.
        if (requestCode == PermissionHelper.RC && PermissionHelper.allGranted(grantResults)) {
            loadVideos();
        }
    }

    private void loadVideos() {
        // Placeholder shown while the scan runs; applyFilters replaces it once results arrive.
        showEmpty("Loading...");
        // The scan runs off the main thread, and its results are handed back through runOnUiThread
        // so allItems and the views are changed only on the UI thread.
        new Thread(() -> {
            List<MediaItem> items = MediaScanner.getVideos(this);
            runOnUiThread(() -> {
                allItems = items;
                filteredItems = new ArrayList<>(allItems);
                // The current query and sort mode are applied to the fresh data, so a search typed
                // during loading still takes effect.
                applyFilters();
            });
        }).start();
    }

    /**
     * Closing the panel also discards the query and restores the full list; opening it only shows
     * and focuses the field.
     */
    private void toggleSearch() {
        if (layoutSearch.getVisibility() == View.VISIBLE) {
            layoutSearch.setVisibility(View.GONE);
            searchQuery = "";
            etSearch.setText("");
            applyFilters();
        } else {
            layoutSearch.setVisibility(View.VISIBLE);
            etSearch.requestFocus();
        }
    }

    /**
     * Rebuilds filteredItems from allItems in scanner order, then sorts and refreshes the count,
     * the empty state and the rows. An item with a null name never matches a non-empty query; for
     * example, query "cat" keeps "MyCat.mp4" but drops a nameless item.
     */
    private void applyFilters() {
        filteredItems.clear();
        for (MediaItem item : allItems) {
            if (!searchQuery.isEmpty() && !(item.name != null && item.name.toLowerCase().contains(searchQuery)))
                continue;
            filteredItems.add(item);
        }
        applySorting();
        updateCount();
        checkEmptyState();
        // The adapter stays null until the first non-empty result, when checkEmptyState creates
        // it.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Sorts filteredItems in place. Case 1 reverses the scanner order instead of sorting by a
     * date. The name sorts go through String.valueOf, so a null name sorts as the text "null".
     * Size and duration sort largest first.
     */
    private void applySorting() {
        switch (sortMode) {
            case 0: break; // newest (default order)
            case 1: Collections.reverse(filteredItems); break; // oldest
            case 2: Collections.sort(filteredItems, (a, b) -> String.valueOf(a.name).compareToIgnoreCase(String.valueOf(b.name))); break;
            case 3: Collections.sort(filteredItems, (a, b) -> String.valueOf(b.name).compareToIgnoreCase(String.valueOf(a.name))); break;
            case 4: Collections.sort(filteredItems, (a, b) -> Long.compare(b.size, a.size)); break;
            case 5: Collections.sort(filteredItems, (a, b) -> Long.compare(b.duration, a.duration)); break;
        }
    }

    private void updateCount() {
        // For example, 1 gives "1 video", while 0 and 2 give "0 videos" and "2 videos".
        tvCount.setText(filteredItems.size() + " video" + (filteredItems.size() != 1 ? "s" : ""));
    }

    /**
     * Also creates and attaches the adapter the first time there is something to show; with an
     * active query, the empty message quotes that query instead of the generic string.
     */
    private void checkEmptyState() {
        if (filteredItems.isEmpty()) {
            layoutEmpty.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            if (!searchQuery.isEmpty()) tvEmpty.setText("No results for \"" + searchQuery + "\"");
            else tvEmpty.setText(getString(R.string.no_files));
        } else {
            layoutEmpty.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            if (adapter == null) { adapter = new VAdapter(); recyclerView.setAdapter(adapter); }
        }
    }

    /**
     * Used for the loading and permission states; unlike checkEmptyState it leaves the adapter and
     * the count untouched.
     */
    private void showEmpty(String msg) {
        tvEmpty.setText(msg);
        layoutEmpty.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Items in the current filtered view come first, in their shown order, then selections hidden
     * by an active search. Items with a null path are skipped, and the list may be empty.
     */
    private void returnSelected() {
        ArrayList<String> paths = new ArrayList<>();
        for (MediaItem item : filteredItems) {
            if (item.selected && item.path != null) paths.add(item.path);
        }
        for (MediaItem item : allItems) if (item.selected && item.path != null && !filteredItems.contains(item)) paths.add(item.path);
        Intent result = new Intent();
        result.putStringArrayListExtra(EXTRA_SELECTED_PATHS, paths);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Picking an entry stores its index as sortMode, so the label order must match the case
     * numbers in applySorting.
     */
    private void showSortDialog() {
        String[] sorts = {"Newest First", "Oldest First", "Name (A-Z)", "Name (Z-A)", "Size (Largest)", "Duration (Longest)"};
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitle("Sort By")
            .setSingleChoiceItems(sorts, sortMode, (d, w) -> { sortMode = w; applyFilters(); d.dismiss(); })
            .show();
    }

    /**
     * A fresh adapter and a cleared view pool keep holders inflated for the old layout from being
     * reused; getItemViewType also returns a different type per mode.
     */
    private void toggleView() {
        isGridView = !isGridView;
        // The button text names the mode a tap would switch to.
        btnViewToggle.setText(isGridView ? "view_list" : "grid_view");
        recyclerView.getRecycledViewPool().clear();
        adapter = new VAdapter();
        if (isGridView) recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        else setListLayout();
        recyclerView.setAdapter(adapter);
    }

    private void setListLayout() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    // ── Adapter ─────────────────────────────────────────────────────
    class VAdapter extends RecyclerView.Adapter<VAdapter.VH> {
        @Override
        public int getItemViewType(int position) {
            return isGridView ? 1 : 0;
        }

        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
            int layoutRes = isGridView ? R.layout.item_media_grid : R.layout.item_media;
            return new VH(LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int pos) {
            MediaItem item = filteredItems.get(pos);
            h.tvName.setText(item.name != null ? item.name : "Unknown");
            // The info line appears only in layouts that include tvMediaInfo; unsupported items
            // are dimmed and marked, and alpha is reset otherwise because views are recycled
            // between items.
            if (h.tvInfo != null) {
                String info = item.getFormattedDuration() + "  •  " + item.getFormattedSize();
                if (!item.supported) { info += "  •  ⚠"; h.itemView.setAlpha(0.5f); }
                else h.itemView.setAlpha(1f);
                h.tvInfo.setText(info);
            }

            // Load video thumbnail (Android 10+ MediaStore thumbnail)
            int thumbSize = isGridView ? 200 : 120;
            try {
                android.graphics.Bitmap thumb = getContentResolver().loadThumbnail(
                    item.contentUri,
                    new android.util.Size(thumbSize, thumbSize),
                    new android.os.CancellationSignal()
                );
                h.imgThumb.setImageBitmap(thumb);
                h.imgThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } catch (Exception e) {
                h.imgThumb.setImageResource(android.R.drawable.ic_media_play);
                h.imgThumb.setScaleType(ImageView.ScaleType.CENTER);
            }

            // Play icon overlay on thumbnail
            if (h.playIcon != null) {
                h.playIcon.setVisibility(View.VISIBLE);
            }

            // Visibility is set in both directions because a recycled holder may still show a
            // previous item's mark.
            if (h.checkMark != null) h.checkMark.setVisibility(item.selected ? View.VISIBLE : View.GONE);

            // Thumbnail click → preview video
            h.imgThumb.setOnClickListener(v -> {
                // An item without a path opens no preview.
                if (item.path != null) {
                    Intent previewIntent = new Intent(VideoListActivity.this, PlayerActivity.class);
                    previewIntent.putExtra(PlayerActivity.EXTRA_PATH, item.path);
                    previewIntent.putExtra(PlayerActivity.EXTRA_NAME, item.name);
                    previewIntent.putExtra(PlayerActivity.EXTRA_IS_VIDEO, true);
                    startActivity(previewIntent);
                }
            });

            // Row click → select
            h.itemView.setOnClickListener(v -> {
                // Unsupported formats can't be selected in either mode; the tap only shows a
                // toast.
                if (!item.supported) {
                    Toast.makeText(VideoListActivity.this, "Format not supported", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (multiSelect) {
                    item.selected = !item.selected;
                    // Every row is rebound to refresh the check marks. The count is then
                    // recomputed over all items, hidden ones included, and Done is enabled only
                    // when at least one item is selected.
                    notifyDataSetChanged();
                    int count = 0;
                    for (MediaItem x : allItems) if (x.selected) count++;
                    btnDone.setText("Done (" + count + ")");
                    btnDone.setEnabled(count > 0);
                } else {
                    Intent result = new Intent();
                    // Single-select returns at once with this one path, which may be null.
                    result.putExtra(EXTRA_SELECTED_PATH, item.path);
                    setResult(RESULT_OK, result);
                    finish();
                }
            });
        }

        @Override public int getItemCount() { return filteredItems.size(); }

        /**
         * Caches the row views; playIcon, tvInfo and checkMark are null when the inflated layout
         * lacks them, which is why onBindViewHolder checks them.
         */
        class VH extends RecyclerView.ViewHolder {
            ImageView imgThumb, playIcon;
            TextView tvName, tvInfo;
            View checkMark;
            VH(View v) {
                super(v);
                imgThumb  = v.findViewById(R.id.imgThumb);
                playIcon  = v.findViewById(R.id.playIcon);
                tvName    = v.findViewById(R.id.tvMediaName);
                tvInfo    = v.findViewById(R.id.tvMediaInfo);
                checkMark = v.findViewById(R.id.checkMark);
            }
        }
    }
}
