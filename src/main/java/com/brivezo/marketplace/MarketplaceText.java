/*
 * Rebuilds the string in one pass over code points. Codes and unwanted characters are skipped, and
 * each run of whitespace is held back as a pending space that is written only before the next kept
 * character.
 */
package com.brivezo.marketplace;

/**
 * Cleans text the marketplace API sends before it is drawn: other players wrote it, so it must not
 * carry formatting codes, control or bidi characters that would restyle or reorder the screen.
 */
public final class MarketplaceText {

    private MarketplaceText() {
    }

    /**
     * Null gives "". Drops {@code §} with the character after it, control characters and format
     * characters (bidi overrides, zero-width marks); every run of whitespace becomes one space, and
     * the ends are trimmed.
     */
    public static String sanitize(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length());
        boolean space = false;
        for (int i = 0; i < s.length(); ) {
            // Works on code points, so a surrogate pair moves i by 2 and is kept or dropped whole.
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '§') {
                // The code character goes with it, so "§cRed" becomes "Red".
                if (i < s.length()) i += Character.charCount(s.codePointAt(i));
                continue;
            }
            if (Character.isWhitespace(cp) || Character.isSpaceChar(cp)) {
                space = true;
                continue;
            }
            int type = Character.getType(cp);
            if (type == Character.CONTROL || type == Character.FORMAT) continue;
            // Leading whitespace is dropped; trailing whitespace is never written.
            if (space && !out.isEmpty()) out.append(' ');
            space = false;
            out.appendCodePoint(cp);
        }
        return out.toString();
    }
}
