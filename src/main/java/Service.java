public class Service {
    public static Service getInstance() { return null; }
    public void attack(ItemList a0, ItemList a1, int a2) {}
    public void castSelf() {}
    public void changeZone(int a0, int a1) {}
    public void chat(String a0) {}
    public void focusMob(int a0) {}
    public void pickItem(int a0) {}
    public void requestZones() {}
    public void returnHome() {}
    public void revive(int a0) {}
    public void reviveHere() {}
    public void selectSkill(byte a0) {}
    public void setPkMode(int a0) {}
    public void useItem(int a0) {}
}
