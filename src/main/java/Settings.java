/*
 * Keeps data in two MIDP record stores. apply writes one byte, 1 or 0, as the first record of
 * "settings". loadSlots and save move five PlayerData records through "units", with record i + 1
 * holding slot i. save writes each field with DataOutputStream in a fixed order, and loadSlots
 * reads them back in the same order. A failure closes any store that was opened and is reported by
 * a false return, or in loadSlots by blank slots in place of those not yet read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// The MIDlet's record store: "settings" holds the one setting, "units" the five save slots, a record each.
public final class Settings {
    static final int SLOTS = 5;

    // true when the settings store can be opened
    static boolean load() {
        // The store is created if absent and closed at once; nothing is read, so true only means
        // the store could be opened.
        try {
            RecordStore.openRecordStore("settings", true).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static boolean apply(boolean value, boolean ok) {
        // A false ok skips the write and passes false on, so a failure from an earlier step
        // carries through.
        if (!ok) {
            return false;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("settings", true);
            byte[] data = {(byte) (value ? 1 : 0)};
            // The first record added to a new store gets id 1, the same id that setRecord
            // overwrites afterwards.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, 1);
            } else {
                store.setRecord(1, data, 0, 1);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            close(store);
            return false;
        }
    }

    static PlayerData[] loadSlots() {
        PlayerData[] slots = new PlayerData[SLOTS];
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("units", true);
            for (int i = 0; i < SLOTS; i++) {
                slots[i] = new PlayerData();
                // Slots past the stored record count keep a fresh PlayerData, whose present flag
                // is false.
                if (i < store.getNumRecords()) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(i + 1)));
                    PlayerData slot = slots[i];
                    slot.present = in.readBoolean();
                    slot.difficulty = in.readByte();
                    slot.kills = in.readInt();
                    slot.headshots = in.readInt();
                    slot.reserved = in.readInt();
                    slot.damageTaken = in.readInt();
                    slot.experience = in.readInt();
                    slot.money = in.readInt();
                    // readFully fills the preallocated arrays of 10, 10 and 7 bytes; a record too
                    // short for them throws, which ends the loop in the catch.
                    in.readFully(slot.stageStates);
                    in.readFully(slot.ownedWeapons);
                    in.readFully(slot.ownedItems);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            close(store);
            // Slots read before the failure are kept and the rest get blank records, so no entry
            // of the result is null.
            for (int i = 0; i < SLOTS; i++) {
                if (slots[i] == null) {
                    slots[i] = new PlayerData();
                }
            }
        }
        return slots;
    }

    static boolean save(PlayerData[] slots) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("units", true);
            for (int i = 0; i < SLOTS; i++) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // A null slot throws here, the catch returns false, and the records already
                // written for earlier slots stay.
                PlayerData slot = slots[i];
                out.writeBoolean(slot.present);
                out.writeByte(slot.difficulty);
                out.writeInt(slot.kills);
                out.writeInt(slot.headshots);
                out.writeInt(slot.reserved);
                out.writeInt(slot.damageTaken);
                out.writeInt(slot.experience);
                out.writeInt(slot.money);
                out.write(slot.stageStates);
                out.write(slot.ownedWeapons);
                out.write(slot.ownedItems);
                byte[] data = bytes.toByteArray();
                // Overwrites the ids that exist and appends the rest, so slot i is written to id i
                // + 1 as long as earlier ids were filled in order.
                if (i < store.getNumRecords()) {
                    store.setRecord(i + 1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            close(store);
            return false;
        }
    }

    // closes a store that was opened, when a read or write in it failed
    private static void close(RecordStore store) {
        // An error while closing is ignored, since the caller already returns a failure.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
