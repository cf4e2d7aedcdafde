/*
 * Caches the sound, volume and tutor settings in static fields, reading each one from the
 * "Settings" record store the first time its getter succeeds and writing through on every setter.
 * Each read or write opens the store, seeds four default records if it is empty, does one
 * getRecord or setRecord, then closes it again.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Settings live in the "Settings" record store, which is opened and closed on every read and
 * write. Record ids: 1 is the sound flag, 3 the volume, 4 the tutor.
 */
public class SettingsStore {

   /**
    * A flag is kept as one byte: writeFlag copies onData[1] for true and onData[0] for false, and
    * readFlag compares the stored byte with onData[1].
    */
   private final static byte[] onData = {(byte) 'F', (byte) 'T'};
   private final static byte[] defaultData = {(byte) '2'};
   private static RecordStore store = null;
   private static boolean soundOn, tutorOn; //internal variables
   private static int volume;
   private static boolean musicLoaded = false, soundLoaded = false, volumeLoaded = false, tutorLoaded = false;

   public static boolean isSoundOn() {
      if (!soundLoaded) {
         try {
            soundOn = readFlag(1);
            soundLoaded = true;
         } catch (Exception e) {
            // The loaded flag stays false when the read fails, so the next call tries the store
            // again.
            return false;
         }
      }
      return soundOn;
   }

   public static void setSoundOn(boolean flag) {
      try {
         writeFlag(1, flag);
      }
      catch (Exception e) {
      }
      // The cache is updated even if the write threw. soundLoaded is not set here, so if it is
      // still false, the next isSoundOn reads record 1 from the store again.
      soundOn = flag;
   }

   public static int getVolume() {
      if (!volumeLoaded) {
         try {
            volume = readByte(3);
            volumeLoaded = true;
         } catch (Exception e) {
            return -1;
         }
      }
      return volume;
   }

   public static void setVolume(int value) {
      // Clamps to 0..100, so that the value fits in the single signed byte that writeByte stores.
      // For example, 150 is stored as 100 and -5 as 0.
      if (value <= 0)
         value = 0;
      else if (value > 100)
         value = 100;
      try {
         writeByte(3, value);
      } catch (Exception e) {
      }
      volume = value;
   }

   public static boolean isTutorOn() {
      if (!tutorLoaded) {
         try {
            tutorOn = readFlag(4);
            tutorLoaded = true;
         } catch (Exception e) {
            return false;
         }
      }
      return tutorOn;
   }

   public static void setTutorOn(boolean flag) {
      try {
         writeFlag(4, flag);
      } catch (Exception e) {
      }
      tutorOn = flag;
   }


   private static void openStore() throws RecordStoreException {
      if (store == null)
         store = RecordStore.openRecordStore("Settings", true);
      // A new store hands out record ids 1, 2, 3 and 4 in the order the records are added, so this
      // order decides which record holds each setting.
      if (store.getNumRecords() == 0) {
         store.addRecord(onData, 1, 1); //set the first to on
         store.addRecord(onData, 1, 1);
         store.addRecord(defaultData, 0, 1); //default volume
         store.addRecord(onData, 1, 1); //tutor on
      }
   }

   private static void closeStore() throws RecordStoreException {
      if (store != null) {
         store.closeRecordStore();
         store = null;
      }
   }

   private static boolean readFlag(int record) throws RecordStoreException {
      boolean f = false;
      openStore();
      byte[] data = store.getRecord(record);
      // A record whose length is not exactly one byte reads as false. A missing record id makes
      // getRecord throw, and the public getters turn that into their fallback value.
      if (data != null && data.length == 1)
         f = data[0] == onData[1];
      closeStore();

      return f;
   }

   public static void writeFlag(int record, boolean f) throws RecordStoreException {
      openStore();
      store.setRecord(record, onData, (f) ? 1 : 0, 1);
      closeStore();
   }

   private static int readByte(int record) throws RecordStoreException {
      byte[] data;
      byte q = defaultData[0];
      openStore();
      data = store.getRecord(record);
      if (data != null && data.length == 1)
         q = data[0];
      closeStore();
      return q;
   }

   public static void writeByte(int index, int v) throws RecordStoreException {
      byte[] d = new byte[1];
      d[0] = (byte) v;
      openStore();
      store.setRecord(index, d, 0, 1);
      closeStore();
   }
}
