import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Settings in the record store "settings": defaults written at first start, every group coming
 * back as saved, and a missing or damaged store leaving the values in memory alone.
 */
@RunWith(GameHarness.Runner.class)
public class SettingsTest {

    @After
    public void stop() {
        // Runs even after a failed assertion, so the next test can start its own game.
        GameHarness.stop();
    }

    /** Everything Settings stores, as one string. */
    private static String snapshot() {
        StringBuffer s = new StringBuffer();
        s.append(java.util.Arrays.toString(Settings.values)).append(java.util.Arrays.toString(Settings.options));
        // Each row on its own: Arrays.toString of the outer array would print references, not
        // contents.
        for (int[] c : Settings.characters) s.append(java.util.Arrays.toString(c));
        s.append(java.util.Arrays.toString(Settings.playerNames));
        s.append(java.util.Arrays.toString(Settings.bestLapTimes)).append(java.util.Arrays.toString(Settings.bestLapNames));
        s.append(java.util.Arrays.toString(Settings.bestBonus)).append(java.util.Arrays.toString(Settings.bestBonusNames));
        return s.toString();
    }

    /** Gives every stored value another value. */
    private static void scramble(int seed) {
        for (int i = 0; i < Settings.values.length; i++) Settings.values[i] = seed + i;
        for (int i = 0; i < Settings.options.length; i++) Settings.options[i] = (seed + i) % 2 == 0;
        for (int[] c : Settings.characters) for (int i = 0; i < c.length; i++) c[i] = seed * 3 + i;
        for (int p = 0; p < Settings.playerNames.length; p++) Settings.playerNames[p] = "N" + seed + p;
        for (int i = 0; i < Settings.bestLapTimes.length; i++) {
            Settings.bestLapTimes[i] = seed * 1000 + i;
            Settings.bestLapNames[i] = "L" + seed + i;
        }
        for (int i = 0; i < Settings.bestBonus.length; i++) {
            Settings.bestBonus[i] = seed + 7 * i;
            Settings.bestBonusNames[i] = "B" + seed + i;
        }
    }

    /**
     * The load path the round trip below uses: hasSave first, then groups 0 to 3 in order.
     */
    private static void reload() {
        Settings.hasSave();
        for (int group = 0; group < 4; group++) Settings.loadGroup(group);
    }

    private static void putRecord(int id, byte[] data) throws Exception {
        // With false a missing store throws instead of being created empty; setRecord then
        // replaces the record with this id.
        RecordStore store = RecordStore.openRecordStore("settings", false);
        store.setRecord(id, data, 0, data.length);
        store.closeRecordStore();
    }

    @Test
    public void storeRoundTripDefaultsAndDamage() throws Exception {
        GameHarness.start();
        GameHarness.waitForState(GameView.STATE_HOME, 30000);
        // first start on an empty store: the defaults were written and read back
        assertArrayEquals(new int[] {0, 0, 1, 0, 1, 4, 15, 16, 0, 0, -1, -1, 2}, Settings.values);
        assertTrue(Settings.hasSettings());
        String defaults = snapshot();
        reload();
        assertEquals(defaults, snapshot());

        // saved values come back over changed ones
        scramble(3);
        String saved = snapshot();
        Settings.saveSettings();
        // Changed again after the save, so a field the load skipped would still show a seed-5
        // value.
        scramble(5);
        assertTrue(Settings.hasSave());
        for (int group = 0; group < 4; group++) Settings.loadGroup(group);
        assertEquals(saved, snapshot());

        // damaged records: the main record too short, the names record cut after one name
        putRecord(1, new byte[] {0, 0, 1});
        java.io.ByteArrayOutputStream names = new java.io.ByteArrayOutputStream();
        new java.io.DataOutputStream(names).writeUTF("CUT");
        putRecord(3, names.toByteArray());
        // Seed 6 marks what the failed loads must leave alone: values[0] is 6, playerNames[1] is
        // N61.
        scramble(6);
        assertFalse(Settings.hasSave());
        assertEquals("values untouched", 6, Settings.values[0]);
        Settings.loadGroup(1);
        assertEquals("CUT", Settings.playerNames[0]);
        assertEquals("the rest untouched", "N61", Settings.playerNames[1]);

        // no store at all: nothing is read, nothing in memory changes
        RecordStore.deleteRecordStore("settings");
        scramble(7);
        String memory = snapshot();
        assertFalse(Settings.hasSave());
        assertFalse(Settings.hasSettings());
        reload();
        assertEquals(memory, snapshot());
        // and saving creates it again with every record
        Settings.saveSettings();
        assertTrue(Settings.hasSettings());
        // The seed-8 values are only overwritten if saving wrote every record.
        scramble(8);
        reload();
        assertEquals(memory, snapshot());
    }
}
