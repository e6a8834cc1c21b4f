package com.ixrato.loader;

import java.util.Locale;

public class Utils {
    /** A size a person reads: "512 B", "1.5 KB", "3.2 MB". */
    public static String formatBytes(long bytes) {
        if (bytes < 1024)
            return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %cB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }
}
