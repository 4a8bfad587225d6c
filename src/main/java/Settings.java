import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

/**
 * Options, profiles and records, kept in the record store "settings": record 1 holds values and
 * options, records 2 to 5 the groups 0 to 3 (characters, player names, best laps per level, best
 * bonus per environment). Every store access catches its own exceptions.
 */
public class Settings {
    private static final String STORE = "settings";
    /**
     * Also the length of playerNames and the number of profile rows in every record.
     */
    private static final int PROFILES = 3;

    /**
     * [0] background sprites, [2] kart shadows, [4] frame pacing, [5] mesh quality, [6] debug
     * overlay, [8] full-height view, [9]/[10] benchmark, [11] auto-accelerate, [12] bomb wall
     * collision, [13] sound.
     */
    public static boolean[] options = {true, false, true, false, true, false, false, false, false, false, false, false, true, true};

    /**
     * [2] view distance 0..2, [3..7] key groups of steer left, steer right, item,
     * accelerate/brake, look back, [10] language, [11] profile (-1 = none), [12] 1 effects or 2
     * music.
     */
    public static int[] values = {0, 0, 1, 0, 1, 4, 15, 16, 0, 0, -1, -1, 2};

    /**
     * Per profile: [1] kart type, [2] skin, [12] notes already seen.
     */
    public static int[][] characters = new int[PROFILES][13];
    public static String[] playerNames = {"PLAYER 1", "PLAYER 2", "PLAYER 3"};

    /**
     * 3600000 marks a level with no lap time; the menu shows a time only below it.
     */
    public static int[] bestLapTimes = {3600000, 3600000, 3600000, 3600000, 3600000, 3600000, 3600000, 3600000, 3600000, 3600000, 3600000, 3600000, 3600000, 3600000, 3600000, 3600000};
    public static String[] bestLapNames = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    public static int[] bestBonus = new int[4];
    public static String[] bestBonusNames = {"", "", "", ""};

    /**
     * Reads values and options from the main record; false if there is none.
     */
    public static boolean hasSave() {
        DataInputStream in = read(1);
        if (in == null) {
            return false;
        }
        try {
            // Record 1 holds values and then options, each in array order. Changing either array's
            // length or order misreads every save written before.
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readInt();
            }
            for (int i = 0; i < options.length; i++) {
                options[i] = in.readBoolean();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the main record with the default values and options.
     */
    public static void createSave() {
        write(1);
    }

    public static boolean hasSettings() {
        // Record 5 is the last one saveSettings writes, so its presence means every record exists.
        return read(5) != null;
    }

    public static void saveSettings() {
        for (int record = 1; record <= 5; record++) {
            write(record);
        }
    }

    public static void loadGroup(int group) {
        // Group g lives in record g + 2, and a missing store or record leaves the defaults.
        DataInputStream in = read(group + 2);
        if (in == null) {
            return;
        }
        // A record that ends early stops the read, and entries before that point keep their new
        // values.
        try {
            switch (group) {
                case 0:
                    for (int p = 0; p < PROFILES; p++) {
                        for (int i = 0; i < characters[p].length; i++) {
                            characters[p][i] = in.readInt();
                        }
                    }
                    break;
                case 1:
                    for (int p = 0; p < PROFILES; p++) {
                        playerNames[p] = in.readUTF();
                    }
                    break;
                case 2:
                    for (int i = 0; i < bestLapTimes.length; i++) {
                        bestLapTimes[i] = in.readInt();
                        bestLapNames[i] = in.readUTF();
                    }
                    break;
                case 3:
                    for (int i = 0; i < bestBonus.length; i++) {
                        bestBonus[i] = in.readInt();
                        bestBonusNames[i] = in.readUTF();
                    }
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Puts rebound keys into effect.
     */
    public static void applyOptions() {
        MathUtils.loadWatchedKeys();
    }

    private static DataInputStream read(int record) {
        RecordStore store = null;
        DataInputStream in = null;
        try {
            store = RecordStore.openRecordStore(STORE, false);
            // An empty record, such as one added by write(), gives no stream.
            byte[] data = store.getRecord(record);
            if (data != null) {
                in = new DataInputStream(new ByteArrayInputStream(data));
            }
        } catch (Exception e) {
        }
        // The store is closed on every path; the stream reads a byte array and does not need it
        // open.
        close(store);
        return in;
    }

    private static void write(int record) {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            switch (record) {
                case 1:
                    for (int i = 0; i < values.length; i++) {
                        out.writeInt(values[i]);
                    }
                    for (int i = 0; i < options.length; i++) {
                        out.writeBoolean(options[i]);
                    }
                    break;
                case 2:
                    for (int p = 0; p < PROFILES; p++) {
                        for (int i = 0; i < characters[p].length; i++) {
                            out.writeInt(characters[p][i]);
                        }
                    }
                    break;
                case 3:
                    for (int p = 0; p < PROFILES; p++) {
                        out.writeUTF(playerNames[p]);
                    }
                    break;
                case 4:
                    for (int i = 0; i < bestLapTimes.length; i++) {
                        out.writeInt(bestLapTimes[i]);
                        out.writeUTF(bestLapNames[i]);
                    }
                    break;
                case 5:
                    for (int i = 0; i < bestBonus.length; i++) {
                        out.writeInt(bestBonus[i]);
                        out.writeUTF(bestBonusNames[i]);
                    }
                    break;
            }
            byte[] data = bytes.toByteArray();
            // Opening with true creates the store on the first save.
            store = RecordStore.openRecordStore(STORE, true);
            // Record ids are handed out in order, so missing records up to this one are added
            // empty first.
            while (store.getNextRecordID() <= record) {
                // A new store starts at id 1, so writing record 3 first adds empty records 1, 2
                // and 3, then fills 3.
                store.addRecord(null, 0, 0);
            }
            store.setRecord(record, data, 0, data.length);
        } catch (Exception e) {
        }
        // The store is closed even when building or writing the record failed.
        close(store);
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
