import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.*;
import org.junit.runner.RunWith;

/**
 * The menu jobs of the game, each played by keys from a fresh start on empty record stores. Home
 * menu pages: 0 main, 1 level list, 3 cup standings, 4 records, 5 options, 6 profile, 7 language,
 * 9 benchmark result, 13 title. Main menu rows: single race, championship, time attack, arena,
 * tutorial, records, options, profile, exit.
 */
@RunWith(GameHarness.Runner.class)
public class JobsTest {
    static final int FIRE = GameHarness.FIRE, DOWN = GameHarness.DOWN,
            LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT, BACK = GameHarness.SOFT_RIGHT;

    @After public void tearDown() { GameHarness.stop(); }

    /** A private static of the home menu. */
    static Object menuField(String name) {
        try {
            Field field = Menu.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
    static int menu(String name) { return (Integer) menuField(name); }
    /** The value text (glyphs) of a menu row. */
    static int[] menuValue(int row) { return ((int[][]) menuField("values"))[row]; }

    /** Waits for the home menu with its header settled, on the given page. */
    static void home(int page) {
        GameHarness.waitForState(GameView.STATE_HOME, 60000);
        GameHarness.waitFor("the menu intro to end", () -> !Menu.introFlag, 5000);
        assertEquals("menu page", page, menu("page"));
    }

    /** First start: the language page, then the title, then START to the main menu. */
    static void startToMain() {
        GameHarness.start();
        home(7);
        GameHarness.press(FIRE, FIRE);
        assertEquals(0, menu("page"));
    }

    /** Moves the cursor down to the row and chooses it. */
    static void choose(int row) {
        for (int i = 0; i < 30 && menu("cursor") != row; i++) GameHarness.press(DOWN);
        assertEquals("cursor", row, menu("cursor"));
        GameHarness.press(FIRE);
    }

    /**
     * Ends the game and starts it again on its record stores. A phone starts a new VM, where the
     * statics have their first values; here the game classes stay loaded, so the statics that the
     * store must bring back (Settings) and those of the sound set-up are put back to those first
     * values, taken from a fresh copy of the classes.
     */
    static void restartFresh() {
        GameHarness.stop();
        try {
            ClassLoader fresh = new GameHarness.Loader();
            for (Class<?> c : new Class<?>[] {Settings.class, SoundManager.class}) {
                Class<?> copy = Class.forName(c.getName(), true, fresh);
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
                    Field first = copy.getDeclaredField(field.getName());
                    first.setAccessible(true);
                    field.setAccessible(true);
                    field.set(null, first.get(null));
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        GameHarness.start(true);
    }

    @Test public void startLoadsToHomeMenu() {
        GameHarness.start();
        home(7);
        for (int i = 0; i < GameView.levelData.length; i++) {
            assertNotNull("level " + i, GameView.levelData[i]);
            assertNotNull("level name " + i, GameView.levelNames[i]);
        }
        for (int i = 0; i < GameView.arenaData.length; i++) assertNotNull("arena " + i, GameView.arenaData[i]);
        assertNotNull("fonts loaded", MathUtils.fontSprites);
        assertTrue("settings store made", new File(GameHarness.rmsDir, "settings.rs").exists());
        GameHarness.press(FIRE);
        assertEquals("language chosen", 0, Settings.values[10]);
        assertEquals(13, menu("page"));
        GameHarness.press(FIRE);
        assertEquals(0, menu("page"));
        assertEquals("main menu rows", 9, menu("rowCount"));
        assertEquals(0, menu("cursor"));
    }

    @Test public void optionsKeptAcrossRestart() {
        startToMain();
        choose(6);
        assertEquals(5, menu("page"));
        GameHarness.press(DOWN, DOWN, RIGHT);          // view distance 1 -> 2
        for (int i = 0; i < 9; i++) GameHarness.press(DOWN);
        GameHarness.press(LEFT);                        // accelerate: key 8 -> key 7
        assertEquals(2, Settings.values[2]);
        assertEquals(14, Settings.values[6]);
        GameHarness.press(BACK);
        assertEquals(0, menu("page"));
        assertEquals("new key in effect", 14, MathUtils.watchedKeyIndices[3]);
        restartFresh();
        home(13);                                       // language known: no language page
        assertEquals(2, Settings.values[2]);
        assertEquals(14, Settings.values[6]);
        assertEquals(14, MathUtils.watchedKeyIndices[3]);
    }

    @Test public void profileChosenDrivesTheRace() {
        startToMain();
        choose(7);
        assertEquals(6, menu("page"));
        assertEquals("first profile taken", 0, Settings.values[11]);
        GameHarness.press(RIGHT);                       // PLAYER 2
        GameHarness.press(DOWN, RIGHT, RIGHT);          // kart 3
        GameHarness.press(DOWN, RIGHT);                 // skin 2
        assertEquals(1, Settings.values[11]);
        assertEquals(2, Settings.characters[1][1]);
        assertEquals(1, Settings.characters[1][2]);
        GameHarness.press(BACK);
        choose(0);
        GameHarness.press(FIRE);                        // single race, first level
        GameHarness.waitForState(GameView.STATE_RACE, 30000);
        Kart kart = (Kart) RaceScreen.entities[0];
        assertEquals(1, RankingState.textIndex);
        assertEquals("PLAYER 2", kart.label);
        assertEquals(2, kart.typeIndex);
        assertSame(GameView.textures[1], kart.texture);
        assertTrue("the profile's first note is marked seen", (Settings.characters[1][12] & 1) != 0);
    }

    @Test public void demoRunsAndAKeyEndsIt() {
        GameHarness.start();
        home(7);
        GameHarness.press(FIRE, DOWN, FIRE);            // language, title: DEMO
        GameHarness.waitForState(GameView.STATE_RACE, 30000);
        assertEquals(48, RaceScreen.gameMode);
        assertFalse("no player kart", RaceScreen.playerCarIsMain);
        assertEquals(GameView.levelEnvironments[RankingState.raceIndex], RankingState.stageIndex);
        GameHarness.waitFor("the demo race to run", () -> RaceScreen.gameState == RaceScreen.STATE_RACING, 20000);
        int[] from = RaceScreen.entities[0].positions.clone();
        GameHarness.sleep(3000);
        assertFalse("the computer kart drives", java.util.Arrays.equals(from, RaceScreen.entities[0].positions));
        GameHarness.press('5');
        home(13);
        assertEquals("cursor on DEMO", 1, menu("cursor"));
    }

    @Test public void tutorialShowsEveryPage() {
        startToMain();
        choose(4);
        GameHarness.waitForState(GameView.STATE_RACE, 30000);
        assertEquals(292, RaceScreen.gameMode);
        assertTrue("tutorial note open", RaceScreen.messageOpen);
        int pages = 0;
        for (int i = 0; i < 40 && GameView.nextState == GameView.STATE_RACE; i++) {
            GameHarness.press(FIRE);
            pages = Math.max(pages, RaceScreen.introPage);
        }
        assertEquals("every tutorial page shown", RaceScreen.introIds.length, pages);
        home(0);
        assertEquals("cursor on TUTORIAL", 4, menu("cursor"));
    }

    @Test public void benchmarkRunsAndShowsItsResult() {
        startToMain();
        choose(6);
        choose(13);                                     // BENCHMARK (3D)
        GameHarness.waitForState(GameView.STATE_RACE, 30000);
        assertEquals(112, RaceScreen.gameMode);
        assertFalse("no player kart", RaceScreen.playerCarIsMain);
        GameHarness.waitForState(GameView.STATE_HOME, 120000);
        home(9);
        assertTrue("score " + RaceScreen.bestTimeDisplay, RaceScreen.bestTimeDisplay > 0);
        assertFalse("benchmark only for its race", Settings.options[9]);
        GameHarness.press(FIRE);
        assertEquals(5, menu("page"));
    }

    @Test public void exitEndsTheMidlet() {
        startToMain();
        Thread thread = Main.instance.gameThread;
        choose(8);
        GameHarness.waitFor("the MIDlet to be destroyed", () -> Main.instance == null, 10000);
        GameHarness.waitFor("the game thread to end", () -> !thread.isAlive(), 10000);
        assertNull(Main.gameView);
    }
}
