import javax.microedition.lcdui.Image;

public class IconSheets {
    public static Image dotSheet;
    public static Image bigIconSheet;
    public static Image wideIconSheet;
    public static Image smallIconSheet;
    public static Image smallAltIconSheet;
    public static Image squareIconSheet;
}
