import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Small item icon drawn on a grid cell.
public final class ItemIcon {
    // Key of the icon in the image cache.
    public int itemId;
    // Screen position derived from column and row.
    private int x;
    private int y;

    // Converts a grid cell into the icon's screen position.
    public ItemIcon(int col, int row) {
        // Cells are 24 pixels. Example: column 1, row 0 gives (36, 27), the horizontal center and
        // 3 pixels below the cell's bottom edge.
        x = (col * 24) + 12;
        y = ((row * 24) + 24) + 3;
    }

    // Returns the cached icon image, or null when not cached.
    private Object loadIcon() {
        Object img;
        if((img =
            ResourceCache.imageCache.get(
                String.valueOf(itemId))) != null)
            return img;
        return null;
    }

    // Draws the cached icon, anchored at its bottom center.
    public void draw(ScaledGraphics g) {
        if(!GameCanvas.iconsDisabled && loadIcon() != null)
            g.drawImage((Image)loadIcon(), x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }
}
