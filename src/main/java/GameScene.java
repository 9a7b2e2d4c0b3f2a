public class GameScene {
    public static ItemList actors;
    public static ItemList mobs;
    public static ItemList groundItems;
    public static ItemList partyMembers;
    public static Skill[] hotkeys;
    public static Sheet[] sheets;
    public static Effect[] skillEffects;
    public int[] zonePopulation;
    public static GameScene getInstance() { return null; }
    public static Actor findNpc(int a0) { return null; }
    public static void openMenu(int a0, int a1, int a2) {}
    public static void showInfo(String a0) {}
    public void refresh() {}
}
