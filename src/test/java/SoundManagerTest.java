import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/**
 * SoundManager's sets (which resources loadSet turns into players) and the volume rule of
 * playTrack. Plain JUnit: MicroEmulator's MIDI players keep their state without a sound device;
 * it makes no AMR players (set 5 stays empty here), so the checks use the music sets 0..4.
 */
public class SoundManagerTest {

    @Before
    public void init() throws Exception {
        // The fields are static and shared by every test, so the manager is made once and reset
        // here.
        if (SoundManager.instance == null) new SoundManager();
        SoundManager.stopAll();
        SoundManager.currentVolume = 256;
        // Level 5 gives master 128 + 5 * 128 / 5 = 256, the maximum.
        SoundManager.setMasterVolume(5);
    }

    private static void assertPlayersOf(int set) throws Exception {
        SoundManager.loadSet(set);
        assertTrue(SoundManager.loaded);
        assertEquals(set, SoundManager.currentSet);
        for (int i = 0; i < SoundManager.resourceNames.length; i++) {
            // Only MIDI resources are checked, since the emulator makes no AMR players.
            if (SoundManager.resourceTypes[i] == SoundManager.TYPE_MIDI)
                assertEquals("set " + set + " player " + i, SoundManager.resourceSets[i] == set, SoundManager.players[i] != null);
        }
    }

    @Test
    public void loadSetMakesPlayersForItsOwnResourcesOnly() throws Exception {
        assertPlayersOf(1);
        assertPlayersOf(0); // frees set 1
        Player title = SoundManager.players[0];
        SoundManager.loadSet(0);
        assertSame("the loaded set is kept", title, SoundManager.players[0]);
        try {
            SoundManager.loadSet(6);
            fail("set 6 has no resources");
        } catch (Exception expected) {
            assertFalse(SoundManager.loaded);
            assertNull("the old set was freed", SoundManager.players[0]);
        }
        SoundManager.initialized = false;
        try {
            SoundManager.loadSet(0);
            fail("loadSet before the SoundManager exists");
        } catch (Exception expected) {
        } finally {
            // Restored in finally because the flag is static and the later tests need it set.
            SoundManager.initialized = true;
        }
    }

    @Test
    public void playTrackScalesByMasterAndTrackVolume() throws Exception {
        // master volume: 128 + level * 128 / 5, kept in 0..256
        int[][] levels = {{2, 179}, {9, 256}, {-9, 0}};
        // Integer division: 2 gives 128 + 256 / 5 = 179; 9 gives 358 and -9 gives -102, clamped to
        // 256 and 0.
        for (int[] level : levels) {
            SoundManager.setMasterVolume(level[0]);
            assertEquals("level " + level[0], level[1], SoundManager.masterVolume);
        }
        SoundManager.setMasterVolume(5);
        SoundManager.loadSet(1);
        Player music = SoundManager.players[1];
        // 99 * master * volume >> 16: volume 2 of 256 rounds to silence, 3 is audible
        assertTrue(SoundManager.playTrack(1, 2, false));
        assertEquals(-1, SoundManager.currentIndex);
        assertFalse(music.getState() == Player.STARTED);
        assertTrue(SoundManager.playTrack(1, 3, false));
        assertEquals(1, SoundManager.currentIndex);
        assertEquals(Player.STARTED, music.getState());
        assertTrue(SoundManager.isPlaying());
        // master at 0: a full-volume request stops the track and starts nothing
        SoundManager.setMasterVolume(-5);
        assertTrue(SoundManager.playTrack(1, 256, true));
        assertEquals(-1, SoundManager.currentIndex);
        assertFalse(SoundManager.isPlaying());
        assertFalse(music.getState() == Player.STARTED);
        // tracks of other sets have no player
        assertFalse(SoundManager.playTrack(2, 256, false));
        assertFalse(SoundManager.playTrack(SoundManager.resourceNames.length, 256, false));
    }

    @Test
    public void queuedTrackStartsAfterTheFadeAndTracksOfTheSetAreListed() throws Exception {
        SoundManager.loadSet(1);
        assertArrayEquals(new String[] {"inGame01.mid"}, SoundManager.getPlayingTracks());
        assertEquals(-1, SoundManager.currentIndex);
        SoundManager.playTrackWithFade(1, false, 64);  // nothing playing: no fade to wait for
        // One update is enough to start the queued track.
        SoundManager.updateFade();
        assertEquals(1, SoundManager.currentIndex);
        assertFalse(SoundManager.fading);
        SoundManager.playTrackWithFade(1, true, 128);
        // The first update begins the fade-out of the playing track; the next one ends with it
        // playing at 256.
        SoundManager.updateFade();
        assertTrue("fading out", SoundManager.fading);
        SoundManager.updateFade();
        assertEquals(256, SoundManager.currentVolume);
        assertTrue(SoundManager.isPlaying());
        SoundManager.stopAll();
        assertNull(SoundManager.getPlayingTracks());
    }
}
