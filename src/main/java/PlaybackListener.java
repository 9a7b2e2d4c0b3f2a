/*
 * Player listener that records when playback ends, closes or fails, and wakes any thread waiting
 * on this object.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class PlaybackListener implements PlayerListener {
   volatile boolean finished;
   volatile String errorMessage;

   private PlaybackListener() {
   }

   /**
    * Errors set errorMessage to "event: data" and also set finished. notifyAll runs only once
    * finished is true, so other events wake nobody.
    */
   public final synchronized void playerUpdate(Player player, String event, Object data) {
      if(!"error".equals(event) && !"deviceUnavailable".equals(event)) {
         if("endOfMedia".equals(event) || "closed".equals(event)) {
            this.finished = true;
         }
      } else {
         this.errorMessage = new StringBuffer().append(event).append(": ").append(String.valueOf(data)).toString();
         this.finished = true;
      }

      if(this.finished) {
         this.notifyAll();
      }
   }

   PlaybackListener(byte marker) {
      this();
   }
}
