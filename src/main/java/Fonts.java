/*
 * Shared GameFont instances, all small system fonts that differ only in plain or bold style and in
 * colour; font, small and labelFont are the same object as normal.
 */
import javax.microedition.lcdui.Font;

/**
 * The game's fonts: small system fonts in the colours of the panels they are drawn on.
 */
public class Fonts {
    public static GameFont normal = new GameFont(Font.STYLE_PLAIN, 0xffffff);
    public static GameFont font = normal;
    public static GameFont small = normal;
    public static GameFont large = new GameFont(Font.STYLE_BOLD, 0xffffff);
    public static GameFont highlight = new GameFont(Font.STYLE_BOLD, 0xffff00);
    public static GameFont headerFont = new GameFont(Font.STYLE_BOLD, 0xffcc88);
    public static GameFont statusOnFont = new GameFont(Font.STYLE_BOLD, 0x32cd32);
    public static GameFont statusOffFont = new GameFont(Font.STYLE_BOLD, 0xff6040);
    public static GameFont labelFont = normal;
    public static GameFont disabledFont = new GameFont(Font.STYLE_PLAIN, 0x8a7a70);
    public static GameFont valueFont = new GameFont(Font.STYLE_PLAIN, 0xffcc88);
    /**
     * Static fields are set in the order they appear, so large already exists here; above large's
     * line this would be null.
     */
    public static GameFont iconFont = large;
}
