/**
 * Immutable entry for VoiceSession's send queue. The factories fix the type code (1 voice, 2 flag,
 * 3 time, 5 ping) and fill only that type's field.
 */
final class OutgoingMessage {
   final byte type;
   final int speakerId;
   final boolean flag;
   /**
    * The creation time lets sendLoop discard voice messages that waited over 4000 ms.
    */
   final long createdAt;
   final byte[] payload;
   final long value;

   private OutgoingMessage(byte type, int speakerId, boolean flag, long value, byte[] payload) {
      this.type = type;
      this.speakerId = speakerId;
      this.flag = flag;
      this.value = value;
      this.payload = payload;
      this.createdAt = System.currentTimeMillis();
   }

   static OutgoingMessage voiceMessage(int speakerId, byte[] payload) {
      return new OutgoingMessage((byte)1, speakerId, false, 0L, payload);
   }

   static OutgoingMessage flagMessage(boolean flag) {
      return new OutgoingMessage((byte)2, 0, flag, 0L, null);
   }

   static OutgoingMessage timeMessage(long value) {
      return new OutgoingMessage((byte)3, 0, false, value, null);
   }

   static OutgoingMessage pingMessage() {
      return new OutgoingMessage((byte)5, 0, false, 0L, null);
   }
}
