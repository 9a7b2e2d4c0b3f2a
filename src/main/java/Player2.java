import javax.microedition.lcdui.Image;

public class Player2 {
    public Image image;
    public long requestedAt;
    public long lastAccess;
    public Player2() {
    }
}
