public class ResourceLoader {
    public static ResourceLoader getInstance() { return null; }
    public void login(String a0, String a1, String a2) {}
    public void requestEffect(byte a0, short a1) {}
    public void selectCharacter(String a0) {}
}
