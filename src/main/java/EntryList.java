/*
 * Loads a table of entries into parallel public static arrays that share one index. Each entry is
 * a key, a value, an int id and a byte flag, and order starts as the identity mapping. load
 * fetches the table over HTTP, parses it with the recursive splitFields and persists it with save.
 * loadDefaults reads the persisted bytes in the same layout instead, and falls back to parsing the
 * built-in defaultData.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class EntryList {
   public static int[] ids;
   public static String[] values;
   public static int[] order;
   public static String[] keys;
   public static byte[] flags;
   private static String defaultData;

   // Decodes an encoded character table, optionally reversing the result.
   private static String decodeChars(int[] codes, int xorKey, int offset, boolean reverse) {
      char[] chars = new char[codes.length];

      for(int index = 0; index < codes.length; ++index) {
         // Subtraction binds tighter than XOR, so the position term index % 5 (0 to 4) and offset
         // are removed first and the XOR applies to the difference.
         chars[index] = (char)(codes[index] - index % 5 - offset ^ xorKey);
      }

      if(!reverse) {
         return new String(chars);
      } else {
         char[] reversed = new char[chars.length];

         for(int index = 0; index < chars.length; ++index) {
            reversed[index] = chars[chars.length - 1 - index];
         }

         return new String(reversed);
      }
   }

   /**
    * Returns the whole body of a 200 response as text, read in 256-char chunks. It returns null
    * when the response code differs or any exception occurs.
    */
   private static String fetchUrl(String url) {
      StringBuffer buffer = new StringBuffer();
      HttpConnection connection = null;
      InputStream stream = null;
      InputStreamReader reader = null;

      try {
         if((connection = (HttpConnection)Connector.open(url)).getResponseCode() != 200) {
            throw new IOException(connection.getResponseMessage());
         }

         stream = connection.openInputStream();
         reader = new InputStreamReader(stream, new String(new char[]{}));
         char[] chars = new char[256];

         int read;
         while((read = reader.read(chars)) != -1) {
            buffer.append(chars, 0, read);
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      } finally {
         // Reader, stream and connection are closed in that order, each only if it was opened.
         try {
            if(reader != null) {
               reader.close();
            }

            if(stream != null) {
               stream.close();
            }

            if(connection != null) {
               connection.close();
            }
         } catch (IOException e) {
            e.printStackTrace();
         }

      }

      return buffer.toString();
   }

   /**
    * Returns false when the fetch fails and leaves the arrays as they were; otherwise it replaces
    * all five arrays, fills them and saves them.
    */
   public static boolean load() {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(decodeChars(new int[]{}, 19, 7, true));
      buffer.append(decodeChars(new int[]{}, 41, 3, false));
      buffer.append(decodeChars(new int[]{}, 67, 1, true));
      String text;
      if((text = fetchUrl(buffer.toString())) != null && !text.equals(new String(new char[0]))) {
         String[] records;
         // Each record becomes one entry and needs at least four fields. A missing field or an
         // unparsable id or flag throws out of load after the arrays have already been replaced.
         keys = new String[(records = splitFields(text.trim(), new String(new char[]{}), 0)).length];
         values = new String[records.length];
         ids = new int[records.length];
         flags = new byte[records.length];
         order = new int[records.length];

         for(int index = 0; index < records.length; ++index) {
            String[] fields = splitFields(records[index].trim(), new String(new char[]{}), 0);
            keys[index] = fields[0];
            values[index] = fields[1];
            ids[index] = Integer.parseInt(fields[2]);
            flags[index] = Byte.parseByte(fields[3]);
            order[index] = index;
         }

         save();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Prefers the persisted table. An empty store or any read error falls through to parsing
    * defaultData, which is then saved so the next call finds it.
    */
   public static void loadDefaults() {
      try {
         ByteArrayInputStream byteStream = new ByteArrayInputStream(RecordStorage.load(new String(new char[]{})));
         DataInputStream dataStream = new DataInputStream(byteStream);
         // No bytes left in the stream means nothing usable was stored, so control goes to the
         // default path.
         if(byteStream.available() > 0) {
            int count = dataStream.readInt();
            keys = new String[count];
            values = new String[count];
            ids = new int[count];
            flags = new byte[count];
            order = new int[count];

            for(int index = 0; index < count; ++index) {
               keys[index] = dataStream.readUTF();
               values[index] = dataStream.readUTF();
               ids[index] = dataStream.readInt();
               flags[index] = dataStream.readByte();
               // order is not persisted, so it is rebuilt as the identity mapping on every read.
               order[index] = index;
            }

            byteStream.close();
            dataStream.close();
            return;
         }
      } catch (Exception e) {
         ;
      }

      String[] records;
      keys = new String[(records = splitFields(defaultData.trim(), new String(new char[]{}), 0)).length];
      values = new String[records.length];
      ids = new int[records.length];
      flags = new byte[records.length];
      order = new int[records.length];

      for(int index = 0; index < records.length; ++index) {
         String[] fields = splitFields(records[index].trim(), new String(new char[]{}), 0);
         keys[index] = fields[0];
         values[index] = fields[1];
         ids[index] = Integer.parseInt(fields[2]);
         flags[index] = Byte.parseByte(fields[3]);
         order[index] = index;
      }

      save();
   }

   /**
    * Splits text on every separator by recursing once per occurrence. The deepest call finds none
    * and allocates index + 1 slots, and each level stores its own piece on the way back. With
    * separator "|", "a|b|c" recurses to "b|c" and then "c", allocates three slots, and fills c, b,
    * a in that order. A trailing separator yields an empty last piece.
    */
   private static String[] splitFields(String text, String separator, int index) {
      int position;
      String[] parts;
      if((position = text.indexOf(separator)) >= 0) {
         parts = splitFields(text.substring(position + separator.length()), separator, index + 1);
      } else {
         parts = new String[index + 1];
         position = text.length();
      }

      parts[index] = text.substring(0, position);
      return parts;
   }

   /**
    * Writes the count taken from values.length, then per entry the key and value as UTF, the id as
    * int and the flag as byte. This is the layout loadDefaults reads back. Any failure is printed
    * and nothing is stored.
    */
   private static void save() {
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      DataOutputStream dataOut = new DataOutputStream(byteOut);

      try {
         int length = values.length;
         dataOut.writeInt(length);

         for(int index = 0; index < length; ++index) {
            dataOut.writeUTF(keys[index]);
            dataOut.writeUTF(values[index]);
            dataOut.writeInt(ids[index]);
            dataOut.writeByte(flags[index]);
         }

         dataOut.flush();
         byteOut.flush();
         RecordStorage.save(new String(new char[]{}), byteOut.toByteArray());
      } catch (Exception e) {
         e.printStackTrace();
         return;
      }
   }

   static {
      // Built once at class load, defaultData is the fallback text that loadDefaults parses when
      // nothing usable is stored.
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(decodeChars(new int[]{}, 23, 5, false));
      buffer.append(decodeChars(new int[]{}, 31, 9, true));
      defaultData = buffer.toString();
   }
}
