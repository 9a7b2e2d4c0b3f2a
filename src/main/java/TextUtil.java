// Small text helpers.
public class TextUtil {
    /**
     * Returns text with every match of from replaced by to, scanning left to right without
     * rescanning the replacement. An empty from leaves text as it is.
     */
    public static String replace(String text, String from, String to) {
        // An empty from would match at every index, and start would never advance, so the loop
        // would never end; it returns early instead.
        if (from.length() == 0)
            return text;
        StringBuffer out = new StringBuffer();
        int start = 0;
        int pos;
        // Each search begins after the last match, so text "aaa" with from "aa" and to "b" gives
        // "ba": one match at 0, then the leftover "a".
        while ((pos = text.indexOf(from, start)) >= 0) {
            out.append(text.substring(start, pos)).append(to);
            start = pos + from.length();
        }
        return out.append(text.substring(start)).toString();
    }
}
