import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Rules of MathUtils that races, HUD and menu rest on: 16.16 fixed point, the track ring, text
 * encoding (makeText / textWidth / textHeight), time formatting and the key state. Plain JUnit:
 * nothing here needs a device.
 */
public class MathUtilsTest {
    private static final int ONE = 65536;
    private static final int LEFT = -3, UP = -1, FIRE = -5, DIGIT_0 = 48;
    private final int[] savedValues = Settings.values.clone();

    @Before
    public void clearKeys() {
        MathUtils.resetKeyState();
        MathUtils.repeatEnabled = false;
        MathUtils.sequenceEnabled = false;
        MathUtils.sequenceLength = 0;
        MathUtils.pendingKeyCode = 0;
        MathUtils.tabStops = null;
    }

    @After
    public void restoreBindings() {
        System.arraycopy(savedValues, 0, Settings.values, 0, savedValues.length);
        MathUtils.loadWatchedKeys();
        MathUtils.tabStops = null;
    }

    @Test
    public void fixedPointArithmetic() {
        assertEquals(-3 * ONE, MathUtils.mul(3 * ONE / 2, -2 * ONE));
        assertEquals(-3 * ONE / 2, MathUtils.divFixed(-3 * ONE, 2 * ONE));
        // sqrtLong takes a 32.32 square and gives a 16.16 length
        assertEquals(5 * ONE, MathUtils.sqrtLong(25L << 32));
        assertEquals(5 * ONE, MathUtils.length(new int[] {3 * ONE, 0, -4 * ONE}), 2);
    }

    @Test
    public void normalizeGivesUnitVectorsOverTrackScales() {
        // from small steps to long track segments (0.05 .. 100 units): the root's first guess is
        // below, at, and far above the length
        double[] lengths = {0.05, 2, 100};
        for (double units : lengths) {
            int[] v = {(int) (units * ONE * 0.6), (int) (-units * ONE * 0.8), 0};
            int length = MathUtils.normalize(v);
            assertEquals("returned length of " + units, units * ONE, length, units * ONE * 0.001 + 2);
            assertEquals("x of " + units, 0.6 * ONE, v[0], 20);
            assertEquals("y of " + units, -0.8 * ONE, v[1], 20);
        }
        int[] zero = {0, 0, 0};
        assertEquals(0, MathUtils.normalize(zero));
        assertArrayEquals(new int[] {0, 0, 0}, zero);
        int[] out = new int[3];
        assertEquals(2 * ONE, MathUtils.normalizeInto(new int[] {0, 2 * ONE, 0}, out), 1);
        assertArrayEquals(new int[] {0, ONE, 0}, out);
    }

    @Test
    public void floatRootBelowFour() {
        assertEquals(1.41421F, MathUtils.sqrtFloat(2F), 1e-4F);
        assertEquals(0.5F, MathUtils.sqrtFloat(0.25F), 1e-4F);
        assertEquals(3F, MathUtils.sqrtFloat(9F), 1e-4F);
    }

    @Test
    public void collidingObjectsArePushedApartEvenWhenNearlyTouching() {
        GameObject a = new GameObject(), b = new GameObject();
        a.index = b.index = ONE;
        a.visible = b.visible = true;
        b.positions[0] = 200;                           // 1/327 of a unit apart
        assertTrue(MathUtils.collides(a, b));
        assertTrue("pushed apart", b.positions[0] - a.positions[0] > 200);
    }

    @Test
    public void vectorProducts() {
        int[] x = {ONE, 0, 0}, y = {0, ONE, 0}, z = new int[3];
        MathUtils.cross(x, y, z);
        assertArrayEquals(new int[] {0, 0, ONE}, z);
        // writing the result over an input gives the same product
        int[] a = {2 * ONE, ONE, 0}, b = {0, 3 * ONE, ONE}, expected = new int[3];
        MathUtils.cross(a, b, expected);
        MathUtils.cross(a, b, a);
        assertArrayEquals(expected, a);
        assertArrayEquals(new int[] {ONE, -2 * ONE, 6 * ONE}, expected);
        assertEquals(7 * ONE / 2, MathUtils.dotFixed(new int[] {ONE, 2 * ONE, 0}, new int[] {ONE / 2, 3 * ONE / 2, 9 * ONE}));
        // signedDistance: (to - from) along an axis, negative behind
        int[] from = {ONE, ONE, ONE};
        assertEquals(-2 * ONE, MathUtils.signedDistance(from, x, new int[] {-ONE, 9 * ONE, 5 * ONE}));
        int[] sum = new int[3];
        MathUtils.addScaled(from, new int[] {2 * ONE, 0, -ONE}, ONE / 2, sum);
        assertArrayEquals(new int[] {2 * ONE, ONE, ONE / 2}, sum);
    }

