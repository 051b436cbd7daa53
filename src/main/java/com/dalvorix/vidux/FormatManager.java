/*
 * Builds fixed option lists of media formats, resolutions, bitrates and audio settings, and maps
 * file names and chosen extensions to fixed sets of accepted values. Each list getter creates a
 * new ArrayList of new objects on every call, in a fixed order, so a caller can edit or reorder
 * its copy without affecting other callers. Every entry carries an isPro flag, and formats also
 * carry isWorking. isInputSupported and getActualOutputExt use their own hard-coded extension sets
 * rather than reading these lists.
 */
package com.dalvorix.vidux;

import java.util.ArrayList;
import java.util.List;

/**
 * Centralized format registry for all media formats.
 */
public class FormatManager {

    /**
     * Get all available video output formats.
     */
    public static List<Format> getVideoOutputFormats() {
        // Entries are added in list order. Only mp4 and mov are free and flagged working; the five
        // after them are Pro and flagged not working.
        List<Format> list = new ArrayList<>();
        
        // ========== FREE WORKING FORMATS ==========
        list.add(new Format("mp4", "MP4", false, true));
        list.add(new Format("mov", "MOV", false, true));
        
        // ========== PRO FORMATS ==========
        list.add(new Format("mkv", "MKV", true, false));
        list.add(new Format("avi", "AVI", true, false));
        list.add(new Format("webm", "WebM", true, false));
        list.add(new Format("flv", "FLV", true, false));
        list.add(new Format("ts", "MPEG-TS", true, false));
        
        return list;
    }

    /**
     * Get all available video input formats.
     */
    public static List<Format> getVideoInputFormats() {
        // No input entry is Pro. mp4, mov, m4v and 3gp are flagged working, and mkv, avi and webm
        // are flagged not working.
        List<Format> list = new ArrayList<>();
        list.add(new Format("mp4", "MP4", false, true));
        list.add(new Format("mov", "MOV", false, true));
        list.add(new Format("m4v", "M4V", false, true));
        list.add(new Format("3gp", "3GP", false, true));
        list.add(new Format("mkv", "MKV", false, false));
        list.add(new Format("avi", "AVI", false, false));
        list.add(new Format("webm", "WebM", false, false));
        return list;
    }

    /**
     * Get all available audio output formats.
     */
    public static List<Format> getAudioOutputFormats() {
        // Only m4a, aac and wav are both free and flagged working; mp3, flac, ogg and opus are Pro
        // and flagged not working.
        List<Format> list = new ArrayList<>();
        
        // Free working formats
        list.add(new Format("m4a", "M4A (AAC)", false, true));
        list.add(new Format("aac", "AAC", false, true));
        
        // Pro formats (WAV is free and working)
        list.add(new Format("mp3", "MP3", true, false));
        list.add(new Format("wav", "WAV", false, true));
        list.add(new Format("flac", "FLAC", true, false));
        list.add(new Format("ogg", "OGG", true, false));
        list.add(new Format("opus", "Opus", true, false));
        
        return list;
    }

    /**
     * Get all available resolution presets.
     */
    public static List<Resolution> getResolutions() {
        // Original is the only entry with 0 × 0. The other widths are close to height × 16 / 9,
        // e.g. 720 × 16 / 9 = 1280 and 1080 × 16 / 9 = 1920.
        List<Resolution> list = new ArrayList<>();
        // Auto/Original (uses source resolution)
        list.add(new Resolution("Original", 0, 0, false));
        // Resolutions (descending order)
        list.add(new Resolution("1080p", 1920, 1080, true));
        list.add(new Resolution("960p", 1706, 960, true));
        list.add(new Resolution("720p", 1280, 720, false));
        list.add(new Resolution("640p", 1138, 640, false));
        list.add(new Resolution("480p", 854, 480, false));
        list.add(new Resolution("360p", 640, 360, false));
        list.add(new Resolution("240p", 426, 240, true));
        list.add(new Resolution("144p", 256, 144, true));
        
        return list;
    }

    /**
     * Get all available audio bitrates.
     */
    public static List<BitrateOption> getAudioBitrates() {
        // The value is the label's number with a k suffix, e.g. 64 kbps becomes 64k. Only 256k and
        // 320k are Pro.
        List<BitrateOption> list = new ArrayList<>();
        list.add(new BitrateOption("64 kbps", "64k", false));
        list.add(new BitrateOption("96 kbps", "96k", false));
        list.add(new BitrateOption("128 kbps", "128k", false));
        list.add(new BitrateOption("192 kbps", "192k", false));
        list.add(new BitrateOption("256 kbps", "256k", true));
        list.add(new BitrateOption("320 kbps", "320k", true));
        return list;
    }

