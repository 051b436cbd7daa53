/*
 * Finds a bundled ffmpeg executable in the app's native library directory, runs it as a child
 * process, and builds ffmpeg argument arrays for common video, audio and GIF edits. The static
 * fields hold the one-time setup result: the binary path, its first version line, any setup error
 * and a ready flag. Every instance shares them, and the constructor starts setup if it has not yet
 * succeeded. execute posts onStart, then runs ffmpeg on a new thread, turns its merged output into
 * progress and log callbacks on the main looper, and finishes with a single success or failure.
 * The builder methods return arguments without the binary path or a leading "-y", because the run
 * step prepends both; cancel stops a run by flag and by destroying the process.
 */
package com.dalvorix.vidux;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * FFmpegHelper - Helper class để chạy FFmpeg commands.
 * 
 * Binary FFmpeg được đóng gói dưới dạng .so và chạy trực tiếp từ nativeLibraryDir.
 */
public class FFmpegHelper {

    private static final String TAG = "FFmpegHelper";

    /**
     * Every method is called on the main thread through mainHandler. A normal run gives onStart,
     * then onLog and onProgress for each output line, then exactly one of onSuccess or onFailure.
     * If setup failed, only onFailure is sent, and onSuccess always receives the text "done"
     * rather than an output path.
     */
    public interface ProgressCallback {
        void onStart();
        void onProgress(int percent);
        void onSuccess(String path);
        void onFailure(String err);
        void onLog(String line);
    }

    /**
     * These statics are shared by every instance and written only by initFFmpeg. initialized
     * becomes true only after the version test produced output.
     */
    private static String ffmpegPath = null;
    private static String initError = null;
    private static String versionStr = null;
    private static boolean initialized = false;

    /**
     * volatile because cancel writes it on the caller's thread while the worker thread reads it
     * after each output line.
     */
    private volatile boolean isCancelled = false;
    /**
     * Bound to the main looper, so every callback runs on the UI thread in the order it was
     * posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by the worker thread when ffmpeg starts and cleared after it exits; cancel reads it to
     * find the process to destroy.
     */
    private Process currentProcess = null;

    /**
     * Setup runs at most until it succeeds; after a failure, each new instance retries it.
     */
    public FFmpegHelper(Context ctx) {
        if (!initialized) initFFmpeg(ctx);
    }

    /**
     * Khởi tạo FFmpeg binary — tìm trong nativeLibraryDir, cấp quyền rồi chạy thử "-version".
     */
    public static void initFFmpeg(Context ctx) {
        // Only a successful run sets initialized, so a failed setup leaves this false and a later
        // call tries again and may replace initError.
        if (initialized) return;

        // Lấy đường dẫn thư mục native lib
        String nativeLibDir = ctx.getApplicationInfo().nativeLibraryDir;
        
        // The second file name is checked only when the first is absent.
        File srcFile = new File(nativeLibDir, "libffmpeg.so");
        if (!srcFile.exists()) {
            srcFile = new File(nativeLibDir, "libffmpeg_exec.so");
        }

        // Returns with ffmpegPath still null, so isFFmpegReady stays false.
        if (!srcFile.exists()) {
            initError = "libffmpeg.so not found";
            return;
        }

        // The false argument grants the permission to all users, not only the owner. The boolean
        // results are ignored, so a failure here only shows up when the test run below cannot
        // start.
        srcFile.setExecutable(true, false);
        srcFile.setReadable(true, false);

        // The path is stored before the test, so getFFmpegPath can return it even when the test
        // fails and the helper is not ready.
        ffmpegPath = srcFile.getAbsolutePath();
        String version = testBinary(ffmpegPath);

        // Only the first line of the version text is kept, which is the line naming the ffmpeg
        // build.
        if (version != null && version.length() > 0) {
            initialized = true;
            versionStr = version.split("\n")[0];
        } else {
            initError = "Cannot execute: " + ffmpegPath;
        }
    }

    /**
     * Runs the binary with "-version" and stderr merged into stdout, then collects lines until
     * more than 500 characters have been read. It waits for the process, then returns the trimmed
     * text, or null when there was no output or anything threw; the exit code is not checked.
     */
    private static String testBinary(String path) {
        try {
            ProcessBuilder pb = new ProcessBuilder(path, "-version");
            pb.redirectErrorStream(true);
            Process proc = pb.start();

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(proc.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
                // The cap is enough because the caller keeps only the first line.
                if (sb.length() > 500) break;
            }
            reader.close();
            proc.waitFor();
            return sb.length() > 0 ? sb.toString().trim() : null;
        } catch (Exception e) {
            return null;
        }
    }

    // === Status ===
    public boolean isFFmpegReady() { return initialized && ffmpegPath != null; }
    /**
     * Same answer as isFFmpegReady; there is no separate working check.
     */
    public boolean isFFmpegWorking() { return isFFmpegReady(); }
    /**
     * Prefers the version line, then the setup error, then a fixed "Not init".
     */
    public String getFFmpegVersion() {
        if (versionStr != null) return versionStr;
        if (initError != null) return initError;
        return "Not init";
    }
    public static String getInitError() { return initError; }
    public static String getFFmpegPath() { return ffmpegPath; }
    /**
     * Gives an empty string when no binary path was ever set.
     */
    public String getNativeLibDir() {
        if (ffmpegPath != null) return new File(ffmpegPath).getParent();
        return "";
    }

