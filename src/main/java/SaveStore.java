/*
 * Stores one block of bytes in a named MIDP record store and reads it back. Callers write through
 * out into buffer and then call save, which stores the bytes as record 1. After a successful load,
 * callers read fields from in. Failures are swallowed: save returns nothing and load reports only
 * true or false.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveStore {

    public ByteArrayOutputStream buffer;
    public DataOutputStream out;
    public DataInputStream in;

    String storeName;

    public SaveStore(String name) {
        buffer = new ByteArrayOutputStream();
        out = new DataOutputStream(buffer);
        in = null;
        storeName = name;
    }

    public final void save() {

        byte[] data;
        try {
            RecordStore store = null;
            try {
                data = buffer.toByteArray();
                store = RecordStore.openRecordStore(storeName, false);
                // Overwriting record 1 fails if the store or that record does not exist yet; the
                // fallback then creates the store if needed and appends the bytes.
                store.setRecord(1, data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception ne) {
                if (store != null) {
                    store.closeRecordStore();
                }
                data = buffer.toByteArray();
                store = RecordStore.openRecordStore(storeName, true);
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
            }
        } catch (Exception ne0) {
        } finally {
            try {
                out.close();
                buffer.close();
            } catch (Exception ne1) {
            }
        }
    }

    public final boolean load() {
        RecordStore store;
        RecordEnumeration re;
        byte[] data;
        in = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            re = store.enumerateRecords(null, null, false);
            // Only the first enumerated record is read, so the store is expected to hold a single
            // record; in stays null unless the whole read succeeds.
            data = re.nextRecord();
            store.closeRecordStore();
            ByteArrayInputStream istream = new ByteArrayInputStream(data);
            in = new DataInputStream(istream);
            return true;
        } catch (Exception e) {
        }
        return false;
    }
}
