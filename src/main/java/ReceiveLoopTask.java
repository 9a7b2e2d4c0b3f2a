/**
 * Runnable whose thread runs VoiceChat.maintenanceLoop for the chat it was built with.
 */
final class ReceiveLoopTask implements Runnable {
   private final VoiceChat voiceChat;

   ReceiveLoopTask(VoiceChat voiceChat) {
      this.voiceChat = voiceChat;
   }

   public final void run() {
      VoiceChat.maintenanceLoop(voiceChat);
   }
}