    @Test
    public void trackRingDirectionAndDistance() {
        int n = 32;
        assertTrue(MathUtils.isForward(5, 10, n));
        assertFalse(MathUtils.isForward(10, 5, n));
        assertTrue("forward across the start", MathUtils.isForward(30, 2, n));
        assertFalse(MathUtils.isForward(2, 30, n));
        assertTrue("half the ring still counts as ahead", MathUtils.isForward(0, 16, n));
        assertFalse(MathUtils.isForward(0, 17, n));
        assertEquals(5, MathUtils.wrappedDistance(5, 10, n));
        assertEquals(5, MathUtils.wrappedDistance(10, 5, n));
        assertEquals(4, MathUtils.wrappedDistance(30, 2, n));
        assertEquals(4, MathUtils.wrappedDistance(2, 30, n));
        assertEquals(0, MathUtils.wrappedDistance(7, 7, n));
    }

    @Test
    public void easingAndColourBlend() {
        // the screen flash and fades: 0..256 onto 0..256, rising, symmetric around the middle
        assertEquals(0, MathUtils.easeInOut(0));
        assertEquals(256, MathUtils.easeInOut(256));
        assertEquals(128, MathUtils.easeInOut(128), 4);
        for (int i = 1; i <= 256; i++)
            assertTrue("rises at " + i, MathUtils.easeInOut(i) >= MathUtils.easeInOut(i - 1));
        assertEquals(0F, MathUtils.smooth(0F), 1e-6F);
        assertEquals(1F, MathUtils.smooth(1F), 1e-6F);
        assertEquals(0.5F, MathUtils.smooth(0.5F), 1e-3F);
        assertEquals(0x102030, MathUtils.blendColor(0x102030, 0xF0E0D0, 0));
        assertEquals(0xF0E0D0, MathUtils.blendColor(0x102030, 0xF0E0D0, 256));
        assertEquals(0x7F4020, MathUtils.blendColor(0x000000, 0xFF8040, 128));
    }

    @Test
    public void timeFormatting() {
        int[] clock = new int[3];
        MathUtils.splitTime(83450L, clock);
        assertArrayEquals(new int[] {1, 23, 45}, clock);
        assertEquals("05", MathUtils.pad(5, 2));
        assertEquals("0", MathUtils.pad(0, 1));
        assertEquals("keeps the lowest digits", "23", MathUtils.pad(123, 2));
    }

    // ---- text ----

    /** The lines of an encoded text, as drawText reads it: glyph letters and the x where each glyph starts. */
    private static String lines(int[] text) {
        StringBuffer out = new StringBuffer();
        int x = 0;
        for (int i = 2; text[i] != MathUtils.CHAR_END; i++) {
            int code = text[i];
            if (code == MathUtils.CHAR_NEWLINE) {
                out.append('|');
                x = 0;
            } else if ((code & 0x80000) != 0) {
                out.append('_');
                x += code & 0xFF;
            } else {
                int glyph = code >> 8 & 0xFF;
                out.append(glyph < 26 ? (char) ('A' + glyph) : glyph < 36 ? (char) ('0' + glyph - 26) : '#');
                x += code & 0xFF;
            }
        }
        return out.toString();
    }

    private static int widestLine(int[] text) {
        int widest = 0, x = 0;
        for (int i = 2; text[i] != MathUtils.CHAR_END; i++) {
            if (text[i] == MathUtils.CHAR_NEWLINE) x = 0;
            else x += text[i] & 0xFF;
            widest = Math.max(widest, x);
        }
        return widest;
    }

