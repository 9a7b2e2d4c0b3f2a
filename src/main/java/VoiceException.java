/**
 * Checked exception that carries only a message text.
 */
final class VoiceException extends Exception {
   VoiceException(String message) {
      super(message);
   }
}
