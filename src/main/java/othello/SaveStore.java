/*
 * Wraps one RecordStore in which each record is identified by its first byte. readRecord and
 * writeRecord copy the tag from data[0] into recordTag and then enumerate with this object as the
 * filter, so only records starting with that tag are seen. Both are synchronized because they
 * share recordTag.
 */
package othello;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

public final class SaveStore implements RecordFilter {

    private final RecordStore store;
    /**
     * Tag compared by matches; it is set at the start of each read or write.
     */
    byte recordTag;

    private SaveStore(RecordStore store) {

        this.store = store;
    }

    public static SaveStore open(String name) {

        RecordStore store;

        try {

            store = RecordStore.openRecordStore(name, true);
        }
        catch (Exception e) {

            System.out.println(e);
            // Callers get null when the store cannot be opened.
            return null;
        }

        return new SaveStore(store);
    }

    public boolean matches(byte[] data) {

        return data.length > 0 && data[0] == recordTag;
    }

    public synchronized int readRecord(byte[] data) {

        recordTag = data[0];

        RecordEnumeration records = null;

        try {

            records = store.enumerateRecords(this, null, false);
            // Reads the first record with the tag into data and returns its length; any failure,
            // including no match or a record larger than data, returns 0.
            int size = store.getRecord(records.nextRecordId(), data, 0);

            records.destroy();

            return size;

        } catch (Exception e) {

            if (records != null) {

                records.destroy();
            }

            return 0;
        }
    }

    public synchronized void writeRecord(byte[] data, int size) {

        recordTag = data[0];

        RecordEnumeration records = null;

        try {

            records = store.enumerateRecords(this, null, false);

            int recordId;

            try {

                recordId = records.nextRecordId();
            }
            catch (Exception e) {

                recordId = -1;
            }
            records.destroy();
            records = null;

            // With no record for this tag yet, one is added; otherwise the existing one is
            // overwritten in place, keeping a single record per tag.
            if (recordId < 0) {

                store.addRecord(data, 0, size);
            }
            else {

                store.setRecord(recordId, data, 0, size);
            }
        }
        catch (Exception e) {

            System.out.println(e);
            if (records != null) {

                records.destroy();
            }
        }
    }
}
