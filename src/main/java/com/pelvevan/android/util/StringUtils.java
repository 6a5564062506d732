package com.pelvevan.android.util;

public class StringUtils {

    private StringUtils() {
    }

    /**
     * A short key for the text, used to compare values for equality.
     */
    public static int hash(String value) {
        return value.hashCode();
    }

    /**
     * The text, or "" for null, so that a missing part adds nothing to a joined value.
     */
    public static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Drops whitespace and punctuation so that two spellings of one address compare equal, e.g.
     * "12 Main St., Apt-4" becomes "12MainStApt4".
     */
    public static String sanitize(String value) {
        return value.replaceAll("[\\s\\p{Punct}]", "");
    }

    /**
     * True for a non-empty string of digits only.
     */
    public static boolean isNumeric(String value) {
        if (value == null || value.isEmpty()) return false;
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) return false;
        }
        return true;
    }

    /**
     * True for a non-empty string of letters only.
     */
    public static boolean isAlphabetic(String value) {
        if (value == null || value.isEmpty()) return false;
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isLetter(value.charAt(i))) return false;
        }
        return true;
    }

    /**
     * True for 'A'-'Z' and 'a'-'z'.
     */
    public static boolean isAsciiLetter(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }
}
