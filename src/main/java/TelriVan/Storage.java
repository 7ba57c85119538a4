/*
 * Saves and loads one string per key, with each key naming its own record store and record 1
 * holding the value. Errors are printed and swallowed, so a failed save is silent and a failed
 * load returns the empty default.
 */
package TelriVan;

import javax.microedition.rms.RecordStore;

/**
 * Keeps string values across games and restarts, one record store per key.
 */
public final class Storage
{
    public static void save(String key, String value)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(key, true);
            // Both getBytes here and new String in load use the platform default encoding.
            byte[] data = value.getBytes();
            // A new store has no records, and addRecord gives the first record ID 1. That is why
            // later saves and loads can address record 1 directly.
            if (store.getNumRecords() == 0)
            {
                store.addRecord(data, 0, data.length);
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the value saved under key, or "" where there is none.
     */
    public static String load(String key)
    {
        String value = "";
        try
        {
            // Opening with create set to true means an unknown key gets a new empty store rather
            // than an exception.
            RecordStore store = RecordStore.openRecordStore(key, true);
            if (store.getNumRecords() > 0)
            {
                value = new String(store.getRecord(1));
            }
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return value;
    }
}
