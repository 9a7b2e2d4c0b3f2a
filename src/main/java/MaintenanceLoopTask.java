final class MaintenanceLoopTask implements Runnable {
   private final VoiceChat voiceChat;

   MaintenanceLoopTask(VoiceChat voiceChat) {
      this.voiceChat = voiceChat;
   }

   public final void run() {
      VoiceChat.maintenanceLoop(voiceChat);
   }
}
