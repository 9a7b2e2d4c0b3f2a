/**
 * A vertical list of equal rows in a screen rectangle: pointer drags scroll it, a tap on a row
 * is a click (getClick), and render clips to the rectangle and shifts by the scroll, so that the
 * caller then draws its rows at their unscrolled places.
 */
public class ScrollList {
    /**
     * scroll is the pixel offset of the view; dragY and dragScroll hold the pointer y and scroll
     * when the drag began.
     */
    private int count, rowHeight, x, y, w, h, barWidth, scroll, dragY, dragScroll;
    private boolean bar, dragging;
    /**
     * Replaced, not cleared, when handed out, so a returned ListClick is not changed later.
     */
    private ListClick click = new ListClick();

    public ScrollList() {
    }

    public void reset() {
        scroll = 0;
        dragging = false;
        // A fresh click drops any click not yet read.
        click = new ListClick();
    }

    /**
     * Rows and rectangle; called each frame, so it keeps the scroll. bar draws a scroll bar of
     * barWidth px at the right edge when the rows overflow.
     */
    public void setup(int count, int rowHeight, int x, int y, int w, int h, boolean bar, int barWidth) {
        this.count = count; this.rowHeight = rowHeight;
        this.x = x; this.y = y; this.w = w; this.h = h;
        this.bar = bar; this.barWidth = barWidth;
        // Clamped again because count or h may have changed; a shorter list pulls scroll back.
        scroll = clamp(scroll);
    }

    /** The click of the last update, reported once. */
    public ListClick getClick() {
        ListClick c = click;
        click = new ListClick();
        return c;
    }

    public void update() {
        // A new press inside the rectangle starts a drag from the current scroll.
        if (GameCanvas.clicked && GameCanvas.hit(x, y, w, h)) {
            dragging = true;
            dragY = GameCanvas.pointerY;
            dragScroll = scroll;
        }
        // Moving up scrolls down: pointer 30 px above its start with dragScroll 40 gives 40 -
        // (-30) = 70, then clamped; releasing ends the drag.
        if (dragging && GameCanvas.pointerDown) scroll = clamp(dragScroll - (GameCanvas.pointerY - dragY));
        else dragging = false;
        if (GameCanvas.pendingClick && GameCanvas.hit(x, y, w, h)) {
            click.clicked = true;
            // Pointer 50 px below y with scroll 70 and rows of 40 gives (50 + 70) / 40 = 3; a tap
            // below the last row gives count or more.
            click.index = (GameCanvas.pointerY - y + scroll) / rowHeight;
        }
    }

    /** Scrolls the least that shows the row starting pos px below the list's top. */
    public void scrollTo(int pos) {
        // A row above the view scrolls to its top; one below scrolls until its bottom meets the
        // view's: pos 200, rows 40, h 160 gives 80.
        if (pos < scroll) scroll = pos;
        else if (pos + rowHeight > scroll + h) scroll = pos + rowHeight - h;
        scroll = clamp(scroll);
    }

    public void render(ScaledGraphics g) {
        int full = count * rowHeight;
        // Only when the rows overflow; full > h also keeps full above zero for the divisions.
        if (bar && full > h) {
            g.setColor(0x4e3d2e);
            g.fillRect(x + w - barWidth, y, barWidth, h);
            g.setColor(0xffcc88);
            // Thumb length h*h/full at scroll*h/full: h 160, full 400, scroll 80 give a 64 px
            // thumb 32 px down.
            g.fillRect(x + w - barWidth, y + scroll * h / full, barWidth, h * h / full);
        }
        g.setClip(x, y, w, h);
        // The clip and the translation stay on g after return.
        g.translate(0, -scroll);
    }

    private int clamp(int s) {
        int max = count * rowHeight - h;
        // When the rows fit, max is negative and scroll is pinned at 0: 3 rows of 40 in h 160 give
        // max -40.
        return s > max ? (max > 0 ? max : 0) : (s < 0 ? 0 : s);
    }
}
