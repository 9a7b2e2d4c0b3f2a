/**
 * Per-speaker state: a fixed speaker id, a muted flag and the last-activity time.
 */
final class VoiceChannel {
   final int speakerId;
   boolean muted;
   long lastActive;

   VoiceChannel(int speakerId) {
      this.speakerId = speakerId;
   }
}
