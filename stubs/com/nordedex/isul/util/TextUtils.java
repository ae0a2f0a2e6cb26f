// Stand-in for com.nordedex.isul.util.TextUtils, part of ISUL, the online user licensing client library of the
// program's maker (not served by Maven Central or Debian). No licensing service is reached: this stand-in keeps only
// the library's text helper. Written from this program's callers only.
package com.nordedex.isul.util;

/**
 * Text helpers.
 */
public final class TextUtils {
    private TextUtils() {
    }

    /**
     * @return true if the text is null, empty or only white space
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
