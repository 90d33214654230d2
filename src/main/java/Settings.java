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
        try {
            RecordStore.openRecordStore("settings", true).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static boolean apply(boolean value, boolean ok) {
        if (!ok) {
            return false;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("settings", true);
            byte[] data = {(byte) (value ? 1 : 0)};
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

    static PlayerData[] loadUnits() {
        PlayerData[] units = new PlayerData[SLOTS];
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("units", true);
            for (int i = 0; i < SLOTS; i++) {
                units[i] = new PlayerData();
                if (i < store.getNumRecords()) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(i + 1)));
                    PlayerData unit = units[i];
                    unit.present = in.readBoolean();
                    unit.difficulty = in.readByte();
                    unit.shotsFired = in.readInt();
                    unit.shotsHit = in.readInt();
                    unit.kills = in.readInt();
                    unit.lives = in.readInt();
                    unit.experience = in.readInt();
                    unit.money = in.readInt();
                    in.readFully(unit.items);
                    in.readFully(unit.ownedWeapons);
                    in.readFully(unit.ownedItems);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            close(store);
            for (int i = 0; i < SLOTS; i++) {
                if (units[i] == null) {
                    units[i] = new PlayerData();
                }
            }
        }
        return units;
    }

    static boolean save(PlayerData[] units) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("units", true);
            for (int i = 0; i < SLOTS; i++) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                PlayerData unit = units[i];
                out.writeBoolean(unit.present);
                out.writeByte(unit.difficulty);
                out.writeInt(unit.shotsFired);
                out.writeInt(unit.shotsHit);
                out.writeInt(unit.kills);
                out.writeInt(unit.lives);
                out.writeInt(unit.experience);
                out.writeInt(unit.money);
                out.write(unit.items);
                out.write(unit.ownedWeapons);
                out.write(unit.ownedItems);
                byte[] data = bytes.toByteArray();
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
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
