/**
 * Runnable whose thread runs VoiceSession.sendLoop for its session until that loop returns.
 */
final class SendLoopTask implements Runnable {
   private final VoiceSession session;

   SendLoopTask(VoiceSession session) {
      this.session = session;
   }

   public final void run() {
      VoiceSession.sendLoop(this.session);
   }
}
