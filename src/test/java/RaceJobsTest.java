/*
 * Plays whole race flows by key presses through GameHarness, starting each test from a fresh game
 * that tearDown stops afterwards. The helpers chain together: startRace picks a mode row and waits
 * for the race state, toGo confirms the notes until the countdown has ended, finishRace sets the
 * player's last-lap state so one crossing of the line ends the race, and leaveByPause quits
 * through the pause menu. The tests then read static fields of RaceScreen, RankingState, Settings
 * and SoundManager to check results, lap records, cup points and grid, time-attack and arena
 * endings, the pause freezing the clock, records surviving a restart, and the sound set loaded.
 * GAS is held with keyDown and keyUp so that the kart keeps driving between polls.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.*;
import org.junit.runner.RunWith;

/**
 * The race jobs, each played by keys from a fresh start: accelerate is key 8, confirm FIRE, pause
 * the right soft key. Without steering a kart soon stops at a wall, so a race is brought to its end
 * through the state a real race has near its end (the player's last lap, the arena clock), and the
 * game's own update then finishes it.
 */
@RunWith(GameHarness.Runner.class)
public class RaceJobsTest {
    /**
     * GAS is the character code of key 8, the accelerate key; BACK is the right soft key, which
     * opens the pause menu.
     */
    static final int FIRE = GameHarness.FIRE, DOWN = GameHarness.DOWN, BACK = GameHarness.SOFT_RIGHT, GAS = '8';

    /**
     * Stopping the harness after every test lets the next one begin from a fresh start.
     */
    @After public void tearDown() { GameHarness.stop(); }

    /**
     * Entity slot 0 is read as the player's kart; the cast fails if another type sits there.
     */
    static Kart player() { return (Kart) RaceScreen.entities[0]; }

    /** From the main menu: the mode's row, then the first level or cup; waits for the race. */
    static void startRace(int modeRow, int mode) {
        // The chosen row opens its list and FIRE takes the first entry; the wait allows 30 s for
        // loading.
        JobsTest.choose(modeRow);
        GameHarness.press(FIRE);
        GameHarness.waitForState(GameView.STATE_RACE, 30000);
        // The tests expect mode 1024 for a single race, 1025 for a cup, 771 for time attack and
        // 514 for the arena.
        assertEquals(mode, RaceScreen.gameMode);
        assertTrue(RaceScreen.playerCarIsMain);
    }

    /** Reads the notes and skips the fly-by; waits for the countdown to end. */
    static void toGo() {
        // FIRE is pressed only while gameState is 0, and at most 20 times, so the loop ends even
        // if the state never changes.
        for (int i = 0; i < 20 && RaceScreen.gameState == 0; i++) GameHarness.press(FIRE);
        GameHarness.waitFor("the start", () -> RaceScreen.gameState == RaceScreen.STATE_RACING, 10000);
    }

    /**
     * Puts the player on the last lap behind the line, as the race clock starts, and drives over
     * the line: the game finishes the player's race and shows the results.
     */
    static void finishRace() {
        // The notes are skipped the same way as in toGo, but the countdown is not awaited, because
        // the forced lap state below ends the race at the first crossing.
        for (int i = 0; i < 20 && RaceScreen.gameState == 0; i++) GameHarness.press(FIRE);
        Kart kart = player();
        // The kart starts on the last track segment, so driving forward crosses the line.
        assertEquals("behind the line", Track.points.length - 1, kart.segmentIndex);
        // One lap short of RankingState.count, so crossing the line completes the last lap.
        kart.lapCount = RankingState.count - 1;
        // Marks the clock as started at time 0, as at the start of a race, so the finish has a lap
        // time to record.
        kart.started = true;
        kart.startTime = 0;
        // The positions are copied now, so that the later comparison sees whether the kart
        // actually drove.
        int[] from = kart.positions.clone();
        GameHarness.keyDown(GAS);
        GameHarness.waitFor("the player's finish", () -> RaceScreen.gameState == RaceScreen.STATE_FINISH, 15000);
        GameHarness.keyUp(GAS);
        assertFalse("the kart moved", Arrays.equals(from, kart.positions));
        // The crossing raised lapCount to the full count.
        assertEquals(RankingState.count, kart.lapCount);
        assertTrue("the player won", RankingState.active);
        assertNotNull(RaceScreen.resultRows[0]);
    }

    /** Pause menu: the second item leaves the race. */
    static void leaveByPause() {
        GameHarness.press(BACK);
        // pauseFade reaches 256 once the menu has fully faded in; keys sent earlier could be lost.
        GameHarness.waitFor("the pause menu", () -> RaceScreen.pauseFade == 256, 5000);
        // DOWN moves to the second item and FIRE picks it.
        GameHarness.press(DOWN, FIRE);
    }

