/*
 * Tells whether pattern occurs as a contiguous, case-sensitive substring of text. It returns false
 * for null input or for a pattern longer than the text.
 */
package com.symerio.buca.util;

public class StringMatcher {

    public static boolean match(String text, String pattern) {

        boolean isMatched = false;

        if (text == null || pattern == null) {
            return isMatched;
        }

        if (pattern.length() > text.length()) {
            return isMatched;
        }

        int index1 = 0;
        int index2 = 0;

        while (index1 < text.length() && index2 < pattern.length()) {
            if (pattern.charAt(index2) == text.charAt(index1)) {
                index2++;
                index1++;
            } else {
                // Example: text "aab", pattern "ab". After 'a' matches at 0, the 'a' at 1 fails
                // against 'b', so index1 goes back to 0 and then forward to 1, where "ab" matches.
                index1 -= index2; //existing matching but does not fit: start again after where it began
                index2 = 0;
                index1++; //advance the index of the text till there's a chance
            }

            if (index2 == pattern.length() || index1 >= text.length()) {
                break;
            }
        }

        if (index2 == pattern.length()) {
            isMatched = true;
        }

        return isMatched;
    }
}
