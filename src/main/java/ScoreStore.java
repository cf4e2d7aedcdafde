/*
 * Keeps a score table and the highest completed level in one 514-byte buffer mirrored to record 1
 * of the "Score" record store. Every getter and setter calls load first, which fills the buffer
 * once; setEntry with persist and setCompletedLevel write the whole buffer back. openStore and
 * closeStore count nested opens and close the store when the count returns to zero.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ScoreStore
{

    private static RecordStore RS = null;
    private static int openCount = 0;
    private static boolean loaded = false;
    /**
     * Layout: 16 slots of 32 bytes (4 value bytes, 1 name length, up to 27 name bytes) followed by
     * the highest completed level at 512; the last byte is unused here.
     */
    private static byte[] scores = new byte[514];

    public static int getCompletedLevel()
    {
        load();
        return(scores[512]);
    }

    public static void setCompletedLevel(int level)
    {
        // The stored table is read first, so saving it keeps the scores that are already there.
        load();
        scores[512] = (byte)level;
        save();
    }

    public static int getValue(int i)
    {
        int base = i*32;
        load();
        // Each slot keeps 7 bits per byte, so values fit in 28 bits: 1000 is stored as 0, 0, 7,
        // 104 and read back as 7 << 7 | 104.
        return((scores[base+0]<<21) |
               (scores[base+1]<<14) |
               (scores[base+2]<< 7) |
               (scores[base+3]    ));
    }

    public static String getName(int i)
    {
        int base = i*32;
        load();
        // A length of 0 means no name; otherwise the name is built from that many bytes in the
        // default encoding.
        if (scores[base+4] != 0)
            return(new String(scores, base+5, scores[base+4]));
        return("");
    }

    public static void setEntry(int i, int value, String name, boolean persist)
    {
        int base = i*32;
        load();
        // Masking with 0x7f keeps every byte non-negative, so getValue's signed reads reassemble
        // it; bits above 28 are dropped.
        scores[base+0] = (byte)((value>>21) & 0x7f);
        scores[base+1] = (byte)((value>>14) & 0x7f);
        scores[base+2] = (byte)((value>> 7) & 0x7f);
        scores[base+3] = (byte)( value      & 0x7f);
        // A null name leaves the stored name untouched; longer names are cut to 27 bytes.
        if (name != null)
        {
            byte[] name_bytes = name.getBytes();
            int j, name_len = name_bytes.length > 27 ? 27 : name_bytes.length;
            scores[base+4] = (byte)name_len;
            for (j = 0; j < name_len; j++)
            {
                scores[base+5+j] = name_bytes[j];
            }
        }
        if (persist)
        {
            save();
        }
    }

    private static void openStore()
        throws RecordStoreException
    {
        openCount++;
        if (RS == null)
        {
            RS = RecordStore.openRecordStore("Score", true);
        }
        // An empty store gets the zeroed buffer as its first record, so record id 1 exists for
        // later reads and writes.
        if (RS.getNumRecords() == 0)
        {
            int i;
            for (i = 0; i < scores.length; i++)
            {
                scores[i] = 0;
            }
            RS.addRecord(scores, 0, scores.length);
        }
    }

    private static void closeStore()
        throws RecordStoreException
    {
        openCount--;
        if (openCount == 0 && RS != null)
        {
            RS.closeRecordStore();
            RS = null;
        }
    }

    private static void save()
    {
        try
        {
            // openStore increments the counter before anything can throw, so the finally call to
            // closeStore keeps it balanced; store errors are dropped.
            try
            {
                openStore();
                RS.setRecord(1, scores, 0, scores.length);
            }
            finally
            {
                closeStore();
            }
        }
        catch (RecordStoreException ex)
        {
        }
    }

    private static void load()
    {
        // The record is read only once; later reads use the in-memory copy that setEntry and
        // setCompletedLevel keep current.
        if (loaded)
        {
            return;
        }

        try
        {
            try
            {
                openStore();
                RS.getRecord(1, scores, 0);
            }
            finally
            {
                closeStore();
            }
        }
        catch (RecordStoreException ex)
        {
            // A failed read leaves loaded false, so the next access tries again.
            return;
        }

        loaded = true;
    }

}