    @Test public void singleRaceToResults() {
        JobsTest.startToMain();
        startRace(0, 1024);
        assertEquals(0, RankingState.raceIndex);
        finishRace();
        assertTrue("lap record", Settings.bestLapTimes[0] < 3600000);
        // The stored record is exactly the finishing time from RankingState.elapsedTime, under the
        // player's default name.
        assertEquals(RankingState.elapsedTime, Settings.bestLapTimes[0]);
        assertEquals("PLAYER 1", Settings.bestLapNames[0]);
        // The rivals still have to finish, so the test allows up to 90 s for RankingState.dirty,
        // which marks the results as final.
        GameHarness.waitFor("all racers in", () -> RankingState.dirty, 90000);
        for (int i = 0; i < 4; i++) assertNotNull("result row " + i, RaceScreen.resultRows[i]);
        GameHarness.press(FIRE);
        JobsTest.home(1);
        // The home menu returns with its cursor on level 0, the level just raced.
        assertEquals("cursor on the level raced", 0, JobsTest.menu("cursor"));
        assertFalse("records saved", Menu.recordsDirty);
    }

    @Test public void championshipCountsPointsAndGoesOn() {
        JobsTest.startToMain();
        startRace(1, 1025);
        assertEquals(0, RankingState.raceIndex);
        // In the first cup race, lane 0 holds racer 0.
        assertEquals("the player starts in front", 0, RaceScreen.laneOrder[0]);
        finishRace();
        // RankingState.level counts the races run in the cup.
        assertEquals("races run", 1, RankingState.level);
        assertEquals("winner's points", 10, RankingState.lengths[0]);
        leaveByPause();
        JobsTest.home(3);
        int[] standings = (int[]) JobsTest.menuField("standings");
        assertEquals("winner's points", 10, standings[0]);
        // Each place scores 10, 6, 3 or 1, so the four standings add up to 20.
        assertEquals("points of every place", 10 + 6 + 3 + 1, standings[0] + standings[1] + standings[2] + standings[3]);
        assertEquals("player leads", 0, RankingState.lastIndex);
        JobsTest.choose(5);                             // NEXT
        GameHarness.waitForState(GameView.STATE_RACE, 30000);
        assertEquals(1025, RaceScreen.gameMode);
        assertEquals("second race of the cup", 1, RankingState.raceIndex);
        // Having led the standings, the player is put in lane 3 for the next race.
        assertEquals("the leader starts at the back", 3, RaceScreen.laneOrder[0]);
    }

    @Test public void timeAttackEndsWhenTimeRunsOut() {
        JobsTest.startToMain();
        startRace(2, 771);
        toGo();
        Kart kart = player();
        GameHarness.keyDown(GAS);
        // kart.started becomes true once the kart passes the line, which starts the time-attack
        // clock.
        GameHarness.waitFor("the clock to start at the line", () -> kart.started, 5000);
        // lapEnergy beyond the elapsed time means time is left to drive.
        assertTrue("time given", RaceScreen.lapEnergy > RaceScreen.getElapsedTime());
        GameHarness.waitFor("the time to run out", () -> RaceScreen.gameState == RaceScreen.STATE_FINISH, 60000);
        GameHarness.keyUp(GAS);
        // segmentIndex above 0 shows the kart got past the first segment before time ran out.
        assertTrue(kart.segmentIndex > 0);
        assertTrue("results final", RankingState.dirty);
        GameHarness.press(FIRE);
        JobsTest.home(1);
    }

    @Test public void arenaRanksByBonusWhenTheClockEnds() {
        JobsTest.startToMain();
        JobsTest.choose(3);
        GameHarness.press(DOWN, DOWN, FIRE);            // third arena
        GameHarness.waitForState(GameView.STATE_RACE, 30000);
        assertEquals(514, RaceScreen.gameMode);
        // The third arena's stage is taken from GameView.arenaEnvironments[2].
        assertEquals(GameView.arenaEnvironments[2], RankingState.stageIndex);
        assertFalse("no rival assist in the arena", RaceScreen.rivalAssist);
        toGo();
        Kart kart = player();
        int[] from = kart.positions.clone();
        GameHarness.hold(GAS, 2000);
        assertFalse("the kart moved", Arrays.equals(from, kart.positions));
        // More than 100000 of the arena clock remain, so without the change below the wait would
        // time out.
        assertTrue("two minutes to play", RaceScreen.arenaEndTime - RaceScreen.getElapsedTime() > 100000);
        RaceScreen.arenaEndTime = RaceScreen.getElapsedTime();  // the arena clock at its end
        GameHarness.waitFor("the arena results", () -> RaceScreen.gameState == RaceScreen.STATE_FINISH, 5000);
        assertTrue("results final", RankingState.dirty);
        for (int i = 0; i < 4; i++) assertNotNull("result row " + i, RaceScreen.resultRows[i]);
        // RankingState.indices at the player's slot holds 0, the first racer index.
        assertEquals(0, RankingState.indices[RaceScreen.playerSlotIndex]);
        GameHarness.press(FIRE);
        JobsTest.home(1);
    }

