/*
 * Owns one voice server connection. The constructor does the handshake; then one thread runs run
 * to read incoming packets and another runs sendLoop to drain the outgoing queue. The queue Vector
 * is guarded by its own monitor, and its notifyAll wakes the waiting sender. The volatile running
 * flag is the shared stop signal: whichever loop ends first calls close, which stops the other,
 * and each loop reports onSessionLost as it exits.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.SocketConnection;

final class VoiceSession implements Runnable {
   private SocketConnection connection;
   private DataInputStream input;
   private DataOutputStream output;
   private Vector queue;

   volatile boolean running;
   private final VoiceChat client;

   /**
    * The handshake writes a fixed int, the byte 1 and the token, then expects status byte 1
    * followed by an int equal to characterId. Statuses 2, 4 and any other value raise distinct
    * IOException messages, and on any failure the caller still owns the connection.
    */
   VoiceSession(VoiceChat client, SocketConnection connection, String token, int characterId) throws IOException {   //when attempting to connect the server
      this.client = client;
      this.queue = new Vector();
      this.running = true;
      this.connection = connection;
      this.input = connection.openDataInputStream();
      this.output = connection.openDataOutputStream();
      this.output.writeInt(1447249713);
      this.output.writeByte(1);
      this.output.writeUTF(token);
      this.output.flush();
      int status;
      if((status = this.input.readUnsignedByte()) != 1) {
         throw new IOException(status == 2?"Voice server day":(status == 4?"Voice server dang tat":"Ve voice khong hop le"));
      } else {
         int receivedId;
         if((receivedId = this.input.readInt()) != characterId) {
            throw new IOException("Sai nhan vat voice");
         }
      }
   }

   /**
    * Returns false without queuing when the session is not running, or the payload is null, empty
    * or over 131072 bytes.
    */
   final boolean enqueueVoice(int speakerId, byte[] payload) {
      if(this.running && payload != null && payload.length != 0 && payload.length <= 131072) {
         synchronized(this.queue) {
            // running is checked again under the lock because close may have emptied the queue
            // since the first check.
            if(!this.running) {
               return false;
            } else {
               int voiceCount = 0;

               int index;
               for(index = 0; index < this.queue.size(); ++index) {
                  if(((OutgoingMessage)this.queue.elementAt(index)).type == 1) {
                     ++voiceCount;
                  }
               }

               // At the limit, the oldest queued voice message is removed and counted as dropped;
               // flag, time and ping messages are never evicted. With a limit of 3 and a queue of
               // voice, ping, voice, voice, the first element goes.
               if(voiceCount >= VoiceChat.MAX_QUEUED) {
                  for(index = 0; index < this.queue.size(); ++index) {
                     if(((OutgoingMessage)this.queue.elementAt(index)).type == 1) {
                        this.queue.removeElementAt(index);
                        VoiceChat.countDroppedFrame(this.client);
                        break;
                     }
                  }
               }

               this.queue.addElement(OutgoingMessage.voiceMessage(speakerId, payload));
               this.queue.notifyAll();
               return true;
            }
         }
      } else {
         return false;
      }
   }

   final void enqueueFlag(boolean flag) {
      this.enqueue(OutgoingMessage.flagMessage(flag));
   }

   final void enqueueTime(long value) {
      this.enqueue(OutgoingMessage.timeMessage(value));
   }

   final void enqueuePing() {
      this.enqueue(OutgoingMessage.pingMessage());
   }

   /**
    * Non-voice messages are queued without a limit, and are silently discarded once the session
    * stops.
    */
   private void enqueue(OutgoingMessage message) {
      if(this.running) {
         synchronized(this.queue) {
            if(this.running) {
               this.queue.addElement(message);
               this.queue.notifyAll();
            }
         }
      }
   }

   public final void run() {
      try {
         while(this.running && !VoiceChat.isStopped(this.client)) {
            int packetType;
            // Packet 11 carries a speaker id, a sequence, a length from 1 to 131072 and that many
            // bytes, which must also be a recognised audio type.
            if((packetType = this.input.readUnsignedByte()) == 11) {
               int speakerId = this.input.readInt();
               int sequence = this.input.readInt();
               int length;
               if((length = this.input.readInt()) <= 0 || length > 131072) {
                  throw new IOException("Frame voice khong hop le");
               }

               byte[] frame = new byte[length];
               this.input.readFully(frame);
               if(VoiceChat.detectAudioTypeOf(frame) == null) {
                  throw new IOException("Dinh dang voice khong hop le");
               }

               VoiceChat.onAudioFrame(this.client, this, speakerId, sequence, frame);
            } else {
               if(packetType == 12) {
                  // Java evaluates arguments left to right, so the int is read before the boolean,
                  // matching the wire order.
                  VoiceChat.removeSpeaker(this.client, this.input.readInt(), this.input.readBoolean(), false);
                  continue;
               }

               if(packetType == 13) {
                  this.input.readLong();
                  continue;
               }

               if(packetType == 14) {
                  VoiceChat.resetQueuesOf(this.client);
                  VoiceChat.setAccepting(this.client, true);
                  continue;
               }

               // Only type 15 remains here, and its text is reported as an error; any other code
               // ends the session.
               if(packetType != 15) {
                  throw new IOException("Loai packet voice khong hop le");
               }

               VoiceChat.reportErrorText(this.client, this.input.readUTF(), false);
            }
         }
      } catch (Exception e) {
         // The detail is set only for unexpected failures, not when the session was closed or
         // VoiceChat was stopped or closed on purpose.
         if(this.running && !VoiceChat.isStopped(this.client) && !VoiceChat.isClosedOnPurpose(this.client)) {
            VoiceChat.setStatusDetail(this.client, new StringBuffer("Nhan voice loi: ").append(VoiceChat.describeErrorText(e)).toString());
         }
      } finally {
         this.close();
         VoiceChat.onSessionLost(this.client, this);
      }
   }

   /**
    * Only the first call does any work, because running is cleared at once; this also ends both
    * loops and turns enqueue calls into no-ops. Emptying the queue and calling notifyAll wake
    * sendLoop from its wait. A single byte 4 is then written. Each step ignores its own failure so
    * the later ones still run.
    */
   final void close() {
      if(this.running) {
         this.running = false;
         synchronized(this.queue) {
            this.queue.removeAllElements();
            this.queue.notifyAll();
         }

         try {
            this.output.writeByte(4);
            this.output.flush();
         } catch (Exception e) {
            ;
         }

         try {
            this.input.close();
            this.output.close();
         } catch (Exception e) {
            ;
         }

         try {
            this.connection.close();
         } catch (Exception e) {
            ;
         }

      }
   }

   static void sendLoop(VoiceSession session) {
      try {
         while(session.running && !VoiceChat.isStopped(session.client)) {
            OutgoingMessage message = null;
            synchronized(session.queue) {
               if(session.queue.size() == 0 && session.running) {
                  // The 5000 ms timeout makes the loop recheck running and isStopped even when
                  // nothing is queued.
                  session.queue.wait(5000L);
               }

               if(session.queue.size() > 0) {
                  message = (OutgoingMessage)session.queue.elementAt(0);
                  session.queue.removeElementAt(0);
               }
            }

            if(!session.running || VoiceChat.isStopped(session.client)) {
               return;
            }

            if(message != null) {
               if(message.type == 1) {
                  // Voice older than 4000 ms is counted as dropped instead of sent.
                  if(System.currentTimeMillis() - message.createdAt > 4000L) {
                     VoiceChat.countDroppedFrame(session.client);
                     continue;
                  }

                  // Each message is its type byte followed by its fields; voice adds the speaker
                  // id, the payload length and the payload.
                  session.output.writeByte(1);
                  session.output.writeInt(message.speakerId);
                  session.output.writeInt(message.payload.length);
                  session.output.write(message.payload);
               } else if(message.type == 2) {
                  session.output.writeByte(2);
                  session.output.writeBoolean(message.flag);
               } else if(message.type == 3) {
                  session.output.writeByte(3);
                  session.output.writeLong(message.value);
               } else if(message.type == 5) {
                  session.output.writeByte(5);
               }

               session.output.flush();
            }
         }
      } catch (Exception e) {
         if(session.running && !VoiceChat.isStopped(session.client) && !VoiceChat.isClosedOnPurpose(session.client)) {
            VoiceChat.setStatusDetail(session.client, new StringBuffer("Gui voice loi: ").append(VoiceChat.describeErrorText(e)).toString());
         }
      } finally {
         session.close();
         VoiceChat.onSessionLost(session.client, session);
      }

   }
}
