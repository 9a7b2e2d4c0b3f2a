/**
 * Runnable that passes its message to Notifier.show, but only while VoiceChat reports support and
 * has not been stopped.
 */
final class NotifyTask implements Runnable {
   private final String message;
   private final VoiceChat voiceChat;

   NotifyTask(VoiceChat voiceChat, String message) {
      this.voiceChat = voiceChat;
      this.message = message;
   }

   public final void run() {
      if(VoiceChat.isSupported(this.voiceChat) && !VoiceChat.isStopped(this.voiceChat)) {
         Notifier.show(this.message);
      }

   }
}
