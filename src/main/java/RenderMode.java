/**
 * How Effects.drawFrame draws a frame.
 */
public class RenderMode {
    /** As it is in the sheet, centred on the point. */
    public static final int NORMAL = 0;
}
