/*
 * Keeps a 36-byte save block in one record of the RMS store matrix_v1 and reads and writes
 * little-endian integer fields inside it. The constructor loads record slot 1, creating a zeroed
 * record when the store is empty; callers use readField and writeField, then call save to write
 * the block back.
 */
import javax.microedition.rms.RecordStore;

public final class SaveData {
    private int slot;
    private byte[] data;

    public SaveData() {
        this.data = new byte[36];
        slot = 1;
        load();
    }

    /**
     * If the store cannot be opened, nothing is written; a failed setRecord is ignored, and the
     * store is still closed.
     */
    public final void save() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("matrix_v1", true);
        } catch (Exception e) {}
        if (store == null) {
            return;
        }
        try {
            store.setRecord(slot, data, 0, data.length);
        } catch (Exception e2) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e1) {}
    }

    private void load() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("matrix_v1", true);
        } catch (Exception e) {}
        if (store == null) {
            return;
        }
        try {
            // The first record added to a new store gets ID 1, which matches slot.
            if (store.getNumRecords() == 0) {
                data = new byte[36];
                store.addRecord(data, 0, 36);
            } else {
                data = store.getRecord(slot);
            }
        } catch (Exception e2) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e1) {}

    }

    // Packed field descriptor: bits 28-30 byte width, bits 16-27 entry count, bits 0-15 byte offset.
    public static int unpackCount(int packed) {
        return (packed >> 16) & 0xfff;
    }

    private static int unpackWidth(int packed) {
        return (packed >> 28) & 0x7;
    }

    private static int unpackOffset(int packed) {
        return packed & 0xffff;
    }

    /**
     * Reads width bytes from offset + index * width, least significant first. A start at or past
     * byte 36 gives 0, and bytes past 36 are left out; bytes 0x34, 0x12 with width 2 give 0x1234.
     */
    public final int readField(int field, int index) {
        int value = 0;
        int width = unpackWidth(field);
        int startOffset = unpackOffset(field);
        if ((startOffset + (index * width)) >= 36) {
            return 0;
        }
        int j = startOffset + (index * width);
        for (int i = 0; j < 36 && i < width; i++) {
            value += (data[j++] & 0xff) << (i << 3);
        }
        return value;
    }

    /**
     * Writes the low width bytes of value, least significant first, and drops higher bytes.
     */
    public final void writeField(int value, int field, int index) {
        int width = unpackWidth(field);
        int startOffset = unpackOffset(field);
        if ((startOffset + (index * width)) >= 36) {
            return;
        }
        int j = startOffset + (index * width);
        for (int i = 0; j < 36 && i < width; i++) {
            data[j++] = (byte) (value & 0xff);
            value >>= 8;
        }
    }
}
