/*
 * Settings live in a static table of strings. load fills it from the store's record 1, and save
 * writes the whole table back there as a short count followed by UTF key/value pairs. putString,
 * putInt, getString and getInt only touch the table, so changes are lost unless save is called.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Key/value settings, kept as one record in the RMS record store "settings" so that they
 * survive a restart. Every value is stored as a string.
 */
public class SettingsStore {
   public static final String storeName = "settings";
   private static Hashtable values = new Hashtable();

   /**
    * Returns false when nothing was stored yet.
    */
   public static boolean load() {
      try {
         RecordStore store = RecordStore.openRecordStore(storeName, true);
         try {
            // An empty store means nothing has been saved yet.
            if (store.getNumRecords() == 0) {
               return false;
            }

            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // Loaded pairs are added to what the table already holds: a key already set is
            // overwritten, and other keys stay.
            int count = in.readShort();
            for(int i = 0; i < count; ++i) {
               values.put(in.readUTF(), in.readUTF());
            }

            return true;
         } finally {
            // The store is closed even on the early return for an empty store.
            store.closeRecordStore();
         }
      } catch (RecordStoreException e) {
         // A failed read counts as nothing stored, but pairs read before the failure stay in the
         // table.
         return false;
      } catch (IOException e) {
         return false;
      }
   }

   public static void save() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeShort(values.size());
         for(Enumeration keys = values.keys(); keys.hasMoreElements();) {
            String key = (String)keys.nextElement();
            out.writeUTF(key);
            out.writeUTF((String)values.get(key));
         }

         byte[] record = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore(storeName, true);
         try {
            // Record ids in a RecordStore start at 1, so the first save creates the record that
            // load reads; later saves overwrite it.
            if (store.getNumRecords() == 0) {
               store.addRecord(record, 0, record.length);
            } else {
               store.setRecord(1, record, 0, record.length);
            }
         } finally {
            store.closeRecordStore();
         }
      } catch (RecordStoreException e) {
      } catch (IOException e) {
      }

   }

   public static void putString(String key, String value) {
      values.put(key, value);
   }

   public static void putInt(String key, int value) {
      values.put(key, String.valueOf(value));
   }

   public static String getString(String key) {
      return (String)values.get(key);
   }

   public static int getInt(String key) {
      // A missing key gives null, which Integer.parseInt rejects with a NumberFormatException, so
      // this should only be used for keys that are known to be set.
      return Integer.parseInt(getString(key));
   }
}
