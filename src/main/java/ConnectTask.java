/*
 * Runs one voice connection attempt in the background. It opens a socket, does the server
 * handshake through VoiceSession, and on success installs the session and starts its receive and
 * send threads. The sessionId captured at creation is checked against VoiceChat after each slow
 * step, so an attempt that is no longer current stops without touching newer state. On failure it
 * schedules a retry, and finally decides who closes the socket.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

final class ConnectTask implements Runnable {
   private final String host;
   private final int port;
   private final int sessionId;
   private final String token;
   private final int characterId;
   private final VoiceChat voiceChat;

   ConnectTask(VoiceChat voiceChat, String host, int port, int sessionId, String token, int characterId) {
      this.voiceChat = voiceChat;
      this.host = host;
      this.port = port;
      this.sessionId = sessionId;
      this.token = token;
      this.characterId = characterId;
   }

   public final void run() {
      SocketConnection connection = null;
      VoiceSession session = null;

      try {
         connection = (SocketConnection)Connector.open(new StringBuffer("socket://").append(this.host).append(":").append(port).toString());
         // The socket is stored only while this attempt runs; the finally block clears it again.
         VoiceChat.setSocket(voiceChat, connection);
         if(!VoiceChat.isCurrentSession(voiceChat, sessionId)) {
            // A stale attempt jumps to the catch, which stays silent because the session is no
            // longer current, and finally then closes the socket.
            throw new IOException("");
         }

         session = new VoiceSession(voiceChat, connection, token, characterId);
         if(!VoiceChat.isCurrentSession(voiceChat, sessionId)) {
            // Closing the handshaken session also closes the socket, so finally skips its own
            // close because session is non-null.
            session.close();
            return;
         }

         VoiceChat.setSession(voiceChat, session);
         VoiceChat.setRemoteActive(voiceChat, true);
         VoiceChat.setConnecting(voiceChat, false);
         VoiceChat.setStatusDetail(voiceChat, "");
         VoiceChat.setMicError(voiceChat, false);
         VoiceChat.setStatusText(voiceChat, "");
         VoiceChat.setKeepAlive(voiceChat, System.currentTimeMillis());
         (new Thread(session, "voice-recv")).start();
         (new Thread(new SendLoopTask(session), "voice-send")).start();
         VoiceChat.onConnected(voiceChat);
         VoiceChat.showStatus(voiceChat, "Voice da ket noi. Micro dang tat.");
      } catch (Exception e) {
         if(VoiceChat.isCurrentSession(voiceChat, sessionId)) {
            VoiceChat.setConnecting(voiceChat, false);
            VoiceChat.setRemoteActive(voiceChat, false);
            // The retry time is now plus RETRY_MS: with RETRY_MS at 5000, a failure at t=1000
            // allows the next attempt from t=6000.
            VoiceChat.setNextAttempt(voiceChat, System.currentTimeMillis() + VoiceChat.RETRY_MS);
            VoiceChat.reportErrorText(voiceChat, VoiceChat.describeErrorText(e), false);
         }
      } finally {
         if(session == null && connection != null) {
            try {
               connection.close();
            } catch (Exception closeError) {
               ;
            }
         }

         // Clears the slot only if it still holds this attempt's socket, so a newer attempt's
         // socket is left in place.
         if(VoiceChat.getSocket(voiceChat) == connection) {
            VoiceChat.setSocket(voiceChat, null);
         }

      }

   }
}
