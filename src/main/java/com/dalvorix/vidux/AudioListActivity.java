/*
 * Lists the audio files returned by MediaScanner in a searchable, sortable list or two-column
 * grid, and returns the user's pick to the caller. onCreate reads the multi-select flag, wires the
 * toolbar buttons, then loads once audio permission is available, either at once or from the
 * permission callback. load fetches items on a background thread and hands them to applyFilters on
 * the UI thread, which rebuilds filteredItems from allItems by the search query, then sorts,
 * recounts, switches the empty state and refreshes the adapter. The adapter binds rows from
 * filteredItems: in single mode a row tap returns one path, in multi mode taps toggle each item's
 * selected flag and Done returns every selected path.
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Audio file list activity.
 * Multi-select, search, sorting and grid/list view support.
 */
public class AudioListActivity extends AppCompatActivity {
    
    // Result keys
    public static final String EXTRA_MULTI_SELECT = "multi_select";
    /**
     * Carries an ArrayList of paths back to the caller in multi-select mode.
     */
    public static final String EXTRA_SELECTED_PATHS = "selected_paths";
    /**
     * Carries one path string back to the caller in single-select mode.
     */
    public static final String EXTRA_SELECTED_PATH = "selected_path";
    
    private RecyclerView recyclerView;
    private EditText etSearch;
    private FrameLayout layoutSearch;
    private LinearLayout layoutEmpty;
    private TextView tvEmpty, tvTitle, tvCount;
    private TextView btnDone, btnSort, btnViewToggle, btnSearch, btnClearSearch;
    
    private AAdapter adapter;
    /**
     * Every loaded item, replaced as a whole by load; filteredItems is the shown subset, always
     * rebuilt from allItems, and the adapter reads its positions from it, so both change only on
     * the UI thread.
     */
    private List<MediaScanner.MediaItem> allItems = new ArrayList<>();
    private List<MediaScanner.MediaItem> filteredItems = new ArrayList<>();
    