    // === Stubs ===
    public boolean isRNNoiseReady() { return false; }
    /**
     * Fixed answers: no separate noise model or ffprobe binary is tracked, and an empty list is
     * returned on each call.
     */
    public boolean isFFprobeReady() { return false; }
    public List<String> detectMissingLinkedLibs() { return new ArrayList<>(); }

    /**
     * Reads the container's duration tag in milliseconds. It returns 0 for a null path, a missing
     * tag, or any exception, such as an unreadable file or a non-numeric tag; exceptions are
     * logged, and the retriever is released on both paths.
     */
    public static long getMediaDurationMs(String path) {
        if (path == null) return 0;
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(path);
            String d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            r.release();
            if (d != null) return Long.parseLong(d);
        } catch (Exception e) { Log.e(TAG, "Duration: " + e.getMessage()); try { r.release(); } catch (Exception ignored) { } }
        return 0;
    }

    // === Execute ===
    public void execute(final String[] args, final long durationMs, final ProgressCallback cb) {
        // Clears a previous cancel so the same instance can run again; a cancel made before this
        // call therefore has no effect on the new run.
        this.isCancelled = false;
        // The failure is posted rather than called directly, so the caller always gets it on the
        // main thread, and onStart is not sent.
        if (!isFFmpegReady()) {
            if (cb != null) { String msg = getInitError()!=null ? getInitError() : "FFmpeg not init";
                mainHandler.post(new Runnable() { public void run() { cb.onFailure(msg); } });
            }
            return;
        }
        // Posted before the worker thread starts, and the main looper runs posts in order, so
        // onStart arrives before any log or progress from this run.
        if (cb != null) mainHandler.post(new Runnable() { public void run() { cb.onStart(); } });
        // Each call starts its own thread. The caller's thread returns at once and all results
        // come back through cb.
        new Thread(new Runnable() { public void run() { execInternal(args, durationMs, cb); } }).start();
    }

    /**
     * Prepends the binary path and "-y", so ffmpeg overwrites an existing output file instead of
     * waiting for an answer on stdin.
     */
    private void execInternal(String[] args, long durationMs, ProgressCallback cb) {
        try {
            String[] cmd = new String[args.length + 2];
            cmd[0] = ffmpegPath; cmd[1] = "-y";
            System.arraycopy(args, 0, cmd, 2, args.length);
            // Logs the full command line for debugging; arguments that contain spaces are not
            // quoted here.
            StringBuilder sb = new StringBuilder("CMD:");
            for (int i = 0; i < cmd.length; i++) sb.append(" ").append(cmd[i]);
            Log.d(TAG, sb.toString());

            ProcessBuilder pb = new ProcessBuilder(cmd);
            // ffmpeg writes its log, the Duration header and the time= progress to stderr, so
            // merging lets one reader see all of it and keeps the stderr pipe from filling.
            pb.redirectErrorStream(true);
            currentProcess = pb.start();

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(currentProcess.getInputStream()));
            String line;
            // tp matches the elapsed "time=HH:MM:SS.cc" in progress lines and tdd matches the
            // input's "Duration: HH:MM:SS.cc" header; both capture hours, minutes, seconds and
            // hundredths.
            final Pattern tp = Pattern.compile("time=(\\d{2}):(\\d{2}):(\\d{2})\\.(\\d{2})");
            final Pattern tdd = Pattern.compile("Duration:\\s*(\\d{2}):(\\d{2}):(\\d{2})\\.(\\d{2})");
            // Keeps the whole output so a failure can be explained from it after the process
            // exits.
            StringBuilder fullOut = new StringBuilder();

            // td is the total length in milliseconds. A caller-supplied duration wins; otherwise
            // it is read from the output below.
            long td = durationMs > 0 ? durationMs : 0;
            // The cancel flag is checked after each line is read. Destroying the process also ends
            // the stream, so either one stops the loop.
            while ((line = reader.readLine()) != null && !isCancelled) {
                final String ln = line; fullOut.append(ln).append("\n");
                // Nếu chưa biết thời lượng, lấy từ dòng "Duration:" của FFmpeg
                if (td == 0) { final Matcher m = tdd.matcher(ln);
                    // Hundredths are dropped. For example, "Duration: 00:01:30.50" gives
                    // (0*3600+1*60+30)*1000 = 90000 ms. A parsed length of 0 leaves td at 0, so
                    // later Duration lines are still tried.
                    if (m.find()) td = (Long.parseLong(m.group(1))*3600+Long.parseLong(m.group(2))*60+Long.parseLong(m.group(3)))*1000; }
                final Matcher m = tp.matcher(ln);
                if (m.find() && td > 0) {
                    // Elapsed seconds times 100000 divided by total milliseconds gives whole
                    // percent, truncated and capped at 100. For example, time=00:00:45.00 with td
                    // 90000 gives 45*100000/90000 = 50. No progress is sent until td is known.
                    final int pct = (int)Math.min(100,(Long.parseLong(m.group(1))*3600+Long.parseLong(m.group(2))*60+Long.parseLong(m.group(3)))*100000/td);
                    // One runnable is posted per matching line, with no throttling, so fast
                    // encodes can queue many progress updates.
                    if (cb != null) mainHandler.post(new Runnable() { public void run() { cb.onProgress(pct); } });
                }
                // Every line goes to onLog, including the progress lines already reported as
                // percent.
                if (cb != null) mainHandler.post(new Runnable() { public void run() { cb.onLog(ln); } });
            }

            // Waits for the exit code after the stream ends. A cancelled run reaches here only
            // after the process was destroyed.
            int ret = currentProcess.waitFor();
            reader.close();
            // Cleared so a later cancel does not try to destroy a process that has already
            // finished.
            currentProcess = null;

            // Cancel wins over the exit code, so a cancelled run reports "Cancelled" even if
            // ffmpeg exited 0.
            if (isCancelled) { postFail(cb, "Cancelled"); return; }
            if (ret == 0) {
                // Both calls share one runnable, so onProgress(100) always comes just before
                // onSuccess.
                if (cb != null) mainHandler.post(new Runnable() { public void run() { cb.onProgress(100); cb.onSuccess("done"); } });
            } else {
                // The failure text starts with the exit code, then adds short hints when known
                // phrases appear anywhere in the output.
                String o = fullOut.toString();
                StringBuilder e = new StringBuilder("Exit: " + ret + "\n\n");
                if (o.contains("Invalid data found")) e.append("Input format not supported.\n");
                if (o.contains("Unknown encoder") || (o.contains("Encoder") && o.contains("not found"))) e.append("Encoder not available.\n");
                // Thêm 10 dòng log cuối vào thông báo lỗi
                String[] l = o.split("\n"); int s = Math.max(0, l.length - 10);
                // Appends at most the last ten output lines; with 25 lines, s is 15 and indexes 15
                // to 24 are added.
                for (int i = s; i < l.length; i++) e.append(l[i]).append("\n");
                postFail(cb, e.toString());
            }
        // cancel() destroys the process, which closes its output, so a read that fails then is the cancel.
        } catch (Exception e) { if (isCancelled) { postFail(cb, "Cancelled"); return; } Log.e(TAG, "exec", e); postFail(cb, "Error: " + e.getMessage()); }
    }

    /**
     * Does nothing when there is no callback; otherwise the message is delivered on the main
     * thread.
     */
    private void postFail(final ProgressCallback cb, final String msg) {
        if (cb != null) mainHandler.post(new Runnable() { public void run() { cb.onFailure(msg); } });
    }

    /**
     * Sets the flag before destroying the process, so the worker sees it when the stream closes.
     * Copying currentProcess to a local keeps the null check and the destroy on the same object
     * while the worker may clear the field.
     */
    public void cancel() { isCancelled = true; Process p = currentProcess; if (p != null) try { p.destroy(); } catch (Exception ignored) {} }
    /**
     * Only cancels the current run; the instance and its handler stay usable afterwards.
     */
    public void destroy() { cancel(); }

    /**
     * SUPPORTED_ABIS[0] is the device's preferred ABI, which decides which native build the binary
     * must match.
     */
    public String getDiagnosticInfo() {
        return "=== Vidux Diagnostic ===\nFFmpeg: " + ffmpegPath + "\nInit: " + initialized
                + "\nVer: " + getFFmpegVersion()
                + "\nABI: " + Build.SUPPORTED_ABIS[0]
                + "\nAPI: " + Build.VERSION.SDK_INT + "\n";
    }

    // ============================================================
    // BUILDER METHODS
    // ============================================================

    public static String[] buildVideoConvertCommand(String inp, String out, String res, String ab, String fmt) {
        ArrayList<String> a = new ArrayList<String>();
        a.add("-i"); a.add(inp);
        // A null, "Original" or "0" resolution keeps the video stream as-is. Otherwise the video
        // is re-encoded with the height set and the width computed as an even number. For example,
        // "1080p" gives "scale=-2:1080". WebM takes only VP8 video and Vorbis audio of these, so it
        // is always re-encoded; FLV takes no MPEG-4 video, so it is re-encoded as FLV1.
        boolean webm = "webm".equalsIgnoreCase(fmt);
        if (res==null||"Original".equalsIgnoreCase(res)||"0".equals(res)) { a.add("-c:v"); a.add(webm?"libvpx":"copy"); }
        else { a.add("-c:v"); a.add(webm?"libvpx":"flv".equalsIgnoreCase(fmt)?"flv":"mpeg4"); a.add("-q:v"); a.add("3"); a.add("-vf"); a.add("scale=-2:" + parseResHeight(res)); }
        // WebM gets Vorbis audio and every other format gets AAC. The audio bitrate defaults to
        // 192k when ab is null.
        a.add("-c:a"); a.add(webm?"libvorbis":"aac"); a.add("-b:a"); a.add(ab!=null?ab:"192k");
        // The container is forced with -f whatever the output file's extension is, and a null or
        // unknown fmt falls back to MP4.
        if ("mkv".equalsIgnoreCase(fmt)) { a.add("-f"); a.add("matroska"); }
        else if ("avi".equalsIgnoreCase(fmt)) { a.add("-f"); a.add("avi"); }
        else if ("mov".equalsIgnoreCase(fmt)) { a.add("-f"); a.add("mov"); }
        else if ("flv".equalsIgnoreCase(fmt)) { a.add("-f"); a.add("flv"); }
        else if ("webm".equalsIgnoreCase(fmt)) { a.add("-f"); a.add("webm"); }
        else { a.add("-f"); a.add("mp4"); }
        a.add(out); return toArr(a);
    }

    /**
     * Quality is set with -q:v, where a lower number means higher quality. "high" uses 2 and 192k
     * audio, "small" uses 10 and 64k, and any other preset, null included, uses 5 and 128k.
     * +faststart moves the MP4 index to the front so playback can begin before the whole file is
     * read.
     */
    public static String[] buildCompressCommand(String inp, String out, String pr) {
        ArrayList<String> a = new ArrayList<String>();
        String p = pr!=null?pr.toLowerCase():"balanced";
        a.add("-i"); a.add(inp); a.add("-c:v"); a.add("mpeg4");
        switch(p) {
            case "high": a.add("-q:v"); a.add("2"); a.add("-c:a"); a.add("aac"); a.add("-b:a"); a.add("192k"); a.add("-movflags"); a.add("+faststart"); a.add(out); return toArr(a);
            case "small": a.add("-q:v"); a.add("10"); a.add("-c:a"); a.add("aac"); a.add("-b:a"); a.add("64k"); a.add("-movflags"); a.add("+faststart"); a.add(out); return toArr(a);
            default: a.add("-q:v"); a.add("5"); a.add("-c:a"); a.add("aac"); a.add("-b:a"); a.add("128k"); a.add("-movflags"); a.add("+faststart"); a.add(out); return toArr(a);
        }
    }

    /**
     * Uses the same three quality presets as buildCompressCommand, but takes the audio bitrate
     * from ab (default 128k) and can scale the video.
     */
    public static String[] buildCompressWithResolution(String inp, String out, String pr, String res, String ab) {
        ArrayList<String> a = new ArrayList<String>();
        String p = pr!=null?pr.toLowerCase():"balanced";
        a.add("-i"); a.add(inp); a.add("-c:v"); a.add("mpeg4");
        switch(p) {
            case "high": a.add("-q:v"); a.add("2"); break;
            case "small": a.add("-q:v"); a.add("10"); break;
            default: a.add("-q:v"); a.add("5"); break;
        }
        // Only a real resolution adds scaling. parseResHeight turns "480p" into 480, and a value
        // it cannot read into 720.
        if (res!=null&&!"Original".equalsIgnoreCase(res)&&!"0".equals(res)) { a.add("-vf"); a.add("scale=-2:"+parseResHeight(res)); }
        a.add("-c:a"); a.add("aac"); a.add("-b:a"); a.add(ab!=null?ab:"128k"); a.add("-movflags"); a.add("+faststart"); a.add(out);
        return toArr(a);
    }

    /**
     * A given bitrate such as "1500k" targets that rate; null or "auto" falls back to quality
     * level 5.
     */
    public static String[] buildCompressWithBitrate(String inp, String out, String vb, String ab, String res) {
        ArrayList<String> a = new ArrayList<String>();
        a.add("-i"); a.add(inp); a.add("-c:v"); a.add("mpeg4");
        if (vb!=null&&!"auto".equalsIgnoreCase(vb)) { a.add("-b:v"); a.add(vb); }
        else { a.add("-q:v"); a.add("5"); }
        if (res!=null&&!"Original".equalsIgnoreCase(res)&&!"0".equals(res)) { a.add("-vf"); a.add("scale=-2:"+parseResHeight(res)); }
        a.add("-c:a"); a.add("aac"); a.add("-b:a"); a.add(ab!=null?ab:"128k"); a.add("-movflags"); a.add("+faststart"); a.add(out);
        return toArr(a);
    }

    /**
     * Always encodes AAC, and forceM4A replaces the output extension, so "song.mp3" is written as
     * "song.m4a" and the caller's path may not be the real output file.
     */
    public static String[] buildAudioConvertCommand(String inp, String out, String br) {
        ArrayList<String> a = new ArrayList<String>();
        a.add("-i"); a.add(inp); a.add("-vn"); a.add("-c:a"); a.add("aac"); a.add("-b:a"); a.add(br!=null?br:"192k");
        a.add(forceM4A(out)); return toArr(a);
    }

    /**
     * WAV gets 16-bit little-endian PCM and FLAC gets lossless FLAC, neither with a bitrate. AAC
     * or M4A gets AAC, and anything else, null included, gets MP3 through libmp3lame. The output
     * path is used unchanged.
     */
    public static String[] buildExtractAudioCommand(String inp, String out, String br, String fmt) {
        ArrayList<String> a = new ArrayList<String>();
        a.add("-i"); a.add(inp); a.add("-vn");
        String f = fmt!=null?fmt.toLowerCase():"mp3";
        if (f.equals("wav")) { a.add("-c:a"); a.add("pcm_s16le"); }
        else if (f.equals("flac")) { a.add("-c:a"); a.add("flac"); }
        else if (f.equals("aac")||f.equals("m4a")) { a.add("-c:a"); a.add("aac"); a.add("-b:a"); a.add(br!=null?br:"192k"); }
        else { a.add("-c:a"); a.add("libmp3lame"); a.add("-b:a"); a.add(br!=null?br:"192k"); }
        a.add(out); return toArr(a);
    }

    /**
     * s and e go to ffmpeg as given, so they must be in a time form it accepts, such as "00:01:05"
     * or "65".
     */
    public static String[] buildVideoTrimCommand(String inp, String out, String s, String e) {
        // Copies streams without re-encoding, so the start point lands on a keyframe rather than
        // the exact time. -ss and -to both stand before -i, so both are positions on the input.
        ArrayList<String> a = new ArrayList<String>(); a.add("-ss"); a.add(s); a.add("-to"); a.add(e); a.add("-i"); a.add(inp); a.add("-c"); a.add("copy"); a.add("-movflags"); a.add("+faststart"); a.add(out); return toArr(a);
    }
    /**
     * Copies the audio stream only, with no faststart flag, and uses the same input-side -ss and
     * -to as the video trim.
     */
    public static String[] buildAudioTrimCommand(String inp, String out, String s, String e) {
        ArrayList<String> a = new ArrayList<String>(); a.add("-ss"); a.add(s); a.add("-to"); a.add(e); a.add("-i"); a.add(inp); a.add("-c:a"); a.add("copy"); a.add(out); return a.toArray(new String[0]);
    }

    /**
     * Takes the first video stream of the first input unchanged and the first audio stream of the
     * second input re-encoded as AAC. -shortest ends the output when the shorter of the two runs
     * out.
     */
    public static String[] buildReplaceAudioCommand(String v, String a, String o) {
        ArrayList<String> r = new ArrayList<String>(); r.add("-i"); r.add(v); r.add("-i"); r.add(a); r.add("-c:v"); r.add("copy"); r.add("-c:a"); r.add("aac"); r.add("-b:a"); r.add("192k"); r.add("-map"); r.add("0:v:0"); r.add("-map"); r.add("1:a:0"); r.add("-shortest"); r.add("-movflags"); r.add("+faststart"); r.add(o); return toArr(r);
    }

    /**
     * px and py are percentages of the free space. x=(w-tw)*px/100, so 0 puts the text at the left
     * edge, 50 centres it and 100 puts it at the right edge. The video is re-encoded with libx264
     * to draw the text, while the audio is copied.
     */
    public static String[] buildTextWatermarkCommand(String inp, String out, String txt, int px, int py, int fsz) {
        ArrayList<String> a = new ArrayList<String>(); a.add("-i"); a.add(inp);
        // Falls back to the second font path without checking that it exists.
        String f = "/system/fonts/Roboto-Regular.ttf"; if(!new File(f).exists()) f="/system/fonts/DroidSans.ttf";
        // The text is wrapped in single quotes and colons separate drawtext options, so
        // apostrophes become a typographic quote and colons are escaped.
        String et = txt.replace("'","\u2019").replace(":","\\:");
        String pos = "x=(w-tw)*"+px+"/100:y=(h-th)*"+py+"/100";
        a.add("-vf"); a.add("drawtext=fontfile='"+f+"':text='"+et+"':"+pos+":fontsize="+fsz+":fontcolor=white:borderw=2:bordercolor=black");
        a.add("-c:v"); a.add("libx264"); a.add("-preset"); a.add("ultrafast"); a.add("-c:a"); a.add("copy"); a.add("-movflags"); a.add("+faststart"); a.add(out); return toArr(a);
    }

    /**
     * The watermark width is rounded down to an even number, so wd 151 becomes 150, and -1 keeps
     * its aspect ratio. Its position uses percentages of the free space (W-w, H-h), as the text
     * watermark does.
     */
    public static String[] buildImageWatermarkCommand(String inp, String wm, String out, int px, int py, int wd) {
        ArrayList<String> a = new ArrayList<String>(); a.add("-i"); a.add(inp); a.add("-i"); a.add(wm);
        String f = "[1:v]scale=trunc("+wd+"/2)*2:-1[wm];[0:v][wm]overlay=x=(W-w)*"+px+"/100:y=(H-h)*"+py+"/100";
        a.add("-filter_complex"); a.add(f); a.add("-c:v"); a.add("libx264"); a.add("-preset"); a.add("ultrafast"); a.add("-c:a"); a.add("copy"); a.add("-movflags"); a.add("+faststart"); a.add(out); return toArr(a);
    }

    /**
     * For video, k keeps the picture by copying it, and without k the video is dropped; audio
     * input gets neither flag. The level picks a filter chain, and null or unknown means the
     * medium chain. The arnndn stage reads a model file at a fixed cache path, so that file has to
     * be in place before the command runs.
     */
    public static String[] buildDenoiseCommand(String inp, String out, String lvl, boolean isVid, boolean k) {
        ArrayList<String> a = new ArrayList<String>(); a.add("-i"); a.add(inp);
        if (isVid && k) { a.add("-c:v"); a.add("copy"); } else if (isVid) { a.add("-vn"); }
        String l = lvl!=null?lvl.toLowerCase():"medium"; String fl; switch(l) {
            case "light": fl = "highpass=f=80,arnndn=m='/data/user/0/com.dalvorix.vidux/cache/rnnn_model.rnnn':mix=0.5,agate=threshold=-40dB:ratio=2:attack=10:release=200,acompressor=threshold=-24dB:ratio=2:attack=5:release=50:makeup=2,treble=g=2:f=6000,alimiter=limit=-1dB"; break;
            case "strong": fl = "highpass=f=100,arnndn=m='/data/user/0/com.dalvorix.vidux/cache/rnnn_model.rnnn':mix=1.0,agate=threshold=-30dB:ratio=3:attack=10:release=150,acompressor=threshold=-18dB:ratio=4:attack=5:release=50:makeup=4,treble=g=5:f=5000,alimiter=limit=-1dB"; break;
            default: fl = "highpass=f=90,arnndn=m='/data/user/0/com.dalvorix.vidux/cache/rnnn_model.rnnn':mix=0.8,agate=threshold=-35dB:ratio=2.5:attack=10:release=200,acompressor=threshold=-20dB:ratio=3:attack=5:release=50:makeup=3,treble=g=3.5:f=5000,alimiter=limit=-1dB"; break; }
        a.add("-af"); a.add(fl);
        // The audio codec follows the output file's extension, and anything not MP3, WAV or FLAC
        // gets AAC.
        if (out.toLowerCase().endsWith(".mp3")) { a.add("-c:a"); a.add("libmp3lame"); }
        else if (out.toLowerCase().endsWith(".wav")) { a.add("-c:a"); a.add("pcm_s16le"); }
        else if (out.toLowerCase().endsWith(".flac")) { a.add("-c:a"); a.add("flac"); }
        else { a.add("-c:a"); a.add("aac"); } a.add("-b:a"); a.add("192k");
        // +faststart is added only when the video is kept, since only then is the output a video
        // container.
        if (isVid && k) { a.add("-movflags"); a.add("+faststart"); } a.add(out); return toArr(a);
    }

    /**
     * -t 15 after the input limits the output to the first 15 seconds of audio. The three filter
     * chains repeat the ones in buildDenoiseCommand, so a change to a level must be made in both.
     */
    public static String[] buildDenoisePreviewCommand(String inp, String out, String lvl) {
        ArrayList<String> a = new ArrayList<String>(); a.add("-i"); a.add(inp); a.add("-t"); a.add("15"); a.add("-vn");
        String l = lvl!=null?lvl.toLowerCase():"medium"; String fl; switch(l) {
            case "light": fl = "highpass=f=80,arnndn=m='/data/user/0/com.dalvorix.vidux/cache/rnnn_model.rnnn':mix=0.5,agate=threshold=-40dB:ratio=2:attack=10:release=200,acompressor=threshold=-24dB:ratio=2:attack=5:release=50:makeup=2,treble=g=2:f=6000,alimiter=limit=-1dB"; break;
            case "strong": fl = "highpass=f=100,arnndn=m='/data/user/0/com.dalvorix.vidux/cache/rnnn_model.rnnn':mix=1.0,agate=threshold=-30dB:ratio=3:attack=10:release=150,acompressor=threshold=-18dB:ratio=4:attack=5:release=50:makeup=4,treble=g=5:f=5000,alimiter=limit=-1dB"; break;
            default: fl = "highpass=f=90,arnndn=m='/data/user/0/com.dalvorix.vidux/cache/rnnn_model.rnnn':mix=0.8,agate=threshold=-35dB:ratio=2.5:attack=10:release=200,acompressor=threshold=-20dB:ratio=3:attack=5:release=50:makeup=3,treble=g=3.5:f=5000,alimiter=limit=-1dB"; break; }
        a.add("-af"); a.add(fl);
        if (out.toLowerCase().endsWith(".mp3")) { a.add("-c:a"); a.add("libmp3lame"); }
        else if (out.toLowerCase().endsWith(".wav")) { a.add("-c:a"); a.add("pcm_s16le"); }
        else if (out.toLowerCase().endsWith(".flac")) { a.add("-c:a"); a.add("flac"); }
        else { a.add("-c:a"); a.add("aac"); } a.add("-b:a"); a.add("192k"); a.add(out); return toArr(a);
    }

    /**
     * setpts=2.0*PTS doubles every timestamp to play at half speed, and minterpolate fills in new
     * frames at 30 fps. atempo=0.5 slows the audio to match, which means the input must have an
     * audio stream, because [0:a] is required.
     */
    public static String[] buildSmoothSlowMoCommand(String i, String o) {
        ArrayList<String> a = new ArrayList<String>(); a.add("-y"); a.add("-i"); a.add(i);
        a.add("-filter_complex"); a.add("[0:v]setpts=2.0*PTS,minterpolate='fps=30:mi_mode=mci:mc_mode=aobmc:me_mode=bidir:vsbmc=1'[v];[0:a]atempo=0.5[a]");
        a.add("-map"); a.add("[v]"); a.add("-map"); a.add("[a]");
        a.add("-c:v"); a.add("libx264"); a.add("-preset"); a.add("superfast"); a.add("-crf"); a.add("26");
        a.add("-c:a"); a.add("aac"); a.add("-b:a"); a.add("128k"); a.add(o); return toArr(a);
    }

    /**
     * l is a concat list file. -safe 0 lets it name any path, and stream copy requires every
     * listed file to share codecs and parameters. +faststart is added only for MP4-family outputs.
     */
    public static String[] buildMergeCommand(String l, String o) {
        ArrayList<String> a = new ArrayList<String>(); a.add("-f"); a.add("concat"); a.add("-safe"); a.add("0"); a.add("-i"); a.add(l); a.add("-c"); a.add("copy");
        String lo=o.toLowerCase(); if(lo.endsWith(".mp4")||lo.endsWith(".m4a")||lo.endsWith(".mov")){a.add("-movflags");a.add("+faststart");} a.add(o); return toArr(a);
    }
    /**
     * When v is true, video is re-encoded as MPEG-4 at quality 3 with AAC audio; when false, video
     * is dropped and only AAC audio is written. Both use the concat list as buildMergeCommand
     * does.
     */
    public static String[] buildMergeReencodeCommand(String l, String o, boolean v) {
        ArrayList<String> a = new ArrayList<String>(); a.add("-f"); a.add("concat"); a.add("-safe"); a.add("0"); a.add("-i"); a.add(l);
        if(v){a.add("-c:v");a.add("mpeg4");a.add("-q:v");a.add("3");a.add("-c:a");a.add("aac");a.add("-b:a");a.add("192k");a.add("-movflags");a.add("+faststart");}else{a.add("-vn");a.add("-c:a");a.add("aac");a.add("-b:a");a.add("192k");a.add("-movflags");a.add("+faststart");} a.add(o); return toArr(a);
    }

    /**
     * Copies every stream unchanged and sets the title, artist and album tags.
     */
    public static String[] buildMetadataCommand(String inp, String out, String title, String artist, String album) {
        // -map 0 selects every stream of the input, not just one video and one audio stream. A
        // null tag value becomes the literal text "null" through string concatenation.
        ArrayList<String> a = new ArrayList<String>(); a.add("-i"); a.add(inp); a.add("-map"); a.add("0"); a.add("-c"); a.add("copy");
        a.add("-metadata"); a.add("title=" + title); a.add("-metadata"); a.add("artist=" + artist); a.add("-metadata"); a.add("album=" + album); a.add(out); return toArr(a);
    }

    /**
     * Copies the video and drops all audio with -an.
     */
    public static String[] buildMuteVideoCommand(String i, String o) { ArrayList<String> a = new ArrayList<String>(); a.add("-i"); a.add(i); a.add("-c:v"); a.add("copy"); a.add("-an"); a.add("-movflags"); a.add("+faststart"); a.add(o); return toArr(a); }
    /**
     * areverse reverses the whole track, and the output extension is forced to .m4a, as in
     * buildAudioConvertCommand.
     */
    public static String[] buildReverseAudioCommand(String i, String o) { ArrayList<String> a = new ArrayList<String>(); a.add("-i"); a.add(i); a.add("-vn"); a.add("-af"); a.add("areverse"); a.add("-c:a"); a.add("aac"); a.add("-b:a"); a.add("192k"); a.add(forceM4A(o)); return toArr(a); }
    /**
     * The speed goes in through Java's double-to-text conversion, so 1.5 becomes "atempo=1.5", and
     * the output is forced to .m4a.
     */
    public static String[] buildAudioSpeedCommand(String i, String o, double s) { ArrayList<String> a = new ArrayList<String>(); a.add("-i"); a.add(i); a.add("-vn"); a.add("-af"); a.add("atempo=" + s); a.add("-c:a"); a.add("aac"); a.add("-b:a"); a.add("192k"); a.add(forceM4A(o)); return toArr(a); }

    /**
     * First of two GIF passes: it writes a colour palette to p from frames at rate f scaled to
     * width w. The second pass needs that palette, so this command must finish first.
     */
    public static String[] buildGifPaletteCommand(String i, String p, int f, int w){ArrayList<String>a=new ArrayList<String>();a.add("-i");a.add(i);a.add("-vf");a.add("fps="+f+",scale="+w+":-1:flags=lanczos,palettegen");a.add(p);return toArr(a);}
    /**
     * Second pass: it reads the palette from p as a second input and maps each frame to it. f and
     * w must match the first pass so the palette fits the frames.
     */
    public static String[] buildGifCommand(String i, String p, String o, int f, int w){ArrayList<String>a=new ArrayList<String>();a.add("-i");a.add(i);a.add("-i");a.add(p);a.add("-lavfi");a.add("fps="+f+",scale="+w+":-1:flags=lanczos [x]; [x][1:v] paletteuse");a.add(o);return toArr(a);}

    // === executeAsync ===
    // Tách chuỗi lệnh theo khoảng trắng, giữ nguyên phần nằm trong dấu nháy đơn/kép
    public void executeAsync(String command, long durationMs, ProgressCallback cb) {
        // Quote characters are removed and only a plain space splits tokens, with no escape
        // handling. For example, -i "my file.mp4" out.mp4 gives three tokens with the space kept
        // inside the second. An unclosed quote swallows the rest of the string, and an empty
        // quoted pair adds no token.
        ArrayList<String> list = new ArrayList<String>();
        StringBuilder cur = new StringBuilder(); boolean inQ = false; char qc = 0;
        for (int i = 0; i < command.length(); i++) { char c = command.charAt(i);
            if (inQ) { if (c == qc) inQ = false; else cur.append(c); }
            else if (c == '"' || c == '\'') { inQ = true; qc = c; }
            else if (c == ' ') { if (cur.length() > 0) { list.add(cur.toString()); cur.setLength(0); } }
            else cur.append(c); }
        if (cur.length() > 0) list.add(cur.toString());
        // A leading "-y" is dropped because the run step always adds its own.
        if (list.size() > 0 && "-y".equals(list.get(0))) list.remove(0);
        execute(toArr(list), durationMs, cb);
    }

    // === Format helpers ===
    public static boolean isVideoFormat(String e){if(e==null)return false;switch(e.toLowerCase()){case"mp4":case"mkv":case"avi":case"mov":case"webm":case"flv":case"3gp":case"ts":case"m4v":return true;default:return false;}}
    /**
     * Matched case-insensitively on a bare extension; null gives false.
     */
    public static boolean isAudioFormat(String e){if(e==null)return false;switch(e.toLowerCase()){case"mp3":case"aac":case"m4a":case"wav":case"ogg":case"flac":case"wma":case"opus":return true;default:return false;}}
    /**
     * Checks the lower-cased text after the last dot of the path, a narrower set than the two
     * format lists above.
     */
    public static boolean isSupportedInput(String p){if(p==null)return false;switch(getExt(p)){case"mp4":case"m4a":case"3gp":case"mp3":case"wav":case"mov":case"m4v":return true;default:return false;}}
    /**
     * Anything not in the video list, null included, maps to m4a.
     */
    public String getActualOutputExtension(String e){if(isVideoFormat(e))return"mp4";return"m4a";}
    /**
     * Lists the audio types that the AAC-only builders write as M4A instead.
     */
    public boolean willFallbackToM4a(String e){if(e==null)return false;switch(e.toLowerCase()){case"mp3":case"ogg":case"flac":case"wma":case"opus":return true;default:return false;}}
    /**
     * Replaces only the last extension. A path with no dot matches nothing and comes back
     * unchanged, and null gives a fixed default name.
     */
    private static String forceMP4(String p){if(p==null)return"output.mp4";return p.toLowerCase().endsWith(".mp4")?p:p.replaceAll("\\.[^.]+$",".mp4");}
    /**
     * Same rule as forceMP4 with .m4a: "a.b.wav" becomes "a.b.m4a".
     */
    private static String forceM4A(String p){if(p==null)return"output.m4a";return p.toLowerCase().endsWith(".m4a")?p:p.replaceAll("\\.[^.]+$",".m4a");}
    /**
     * Returns the lower-cased text after the last dot, or "" when there is no dot or the path is
     * null.
     */
    static String getExt(String p){if(p==null)return"";int i=p.lastIndexOf('.');return i>=0?p.substring(i+1).toLowerCase():"";}
    private static String[] toArr(ArrayList<String> l){return l.toArray(new String[0]);}
    /**
     * Removes every "p" before parsing, so "1080p" gives "1080". It returns the cleaned text, not
     * a number, and null or non-numeric input gives "720".
     */
    private static String parseResHeight(String r){if(r==null)return"720";r=r.toLowerCase().replace("p","").trim();try{Integer.parseInt(r);return r;}catch(Exception e){return"720";}}

    /**
     * Format duration milliseconds to "h:mm:ss" or "m:ss"
     */
    public static String formatDuration(long ms) {
        // Truncates to whole seconds. For example, 3725000 ms gives h=1, m=2, s=5 and "1:02:05",
        // while 65000 ms gives "1:05" with no hour part.
        long sec = ms / 1000;
        long h = sec / 3600;
        long m = (sec % 3600) / 60;
        long s = sec % 60;
        if (h > 0) {
            return String.format("%d:%02d:%02d", h, m, s);
        }
        return String.format("%d:%02d", m, s);
    }

    /**
     * Format file size to human-readable string (B, KB, MB, GB)
     */
    public static String formatFileSize(long bytes) {
        // Uses powers of 1024. 1536 bytes gives "1.5 KB", and gigabytes get two decimals.
        // 1024*1024*1024 is 1073741824, which still fits in an int.
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.1f MB", bytes / (1024.0 * 1024));
        } else {
            return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
        }
    }
}
