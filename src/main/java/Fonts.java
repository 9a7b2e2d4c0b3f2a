public class Fonts {
    public static GameFont font;
    public static GameFont normal;
    public static GameFont small;
    public static GameFont large;
    public static GameFont highlight;
    public static GameFont headerFont;
    public static GameFont statusOnFont;
    public static GameFont statusOffFont;
    public static GameFont labelFont;
    public static GameFont disabledFont;
    public static GameFont valueFont;
    public static GameFont iconFont;
}
