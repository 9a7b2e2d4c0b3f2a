import javax.microedition.io.SocketConnection;

public class VoiceChat {
    public static VoiceChat getInstance() { return null; }
    public void disconnect() {}
    public static void clearConnecting(VoiceChat a0, boolean a1) {}
    public static void clearMicError(VoiceChat a0, boolean a1) {}
    public static void countDroppedFrame(VoiceChat a0) {}
    public static String describeErrorText(Exception a0) { return null; }
    public static Object detectAudioTypeOf(byte[] a0) { return null; }
    public static void enableAcceptingAudio(VoiceChat a0, boolean a1) {}
    public static SocketConnection getSocket(VoiceChat a0) { return null; }
    public static boolean isCurrentSession(VoiceChat a0, int a1) { return false; }
    public static boolean isPaused(VoiceChat a0) { return false; }
    public static boolean isStopped(VoiceChat a0) { return false; }
    public static boolean isSupportedFlag(VoiceChat a0) { return false; }
    public static void onAudioFrame(VoiceChat a0, VoiceSession a1, int a2, int a3, byte[] a4) {}
    public static void onConnected(VoiceChat a0) {}
    public static void onSessionLost(VoiceChat a0, VoiceSession a1) {}
    public static void playbackLoop(VoiceChat a0) {}
    public static void receiveLoop(VoiceChat a0) {}
    public static void removeSpeaker(VoiceChat a0, int a1, boolean a2, boolean a3) {}
    public static void reportErrorText(VoiceChat a0, String a1, boolean a2) {}
    public static void resetQueuesOf(VoiceChat a0) {}
    public static void setKeepAlive(VoiceChat a0, long a1) {}
    public static void setNextAttempt(VoiceChat a0, long a1) {}
    public static void setRemoteActive(VoiceChat a0, boolean a1) {}
    public static void setSession(VoiceChat a0, VoiceSession a1) {}
    public static void setSocket(VoiceChat a0, SocketConnection a1) {}
    public static void setStatusDetail(VoiceChat a0, String a1) {}
    public static void setStatusText(VoiceChat a0, String a1) {}
    public static void showStatus(VoiceChat a0, String a1) {}
}
