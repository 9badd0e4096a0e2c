/*
 * load runs once, splitting the text at newlines and each line at its first '=' into a trimmed key
 * and value. get needs load to have run and returns null for unknown keys.
 */
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * The game's texts, read once from the UTF-8 resource /strings.txt of key=value lines.
 */
public class Strings {
   private static Hashtable texts = null;

   public static void load() {
      if (texts != null) {
         return;
      }

      texts = new Hashtable();
      byte[] data = SpriteLoader.readResource("strings.txt");
      // A missing file leaves an empty table, so every get returns null.
      if (data == null) {
         return;
      }

      try {
         String text = new String(data, "UTF-8");
         int start = 0;
         while(start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
               end = text.length();
            }

            String line = text.substring(start, end);
            int equals = line.indexOf('=');
            // Lines with no '=' or starting with '=' are skipped; a value may contain further '='
            // signs, and trim also drops the '\r' of CRLF line endings.
            if (equals > 0) {
               texts.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
            }

            start = end + 1;
         }
      } catch (UnsupportedEncodingException e) {
      }
   }

   public static String get(String key) {
      return (String)texts.get(key);
   }
}
