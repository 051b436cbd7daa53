/*
 * Host glue, not app code: a stand-in for Android's media provider (authority "media"), which
 * Robolectric lacks. It serves the external Video, Audio and Downloads collections over the real
 * files in the device's shared Movies, Music and Download folders (and the folders below them),
 * with only what the app calls: query with a projection, one "column op value" selection and a
 * "column [ASC|DESC]" order; insert with DISPLAY_NAME and RELATIVE_PATH (pending until
 * IS_PENDING is set to 0); openFile; update and delete by id or by _data.
 */
package com.dalvorix.vidux.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the collections from a fresh walk of the shared folders on each query. Ids live only in
 * this instance's memory and are given in the order files are first seen, unlike Android's
 * MediaStore, which keeps them in a database. A file moved outside update therefore gets a new id.
 */
public class MediaStoreStandIn extends ContentProvider {
    private static final List<String> VIDEO = Arrays.asList("mp4", "mkv", "avi", "mov", "webm", "flv", "3gp", "ts", "m4v");
    private static final List<String> AUDIO = Arrays.asList("mp3", "aac", "m4a", "wav", "ogg", "flac", "wma", "opus");
    private static final String[] ALL_COLUMNS = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DURATION,
        MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.RELATIVE_PATH };
    private static final Pattern SELECTION = Pattern.compile("\\s*(\\w+)\\s*(>=|<=|!=|=|>|<)\\s*(\\?|'[^']*'|\\S+)\\s*");

    private final Map<String, Long> idByPath = new HashMap<>();
    private final Map<Long, File> fileById = new HashMap<>();
    private final Set<File> pending = new HashSet<>();

    @Override public boolean onCreate() { return true; }

    /**
     * Gives null for every Uri, unlike Android's media provider, which reports a type for its
     * collections and items.
     */
    @Override public String getType(Uri uri) { return null; }

    private static File root() { return Environment.getExternalStorageDirectory(); }

    /** "video", "audio" or "downloads", from content://media/external/<kind>/... */
    private static String kind(Uri uri) { return uri.getPathSegments().get(1); }

    private static String ext(File f) {
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        return dot < 0 ? "" : n.substring(dot + 1).toLowerCase(Locale.US);
    }

    private static boolean inCollection(String kind, File f) {
        switch (kind) {
            case "video": return VIDEO.contains(ext(f));
            case "audio": return AUDIO.contains(ext(f));
            default: return f.getAbsolutePath().startsWith(new File(root(), Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/");
        }
    }

    private long idOf(File f) {
        Long id = idByPath.get(f.getAbsolutePath());
        if (id == null) {
            id = (long) idByPath.size() + 1;
            idByPath.put(f.getAbsolutePath(), id);
            fileById.put(id, f);
        }
        return id;
    }

    /** The collection's files: the one the Uri's id names, or every visible one. */
    private List<File> files(Uri uri) {
        List<File> out = new ArrayList<>();
        if (isItem(uri)) {
            File f = fileById.get(ContentUris.parseId(uri));
            if (f != null && f.isFile()) out.add(f);
            return out;
        }
        // Only Movies, Music and Download are walked, so video and audio elsewhere in shared
        // storage never appear, unlike Android, which indexes media in any folder.
        for (String dir : new String[]{ Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_DOWNLOADS }) {
            walk(new File(root(), dir), kind(uri), out);
        }
        return out;
    }

    private void walk(File dir, String kind, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory()) walk(f, kind, out);
            else if (inCollection(kind, f) && !pending.contains(f)) out.add(f);
        }
    }

    private static boolean isItem(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    private Object value(File f, String column) {
        switch (column) {
            case MediaStore.MediaColumns._ID: return idOf(f);
            case MediaStore.MediaColumns.DISPLAY_NAME: return f.getName();
            case MediaStore.MediaColumns.DATA: return f.getAbsolutePath();
            case MediaStore.MediaColumns.SIZE: return f.length();
            case MediaStore.MediaColumns.DURATION: return Device.probe(f).durationMs();
            case MediaStore.MediaColumns.MIME_TYPE:
                // Builds the type from the extension, such as video/mkv, rather than the
                // registered MIME type Android reports.
                return (VIDEO.contains(ext(f)) ? "video/" : AUDIO.contains(ext(f)) ? "audio/" : "application/") + ext(f);
            case MediaStore.MediaColumns.DATE_MODIFIED: return f.lastModified() / 1000;
            case MediaStore.MediaColumns.RELATIVE_PATH:
                return f.getParentFile().getAbsolutePath().substring(root().getAbsolutePath().length() + 1) + "/";
            default: throw new IllegalArgumentException("no column " + column);
        }
    }

    /** Files of the Uri that pass a "column op value" selection (a ? takes the first argument). */
    private List<File> select(Uri uri, String selection, String[] args) {
        List<File> out = files(uri);
        if (selection == null) return out;
        Matcher m = SELECTION.matcher(selection);
        // A selection with more than one comparison, such as one with AND or IN, throws here,
        // unlike Android, which takes any SQL WHERE clause.
        if (!m.matches()) throw new IllegalArgumentException("selection not served: " + selection);
        String want = m.group(3).equals("?") ? args[0] : m.group(3).replaceAll("^'|'$", "");
        out.removeIf(f -> !holds(compare(value(f, m.group(1)), want), m.group(2)));
        return out;
    }

    private static int compare(Object have, String want) {
        if (have instanceof Long) {
            try { return Long.compare((Long) have, Long.parseLong(want)); } catch (NumberFormatException ignored) { }
        }
        return String.valueOf(have).compareTo(want);
    }

    private static boolean holds(int c, String op) {
        switch (op) {
            case ">": return c > 0;
            case "<": return c < 0;
            case ">=": return c >= 0;
            case "<=": return c <= 0;
            case "!=": return c != 0;
            default: return c == 0;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] columns = projection != null ? projection : ALL_COLUMNS;
        List<File> rows = select(uri, selection, args);
        if (sortOrder != null) {
            // Only the first column is used, unlike Android's full SQL ORDER BY.
            String[] order = sortOrder.trim().split("\\s+");
            Comparator<File> by = (a, b) -> compare(value(a, order[0]), String.valueOf(value(b, order[0])));
            rows.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? by.reversed() : by);
        }
        MatrixCursor c = new MatrixCursor(columns);
        for (File f : rows) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) row[i] = value(f, columns[i]);
            c.addRow(row);
        }
        return c;
    }

    /** Creates <RELATIVE_PATH>/<DISPLAY_NAME> under the shared storage and returns its Uri. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File dir = new File(root(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        File f = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        try {
            dir.mkdirs();
            if (!f.createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        Integer isPending = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
        if (isPending != null && isPending == 1) pending.add(f);
        return ContentUris.withAppendedId(uri, idOf(f));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = fileById.get(ContentUris.parseId(uri));
        if (f == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    /** IS_PENDING 0 publishes an inserted file; a new DISPLAY_NAME renames the file. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<File> rows = select(uri, selection, args);
        // Acts on IS_PENDING and DISPLAY_NAME alone and drops other values, unlike Android, which
        // stores them.
        for (File f : rows) {
            Integer isPending = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
            if (isPending != null && isPending == 0) pending.remove(f);
            String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            if (name != null && !name.equals(f.getName())) {
                File renamed = new File(f.getParentFile(), name);
                if (f.renameTo(renamed)) {
                    long id = idOf(f);
                    idByPath.remove(f.getAbsolutePath());
                    idByPath.put(renamed.getAbsolutePath(), id);
                    fileById.put(id, renamed);
                }
            }
        }
        return rows.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int n = 0;
        for (File f : select(uri, selection, args)) if (f.delete()) n++;
        return n;
    }
}
