/*
 * Draws square frames cut from the shared effect sheet image, and draws nothing when the sheet is
 * missing or the id falls outside it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the frames of the effect sheet (IconSheets.effectSheet): frame id is the cell at column
 * id % COLUMNS, row id / COLUMNS, each CELL pixels square. Ids outside the sheet draw nothing.
 */
public class Effects {
    static final int CELL = 18;
    static final int COLUMNS = 64;

    /** Draws frame id at (x, y) with the transform and anchor of Graphics.drawRegion. */
    public static void drawEffect(ScaledGraphics g, int id, int x, int y, int transform, int anchor) {
        Image sheet = IconSheets.effectSheet;
        // Example: id 70 is column 6 and row 1, so the source region starts at (108, 18).
        int sx = id % COLUMNS * CELL;
        int sy = id / COLUMNS * CELL;
        // The region must fit wholly inside the sheet, so an id whose row lies below the sheet's
        // last full row is rejected as well as a negative id.
        if (sheet == null || id < 0 || sx + CELL > ScaledGraphics.getImageWidth(sheet)
                || sy + CELL > ScaledGraphics.getImageHeight(sheet)) {
            return;
        }
        g.drawRegion(sheet, sx, sy, CELL, CELL, transform, x, y, anchor);
    }

    /** Draws frame id centred on (x, y) in the render mode (RenderMode.NORMAL). */
    public static void drawFrame(ScaledGraphics g, int id, int x, int y, int transform, int mode) {
        // Centring on both axes makes (x, y) the middle of the frame whatever the transform.
        drawEffect(g, id, x, y, transform, Graphics.HCENTER | Graphics.VCENTER);
    }
}