    private boolean multiSelect = false;
    private boolean isGridView = false;
    /**
     * The codes are also the indexes of the options in showSortDialog, so the two orders must stay
     * matched.
     */
    private int sortMode = 0; // 0=newest, 1=oldest, 2=name A-Z, 3=name Z-A, 4=size, 5=duration
    private String searchQuery = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdgeHelper.setup(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.medialist_pro);
        EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content));

        Intent intent = getIntent();
        // Single-select is the default when the caller sends no flag, as AudioTrimActivity does.
        multiSelect = intent.getBooleanExtra(EXTRA_MULTI_SELECT, false);
        
        // Find views
        recyclerView = findViewById(R.id.recyclerView);
        etSearch = findViewById(R.id.etSearch);
        layoutSearch = findViewById(R.id.layoutSearch);
        layoutEmpty = findViewById(R.id.layoutEmpty);
        tvEmpty = findViewById(R.id.tvEmpty);
        tvTitle = findViewById(R.id.tvTitle);
        tvCount = findViewById(R.id.tvCount);
        btnDone = findViewById(R.id.btnDone);
        btnSort = findViewById(R.id.btnSort);
        btnViewToggle = findViewById(R.id.btnViewToggle);
        btnSearch = findViewById(R.id.btnSearch);
        btnClearSearch = findViewById(R.id.btnClearSearch);
        
        // Update title
        tvTitle.setText(multiSelect ? "Select Audio Files" : "Select Audio");
        etSearch.setHint("Search audio...");
        
        // Show done button only in multi-select mode
        btnDone.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
        
        // Back button
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        
        // Done button
        btnDone.setOnClickListener(v -> {
            ArrayList<String> selected = new ArrayList<>();
            // Items in the current filtered list come first, in their shown order, then selected
            // items that the active search hides.
            for (MediaScanner.MediaItem item : filteredItems) {
                if (item.selected && item.path != null) selected.add(item.path);
            }
            // The contains check keeps paths already added by the first loop from being added
            // twice; each check scans filteredItems, so the cost grows with the product of both
            // list sizes.
            for (MediaScanner.MediaItem item : allItems) if (item.selected && item.path != null && !filteredItems.contains(item)) selected.add(item.path);
            Intent result = new Intent();
            result.putStringArrayListExtra(EXTRA_SELECTED_PATHS, selected);
            setResult(RESULT_OK, result);
            finish();
        });

        // Search toggle
        btnSearch.setOnClickListener(v -> toggleSearch());
        // Clearing the text already refilters through the watcher; toggleSearch then hides the
        // search bar if it is shown.
        btnClearSearch.setOnClickListener(v -> {
            etSearch.setText("");
            toggleSearch();
        });
        
        // Search text change
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // The query is trimmed and lowercased once here so applyFilters can match it
                // against lowercased names, e.g. "  Song " matches "My song.mp3".
                searchQuery = s.toString().trim().toLowerCase();
                applyFilters();
            }
        });
        
        // Sort button
        btnSort.setOnClickListener(v -> showSortDialog());
        
        // View toggle (grid/list)
        btnViewToggle.setOnClickListener(v -> toggleView());
        
        // Setup list
        setListLayout();
        
        // Load data
        if (MediaScanner.hasAudioPermission(this)) {
            // Otherwise the empty message stays until onRequestPermissionsResult calls load.
            load();
        } else if (PermissionHelper.checkAndRequest(this)) {
            load();
        } else {
            showEmpty("Storage permission required");
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Only PermissionHelper's request code is handled; results of any other permission request
        // are ignored and the empty message stays. Audio access alone is enough to load.
        if (requestCode == PermissionHelper.RC && MediaScanner.hasAudioPermission(this)) {
            load();
        }
    }
    
    private void load() {
        // The loading message stays until applyFilters runs checkEmptyState with the loaded items.
        showEmpty("Loading...");
        new Thread(() -> {
            // Runs off the UI thread; the result is assigned only inside runOnUiThread so the
            // adapter never sees the lists change under it.
            List<MediaScanner.MediaItem> items = MediaScanner.getAudioFiles(this);
            runOnUiThread(() -> {
                allItems = items;
                // A separate list is needed: applyFilters clears filteredItems and then iterates
                // allItems, so sharing one list would empty allItems.
                filteredItems = new ArrayList<>(allItems);
                applyFilters();
            });
        }).start();
    }
    
    private void toggleSearch() {
        if (layoutSearch.getVisibility() == View.VISIBLE) {
            layoutSearch.setVisibility(View.GONE);
            // setText below fires the watcher, which refilters as well, so the list is filtered
            // twice here.
            searchQuery = "";
            etSearch.setText("");
            applyFilters();
        } else {
            layoutSearch.setVisibility(View.VISIBLE);
            etSearch.requestFocus();
        }
    }
    
    private void applyFilters() {
        // Cleared in place so the adapter keeps reading the same list object.
        filteredItems.clear();
        
        for (MediaScanner.MediaItem item : allItems) {
            boolean matchesSearch = searchQuery.isEmpty() || 
                (item.name != null && item.name.toLowerCase().contains(searchQuery));
            
            if (matchesSearch) {
                filteredItems.add(item);
            }
        }
        
        applySorting();
        updateCount();
        checkEmptyState();
        // The adapter is null until checkEmptyState first sees a non-empty result and creates it,
        // so that first fill needs no notify.
        if (adapter != null) adapter.notifyDataSetChanged();
    }
    
    private void applySorting() {
        switch (sortMode) {
            // Modes 0 and 1 keep or reverse the order MediaScanner returned; no date comparison
            // happens here.
            case 0: break; // Newest (default)
            case 1: Collections.reverse(filteredItems); break; // Oldest
            // String.valueOf turns a null name into "null", so the comparator never throws and
            // such items sort as that word.
            case 2: Collections.sort(filteredItems, (a, b) -> String.valueOf(a.name).compareToIgnoreCase(String.valueOf(b.name))); break;
            case 3: Collections.sort(filteredItems, (a, b) -> String.valueOf(b.name).compareToIgnoreCase(String.valueOf(a.name))); break;
            // Descending, largest first; Collections.sort is stable, so equal sizes keep their
            // filtered order.
            case 4: Collections.sort(filteredItems, (a, b) -> Long.compare(b.size, a.size)); break;
            case 5: Collections.sort(filteredItems, (a, b) -> Long.compare(b.duration, a.duration)); break;
        }
    }
    
    private void updateCount() {
        int count = filteredItems.size();
        // One item gives "1 audio file", zero or several give e.g. "0 audio files".
        tvCount.setText(count + " audio file" + (count != 1 ? "s" : ""));
    }
    
    private void checkEmptyState() {
        if (filteredItems.isEmpty()) {
            layoutEmpty.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            // The message shows the query as stored, trimmed and lowercased.
            if (!searchQuery.isEmpty()) {
                tvEmpty.setText("No results for \"" + searchQuery + "\"");
            } else if (allItems.isEmpty()) {
                tvEmpty.setText(getString(R.string.no_files));
            } else {
                tvEmpty.setText(getString(R.string.no_files));
            }
        } else {
            layoutEmpty.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // The adapter is created lazily the first time there is something to show.
            if (adapter == null) {
                adapter = new AAdapter();
                recyclerView.setAdapter(adapter);
            }
        }
    }
    
    private void showEmpty(String msg) {
        tvEmpty.setText(msg);
        layoutEmpty.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }
    
    private void showSortDialog() {
        String[] options = {"Newest First", "Oldest First", "Name (A-Z)", "Name (Z-A)", "Size (Largest)", "Duration (Longest)"};
        new MaterialAlertDialogBuilder(this)
            .setTitle("Sort By")
            .setSingleChoiceItems(options, sortMode, (d, which) -> {
                sortMode = which;
                applyFilters();
                d.dismiss();
            })
            .show();
    }
    
    private void toggleView() {
        isGridView = !isGridView;
        btnViewToggle.setText(isGridView ? "view_list" : "grid_view");
        // Clearing the pool and making a new adapter makes RecyclerView inflate fresh holders with
        // the layout for the new mode instead of reusing holders of the other layout.
        recyclerView.getRecycledViewPool().clear();
        adapter = new AAdapter();
        if (isGridView) {
            recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
        recyclerView.setAdapter(adapter);
    }
    
    private void setListLayout() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }
    
    // ==================== Adapter ====================
    
    class AAdapter extends RecyclerView.Adapter<AAdapter.VH> {
        
        @Override
        @NonNull
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The layout is fixed when a holder is created, so a holder stays tied to the mode it
            // was made in.
            int layout = isGridView ? R.layout.item_media_grid : R.layout.item_media;
            return new VH(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        }
        
        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            MediaScanner.MediaItem item = filteredItems.get(position);
            
            h.tvName.setText(item.name != null ? item.name : "Unknown");
            
            if (h.tvInfo != null) {
                h.tvInfo.setText(item.getFormattedDuration() + "  \u2022  " + item.getFormattedSize());
            }
            
            // Audio thumb icon
            h.imgThumb.setImageResource(android.R.drawable.ic_btn_speak_now);
            h.imgThumb.setScaleType(ImageView.ScaleType.CENTER);
            
            // Play icon visibility
            if (h.playIcon != null) h.playIcon.setVisibility(View.VISIBLE);
            
            // Selected state
            if (h.checkMark != null) {
                h.checkMark.setVisibility(item.selected ? View.VISIBLE : View.GONE);
            }
            
            // Tapping the thumbnail plays the file in PlayerActivity as audio and leaves selection
            // alone; taps elsewhere on the row select.
            h.imgThumb.setOnClickListener(v -> {
                if (item.path != null) {
                    Intent intent = new Intent(AudioListActivity.this, PlayerActivity.class);
                    intent.putExtra(PlayerActivity.EXTRA_PATH, item.path);
                    intent.putExtra(PlayerActivity.EXTRA_NAME, item.name);
                    intent.putExtra(PlayerActivity.EXTRA_IS_VIDEO, false);
                    startActivity(intent);
                }
            });
            
            h.itemView.setOnClickListener(v -> {
                if (multiSelect) {
                    // The flag lives on the MediaItem shared by allItems and filteredItems, so it
                    // survives refiltering and re-sorting.
                    item.selected = !item.selected;
                    // Other rows are unaffected, but the whole list is redrawn. The count includes
                    // selected items that the search hides, since Done returns them too.
                    notifyDataSetChanged();
                    int c = 0;
                    for (MediaScanner.MediaItem i : allItems) if (i.selected) c++;
                    // E.g. two selected items give "Done (2)" and an enabled button; deselecting
                    // all disables it.
                    btnDone.setText("Done (" + c + ")");
                    btnDone.setEnabled(c > 0);
                } else {
                    Intent result = new Intent();
                    // Single mode returns just the tapped item's path and closes.
                    result.putExtra(EXTRA_SELECTED_PATH, item.path);
                    setResult(RESULT_OK, result);
                    finish();
                }
            });
        }
        
        @Override
        public int getItemCount() {
            return filteredItems.size();
        }
        
        @Override
        public int getItemViewType(int position) {
            // Grid rows report type 1 and list rows type 0, so RecyclerView keeps holders of the
            // two layouts apart.
            return isGridView ? 1 : 0;
        }
        
        /**
         * Fields are null when the inflated layout lacks that view; binding checks tvInfo,
         * playIcon and checkMark before use.
         */
        class VH extends RecyclerView.ViewHolder {
            ImageView imgThumb, playIcon;
            TextView tvName, tvInfo;
            View checkMark;
            
            VH(View v) {
                super(v);
                imgThumb = v.findViewById(R.id.imgThumb);
                playIcon = v.findViewById(R.id.playIcon);
                tvName = v.findViewById(R.id.tvMediaName);
                tvInfo = v.findViewById(R.id.tvMediaInfo);
                checkMark = v.findViewById(R.id.checkMark);
            }
        }
    }
}
