/*
 * Takes the part of a string after the last delimiter. For example, "docs/a/Notes.md" with '/'
 * gives "Notes.md", and a trailing delimiter gives "". afterLast falls back to the whole text.
 */
package text;

public final class Strings {
    private Strings() {
    }

    /** What follows the last delimiter in text, or missing where text has none. */
    public static String substringAfterLast(final String text, final char delimiter, final String missing) {
        final int index = text.lastIndexOf(delimiter);
        return index < 0 ? missing : text.substring(index + 1);
    }

    /** What follows the last delimiter in text, or the whole text where it has none. */
    public static String afterLast(final String text, final char delimiter) {
        return substringAfterLast(text, delimiter, text);
    }
}
