import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Receives every message of the game connection (the table is in README.md) and hands it to the
 * part of the program that it concerns.
 */
public class GameListener {

    public static Image createImage(byte[] a0) { return null; }

    public void onPacket(Packet packet) throws Exception {
        DataInputStream in = packet.getInputStream();
        switch (packet.type) {
            default:
                break;
        }
        packet.close();
    }

    public void onConnectFailed() {
    }

    public void onConnectionLost() {
    }
}
