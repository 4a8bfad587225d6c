import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The race order (RankingState.sortValues) and the championship standings the home menu keeps
 * between cup races (Menu.resume after RaceScreen has left the race's points in
 * RankingState). Plain JUnit: the menu is driven with MathUtils key events and update().
 */
public class RankingStateTest {

    /**
     * Indices start as the identity and zeroIndex starts at -1, so a stale place cannot pass the
     * check. Each racer must keep its own value through the sort.
     */
    private static void sort(int... values) {
        for (int i = 0; i < 4; i++) {
            RankingState.values[i] = values[i];
            RankingState.indices[i] = i;
        }
        RankingState.zeroIndex = -1;
        RankingState.sortValues();
        for (int i = 0; i < 4; i++) {
            int racer = RankingState.indices[i];
            assertEquals("racer " + racer + " keeps its value", values[racer], RankingState.values[i]);
            if (i > 0) assertTrue("descending", RankingState.values[i - 1] >= RankingState.values[i]);
        }
        assertEquals("zeroIndex is the player's place", position(0), RankingState.zeroIndex);
    }

    private static int position(int racer) {
        for (int i = 0; i < 4; i++)
            if (RankingState.indices[i] == racer) return i;
        return -1;
    }

    @Test
    public void sortValuesOrdersRacersAndFindsThePlayer() {
        // Sorted 300, 200, 100, 50 gives racers 1, 2, 0, 3, and the player, racer 0, is third at
        // index 2.
        sort(100, 300, 200, 50);
        assertArrayEquals(new int[] {1, 2, 0, 3}, RankingState.indices);
        assertEquals(2, RankingState.zeroIndex);
        sort(900, 1, 2, 3);
        assertEquals(0, RankingState.zeroIndex);
        sort(1, 5, 4, 3);
        assertEquals(3, RankingState.zeroIndex);
        // ties: the tied racers end up next to each other, the player's place is still found
        sort(5, 5, 7, 1);
        // With the values 5, 5, 7, 1, racer 2 leads and the two 5s stay adjacent.
        assertArrayEquals(new int[] {7, 5, 5, 1}, RankingState.values);
    }

    // ---- championship ----

    private static final String[] NAMES = {"ME", "ANNA", "BEN", "CARL"};

    private static Object menu(String field) throws Exception {
        Field f = Menu.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * This is one press: key down, a key-state update, a single Menu.update, then release, so the
     * next call is a fresh press.
     */
    private static void pressFire() {
        MathUtils.onKeyDown(-5);
        MathUtils.updateKeyState();
        Menu.update();
        MathUtils.onKeyUp(-5);
        MathUtils.updateKeyState();
    }

    /** A cup race as RaceScreen ends it: points per racer in lengths, one more race run. */
    private static void raceEnds(int... points) {
        // resume runs as it would after RaceScreen returns to the home state.
        GameView.currentState = GameView.nextState = GameView.STATE_HOME;
        System.arraycopy(points, 0, RankingState.lengths, 0, 4);
        RankingState.level++;
        Menu.resume();
    }

    /** The standings rows 1..4 as shown: place, name, points, the player's row in yellow (font 2). */
    private static void assertStandings(int[] order, int[] points) throws Exception {
        int[][] labels = (int[][]) menu("labels");
        int[][] values = (int[][]) menu("values");
        for (int i = 0; i < 4; i++) {
            int racer = order[i];
            String place = "place " + (i + 1);
            // Row 0 holds the title, so the places take rows 1 to 4.
            assertArrayEquals(place, MathUtils.makeText((i + 1) + ". " + NAMES[racer], racer == 0 ? 2 : 0), labels[i + 1]);
            assertArrayEquals(place + " points", MathUtils.makeText("" + points[racer], 0), values[i + 1]);
        }
    }

    @Test
    public void cupStandingsAddRacePointsAndSetTheGrid() throws Exception {
        Settings.values[11] = 0;
        System.arraycopy(NAMES, 0, RankingState.labels, 0, 4);
        Menu.init();
        Menu.show(2); // cup page, cursor on the first cup
        pressFire();
        assertEquals(GameView.STATE_RACE, GameView.nextState);
        assertEquals(1025, Menu.selectedMode);
        assertEquals("first race of cup 1", 0, GameView.selectedLevel);
        assertEquals(0, RankingState.level);
        assertArrayEquals("points by place", new int[] {10, 6, 3, 1}, RankingState.counters);
        // The player starts at the back, as RaceScreen's grid has it for the first race.
        RankingState.lastIndex = 3; // RaceScreen's grid for the first race

        // Racer 1 gets 10 and racer 2 gets 6, so both are ahead of the player's 3, and lastIndex
        // counts those 2.
        raceEnds(3, 10, 6, 1); // player third
        assertEquals("two rivals ahead", 2, RankingState.lastIndex);
        assertStandings(new int[] {1, 2, 0, 3}, new int[] {3, 10, 6, 1});
        pressFire(); // continue
        assertEquals(GameView.STATE_RACE, GameView.nextState);
        assertEquals("second race", 1, GameView.selectedLevel);

        // -1 counts as nothing. The totals are 3 + 10 = 13, 10 + 0 = 10, 6 + 3 = 9 and 1 + 6 = 7.
        raceEnds(10, -1, 3, 6); // -1: no points for that racer
        assertEquals("leader", 0, RankingState.lastIndex);
        assertStandings(new int[] {0, 1, 2, 3}, new int[] {13, 10, 9, 7});
        pressFire();
        assertEquals(2, GameView.selectedLevel);

        raceEnds(1, 3, 10, 6); // third race
        pressFire();

        // After three races the totals are 14, 13, 19 and 13. The player's 20 ties with racer 2
        // but is listed first, and only racer 1 counts as ahead.
        raceEnds(6, 10, 1, 3); // totals 20, 23, 20, 16: a tie is not ahead of the player
        assertEquals(1, RankingState.lastIndex);
        assertStandings(new int[] {1, 0, 2, 3}, new int[] {20, 23, 20, 16});
        // There are six rows: the title, the 4 racers and continue.
        assertEquals("title, 4 racers, continue: no 'leave cup' after the last race", 6, ((Integer) menu("rowCount")).intValue());
        pressFire();
        assertEquals("after the fourth race the cup is over", GameView.STATE_HOME, GameView.nextState);
        assertEquals("back to the main page", 0, ((Integer) menu("page")).intValue());
    }
}