    @Test
    public void textEncodingWidthAndHeight() {
        int[] small = MathUtils.makeText("ab 1", 0);
        assertEquals("upper-cased, space kept as a 4 px gap", "AB_1", lines(small));
        // advances are width + 1: A 8, B 8, space 4, '1' 4; the header adds 2
        assertEquals(8 + 8 + 4 + 4 + 2, MathUtils.textWidth(small));
        assertEquals(9, MathUtils.textHeight(small));
        assertEquals(0, small[1]);
        int[] big = MathUtils.makeText("AB", 1);
        assertEquals(13 + 13 + 2, MathUtils.textWidth(big));
        assertEquals(13, MathUtils.textHeight(big));
        assertEquals(2, MathUtils.makeText("AB", 2)[1]);
        // a character without a glyph takes a 4 px gap
        assertEquals("A_B", lines(MathUtils.makeText("A#B", 0)));
        assertEquals(0, MathUtils.textWidth(null));
        assertEquals(0, MathUtils.textHeight(null));
    }

    @Test
    public void wrappingBreaksAtSpacesWithinTheWidth() {
        int[] text = MathUtils.makeText("The quick brown fox", 0, 50);
        assertEquals("THE|QUICK|BROWN|FOX", lines(text));
        assertTrue(widestLine(text) <= 50);
        assertTrue(MathUtils.textWidth(text) >= widestLine(text) + 2);
        assertEquals(9 * 4 + 3, MathUtils.textHeight(text));
        // a word wider than the line is cut where it overflows
        assertEquals("ABC|DEF|GHI|J", lines(MathUtils.makeText("ABCDEFGHIJ", 0, 24)));
        // an explicit line break starts a new line
        int[] two = MathUtils.makeText("AB\nCD", 1, 100);
        assertEquals("AB|CD", lines(two));
        assertEquals(13 * 2 + 1, MathUtils.textHeight(two));
        // no layout narrower than the widest glyph
        assertNull(MathUtils.makeText("A", 0, 7));
        assertNull(MathUtils.makeText("A", 0, -1));
    }

    @Test
    public void tabsJumpToTheResultColumns() {
        MathUtils.tabStops = RaceScreen.CAMERA_FOCUS_STEPS;
        int[] row = MathUtils.makeText("1.\tAB\t9", 2);
        int x = 0, glyphs = 0;
        int[] starts = new int[5];
        for (int i = 2; row[i] != MathUtils.CHAR_END; i++) {
            if ((row[i] & 0x80000) == 0) starts[glyphs++] = x;
            x += row[i] & 0xFF;
        }
        assertEquals(5, glyphs);
        assertEquals("name column", 15, starts[2]);
        assertEquals("value column", 80, starts[4]);
        // without tab stops a tab breaks the line
        MathUtils.tabStops = null;
        assertEquals("A|B", lines(MathUtils.makeText("A\tB", 0, 100)));
    }

    // ---- keys ----

    private static void frame() {
        MathUtils.updateKeyState();
    }

    @Test
    public void pressLastsOneFrameHeldUntilRelease() {
        int fireBit = 1 << 4;
        MathUtils.onKeyDown(FIRE);
        frame();
        assertTrue(MathUtils.isKeyPressed(fireBit));
        assertTrue(MathUtils.isKeyHeld(fireBit));
        assertTrue(MathUtils.isGameKeyPressed(4));
        assertFalse(MathUtils.isKeyPressed(1));
        frame();
        assertFalse("a press counts on one frame only", MathUtils.isKeyPressed(fireBit));
        assertFalse(MathUtils.isGameKeyPressed(4));
        assertTrue(MathUtils.isKeyHeld(fireBit));
        assertTrue(MathUtils.isGameKeyHeld(4));
        MathUtils.onKeyDown(LEFT);
        frame();
        assertEquals("both held", fireBit | 1, MathUtils.heldKeys);
        MathUtils.onKeyUp(FIRE);
        MathUtils.onKeyUp(LEFT);
        frame();
        assertFalse(MathUtils.isKeyHeld(fireBit));
        assertFalse(MathUtils.isGameKeyHeld(4));
        // digit '5' is group 12: the menu's select mask 4144 takes FIRE, left soft key and '5'
        MathUtils.onKeyDown(DIGIT_0 + 5);
        frame();
        assertEquals(1 << 12, MathUtils.pressedKeys);
        assertTrue(MathUtils.isKeyPressed(4144));
        MathUtils.onKeyUp(DIGIT_0 + 5);
        // a key of no group sets nothing; indices past the groups are never down
        MathUtils.onKeyDown(35);
        frame();
        assertEquals(0, MathUtils.heldKeys);
        assertFalse(MathUtils.isGameKeyPressed(17));
        assertFalse(MathUtils.isGameKeyHeld(17));
        MathUtils.onKeyDown(FIRE);
        frame();
        MathUtils.resetKeyState();
        assertFalse(MathUtils.isKeyHeld(-1));
        assertFalse(MathUtils.isGameKeyHeld(4));
    }

