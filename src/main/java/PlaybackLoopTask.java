/**
 * Runnable that runs VoiceChat.playbackLoop for its chat on the thread that starts it.
 */
final class PlaybackLoopTask implements Runnable {
   private final VoiceChat voiceChat;

   PlaybackLoopTask(VoiceChat voiceChat) {
      this.voiceChat = voiceChat;
   }

   public final void run() {
      VoiceChat.playbackLoop(this.voiceChat);
   }
}
