/*
 * Lists the app's output files from three public media folders and an app cache folder, and lets
 * the user filter by type, search, sort, play, share, rename and delete them. loadFiles rebuilds
 * allFiles on create and on every resume, then calls applyFilters, which derives filteredFiles
 * from allFiles using currentTab and searchQuery, sorts it by currentSort and refreshes the count
 * label, empty state and adapter. The adapter reads filteredFiles and isGridView straight from the
 * activity, so any change to either must be followed by an adapter notification. Rename and delete
 * patch both lists in place instead of rescanning storage.
 */
package com.dalvorix.vidux;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OutputManagerActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private LinearLayout layoutEmpty;
    private TextView tvEmpty, tvFileCount;
    private TextView tabAll, tabVideo, tabAudio;
    private TextView btnSearch, btnSort, btnViewToggle;
    private FrameLayout layoutSearch;
    private EditText etSearch;
    private TextView btnClearSearch;
    private OutputAdapter adapter;

    /**
     * allFiles holds every scanned file; filteredFiles is the visible subset the adapter indexes
     * by position, rebuilt by applyFilters and edited in place by rename and delete.
     */
    private List<File> allFiles = new ArrayList<>();
    private List<File> filteredFiles = new ArrayList<>();
    /**
     * One of "all", "video" or "audio"; only the last two remove anything in applyFilters.
     */
    private String currentTab = "all";
    /**
     * The index also matches the order of the options in showSortDialog, which passes it as the
     * checked item.
     */
    private int currentSort = 0; // 0=newest, 1=oldest, 2=name A-Z, 3=name Z-A, 4=size big, 5=size small
    private boolean isGridView = false;
    /**
     * Kept trimmed and lower-cased; an empty string means no search filter.
     */
    private String searchQuery = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdgeHelper.setup(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.output_manager);
        EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content));

        recyclerView = findViewById(R.id.recyclerView);
        layoutEmpty = findViewById(R.id.layoutEmpty);
        tvEmpty = findViewById(R.id.tvEmpty);
        tvFileCount = findViewById(R.id.tvFileCount);
        tabAll = findViewById(R.id.tabAll);
        tabVideo = findViewById(R.id.tabVideo);
        tabAudio = findViewById(R.id.tabAudio);
        btnSearch = findViewById(R.id.btnSearch);
        btnSort = findViewById(R.id.btnSort);
        btnViewToggle = findViewById(R.id.btnViewToggle);
        layoutSearch = findViewById(R.id.layoutSearch);
        etSearch = findViewById(R.id.etSearch);
        btnClearSearch = findViewById(R.id.btnClearSearch);

        // The adapter must exist before setListLayout attaches it; list mode is the starting
        // layout because isGridView starts false.
        adapter = new OutputAdapter();
        setListLayout();

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        tabAll.setOnClickListener(v -> switchTab("all"));
        tabVideo.setOnClickListener(v -> switchTab("video"));
        tabAudio.setOnClickListener(v -> switchTab("audio"));
        btnSearch.setOnClickListener(v -> toggleSearch());
        // Clearing the text fires afterTextChanged, which resets the query and refilters;
        // toggleSearch then finds the bar visible and hides it.
        btnClearSearch.setOnClickListener(v -> { etSearch.setText(""); toggleSearch(); });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Normalised here so applyFilters can match it against a lower-cased name with
                // contains; for example "  Clip " becomes "clip" and matches "MyClip.mp4".
                searchQuery = s.toString().trim().toLowerCase();
                applyFilters();
            }
        });

        btnSort.setOnClickListener(v -> showSortDialog());
        btnViewToggle.setOnClickListener(v -> toggleView());

        // onResume runs after onCreate as well, so on first start the folders are scanned twice.
        loadFiles();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rescans each time the screen returns to the foreground, so files added or removed while
        // away show up.
        loadFiles();
    }

    /**
     * Clears and rebuilds allFiles from disk each call; seenPaths makes sure no absolute path is
     * listed twice across the scanned folders.
     */
    private void loadFiles() {
        allFiles.clear();
        Set<String> seenPaths = new HashSet<>();

        // Scan across Movies/Vidux, Music/Vidux, Downloads/Vidux - deduplicate by path
        String[] scanDirs = {
            Environment.DIRECTORY_MOVIES + "/Vidux",
            Environment.DIRECTORY_MUSIC + "/Vidux",
            Environment.DIRECTORY_DOWNLOADS + "/Vidux"
        };

        for (String dirName : scanDirs) {
            // Only the part before "/" is used as the public directory type, and "Vidux" is
            // appended again, so DIRECTORY_MOVIES + "/Vidux" resolves to the Vidux subfolder of
            // the public Movies directory.
            File dir = new File(Environment.getExternalStoragePublicDirectory(dirName.split("/")[0]), "Vidux");
            if (dir.exists() && dir.isDirectory()) {
                // listFiles may return null when the folder can't be read, hence the null check.
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        // Subfolders and zero-length files are skipped, as is any path already
                        // taken from an earlier folder.
                        if (f.isFile() && f.length() > 0 && !seenPaths.contains(f.getAbsolutePath())) {
                            allFiles.add(f);
                            seenPaths.add(f.getAbsolutePath());
                        }
                    }
                }
            }
        }

        // Also check cache output
        File cacheDir = new File(getCacheDir(), "vidux_output");
        // Cache files are added after the public folders under the same rules, so a path already
        // seen is not added again.
        if (cacheDir.exists()) {
            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile() && f.length() > 0 && !seenPaths.contains(f.getAbsolutePath())) {
                        allFiles.add(f);
                        seenPaths.add(f.getAbsolutePath());
                    }
                }
            }
        }

        applyFilters();
    }

    /**
     * Rebuilds filteredFiles from allFiles; it is the one place that applies the tab, search and
     * sort together, so any change to those settings calls it.
     */
    private void applyFilters() {
        filteredFiles.clear();
        for (File f : allFiles) {
            // The extension is lower-cased so the format checks see "mp4" for both "a.MP4" and
            // "a.mp4".
            String ext = MediaStoreHelper.getExtension(f.getName()).toLowerCase();
            boolean isVideo = FFmpegHelper.isVideoFormat(ext);
            boolean isAudio = FFmpegHelper.isAudioFormat(ext);

            // Tab filter
            if ("video".equals(currentTab) && !isVideo) continue;
            // A file that is neither video nor audio only appears under the "all" tab.
            if ("audio".equals(currentTab) && !isAudio) continue;

            // Search filter
            if (!searchQuery.isEmpty() && !f.getName().toLowerCase().contains(searchQuery)) continue;

            filteredFiles.add(f);
        }

        // Sort
        applySorting();

        // Pluralises the label: 1 gives "1 file", 0 or 2 give "0 files" and "2 files".
        tvFileCount.setText(filteredFiles.size() + " file" + (filteredFiles.size() != 1 ? "s" : ""));
        checkEmptyState();
        // A full refresh is used because filtering and sorting can change every position.
        adapter.notifyDataSetChanged();
    }

    private void applySorting() {
        switch (currentSort) {
            // Comparing b to a puts the larger lastModified, the newest file, first; a currentSort
            // outside 0 to 5 leaves the scan order.
            case 0: Collections.sort(filteredFiles, (a, b) -> Long.compare(b.lastModified(), a.lastModified())); break;
            case 1: Collections.sort(filteredFiles, (a, b) -> Long.compare(a.lastModified(), b.lastModified())); break;
            // compareToIgnoreCase puts "a.mp4" and "A.mp3" next to each other rather than
            // splitting by case.
            case 2: Collections.sort(filteredFiles, (a, b) -> a.getName().compareToIgnoreCase(b.getName())); break;
            case 3: Collections.sort(filteredFiles, (a, b) -> b.getName().compareToIgnoreCase(a.getName())); break;
            // Case 4 puts the largest length first and case 5 reverses it.
            case 4: Collections.sort(filteredFiles, (a, b) -> Long.compare(b.length(), a.length())); break;
            case 5: Collections.sort(filteredFiles, (a, b) -> Long.compare(a.length(), b.length())); break;
        }
    }

    private void checkEmptyState() {
        if (filteredFiles.isEmpty()) {
            layoutEmpty.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            // The message follows a precedence: an active search wins, then a non-"all" tab, then
            // the general message.
            if (!searchQuery.isEmpty()) {
                tvEmpty.setText("No files match \"" + searchQuery + "\"");
            } else if (!"all".equals(currentTab)) {
                // For the video tab this reads "No video files yet."
                tvEmpty.setText("No " + currentTab + " files yet.");
            } else {
                tvEmpty.setText("No output files yet.\nConverted files will appear here.");
            }
        } else {
            layoutEmpty.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates currentTab, highlights the chosen tab in the accent colour and bold while dimming
     * the others, then refilters.
     */
    private void switchTab(String tab) {
        currentTab = tab;
        int primary = getResources().getColor(R.color.colorAccent, null);
        int inactive = getResources().getColor(R.color.colorTextHint, null);

        tabAll.setTextColor("all".equals(tab) ? primary : inactive);
        tabAll.setTypeface(null, "all".equals(tab) ? Typeface.BOLD : Typeface.NORMAL);
        tabVideo.setTextColor("video".equals(tab) ? primary : inactive);
        tabVideo.setTypeface(null, "video".equals(tab) ? Typeface.BOLD : Typeface.NORMAL);
        tabAudio.setTextColor("audio".equals(tab) ? primary : inactive);
        tabAudio.setTypeface(null, "audio".equals(tab) ? Typeface.BOLD : Typeface.NORMAL);

        applyFilters();
    }

    /**
     * Hiding clears the text and query and refilters; showing only focuses the field, since
     * filtering starts from the text watcher.
     */
    private void toggleSearch() {
        if (layoutSearch.getVisibility() == View.VISIBLE) {
            layoutSearch.setVisibility(View.GONE);
            etSearch.setText("");
            searchQuery = "";
            applyFilters();
        } else {
            layoutSearch.setVisibility(View.VISIBLE);
            etSearch.requestFocus();
        }
    }

    private void showSortDialog() {
        String[] options = {"Newest First", "Oldest First", "Name (A-Z)", "Name (Z-A)", "Size (Largest)", "Size (Smallest)"};
        new MaterialAlertDialogBuilder(this)
                .setTitle("Sort By")
                .setSingleChoiceItems(options, currentSort, (dialog, which) -> {
                    currentSort = which;
                    applyFilters();
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * isGridView is flipped before the new adapter is made, so getItemViewType and
     * onCreateViewHolder pick the layout for the new mode.
     */
    private void toggleView() {
        isGridView = !isGridView;
        // The button shows the name of the mode it switches to next.
        btnViewToggle.setText(isGridView ? "view_list" : "grid_view");
        // Clear the entire RecyclerViewPool to destroy old item structures in cache
        recyclerView.getRecycledViewPool().clear();
        // Create fresh adapter so no stale ViewHolders survive
        adapter = new OutputAdapter();
        if (isGridView) {
            setGridLayout();
        } else {
            setListLayout();
        }
    }

    private void setListLayout() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void setGridLayout() {
        // Grid mode uses two columns.
        GridLayoutManager grid = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(grid);
        recyclerView.setAdapter(adapter);
    }

    /**
     * After confirmation, deletes the file, removes any MediaStore video or audio row with its
     * path, asks the media scanner to recheck the path, and updates the lists only if the file is
     * gone.
     */
    private void deleteFile(File file, int position) {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Delete?")
                .setMessage("Delete " + file.getName() + "?")
                .setPositiveButton("Delete", (d, w) -> {
                    boolean deleted = file.delete();
                    // Remove from MediaStore database
                    try {
                        String where = MediaStore.MediaColumns.DATA + "=?";
                        String[] args = new String[]{file.getAbsolutePath()};
                        // Any exception from either MediaStore delete is swallowed, so the list
                        // update below still runs.
                        getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where, args);
                        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where, args);
                    } catch (Exception ignored) {}
                    // Notify media scanner
                    MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null, null);
                    // The list is also updated when delete() failed but the file no longer exists.
                    if (deleted || !file.exists()) {
                        allFiles.remove(file);
                        // The row is found again with indexOf, so the removal hits its current
                        // index; the count label and empty state are refreshed by hand because
                        // applyFilters is not rerun.
                        int filteredPos = filteredFiles.indexOf(file);
                        if (filteredPos >= 0) {
                            filteredFiles.remove(filteredPos);
                            adapter.notifyItemRemoved(filteredPos);
                        }
                        tvFileCount.setText(filteredFiles.size() + " file" + (filteredFiles.size() != 1 ? "s" : ""));
                        checkEmptyState();
                        Toast.makeText(this, "Deleted", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "Failed to delete", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Shows a dialog pre-filled with the name minus its extension, then renames on disk keeping
     * the original extension and updates MediaStore, the scanner and both lists.
     */
    private void renameFile(File file, int position) {
        String currentName = file.getName();
        String nameWithoutExt = MediaStoreHelper.getNameWithoutExt(currentName);
        String ext = MediaStoreHelper.getExtension(currentName);

        EditText input = new EditText(this);
        input.setText(nameWithoutExt);
        input.setTextColor(getResources().getColor(R.color.colorTextPrimary, null));
        // Puts the cursor at the end of the pre-filled name.
        input.setSelection(nameWithoutExt.length());
        input.setPadding(48, 24, 48, 24);

        new MaterialAlertDialogBuilder(this)
                .setTitle("Rename File")
                .setView(input)
                .setPositiveButton("Rename", (d, w) -> {
                    String newName = input.getText().toString().trim();
                    // A blank or whitespace-only name is rejected; the dialog still closes,
                    // because the positive button dismisses it.
                    if (newName.isEmpty()) {
                        Toast.makeText(this, "Name cannot be empty", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // For "clip.mp4" and the input "holiday", this gives "holiday.mp4" in the same
                    // folder.
                    String newFileName = newName + "." + ext;
                    File newFile = new File(file.getParent(), newFileName);

                    // Refuses to overwrite an existing file.
                    if (newFile.exists()) {
                        Toast.makeText(this, "File with this name already exists", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (file.renameTo(newFile)) {
                        // Update MediaStore
                        try {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DISPLAY_NAME, newFileName);
                            String where = MediaStore.MediaColumns.DATA + "=?";
                            // The old path selects the MediaStore row, which gets the new display
                            // name.
                            String[] args = {file.getAbsolutePath()};
                            getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, where, args);
                            getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, where, args);
                        } catch (Exception ignored) {}
                        // Both the old and the new path are scanned so the media index can follow
                        // the move.
                        MediaScannerConnection.scanFile(this,
                                new String[]{file.getAbsolutePath(), newFile.getAbsolutePath()}, null, null);
                        // Update the lists
                        int allIdx = allFiles.indexOf(file);
                        // The file is replaced at the same index without re-sorting, so under a
                        // name sort the row stays put until the next applyFilters.
                        if (allIdx >= 0) allFiles.set(allIdx, newFile);
                        int filIdx = filteredFiles.indexOf(file);
                        if (filIdx >= 0) {
                            filteredFiles.set(filIdx, newFile);
                            adapter.notifyItemChanged(filIdx);
                        }
                        Toast.makeText(this, "Renamed", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "Rename failed", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Item 0 renames; any other choice deletes.
     */
    private void showMoreOptions(File file, int position) {
        String[] options = {"Rename", "Delete"};
        new MaterialAlertDialogBuilder(this)
                .setItems(options, (dialog, which) -> {
                    if (which == 0) renameFile(file, position);
                    else deleteFile(file, position);
                })
                .show();
    }

    /**
     * Binds filteredFiles to rows using the activity's own state; the layout is chosen from
     * isGridView when each holder is created.
     */
    class OutputAdapter extends RecyclerView.Adapter<OutputAdapter.VH> {

        @Override
        public int getItemViewType(int position) {
            // View type 0 is list and 1 is grid, so holders inflated from different layouts are
            // never reused for each other.
            return isGridView ? 1 : 0;
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int layout = isGridView ? R.layout.item_output_grid : R.layout.item_output;
            View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            // The file and isVideo are captured at bind time for the play and share listeners.
            File file = filteredFiles.get(position);
            h.tvName.setText(file.getName());
            h.tvSize.setText(MediaStoreHelper.formatFileSize(file.length()));

            String ext = MediaStoreHelper.getExtension(file.getName()).toLowerCase();
            // Anything not recognised as video gets the audio icon and colour.
            boolean isVideo = FFmpegHelper.isVideoFormat(ext);

            if (isGridView) {
                h.tvIcon.setText(isVideo ? "video_file" : "audio_file");
                h.tvIcon.setTextColor(getResources().getColor(
                        isVideo ? R.color.colorVideoTool : R.color.colorAudioTool, null));
            } else {
                h.tvIcon.setText(isVideo ? "video_file" : "audio_file");
                h.tvIcon.setTextColor(getResources().getColor(
                        isVideo ? R.color.colorVideoTool : R.color.colorAudioTool, null));
            }

            // Passes the path, name and video flag so PlayerActivity can open the file.
            h.btnPlay.setOnClickListener(v -> {
                Intent i = new Intent(OutputManagerActivity.this, PlayerActivity.class);
                i.putExtra(PlayerActivity.EXTRA_PATH, file.getAbsolutePath());
                i.putExtra(PlayerActivity.EXTRA_NAME, file.getName());
                i.putExtra(PlayerActivity.EXTRA_IS_VIDEO, isVideo);
                startActivity(i);
            });

            h.btnShare.setOnClickListener(v -> {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType(MediaStoreHelper.getMimeType(file.getName()));
                Uri uri;
                try {
                    // The authority is the package name plus ".provider"; if the file lies outside
                    // the provider's configured paths, getUriForFile throws and a toast is shown
                    // instead of sharing.
                    uri = FileProvider.getUriForFile(OutputManagerActivity.this,
                            getApplicationContext().getPackageName() + ".provider", file);
                } catch (Exception ex) {
                    Toast.makeText(OutputManagerActivity.this, "FileProvider error", Toast.LENGTH_SHORT).show();
                    return;
                }
                share.putExtra(Intent.EXTRA_STREAM, uri);
                // The read grant lets the receiving app open the content URI.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(share, "Share"));
            });

            h.btnMore.setOnClickListener(v -> {
                // The position is read at click time rather than bind time, because deletes shift
                // rows without rebinding them; NO_POSITION means the holder is being removed.
                int pos = h.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    showMoreOptions(filteredFiles.get(pos), pos);
                }
            });
        }

        @Override
        public int getItemCount() {
            return filteredFiles.size();
        }

        /**
         * Both item layouts use the same view ids, so one holder type serves list and grid.
         */
        class VH extends RecyclerView.ViewHolder {
            TextView tvName, tvSize, tvIcon, btnPlay, btnShare, btnMore;
            VH(View v) {
                super(v);
                tvName = v.findViewById(R.id.tvOutputName);
                tvSize = v.findViewById(R.id.tvOutputSize);
                tvIcon = v.findViewById(R.id.tvOutputIcon);
                btnPlay = v.findViewById(R.id.btnPlay);
                btnShare = v.findViewById(R.id.btnShare);
                btnMore = v.findViewById(R.id.btnMore);
            }
        }
    }
}