    /**
     * Get all available video bitrates.
     */
    public static List<BitrateOption> getVideoBitrates() {
        // The first value is the word auto rather than a rate. The others use k or M suffixes,
        // e.g. 1M for 1 Mbps.
        List<BitrateOption> list = new ArrayList<>();
        list.add(new BitrateOption("Auto", "auto", false));
        list.add(new BitrateOption("500 kbps", "500k", false));
        list.add(new BitrateOption("1 Mbps", "1M", false));
        list.add(new BitrateOption("2 Mbps", "2M", false));
        list.add(new BitrateOption("5 Mbps", "5M", true));
        list.add(new BitrateOption("8 Mbps", "8M", true));
        return list;
    }

    /**
     * Get compression presets.
     */
    public static List<BitrateOption> getCompressPresets() {
        // These values are names (small, balanced, high), not rates.
        List<BitrateOption> list = new ArrayList<>();
        list.add(new BitrateOption("Small Size", "small", false));
        list.add(new BitrateOption("Balanced", "balanced", false));
        list.add(new BitrateOption("High Quality", "high", true));
        return list;
    }

    /**
     * Get audio channel options.
     */
    public static List<BitrateOption> getAudioChannels() {
        // The value is the channel count as text: 2 for stereo and 1 for mono.
        List<BitrateOption> list = new ArrayList<>();
        list.add(new BitrateOption("Stereo", "2", false));
        list.add(new BitrateOption("Mono", "1", false));
        return list;
    }

    /**
     * Get sample rate options.
     */
    public static List<BitrateOption> getSampleRates() {
        // Original carries 0 rather than a rate, and 22050 is the only Pro entry.
        List<BitrateOption> list = new ArrayList<>();
        list.add(new BitrateOption("Original", "0", false));
        list.add(new BitrateOption("44100 Hz", "44100", false));
        list.add(new BitrateOption("48000 Hz", "48000", false));
        list.add(new BitrateOption("22050 Hz", "22050", true));
        return list;
    }

    /**
     * Check if a file extension is a supported input format.
     */
    public static boolean isInputSupported(String fileName) {
        // A null name returns false before getExt is reached, because getExt would throw on null.
        if (fileName == null) return false;
        // Only the lower-cased text after the last dot counts. Clip.MP4 gives mp4 and returns
        // true, while a name with no dot gives an empty string and returns false. The accepted set
        // mixes video and audio extensions and is kept separate from getVideoInputFormats.
        String ext = getExt(fileName);
        switch (ext) {
            case "mp4":
            case "mov":
            case "m4v":
            case "3gp":
            case "wav":
            case "mp3":
            case "m4a":
                return true;
            default:
                return false;
        }
    }

    /**
     * Get the actual output extension for the FFmpeg command.
     * Maps unsupported formats to working alternatives.
     */
    public static String getActualOutputExt(String ext) {
        // A null extension falls back to mp4. Matching is done after toLowerCase, so MOV and mov
        // both lead to mp4.
        if (ext == null) return "mp4";
        String e = ext.toLowerCase();
        // Only mp4 and wav pass through unchanged. The listed audio extensions become m4a, and
        // every other value, including unknown ones, becomes mp4. For example, flac gives m4a,
        // webm gives mp4 and xyz gives mp4.
        switch (e) {
            case "mp4":
            case "wav":
                return e;
            case "m4a": case "aac": case "flac": case "ogg":
            case "opus": case "mp3":
                return "m4a";
            case "mov":
            case "avi":
            case "webm":
            case "mkv":
            case "flv":
            case "ts":
            default:
                return "mp4";
        }
    }

    /**
     * The name must not be null. archive.tar.mp4 gives mp4, while a trailing dot such as clip.
     * gives an empty string, just as a name without any dot does.
     */
    private static String getExt(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return (dot >= 0) ? fileName.substring(dot + 1).toLowerCase() : "";
    }

    /**
     * Format object with extension, display label, and Pro status.
     */
    public static class Format {
        /**
         * The fields are public and mutable, but each getter builds fresh instances, so editing
         * one object does not reach later calls.
         */
        public String ext;
        public String label;
        public boolean isPro;
        public boolean isWorking;  // Whether the format actually works without errors

        public Format(String ext, String label, boolean isPro, boolean isWorking) {
            this.ext = ext;
            this.label = label;
            this.isPro = isPro;
            this.isWorking = isWorking;
        }
    }

    /**
     * Resolution preset.
     */
    public static class Resolution {
        public String label;
        public int width;
        public int height;
        public boolean isPro;

        public Resolution(String label, int width, int height, boolean isPro) {
            this.label = label;
            this.width = width;
            this.height = height;
            this.isPro = isPro;
        }
    }

    /**
     * Bitrate/option preset.
     */
    public static class BitrateOption {
        public String label;
        /**
         * value holds the compact form (64k, auto, 2, 0) and label holds the readable form.
         */
        public String value;
        public boolean isPro;

        public BitrateOption(String label, String value, boolean isPro) {
            this.label = label;
            this.value = value;
            this.isPro = isPro;
        }
    }
}