    @Test public void pauseStopsTheRaceAndLeaves() {
        JobsTest.startToMain();
        startRace(0, 1024);
        toGo();
        GameHarness.hold(GAS, 1000);
        GameHarness.press(BACK);
        GameHarness.waitFor("the pause menu", () -> RaceScreen.pauseFade == 256, 5000);
        // Clock and position are taken once the menu is fully shown; a second later both must be
        // unchanged.
        long time = RaceScreen.getElapsedTime();
        int[] at = player().positions.clone();
        GameHarness.sleep(1000);                        // (key 8 would move the menu cursor)
        assertEquals("clock stopped", time, RaceScreen.getElapsedTime());
        assertArrayEquals("kart stopped", at, player().positions);
        GameHarness.press(FIRE);                        // CONTINUE
        // The race goes on only once paused is false and the fade is back at 0.
        GameHarness.waitFor("the race to go on", () -> !RaceScreen.paused && RaceScreen.pauseFade == 0, 5000);
        GameHarness.sleep(500);
        // The clock runs again after the pause.
        assertTrue("clock runs", RaceScreen.getElapsedTime() > time);
        leaveByPause();
        JobsTest.home(1);
        assertEquals(0, JobsTest.menu("cursor"));
    }

    @Test public void recordsKeptAcrossRestart() {
        JobsTest.startToMain();
        startRace(0, 1024);
        finishRace();
        int lap = Settings.bestLapTimes[0];
        leaveByPause();
        JobsTest.home(1);
        // restartFresh starts the game again, so the record below must come from saved settings.
        JobsTest.restartFresh();
        JobsTest.home(13);
        assertEquals(lap, Settings.bestLapTimes[0]);
        assertEquals("PLAYER 1", Settings.bestLapNames[0]);
        GameHarness.press(FIRE);
        JobsTest.choose(5);
        // Choosing row 5 opens the records page, page 4.
        assertEquals(4, JobsTest.menu("page"));
        int[] clock = new int[3];
        // The lap time is split into three parts, shown with widths 1, 2 and 2 and joined by dots
        // before the name.
        MathUtils.splitTime(lap, clock);
        String shown = MathUtils.pad(clock[0], 1) + "." + MathUtils.pad(clock[1], 2) + "." + MathUtils.pad(clock[2], 2) + " PLAYER 1";
        assertArrayEquals("first level's row", MathUtils.makeText(shown, 0), JobsTest.menuValue(1));
        // The second level has no record, so its row is empty text.
        assertArrayEquals("second level's row: none", MathUtils.makeText("", 0), JobsTest.menuValue(2));
    }

    @Test public void musicOrEffectsSetLoadedForTheRace() {
        JobsTest.startToMain();
        assertEquals("title music", 0, SoundManager.currentSet);
        JobsTest.choose(6);
        GameHarness.press(DOWN, GameHarness.LEFT);     // MUSIC -> EFFECTS
        // Pressing LEFT on the second settings row sets Settings.values[12] to 1, and RIGHT later
        // sets it to 2.
        assertEquals(1, Settings.values[12]);
        GameHarness.press(BACK);
        startRace(0, 1024);
        // With that setting at 1, the race loads sound set 5 instead of a music set.
        assertEquals("effects set", 5, SoundManager.currentSet);
        toGo();
        leaveByPause();
        JobsTest.home(1);
        GameHarness.press(BACK);
        JobsTest.choose(6);
        GameHarness.press(DOWN, GameHarness.RIGHT);    // EFFECTS -> MUSIC
        assertEquals(2, Settings.values[12]);
        assertEquals("title music again", 0, SoundManager.currentSet);
        GameHarness.press(BACK);
        JobsTest.choose(0);
        JobsTest.choose(2);                             // third level: its music
        GameHarness.waitForState(GameView.STATE_RACE, 30000);
        assertEquals(2, RankingState.musicIndex);
        // Here the music set is 1 + musicIndex: 1 + 2 = 3.
        assertEquals("the level's music set", 1 + 2, SoundManager.currentSet);
    }
}
