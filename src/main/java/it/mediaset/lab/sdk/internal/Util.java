package it.mediaset.lab.sdk.internal;

public final class Util {
    private Util() {}

    /**
     * The number in the text, or null when there is none.
     */
    public static Integer tryParseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
