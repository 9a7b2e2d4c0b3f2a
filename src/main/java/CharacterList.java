public class CharacterList {
    public static String selectedName;
    public static CharacterList current() { return null; }
    public String[] names;
    public int selectedIndex;
}
