/**
 * Texts the screens show.
 */
public class Strings {
    /**
     * Static and not final, so any of these texts can be reassigned at runtime.
     */
    public static String BACK = "Trở lại";
    public static String ENTERING_GAME = "Đang vào game...";
    /** The item filter. */
    public static String ITEM_FILTER = "Bộ lọc đồ";
    /** Automatic play. */
    public static String AUTO_PLAY = "Tự động";
    /**
     * Command labels; USE names the menu entry that type-2 items get.
     */
    public static String CLOSE = "Đóng";
    public static String USE = "Dùng";
    /** The text of a dialog opened with no text of its own. */
    public static String message = "Xin chờ...";
}
