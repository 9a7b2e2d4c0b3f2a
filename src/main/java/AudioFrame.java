/**
 * Holds one received audio payload with its session and the local time it was created.
 */
final class AudioFrame {
   final VoiceSession session;
   final byte[] data;
   final long timestamp;

   AudioFrame(VoiceSession session, int speakerId, int sequence, byte[] data) {
      this.session = session;
      this.data = data;
      this.timestamp = System.currentTimeMillis();
   }
}
