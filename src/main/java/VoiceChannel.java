final class VoiceChannel {
   final int channelId;
   boolean muted;
   long lastActive;

   VoiceChannel(int channelId) {
      this.channelId = channelId;
   }
}
