/**
 * Menu item holding a kind, a code, labels and sizes, with its text wrapped to width 155 in the
 * small font and its alternate text in the large font.
 */
public final class MenuEntry {
    public short code;
    public String[] labels;

    public int kind;
    public String[] altTexts;

    public short[] sizes;
    public String[] texts;

    public MenuEntry(byte kind, String text, String altText, String[] labels, short[] sizes, short code) {
        texts = Fonts.small.wrap(text, 155); // Wrap text with small font
        altTexts = Fonts.large.wrap(altText, 155);
        this.kind = kind;
        this.labels = labels;
        this.sizes = sizes;
        this.code = code;
    }
}
