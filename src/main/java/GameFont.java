/*
 * Wraps one small lcdui system font with a fixed colour to measure, wrap and draw text. wrap
 * splits the text at line breaks and word-wraps each piece with wrapLine, which measures with the
 * same font that drawString uses. drawString sets the font and colour on the underlying Graphics
 * on every call and multiplies the position by ScaledGraphics.scale, while widths are measured
 * unscaled.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * An lcdui system font in one colour. Text is drawn from its top; align 0 is left, 1 right and
 * 2 centred on x.
 */
public class GameFont {
    private final Font font;
    private final int color;

    GameFont(int style, int color) {
        // Font.getFont returns the device's font for this face, style and size, so the metrics can
        // differ between devices.
        font = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL);
        this.color = color;
    }

    /** The text in lines no wider than width; a line break always ends a line. */
    public String[] wrap(String text, int width) {
        Vector lines = new Vector();
        if (text != null) {
            int start = 0;
            while (true) {
                int nl = text.indexOf('\n', start);
                // Each piece between line breaks is wrapped on its own; for example, "a\n\nb"
                // gives "a", "" and "b". A null text gives an empty array.
                wrapLine(text.substring(start, nl < 0 ? text.length() : nl), width, lines);
                if (nl < 0) {
                    break;
                }
                start = nl + 1;
            }
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    private void wrapLine(String s, int width, Vector lines) {
        // A single character is never split, even when it is wider than width.
        while (s.length() > 1 && font.stringWidth(s) > width) {
            // The last space that leaves a fitting head, else as many characters as fit (at least one).
            int cut = s.length() - 1;
            // Shortens the head one character at a time from the end; cut stops at 1, so each pass
            // takes at least one character and the loop always ends.
            while (cut > 1 && font.stringWidth(s.substring(0, cut)) > width) {
                cut--;
            }
            // Example: if "hello world" fits only as far as "hello wo", cut is 8 and the last
            // space at or before it is at 5, so the lines become "hello" and "world". A space at
            // index 0 is ignored.
            int space = s.lastIndexOf(' ', cut);
            if (space > 0) {
                cut = space;
            }
            lines.addElement(s.substring(0, cut));
            // trim removes the space where the cut fell, so the next line starts with a word.
            s = s.substring(cut).trim();
        }
        // What remains fits, or is a single character, so it becomes the last line.
        lines.addElement(s);
    }

    public int getLineHeight() {
        return font.getHeight();
    }

    public int width(String s) {
        return font.stringWidth(s);
    }

    public void drawString(ScaledGraphics g, String s, int x, int y, int align) {
        Graphics gr = g.graphics;
        gr.setFont(font);
        gr.setColor(color);
        int anchor = align == 1 ? Graphics.RIGHT : (align == 2 ? Graphics.HCENTER : Graphics.LEFT);
        // Coordinates are multiplied by the scale but the font is not, so the text stays the
        // device's small font size.
        gr.drawString(s, x * ScaledGraphics.scale, y * ScaledGraphics.scale, anchor | Graphics.TOP);
    }

    public void draw(ScaledGraphics g, String s, int x, int y, int align) {
        drawString(g, s, x, y, align);
    }
}
