/*
 * Host glue, not app code: under Robolectric it does the part of Android that the app relies on.
 * Like the package installer it points nativeLibraryDir at stubs/ (where libffmpeg.so stands in
 * for the app's FFmpeg build); like the device it serves MediaStore (MediaStoreStandIn), answers
 * permission requests as the test says, and gives MediaPlayer and MediaMetadataRetriever the
 * real duration, size and tags of files, read with Debian's ffprobe.
 */
package com.dalvorix.vidux.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Device {
    private static final String[] MEDIA_PERMISSIONS = {
        Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS };

    private Device() { }

    /** Lays out the host before the app starts; Robolectric resets these after every test. */
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        // One shared storage, as on a phone: the public Movies, Music and Download folders lie
        // in the external storage directory.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getParentFile().toPath());
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                (int) probe(new File(pathOf(source))).durationMs(), 0));
    }

    /** The user's answer to the media and notification permission request. */
    public static void answerPermissions(boolean granted) {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MEDIA_PERMISSIONS);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(MEDIA_PERMISSIONS);
    }

    /** Lets MediaMetadataRetriever read the file's duration, video size and tags. */
    public static void addToRetriever(File file) {
        Media m = probe(file);
        String path = file.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(m.durationMs()));
        Map<String, String> video = m.stream("video");
        if (video != null) {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, video.get("width"));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, video.get("height"));
        }
        int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM };
        String[] tags = { "title", "artist", "album" };
        for (int i = 0; i < keys.length; i++) {
            String value = m.format.get("TAG:" + tags[i]);
            if (value != null) ShadowMediaMetadataRetriever.addMetadata(path, keys[i], value);
        }
    }

    /** What ffprobe reads of a file: one map per stream, and the format's fields and tags. */
    public static final class Media {
        public final List<Map<String, String>> streams = new ArrayList<>();
        public final Map<String, String> format = new HashMap<>();

        public long durationMs() {
            String d = format.get("duration");
            return d == null || d.equals("N/A") ? 0 : Math.round(Double.parseDouble(d) * 1000);
        }

        /** The first stream of that codec_type, or null. */
        public Map<String, String> stream(String type) {
            for (Map<String, String> s : streams) if (type.equals(s.get("codec_type"))) return s;
            return null;
        }
    }

    private static final Map<String, Media> probed = new HashMap<>();

    /** Runs ffprobe once per file version (path, size and time). */
    public static synchronized Media probe(File file) {
        String key = file.getAbsolutePath() + ":" + file.length() + ":" + file.lastModified();
        Media cached = probed.get(key);
        if (cached != null) return cached;
        Media m = new Media();
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                    "stream=codec_name,codec_type,width,height,sample_rate,channels,bit_rate:format=duration:format_tags=title,artist,album",
                    "-of", "default=noprint_wrappers=1", file.getAbsolutePath()).redirectErrorStream(true).start();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                Map<String, String> stream = null;
                for (String line; (line = r.readLine()) != null; ) {
                    int eq = line.indexOf('=');
                    if (eq < 0) continue;
                    String k = line.substring(0, eq), v = line.substring(eq + 1);
                    if (k.equals("codec_name")) m.streams.add(stream = new HashMap<>());
                    if (k.equals("duration") || k.startsWith("TAG:")) m.format.put(k, v);
                    else if (stream != null) stream.put(k, v);
                }
            }
            p.waitFor();
        } catch (Exception e) {
            throw new IllegalStateException("ffprobe " + file, e);
        }
        probed.put(key, m);
        return m;
    }

    /** The path behind a MediaPlayer data source: a plain path or a file:// Uri. */
    private static String pathOf(DataSource source) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            String s = (String) f.get(source);
            return s.startsWith("file://") ? android.net.Uri.parse(s).getPath() : s;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
