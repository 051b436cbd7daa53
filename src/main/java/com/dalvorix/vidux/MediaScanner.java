/*
 * Reads the device's video and audio entries from MediaStore into MediaItem objects after checking
 * the matching read permission. getVideos and getAudioFiles follow the same flow. Each checks
 * permission, then queries a fixed column set ordered newest-modified first. It builds one
 * MediaItem per row, with a content URI made from the row id, and drops rows that have no name or
 * a zero size. Both methods return an empty list when permission is missing. If a read fails, they
 * return whatever was gathered before the exception, and the cursor is closed in every case.
 */
package com.dalvorix.vidux;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class MediaScanner {
    private static final String TAG = "MediaScanner";

    /**
     * Represents one scanned file. selected starts false in both scans. supported is set per scan:
     * by extension check for video, and true for all audio.
     */
    public static class MediaItem {
        public long id;
        public String name;
        public String path;
        public long size;
        public long duration;
        public String mimeType;
        public Uri contentUri;
        public boolean selected;
        public boolean supported;

        /**
         * The size is formatted anew on each call; nothing is cached.
         */
        public String getFormattedSize() {
            return MediaStoreHelper.formatFileSize(size);
        }

        public String getFormattedDuration() {
            return MediaStoreHelper.formatDuration(duration);
        }
    }

    /**
     * Check if we have the required media permission to read from MediaStore.
     */
    public static boolean hasPermission(Context context) {
        // On Android 13 and later only READ_MEDIA_VIDEO is checked; the audio scan checks
        // hasAudioPermission instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * The audio scan's check: READ_MEDIA_AUDIO on Android 13 and later, the storage permission
     * before that.
     */
    public static boolean hasAudioPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED;
        }
        // Before Android 13, both scans share the storage read check.
        return hasPermission(context);
    }

    /**
     * Scan all video files from MediaStore.
     */
    public static List<MediaItem> getVideos(Context context) {
        List<MediaItem> videos = new ArrayList<>();

        // Missing permission yields the same empty list as a device with no videos; only the
        // warning log tells the two apart.
        if (!hasPermission(context)) {
            Log.w(TAG, "No media permission — cannot scan videos");
            return videos;
        }

        ContentResolver resolver = context.getContentResolver();

        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.MIME_TYPE
        };

        // Newest modified comes first. DATE_MODIFIED is used only for ordering and is not read
        // into the item.
        String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC";

        Cursor cursor = null;
        try {
            // There is no selection, so every video row is fetched and filtering happens in the
            // loop below.
            cursor = resolver.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    null,
                    null,
                    sortOrder
            );

            if (cursor != null) {
                // Column indexes are looked up once, before the loop. getColumnIndexOrThrow throws
                // if a column is absent, and the catch below then leaves the list empty.
                int idCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                int nameCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
                int dataCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                int sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
                int durationCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
                int mimeCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE);

                while (cursor.moveToNext()) {
                    MediaItem item = new MediaItem();
                    item.id = cursor.getLong(idCol);
                    item.name = cursor.getString(nameCol);
                    item.path = cursor.getString(dataCol);
                    item.size = cursor.getLong(sizeCol);
                    item.duration = cursor.getLong(durationCol);
                    item.mimeType = cursor.getString(mimeCol);
                    // The content URI is the collection URI with the row id appended; for example,
                    // id 42 gives the collection URI followed by /42.
                    item.contentUri = Uri.withAppendedPath(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            String.valueOf(item.id)
                    );
                    item.selected = false;
                    // supported depends only on the name check, and videos that fail it are still
                    // added to the list.
                    item.supported = item.name != null && FFmpegHelper.isSupportedInput(item.name);

                    // Only add items with a name and a non-zero size
                    if (item.name != null && item.size > 0) {
                        videos.add(item);
                    }
                }
            }
        } catch (Exception e) {
            // Rows added before the failure stay in the list, so a partial result can be returned.
            Log.e(TAG, "getVideos error: " + e.getMessage());
        } finally {
            // The cursor is closed in finally, so it is released on both success and failure.
            if (cursor != null) cursor.close();
        }

        Log.d(TAG, "Found " + videos.size() + " videos");
        return videos;
    }

    /**
     * Scan all audio files from MediaStore.
     */
    public static List<MediaItem> getAudioFiles(Context context) {
        List<MediaItem> audioFiles = new ArrayList<>();

        if (!hasAudioPermission(context)) {
            Log.w(TAG, "No media permission — cannot scan audio");
            return audioFiles;
        }

        ContentResolver resolver = context.getContentResolver();

        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.MIME_TYPE
        };

        // Filter: only audio with duration > 5000ms
        String selection = MediaStore.Audio.Media.DURATION + " > 5000";
        String sortOrder = MediaStore.Audio.Media.DATE_MODIFIED + " DESC";

        Cursor cursor = null;
        try {
            // The duration filter runs inside the query, so clips of 5000 ms or less never reach
            // the loop. The video scan has no such filter.
            cursor = resolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    null,
                    sortOrder
            );

            if (cursor != null) {
                int idCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                int nameCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
                int dataCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                int sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
                int durationCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
                int mimeCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE);

                while (cursor.moveToNext()) {
                    MediaItem item = new MediaItem();
                    item.id = cursor.getLong(idCol);
                    item.name = cursor.getString(nameCol);
                    item.path = cursor.getString(dataCol);
                    item.size = cursor.getLong(sizeCol);
                    item.duration = cursor.getLong(durationCol);
                    item.mimeType = cursor.getString(mimeCol);
                    item.contentUri = Uri.withAppendedPath(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            String.valueOf(item.id)
                    );
                    item.selected = false;
                    item.supported = true; // All scanned audio files are treated as supported

                    // Uses the same name and size filter as the video scan, so a row with size 0
                    // is dropped even if its duration passed the query.
                    if (item.name != null && item.size > 0) {
                        audioFiles.add(item);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getAudioFiles error: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }

        Log.d(TAG, "Found " + audioFiles.size() + " audio files");
        return audioFiles;
    }
}
