package com.belvivio.teltape.util;

public class StringEscapeUtil {
    /**
     * Writes every non-ASCII character, and the backslash itself, as \\uXXXX.
     */
    public static String escapeUnicode(String text) {
        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c < 128 && c != '\\') {
                builder.append(c);
            } else {
                builder.append(String.format("\\u%04x", (int) c));
            }
        }
        return builder.toString();
    }
}
