import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

final class VoiceSession implements Runnable {
   private SocketConnection connection;
   private DataInputStream input;
   private DataOutputStream output;
   private Vector queue;

   volatile boolean running;
   private final VoiceChat client;

   VoiceSession(VoiceChat client, SocketConnection connection, String token, int characterId) throws IOException {   //when attempting to connect the server
      this.client = client;
      this.queue = new Vector();
      this.running = true;
      this.connection = connection;
      this.input = ((InputConnection)connection).openDataInputStream();
      this.output = ((OutputConnection)connection).openDataOutputStream();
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

   final boolean enqueueVoice(int speakerId, byte[] payload) {
      if(this.running && payload != null && payload.length != 0 && payload.length <= 131072) {
         synchronized(this.queue) {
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

               if(voiceCount >= 2) {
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
                  VoiceChat.removeSpeaker(this.client, this.input.readInt(), this.input.readBoolean(), false);
                  continue;
               }

               if(packetType == 13) {
                  this.input.readLong();
                  continue;
               }

               if(packetType == 14) {
                  VoiceChat.resetQueuesOf(this.client);
                  VoiceChat.enableAcceptingAudio(this.client, true);
                  continue;
               }

               if(packetType != 15) {
                  throw new IOException("Loai packet voice khong hop le");
               }

               VoiceChat.reportErrorText(this.client, this.input.readUTF(), false);
            }
         }
      } catch (Exception e) {
         if(this.running && !VoiceChat.isStopped(this.client) && !VoiceChat.isPaused(this.client)) {
            VoiceChat.setStatusDetail(this.client, new StringBuffer("Nhan voice loi: ").append(VoiceChat.describeErrorText(e)).toString());
         }
      } finally {
         this.close();
         VoiceChat.onSessionLost(this.client, this);
      }
   }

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
      VoiceSession active = session;
      try {
         while(active.running && !VoiceChat.isStopped(active.client)) {
            OutgoingMessage message = null;
            synchronized(active.queue) {
               if(active.queue.size() == 0 && active.running) {
                  active.queue.wait(5000L);
               }

               if(active.queue.size() > 0) {
                  message = (OutgoingMessage)active.queue.elementAt(0);
                  active.queue.removeElementAt(0);
               }
            }

            if(!active.running || VoiceChat.isStopped(active.client)) {
               return;
            }

            if(message != null) {
               if(message.type == 1) {
                  if(System.currentTimeMillis() - message.createdAt > 4000L) {
                     VoiceChat.countDroppedFrame(active.client);
                     continue;
                  }

                  active.output.writeByte(1);
                  active.output.writeInt(message.speakerId);
                  active.output.writeInt(message.payload.length);
                  active.output.write(message.payload);
               } else if(message.type == 2) {
                  active.output.writeByte(2);
                  active.output.writeBoolean(message.flag);
               } else if(message.type == 3) {
                  active.output.writeByte(3);
                  active.output.writeLong(message.value);
               } else if(message.type == 5) {
                  active.output.writeByte(5);
               }

               active.output.flush();
            }
         }
      } catch (Exception e) {
         if(active.running && !VoiceChat.isStopped(active.client) && !VoiceChat.isPaused(active.client)) {
            VoiceChat.setStatusDetail(active.client, new StringBuffer("Gui voice loi: ").append(VoiceChat.describeErrorText(e)).toString());
         }
      } finally {
         active.close();
         VoiceChat.onSessionLost(active.client, active);
      }

   }
}
