/*
 * Keeps client settings the server can change, read from message 22 by parse on the reader thread,
 * along with a few process-wide links. parse overwrites fields in message order and stops at the
 * first read that fails, so a short message leaves the later fields as they were. reset puts the
 * frame time and overrides back to their defaults but keeps transport and hook.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Settings the server sends (message 22: frame time and the cooldown size overrides), the live link's
 * transport, the reconnect hook and the item filter's store keys.
 */
public class ConfigKeys {
    /** ConfigStore keys of the item filter's id lists. */
    public static final int DELETE_IDS = 0;
    public static final int THROW_IDS = 1;
    /** Frame time in ms when the server sends none. */
    static final int DEFAULT_FRAME_DELAY = 50;

    public static boolean useWidthOverride;
    public static int widthOverride;
    public static boolean useHeightOverride;
    public static int heightOverride;
    public static boolean useDepthOverride;
    public static int depthOverride;
    public static int frameDelay = DEFAULT_FRAME_DELAY;
    /** Runs once a reconnect has brought the character back: restarts the auto-play behavior. */
    public static ReconnectHook hook = new ReconnectHook() {
        public void onReconnected() {
            // Only the current behavior's state is reset; with auto-play off nothing happens.
            if (Settings.currentBehavior != null) {
                Settings.currentBehavior.reset();
            }
        }
    };
    /** A SocketTransport while a game link is live (set on entering the game). */
    public static Object transport;

    /**
     * Sees every received frame on the reader thread. Reads message 22: frame time (short), then three
     * (flag byte, short) pairs for width, height and depth. Never throws.
     */
    public static void parse(byte type, byte[] data) {
        if (type != 22 || data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int delay = in.readShort();
            // Zero or negative falls back to the default, so a sent 0 gives 50 ms.
            frameDelay = delay > 0 ? delay : DEFAULT_FRAME_DELAY;
            // Any non-zero byte turns the override on; the value short is read even when the flag
            // is off.
            useWidthOverride = in.readByte() != 0;
            widthOverride = in.readShort();
            useHeightOverride = in.readByte() != 0;
            heightOverride = in.readShort();
            useDepthOverride = in.readByte() != 0;
            depthOverride = in.readShort();
        } catch (Exception e) {
            // a short or broken message leaves the rest as it was
        }
    }

    /** Back to the defaults; transport and hook stay. */
    public static void reset() {
        frameDelay = DEFAULT_FRAME_DELAY;
        useWidthOverride = useHeightOverride = useDepthOverride = false;
        widthOverride = heightOverride = depthOverride = 0;
    }
}
