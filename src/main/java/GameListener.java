import javax.microedition.lcdui.Image;

public class GameListener {
    public static Image createImage(byte[] a0) { return null; }
    public void onPacket(Packet a0) {}
    public void onConnectFailed() {}
    public void onConnectionLost() {}
}
