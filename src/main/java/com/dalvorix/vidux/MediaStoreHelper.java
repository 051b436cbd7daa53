/*
 * Handles an output's file path and its publication. Tools get a cache path under a timestamped
 * name from getOutputCacheFile and generateOutputName. saveToMediaStore later copies the finished
 * file to shared storage: on Android 10 and newer through a pending MediaStore item, and on older
 * versions by writing straight into the public folder and then running a media scan. The extension
 * picks both the folder and the MediaStore collection. The format and size helpers delegate to
 * FFmpegHelper.
 */
package com.dalvorix.vidux;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Output files: the cache folder FFmpeg writes to, output names, and the copy into the shared
 * Movies, Music or Download "Vidux" folder.
 */
public class MediaStoreHelper {
    private static final String TAG = "MediaStoreHelper";

    /** <cache>/vidux_output/<name>; the same name always gives the same file. */
    public static File getOutputCacheFile(Context ctx, String name) {
        File dir = new File(ctx.getCacheDir(), "vidux_output");
        // The mkdirs result is not checked, so a folder that already exists is not treated as an
        // error.
        dir.mkdirs();
        return new File(dir, name);
    }

    /** For example clip.mp4, "mp3", "extract" gives clip_extract_20261217_183000.mp3. */
    public static String generateOutputName(String inputName, String ext, String suffix) {
        // Locale.US keeps the stamp in ASCII digits whatever the device language. The stamp is to
        // the second, so two runs in the same second with the same input, extension and suffix get
        // the same name and the same cache file.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return getNameWithoutExt(inputName) + "_" + suffix + "_" + stamp + "." + ext;
    }

    /**
     * Copies the file into Movies/Vidux, Music/Vidux or Download/Vidux by its extension. Returns
     * the new item's Uri, or null when saving fails.
     */
    public static Uri saveToMediaStore(Context ctx, File file, String name) {
        String ext = getExtension(name);
        // The video check comes first. An extension that is neither video nor audio, such as
        // "txt", goes to Downloads.
        boolean video = FFmpegHelper.isVideoFormat(ext), audio = FFmpegHelper.isAudioFormat(ext);
        String dirType = video ? Environment.DIRECTORY_MOVIES
                : audio ? Environment.DIRECTORY_MUSIC : Environment.DIRECTORY_DOWNLOADS;
        try {
            // RELATIVE_PATH and IS_PENDING exist only from Android 10 (API 29), which is why older
            // versions use the direct file path below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri collection = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : audio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                ContentResolver resolver = ctx.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirType + "/Vidux");
                // A pending item stays hidden from other apps until the flag is cleared after the
                // copy.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = resolver.insert(collection, values);
                // A failed insert is reported as null, and nothing has been written.
                if (uri == null) return null;
                // Both streams are closed by the try-with-resources before the pending flag is
                // cleared, so the item is published only after every byte is written.
                try (InputStream in = new FileInputStream(file);
                     OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                }
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
                return uri;
            }
            File dir = new File(Environment.getExternalStoragePublicDirectory(dirType), "Vidux");
            dir.mkdirs();
            File dest = new File(dir, name);
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = new FileOutputStream(dest)) {
                copy(in, out);
            }
            // The scan makes the new file visible to the media provider. Its callback is null, so
            // the method returns without waiting for the scan.
            MediaScannerConnection.scanFile(ctx, new String[]{dest.getAbsolutePath()}, null, null);
            return Uri.fromFile(dest);
        } catch (Exception e) {
            Log.e(TAG, "saveToMediaStore: " + e.getMessage());
            return null;
        }
    }

    /**
     * Copies through an 8 KB buffer until read reports the end of the stream.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    /** The text after the last dot, lowercased; "" when there is none. */
    public static String getExtension(String name) { return FFmpegHelper.getExt(name); }

    /**
     * Because the check is dot > 0, ".mp4" keeps its whole name, "a.b.mp4" gives "a.b", and null
     * gives "".
     */
    public static String getNameWithoutExt(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** From the extension, falling back to video/*, audio/* or any type. */
    public static String getMimeType(String name) {
        String ext = getExtension(name);
        // The Android MIME table answers common extensions, for example "mp4" gives "video/mp4".
        // The FFmpegHelper checks are only used when it returns null.
        String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime != null) return mime;
        return FFmpegHelper.isVideoFormat(ext) ? "video/*" : FFmpegHelper.isAudioFormat(ext) ? "audio/*" : "*/*";
    }

    public static String formatFileSize(long bytes) { return FFmpegHelper.formatFileSize(bytes); }

    public static String formatDuration(long ms) { return FFmpegHelper.formatDuration(ms); }
}