    @Test
    public void heldDirectionKeysRepeatInMenus() {
        GameView.frameDelta = 40;
        MathUtils.repeatEnabled = true;
        MathUtils.onKeyDown(UP);
        MathUtils.onKeyDown(FIRE);
        StringBuffer up = new StringBuffer(), fire = new StringBuffer();
        for (int f = 1; f <= 21; f++) {
            frame();
            if (MathUtils.isGameKeyPressed(2)) up.append(f).append(' ');
            if (MathUtils.isGameKeyPressed(4)) fire.append(f).append(' ');
        }
        // first repeat once 500 ms have run out, then every 120 ms; FIRE never repeats
        assertEquals("1 13 17 21 ", up.toString());
        assertEquals("1 ", fire.toString());
        MathUtils.onKeyUp(UP);
        MathUtils.onKeyUp(FIRE);
        frame();
        MathUtils.repeatEnabled = false;
        MathUtils.onKeyDown(UP);
        int presses = 0;
        for (int f = 0; f < 21; f++) {
            frame();
            if (MathUtils.isGameKeyPressed(2)) presses++;
        }
        assertEquals("no repeat in races", 1, presses);
    }

    @Test
    public void watchedKeysFollowTheBindingsInSettings() {
        MathUtils.loadWatchedKeys();
        MathUtils.onKeyDown(FIRE);
        frame();
        assertTrue("item is bound to FIRE by default", MathUtils.isWatchedTriggered(2));
        assertTrue(MathUtils.isKeyDown(2));
        assertFalse(MathUtils.isWatchedTriggered(0));
        assertFalse("only 5 watched slots", MathUtils.isWatchedTriggered(5));
        assertFalse(MathUtils.isKeyDown(5));
        MathUtils.onKeyUp(FIRE);
        frame();
        // rebind "item" to '5' (group 12); the options page applies it with applyOptions
        Settings.values[5] = 12;
        Settings.applyOptions();
        MathUtils.onKeyDown(FIRE);
        frame();
        assertFalse(MathUtils.isWatchedTriggered(2));
        MathUtils.onKeyUp(FIRE);
        MathUtils.onKeyDown(DIGIT_0 + 5);
        frame();
        assertTrue(MathUtils.isWatchedTriggered(2));
        frame();
        assertFalse("triggered on the first frame only", MathUtils.isWatchedTriggered(2));
        assertTrue("still down", MathUtils.isKeyDown(2));
    }

    @Test
    public void typedDigitSequences() {
        MathUtils.sequenceEnabled = true;
        GameView.frameStartTime = 10000L;
        int[] digits = {1, 2, 4, 7};
        for (int d : digits) {
            MathUtils.onKeyDown(DIGIT_0 + d);
            frame();
            MathUtils.onKeyUp(DIGIT_0 + d);
            frame();
        }
        // 0x10 marks a captured digit
        int[] pattern = {1, 2, 0x10, 0x10};
        assertTrue(MathUtils.matchSequence(pattern));
        assertEquals(47, MathUtils.getSequenceValue());
        assertFalse(MathUtils.matchSequence(new int[] {1, 3, 0x10, 0x10}));
        assertFalse(MathUtils.matchSequence(new int[] {1, 2, 4}));
        MathUtils.onKeyDown(35); // '#' clears
        frame();
        assertEquals(0, MathUtils.sequenceLength);
        MathUtils.onKeyDown(DIGIT_0 + 3);
        frame();
        assertEquals(1, MathUtils.sequenceLength);
        GameView.frameStartTime += 4001L;
        frame();
        assertEquals("forgotten after 4 s without a key", 0, MathUtils.sequenceLength);
    }
}
