/*
 * Static helpers shared across the game: a per-frame keyboard model, a bitmap-font text encoder
 * with its renderers, 16.16 fixed-point and float vector math, 32.32 long conversions, collision
 * response, camera placement and small formatting routines. Key events from onKeyDown and onKeyUp
 * write currentKeyState, and updateKeyState, called once per frame, turns that into the held and
 * pressed bitmasks that the query methods read. Text is either drawn straight from a String or
 * first packed by makeText into an int array that the drawText variants and the size methods
 * consume. Several methods write the shared scratch arrays tmpIntA, tmpIntB, tmpIntD and tmpVecA,
 * so a caller must not keep results in them across another such call. The static block calls
 * initTaylor so that smooth and easeInOut are normalised before first use.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MathUtils
{
  /**
   * Incremented by each surfaceDistance call; nothing in this class resets it.
   */
  public static int callCount;
  /**
   * Incremented by each collides call, hit or miss.
   */
  public static int collisionCount;
  public static int extraCount;
  public static final float PI = 3.1415927F;
  public static final float HALF_PI = 1.5707964F;
  public static final int PI_FIXED = 205887;
  public static final int SHIFT_6 = 6;
  public static final int FIXED_SHIFT_8 = 8;
  public static final float EPSILON = 1.0E-007F;
  /**
   * Returned by surfaceDistance when either edge line runs parallel to the cutting plane, so
   * callers can tell no-hit from a real distance.
   */
  public static final long TWO_POW_52 = 4503599627370496L;
  /**
   * Bit i is set only for the frame in which key group i went down or auto-repeated;
   * updateKeyState rebuilds it every frame.
   */
  public static int pressedKeys;
  /**
   * Bit i is set while key group i is down as of the last updateKeyState.
   */
  public static int heldKeys;
  public static final int KEY_NONE = 0; public static final int KEY_1 = 1; public static final int KEY_2 = 2; public static final int KEY_3 = 3;
  public static final int KEY_4 = 4; public static final int KEY_5 = 5; public static final int KEY_6 = 6;
  public static final int KEY_7 = 7; public static final int KEY_8 = 8; public static final int KEY_9 = 9;
  public static final int KEY_10 = 10; public static final int KEY_11 = 11; public static final int KEY_12 = 12;
  public static final int KEY_13 = 13; public static final int KEY_14 = 14; public static final int KEY_15 = 15;
  public static final int KEY_16 = 16; public static final int KEY_17 = 17;
  public static final int FLAG_1 = 1;
  public static final int FLAG_2 = 2;
  public static final int FLAG_4 = 4;
  public static final int FLAG_8 = 8;
  public static final int FLAG_16 = 16;
  public static final int FLAG_32 = 32;
  public static final int FLAG_64 = 64;
  public static final int FLAG_128 = 128;
  public static final int FLAG_256 = 256;
  public static final int FLAG_512 = 512;
  public static final int FLAG_1024 = 1024;
  public static final int FLAG_2048 = 2048;
  public static final int FLAG_4096 = 4096;
  public static final int FLAG_8192 = 8192;
  public static final int FLAG_16384 = 16384;
  public static final int FLAG_32768 = 32768;
  public static final int FLAG_65536 = 65536;
  public static final int FLAG_131072 = 131072;

  /**
   * Row i lists the device key codes for key group i, and group i owns bit 1 << i in heldKeys and
   * pressedKeys, so FLAG_1 tests row 0 and FLAG_65536 tests row 16. A code listed in several rows
   * would update every matching group.
   */
  public static final int[][] KEY_GROUPS = {
    { -3 },
    { -4 },
    { -1 },
    { -2 },
    { -5 },
    { -6 },
    { -7 },
    { 48 },
    { 49 },
    { 50 },
    { 51 },
    { 52 },
    { 53 },
    { 54 },
    { 55 },
    { 56 },
    { 57 } };

  /**
   * Auto-repeat runs only while this is true, and then only for groups marked in repeatable.
   */
  public static boolean repeatEnabled = false;
  /**
   * Parallel to KEY_GROUPS: only the first four groups auto-repeat.
   */
  public static final boolean[] repeatable = { true, true, true, true, false, false, false, false, false, false, false, false, false, false, false, false, false };

  /**
   * Resource ids read by loadKeyNames; it holds one entry more than KEY_GROUPS, and formatValue
   * falls back to the last entry.
   */
  public static final int[] keyCodes = { 161, 162, 159, 160, 165, 163, 164, 149, 150, 151, 152, 153, 154, 155, 156, 157, 158, 166 };

  public static String[] keyNames = null;
  public static final int STATE_NONE = 0;
  public static final int STATE_ONE = 1;
  public static final int STATE_TWO = 2;
  public static final int STATE_THREE = 3;
  public static final int STATE_FOUR = 4;
  /**
   * Maps the slot numbers used by isWatchedTriggered and isKeyDown to key group indices;
   * loadWatchedKeys refills it from Settings.
   */
  public static int[] watchedKeyIndices;
  public static int lastGroupIndex;
  /**
   * Written by the key event handlers as keys go down and up; updateKeyState samples it once per
   * frame.
   */
  public static boolean[] currentKeyState;
  /**
   * This frame's sample; every key query reads this array.
   */
  public static boolean[] previousKeyState;
  /**
   * The sample from one frame earlier; a group counts as pressed when previousKeyState is true and
   * this is false.
   */
  public static boolean[] olderKeyState;
  /**
   * Per-group countdown to the next auto-repeat, started at 500 by onKeyDown and reloaded with 120
   * after each repeat.
   */
  public static int[] repeatTimers;
  /**
   * Last raw key code from onKeyDown; updateKeyState consumes it and zeroes it while
   * sequenceEnabled is on.
   */
  public static int pendingKeyCode;
  public static int lastKeyIndex;
  public static boolean sequenceEnabled;
  /**
   * Holds up to eight typed digit values in typing order; sequenceLength counts them, and further
   * digits are ignored once it is full.
   */
  public static int[] sequenceBuffer;
  public static int sequenceLength;
  /**
   * Filled by matchSequence with the digits typed at wildcard positions, for getSequenceValue.
   */
  public static int[] matchBuffer;
  public static int matchCount;
  /**
   * frameStartTime of the last key seen while collecting a sequence; after a gap over 4000 with no
   * key the sequence is cleared.
   */
  public static long lastKeyTime;
  public static final int SEQUENCE_TIMEOUT = 500;
  public static final int REPEAT_DELAY = 120;
  public static final int MODE_NONE = 0;
  public static final int MODE_ONE = 1;
  public static final int MODE_TWO = 2;
  public static final int MODE_THREE = 3;
  public static final int ALIGN_LEFT = 0;
  public static final int ALIGN_CENTER = 1;
  public static final int ALIGN_RIGHT = 2;
  /**
   * Glyph strips: index 1 serves font type 0, index 0 type 1 and index 2 type 2; each is a
   * vertical strip with one cell per glyph index.
   */
  public static Sprite[] fontSprites;
  /**
   * Shared scratch: tmpVecA is overwritten by dotDeltaF and crossFloat, tmpIntA by signedDistance
   * and aliased cross calls; after lookAt, tmpIntD holds the normalised view direction read by
   * getCameraAngle and tmpIntB the normalised second camera row.
   */
  public static float[] tmpVecA;
  public static int[] tmpIntA;
  public static float[] tmpVecB;
  public static float[] tmpVecC;
  public static float[] tmpVecD;
  public static int[] tmpIntB;
  public static int[] tmpIntC;
  public static int[] tmpIntD;
  public static float[] IDENTITY_MATRIX;
  public static float[] UNIT_X;
  public static float[] UNIT_Y;
  public static float[] UNIT_Z;
  public static int[] FIXED_UNIT_X;
  public static int[] FIXED_UNIT_Y;
  public static int[] FIXED_UNIT_Z;
  /**
   * smooth evaluates (taylorCoefA x³ + taylorCoefB x²) / taylorDivisor; initTaylor sets all three.
   */
  public static float taylorCoefA;
  public static float taylorCoefB;
  public static float taylorDivisor;
  /**
   * Fixed-point counterparts used by easeInOut, with taylorScale as its divisor.
   */
  public static long taylorCoefC;
  public static long taylorCoefD;
  public static int taylorScale;
  public static final int FONT_SIZE_SMALL = 7;
  public static final int FONT_SIZE_LARGE = 10;
  public static final int FONT_GAP_SMALL = 2;
  public static final int FONT_GAP_LARGE = 3;
  public static final int FONT_SPACE_WIDTH = 8;
  public static final int FONT_NEWLINE_WIDTH = 13;
  /**
   * Mask tested against GameView.flags; blinking glyphs are drawn only while that bit is set. The
   * default 4 is bit 2, and setDrawMask picks another bit.
   */
  public static int drawMask = 4;
  /**
   * Encoded text codes: bit 0x80000 marks a control code whose middle byte says which one: 0 a gap
   * with its width in the low byte, 1 newline, 2 tab (replaced during encoding), 3 end. CHAR_SPACE
   * (0x40000) is the blink flag, and CTRL_LINE_MASK (0x8FF00) keeps the flag bit and middle byte
   * so a blinking gap still matches the gap test.
   */
  public static final int CTRL_NEWLINE_SEQ = 524288;
  public static final int CTRL_LINE_MASK = 589568;
  public static final int CHAR_FLAG_MASK = 524288;
  public static final int CHAR_NEWLINE = 524544;
  public static final int CHAR_TAB = 524800;
  public static final int CHAR_END = 525056;
  public static final int CHAR_SPACE = 262144;
  /**
   * Pixel offsets from the line start, checked in array order; a tab advances to the first stop
   * past the current line width, or breaks the line when none is left. With null every tab breaks
   * the line.
   */
  public static int[] tabStops = null;

  /**
   * Glyph widths without the 1-pixel gap, indexed by glyph: 0–25 letters, 26–35 digits, 36–46
   * punctuation and 47–79 the characters U+00BF to U+00DF; both tables hold 80 entries.
   */
  public static final int[] smallCharWidths = {
    7, 7, 7, 7, 7, 7, 7, 7, 1, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 3,
    7, 7, 7, 7, 7, 7, 7, 7, 1, 1, 1, 3, 3, 6, 1, 1, 2, 2, 1, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 2, 2, 3, 3,
    7, 7, 7, 7, 7, 7, 7, 5, 7, 7, 7, 7, 7, 7, 7, 7 };

  public static final int[] largeCharWidths = {
    12, 12, 12, 12, 12, 12, 12, 12, 2, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
    12, 12, 12, 12, 12, 12, 5, 12, 12, 12, 12, 12, 12, 12, 12, 2, 2, 2, 5, 5, 10, 2, 2, 3, 3, 2, 12, 12, 12, 12,
    12, 12, 12, 12, 12, 12, 12, 12, 12, 4, 4, 6, 6, 12, 12, 12, 12, 12, 12, 12, 10, 12, 12, 12, 12, 12, 12, 12,
    12 };

  /**
   * Reused by lookAt so that no Vector3D is allocated per call.
   */
  public static Vector3D vecPosition = new Vector3D();

  public static Vector3D vecDirection = new Vector3D();

  /**
   * Up vector passed to the camera lookAt; 4096 is the same one-unit value that setMatrix produces
   * from 65536.
   */
  public static Vector3D vecUp = new Vector3D(0, 4096, 0);

  /**
   * Copy of the eye point passed to the last lookAt call.
   */
  public static int[] lastEyePos = { 0, 0, 0 };

  /**
   * Debug view: draws the three rows of the 3x4 transform at y, y+10 and y+20 with anchor 20,
   * top-left in MIDP.
   */
  public static void dumpTransform(Graphics graphics, AffineTrans trans, int y) {
    graphics.setFont(getFont(0));
    int i = y;
    graphics.drawString(new StringBuffer().append("").append(trans.m00).append(", ").append(trans.m01).append(", ").append(trans.m02).append(", ").append(trans.m03).toString(), 0, i, 20);

    i += 10;
    graphics.drawString(new StringBuffer().append("").append(trans.m10).append(", ").append(trans.m11).append(", ").append(trans.m12).append(", ").append(trans.m13).toString(), 0, i, 20);

    i += 10;
    graphics.drawString(new StringBuffer().append("").append(trans.m20).append(", ").append(trans.m21).append(", ").append(trans.m22).append(", ").append(trans.m23).toString(), 0, i, 20);
  }

  /**
   * Builds 16 lowercase hex digits, most significant first: step i shifts right by 64 − 4i, so i =
   * 1 takes bits 60–63 and i = 16 takes bits 0–3.
   */
  public static String toHexLong(long value)
  {
    String str = "";
    for (int i = 1; i <= 16; i++)
      str = new StringBuffer().append(str).append("0123456789abcdef".charAt((int)(value >> 64 - (i << 2) & 0xF))).toString();
    return str;
  }

  /**
   * Same as toHexLong for 32 bits: 255 gives "000000ff".
   */
  public static String toHexInt(int value) {
    String str = "";
    for (int i = 1; i <= 8; i++)
      str = new StringBuffer().append(str).append("0123456789abcdef".charAt(value >> 32 - (i << 2) & 0xF)).toString();
    return str;
  }

  /**
   * Requests garbage collection first, then sleeps; an interrupted sleep is ignored.
   */
  public static void delay(int millis) {
    System.gc();
    try {
      Thread.sleep(millis); } catch (Exception e) {
    }
  }

  /**
   * One name per keyCodes entry, so formatValue can look names up by index.
   */
  public static void loadKeyNames() {
    keyNames = new String[keyCodes.length];
    for (int i = 0; i < keyNames.length; i++)
      keyNames[i] = Resources.getString(keyCodes[i]);
  }

  /**
   * Copies Settings.values[3] onward into the slots, so Settings must be loaded first; a value at
   * or past the number of key groups makes that slot's queries return false.
   */
  public static void loadWatchedKeys() {
    for (int i = 0; i < watchedKeyIndices.length; i++)
      watchedKeyIndices[i] = Settings.values[(3 + i)];
  }

  /**
   * Indexes past the end return the last name; keyNames must be loaded before this is called.
   */
  public static String formatValue(int index) {
    if (index < keyNames.length)
      return keyNames[index];
    return keyNames[(keyNames.length - 1)];
  }

  /**
   * Clears all key history and the bitmasks, so no group reads as held or pressed until its next
   * onKeyDown; pendingKeyCode and the digit sequence are left as they are.
   */
  public static void resetKeyState()
  {
    pressedKeys = 0;
    heldKeys = 0;

    for (int i = 0; i < currentKeyState.length; i++) {
      currentKeyState[i] = false;
      olderKeyState[i] = false;
      previousKeyState[i] = false;
      repeatTimers[i] = 0;
    }
  }

  /**
   * Called once per frame: shifts the three-level history, runs auto-repeat, and rebuilds heldKeys
   * and pressedKeys from the new sample.
   */
  public static void updateKeyState()
  {
    // typed digits are collected into the sequence buffer, '#' clears it
    if (sequenceEnabled) {
      if (pendingKeyCode != 0) {
        lastKeyTime = GameView.frameStartTime;
        // The high-nibble test with the low four bits stored turns a code such as 53 into the
        // digit 5.
        if ((pendingKeyCode & 0xF0) == 48) {
          if (sequenceLength < sequenceBuffer.length)
            sequenceBuffer[(sequenceLength++)] = (pendingKeyCode & 0xF);
        }
        else if (pendingKeyCode == 35) {
          sequenceLength = 0;
        }

        pendingKeyCode = 0;
      } else if (GameView.frameStartTime - lastKeyTime > 4000L)
      {
        sequenceLength = 0;
      }
    }
    pressedKeys = 0;
    heldKeys = 0;

    for (int i = 0; i < currentKeyState.length; i++)
    {
      // Order matters: older takes the old previous before previous takes current, which leaves
      // the two-frame window used for edge detection.
      olderKeyState[i] = previousKeyState[i];
      previousKeyState[i] = currentKeyState[i];

      // a held repeatable key fires again once its timer runs out
      if (previousKeyState[i] && repeatable[i] && repeatEnabled) {
        // Traced with frameDelta 50: onKeyDown sets 500, so the first repeat fires on the 11th
        // frame (500 − 550 < 0), then every third frame (120 − 150 < 0). Clearing olderKeyState
        // makes the group count as newly pressed this frame.
        repeatTimers[i] -= GameView.frameDelta;
        if (repeatTimers[i] < 0) {
          olderKeyState[i] = false;
          repeatTimers[i] = 120;
        }
      }
      if (previousKeyState[i])
        heldKeys |= 1 << i;
      // Rising edge only: a group is pressed on the first frame it is held, not on later ones.
      if (previousKeyState[i] && !olderKeyState[i])
        pressedKeys |= 1 << i;
    }
  }

  /**
   * Pattern entries with bit 0x10 set are wildcards that accept any typed digit and capture it
   * into matchBuffer; other entries must equal the typed digit. Pattern {1, 2, 16, 16} against
   * typed 1, 2, 4, 7 matches and leaves matchBuffer {4, 7}. A length mismatch returns before
   * matchCount is reset, and a mismatch part-way leaves the digits captured so far.
   */
  public static boolean matchSequence(int[] pattern)
  {
    if (pattern.length != sequenceLength)
      return false;
    matchCount = 0;
    for (int i = 0; i < pattern.length; i++)
      if ((pattern[i] & 0x10) == 0)
      {
        if (pattern[i] != sequenceBuffer[i]) {
          return false;
        }
      }
      else matchBuffer[(matchCount++)] = sequenceBuffer[i];

    return true;
  }

  /**
   * Reads the captured digits as a decimal number, the first one most significant: {4, 7} gives
   * 4·10 + 7 = 47. With nothing captured it returns 0.
   */
  public static int getSequenceValue()
  {
    if (matchCount > 0) {
      int i = 0;
      for (int j = 0; j < matchCount; j++) {
        i += matchBuffer[j] * powInt(10, matchCount - (j + 1));
      }
      return i;
    }
    return 0;
  }

  /**
   * index is a slot in watchedKeyIndices, not a group index; slots past the array give false.
   */
  public static boolean isWatchedTriggered(int index)
  {
    if (index < watchedKeyIndices.length) {
      return isGameKeyPressed(watchedKeyIndices[index]);
    }

    return false;
  }

  public static boolean isKeyDown(int index)
  {
    if (index < watchedKeyIndices.length) {
      return isGameKeyHeld(watchedKeyIndices[index]);
    }

    return false;
  }

  /**
   * Reads this frame's sample directly, so it agrees with bit index of heldKeys.
   */
  public static boolean isGameKeyHeld(int index)
  {
    if (index < previousKeyState.length) {
      return previousKeyState[index];
    }

    return false;
  }

  /**
   * True only on the frame the group went down or auto-repeated.
   */
  public static boolean isGameKeyPressed(int index)
  {
    if ((index < previousKeyState.length) && previousKeyState[index] && !olderKeyState[index])
      return true;
    return false;
  }

  /**
   * mask may combine several FLAG bits; the result is true when any of them is held.
   */
  public static boolean isKeyHeld(int mask)
  {
    if ((heldKeys & mask) != 0)
      return true;
    return false;
  }

  public static boolean isKeyPressed(int mask)
  {
    if ((pressedKeys & mask) != 0)
      return true;
    return false;
  }

  /**
   * The raw code is kept for digit sequences even when no group matches; every matching group goes
   * down and restarts its repeat countdown, and lastKeyIndex ends on the last matching group.
   */
  public static void onKeyDown(int keyCode)
  {
    pendingKeyCode = keyCode;
    for (int i = 0; i < KEY_GROUPS.length; i++) {
      if (!containsValue(keyCode, KEY_GROUPS[i]))
        continue;
      lastKeyIndex = i;
      currentKeyState[i] = true;
      repeatTimers[i] = 500;
    }
  }

  /**
   * Releases every group that lists the code; updateKeyState picks this up on its next call.
   */
  public static void onKeyUp(int keyCode) {
    for (int i = 0; i < KEY_GROUPS.length; i++)
      if (containsValue(keyCode, KEY_GROUPS[i]))
        currentKeyState[i] = false;
  }

  private static boolean containsValue(int value, int[] values) {
    for (int i = 0; i < values.length; i++)
      if (values[i] == value)
        return true;
    return false;
  }

  /**
   * Proportional face (64) in plain (0) or bold (1) style, small size (8) for types 0 and 1 and
   * medium (0) for types 2 and 3; any other type returns null.
   */
  public static Font getFont(int type) {
    Font font = null;
    switch (type) {
    case 0:
      font = Font.getFont(64, 0, 8);
      break;
    case 1:
      font = Font.getFont(64, 1, 8);
      break;
    case 2:
      font = Font.getFont(64, 0, 0);
      break;
    case 3:
      font = Font.getFont(64, 1, 0); break;
    }

    return font;
  }

  /**
   * Draws digitCount packed decimal digits, digit j in bits 4j to 4j+3 as packDigits lays them
   * out, most significant first: packDigits(305) with three digits draws 3, 0, 5. Returns the x
   * after the last digit drawn.
   */
  public static int drawNumber(Graphics graphics, long digits, int digitCount, boolean skipLeadingZeros, int[] digitWidths, int cellHeight, int x, int y, Sprite sprite)
  {
    graphics.setClip(x, y, digitCount * (sprite.getWidth() + 1), cellHeight);
    int digit = 0;
    for (int j = digitCount - 1; j >= 0; j--) {
      digit = (int)(digits & 0xF << (j << 2)) >> (j << 2);
      // With skipLeadingZeros, zeros are skipped until the first non-zero digit, but the digit at
      // j == 0 is always drawn, so a value of 0 still shows one zero.
      if ((digit >= 0) && (digit < 10) && ((!skipLeadingZeros) || (digit != 0) || (j == 0))) {
        if (skipLeadingZeros) skipLeadingZeros = false;

        // The sprite stacks every digit in cells of cellHeight; moving it up by digit cells puts
        // only that digit inside the clip.
        sprite.setPosition(x, y - digit * cellHeight);
        sprite.drawAlways(graphics);
        x += digitWidths[digit] + 1;
      }
    }
    return x;
  }

  /**
   * Same stacked-strip method as drawNumber for one frame of a sprite; returns x + width.
   */
  public static int drawSprite(Graphics graphics, int frame, int width, int height, int x, int y, Sprite sprite) {
    graphics.setClip(x, y, width, height);
    sprite.setPosition(x, y - frame * height);
    sprite.drawAlways(graphics);
    x += width;
    return x;
  }

  /**
   * bit 3 gives mask 8.
   */
  public static void setDrawMask(int bit) {
    drawMask = 1 << bit;
  }

  /**
   * Encodes without wrapping.
   */
  public static int[] makeText(String text, int fontType) {
    return makeText(text, fontType, 0);
  }

  /**
   * Encodes text into glyph codes: [0] holds the widest line and the line count,
   * [1] the font type, then one code per glyph, ended by CHAR_END.
   * A positive maxWidth wraps lines at that width.
   */
  public static int[] makeText(String text, int fontType, int maxWidth) {
    try {
      int[] widths = null;
      int maxCharWidth = 0;

      switch (fontType) {
      case 0:
      case 2:
        widths = smallCharWidths;
        maxCharWidth = 8;
        break;
      case 1:
        widths = largeCharWidths;
        maxCharWidth = 13;
        break;
      }

      if (maxWidth < 0)
        return null;
      int[] encoded;
      if (maxWidth > 0) {
        // A limit narrower than the widest glyph could not hold even one glyph per line, so it is
        // refused.
        if (maxWidth < maxCharWidth)
          return null;
        int length = text.length();
        // Room for each character, the two header slots and CHAR_END, plus one inserted newline
        // per maxWidth worth of widest glyphs: 40 characters in font 0 at maxWidth 80 give 40 + 3
        // + 8·40/80 = 47 slots.
        encoded = new int[length + 3 + maxCharWidth * length / maxWidth];
      } else {
        encoded = new int[text.length() + 3];
      }
      String original = text;
      // Glyph lookup works on the upper-cased text, so lowercase letters share the capital glyphs.
      String upper = text.toUpperCase();

      int lineWidth = 0;
      int widestLine = 0;
      int lineCount = 0;
      int advance = 0;
      // Slots 0 and 1 are the header, written after the loop.
      int pos = 2;
      int blink = 0;
      for (int idx = 0; idx < upper.length(); idx++)
      {
        char ch = upper.charAt(idx);

        if (ch == '\b')
        {
          // backspace toggles blinking glyphs
          blink = blink == 0 ? 1 : 0;
        }
        else
        {
          // Anything unmapped, the space character included, stays a plain gap code and later gets
          // a 4-pixel advance.
          int glyph = 524288;
          if ((ch >= 'A') && (ch <= 'Z'))
            glyph = ch - 65;
          else if ((ch >= '0') && (ch <= '9'))
            glyph = 26 + (ch - 48);
          else if (ch == ',')
            glyph = 36;
          else if (ch == '.')
            glyph = 37;
          else if (ch == ':')
            glyph = 38;
          else if (ch == '"')
            glyph = 39;
          else if (ch == '/')
            glyph = 40;
          else if (ch == '?')
            glyph = 41;
          else if (ch == '!')
            glyph = 42;
          else if (ch == '\'')
            glyph = 43;
          else if (ch == '(')
            glyph = 44;
          else if (ch == ')')
            glyph = 45;
          else if (ch == '\u00a1')
            glyph = 46;
          else if ((ch >= '\u00bf') && (ch <= '\u00df'))
          {
            // When the source text has the sharp s (U+00DF) at this index, that character is used
            // instead of the upper-cased one, so it maps to glyph 79.
            if (original.charAt(idx) == '\u00df')
              ch = original.charAt(idx);
            // 47 + ch − 191 puts U+00BF at glyph 47 and U+00DF at glyph 79, the last width entry.
            glyph = 47 + ch - 191;
          } else if (ch == '\n') {
            glyph = 524544;
          } else if (ch == '\t') {
            glyph = 524800;
          }

          int code;
          if ((glyph & 0x80000) == 0)
          {
            // Glyph index in bits 8–15 and advance (width + 1) in bits 0–7: 'B' in font 0 is glyph
            // 1 with width 7, giving 0x108.
            code = (glyph & 0xFF) << 8 | widths[glyph] + 1;
            advance = widths[glyph] + 1;
          }
          else
          {
            if (glyph == 524288)
              advance = 4;
            else if (glyph == 524800) {
              boolean found = false;
              if (tabStops != null) {
                for (int t = 0; t < tabStops.length; t++) {
                  if (lineWidth < tabStops[t]) {
                    advance = tabStops[t] - lineWidth;
                    glyph = 524288;
                    found = true;
                    break;
                  }
                }
              }

              if (!found) {
                advance = 0;
                glyph = 524544;
              }
            }
            else {
              advance = 0;
            }
            code = glyph;
          }
          lineWidth += advance;

          if (maxWidth > 0)
          {
            // Either this glyph would push the line past maxWidth, or an explicit newline arrived.
            if ((lineWidth > maxWidth) || (glyph == 524544)) {
              boolean wrapped = false;
              if (glyph != 524544) {
                lineWidth -= advance;
                int tail = lineWidth;
                // break the line at the last space that fits
                for (int back = pos - 1; back >= 2; back--) {
                  tail -= encoded[back] & 0xFF;
                  if ((encoded[back] & 0x8FF00) == 524288) {
                    encoded[back] = 524544;
                    wrapped = true;
                    if (tail > widestLine) {
                      widestLine = tail;
                    }
                    lineWidth -= tail;
                    break;
                  }
                  if (tail <= 0) break;
                }
              }

              // No gap to break at, or an explicit newline: a newline is stored before this glyph
              // and the line closes at its full width.
              if (!wrapped) {
                encoded[(pos++)] = 524544;
                if (lineWidth > widestLine)
                  widestLine = lineWidth;
                lineWidth = 0;
              }

              // The current glyph's advance starts the width of the new line.
              lineWidth += advance;
              lineCount++;
            }
          }
          else if (lineWidth > widestLine) {
            widestLine = lineWidth;
          }

          // Gap codes carry their computed advance in the low byte and, like glyphs, the blink
          // flag when active; newline codes are not stored here.
          if ((code & 0x80000) != 0) {
            if (code != 524544)
              if (blink != 0)
              {
                encoded[(pos++)] = (code | advance & 0xFF | 0x40000);
              }
              else {
                encoded[(pos++)] = (code | advance & 0xFF);
              }
          } else if (blink != 0) {
            encoded[(pos++)] = (code | 0x40000);
          } else {
            encoded[(pos++)] = code;
          }
        }
      }

      if (lineWidth > widestLine) {
        widestLine = lineWidth;
      }
      // Drawers stop at CHAR_END, so any slots after it are never read.
      encoded[pos] = 525056;

      // Low 16 bits hold the widest line plus 2, bits 16–23 the number of line breaks made while
      // wrapping; widest 61 with two breaks gives 63 | 2 << 16.
      encoded[0] = (widestLine + 2 & 0xFFFF | (lineCount & 0xFF) << 16);
      encoded[1] = (fontType & 0xFF);
      return encoded;
    } catch (Exception e) {
      // Any runtime failure, such as a font type outside 0 to 2 leaving widths null when the first
      // glyph is looked up, is printed and yields null.
      e.printStackTrace(); } return null;
  }

  /**
   * Draws a String straight from the font strip without encoding, on one line: no wrapping,
   * newlines or blinking, and every unmapped character advances 4 pixels. Returns the x after the
   * last character, or -1 for an unknown font type.
   */
  public static int drawText(Graphics graphics, String text, int fontType, int x, int y)
  {
    int length = text.length();
    int[] widths = null;
    int glyphHeight = 0;
    int gap = 0;
    Sprite sprite = null;

    switch (fontType) {
    case 0:
      widths = smallCharWidths;
      sprite = fontSprites[1];
      glyphHeight = 7;
      gap = 2;
      break;
    case 1:
      widths = largeCharWidths;
      sprite = fontSprites[0];
      glyphHeight = 10;
      gap = 3;
      break;
    case 2:
      widths = smallCharWidths;
      sprite = fontSprites[2];
      glyphHeight = 7;
      gap = 2;
      break;
    default:
      return -1;
    }

    // The line cell starts gap pixels above y and is glyphHeight + gap tall, the same height each
    // glyph cell has in the strip.
    int lineY = y - gap;
    int lineHeight = glyphHeight + gap;
    if ((sprite == null) || (widths == null)) {
      return x;
    }
    // Clipping to one line across the view lets only one cell of the strip show.
    graphics.setClip(0, lineY, GameView.width, lineHeight);
    String original = text;
    String upper = text.toUpperCase();
    for (int i = 0; i < length; i++) {
      int glyph = -1;
      char c = upper.charAt(i);
      if ((c >= 'A') && (c <= 'Z'))
        glyph = c - 65;
      else if ((c >= '0') && (c <= '9'))
        glyph = 26 + (c - 48);
      else if (c == ',')
        glyph = 36;
      else if (c == '.')
        glyph = 37;
      else if (c == ':')
        glyph = 38;
      else if (c == '"')
        glyph = 39;
      else if (c == '/')
        glyph = 40;
      else if (c == '?')
        glyph = 41;
      else if (c == '!')
        glyph = 42;
      else if (c == '\'')
        glyph = 43;
      else if (c == '(')
        glyph = 44;
      else if (c == ')')
        glyph = 45;
      else if (c == '\u00a1')
        glyph = 46;
      else if ((c >= '\u00bf') && (c <= '\u00df'))
      {
        if (original.charAt(i) == '\u00df')
          c = original.charAt(i);
        glyph = 47 + c - 191;
      }

      if (glyph != -1) {
        // In font 0 with lineHeight 9, 'C' is glyph 2, so the strip top goes to lineY − 18 and its
        // rows 18–26 land in the clip.
        sprite.setPosition(x, lineY - glyph * lineHeight);
        sprite.drawAlways(graphics);
        x += widths[glyph] + 1;
      } else {
        x += 4;
      }
    }
    return x;
  }

  /**
   * Draws makeText output at x, y with its line breaks, gaps and blinking; returns the x reached
   * on the last line, or -1 when encoded[1] holds an unknown font type.
   */
  public static int drawText(Graphics graphics, int[] encoded, int x, int y)
  {
    int startX = x;
    int glyphHeight = 0;
    int gap = 0;
    Sprite sprite = null;

    switch (encoded[1]) {
    case 0:
      sprite = fontSprites[1];
      glyphHeight = 7;
      gap = 2;
      break;
    case 1:
      sprite = fontSprites[0];
      glyphHeight = 10;
      gap = 3;
      break;
    case 2:
      sprite = fontSprites[2];
      glyphHeight = 7;
      gap = 2;
      break;
    default:
      return -1;
    }

    int lineY = y - gap;
    int lineHeight = glyphHeight + gap;
    graphics.setClip(0, lineY, GameView.width, lineHeight);
    if (sprite != null)
    {
      for (int i = 2; i < encoded.length; i++) {
        int code = encoded[i];

        if ((code & 0x80000) == 0)
        {
          // blinking glyphs are drawn only on frames matching the draw mask
          if (((GameView.flags & drawMask) != 0) || ((code & 0x40000) == 0))
          {
            sprite.setPosition(x, lineY - (code >> 8 & 0xFF) * lineHeight);
            sprite.drawAlways(graphics);
          }
          x += (code & 0xFF);
        }
        else if ((code & 0x8FF00) == 524288)
        {
          x += (code & 0xFF);
        } else if (code == 524544) {
          // Each new line starts one pixel below the previous cell; textHeight counts the same
          // extra pixel.
          lineY += lineHeight + 1;
          x = startX;
          graphics.setClip(0, lineY, GameView.width, lineHeight);
        } else if (code == 525056) {
          return x;
        }
      }
      return x;
    }
    return x;
  }

  /**
   * Same as drawText for encoded text, except that the first line's clip leaves inset pixels free
   * at both view edges: inset 10 clips from x 10 with a width 20 less than GameView.width.
   */
  public static int drawEncodedTextInset(Graphics graphics, int[] encoded, int x, int y, int inset)
  {
    int startX = x;
    int glyphHeight = 0;
    int gap = 0;
    Sprite sprite = null;

    switch (encoded[1]) {
    case 0:
      sprite = fontSprites[1];
      glyphHeight = 7;
      gap = 2;
      break;
    case 1:
      sprite = fontSprites[0];
      glyphHeight = 10;
      gap = 3;
      break;
    case 2:
      sprite = fontSprites[2];
      glyphHeight = 7;
      gap = 2;
      break;
    default:
      return -1;
    }

    int lineHeight = glyphHeight + gap;
    int lineY = y - gap;
    graphics.setClip(inset, lineY, GameView.width - (inset << 1), lineHeight);
    if (sprite != null)
    {
      for (int i = 2; i < encoded.length; i++) {
        int code = encoded[i];

        if ((code & 0x80000) == 0)
        {
          if (((GameView.flags & drawMask) != 0) || ((code & 0x40000) == 0))
          {
            sprite.setPosition(x, lineY - (code >> 8 & 0xFF) * lineHeight);
            sprite.drawAlways(graphics);
          }
          x += (code & 0xFF);
        }
        else if ((code & 0x8FF00) == 524288)
        {
          x += (code & 0xFF);
        } else if (code == 524544) {
          lineY += lineHeight + 1;
          x = startX;
          graphics.setClip(0, lineY, GameView.width, lineHeight);
        } else if (code == 525056) {
          return x;
        }
      }
      return x;
    }
    return x;
  }

  /**
   * Draws encoded text only inside the vertical band from top to bottom: each line is clipped to
   * its part inside the band, and lines wholly outside draw nothing while x still advances so
   * later glyphs keep their places.
   */
  public static int drawText(Graphics graphics, int[] encoded, int x, int y, int top, int bottom)
  {
    int startX = x;
    int glyphHeight = 0;
    int gap = 0;
    Sprite sprite = null;

    switch (encoded[1]) {
    case 0:
      sprite = fontSprites[1];
      glyphHeight = 7;
      gap = 2;
      break;
    case 1:
      sprite = fontSprites[0];
      glyphHeight = 10;
      gap = 3;
      break;
    case 2:
      sprite = fontSprites[2];
      glyphHeight = 7;
      gap = 2;
      break;
    default:
      return -1;
    }

    boolean visible;
    int lineY = y - gap;
    int lineHeight = glyphHeight + gap;
    int clipY = lineY;
    int clipHeight = lineHeight;
    // lines are drawn only where they overlap the top..bottom range
    if ((lineY + lineHeight >= top) && (lineY <= bottom))
    {
      visible = true;
      // With lineHeight 9 and top 100, a line at lineY 95 is clipped to start at y 100 with height
      // 4.
      if ((lineY < top) && (lineY + lineHeight >= top)) {
        clipY = top;
        clipHeight = lineHeight - (top - lineY);
      }
      // With bottom 200, a line at lineY 195 keeps a height of 5.
      if (lineY + lineHeight > bottom) {
        clipHeight = bottom - lineY;
      }
    } else {
      visible = false;
    }
    if (visible)
      graphics.setClip(0, clipY, GameView.width, clipHeight);
    if (sprite != null)
    {
      for (int i = 2; i < encoded.length; i++) {
        int code = encoded[i];

        if ((code & 0x80000) == 0)
        {
          if (visible && (((GameView.flags & drawMask) != 0) || ((code & 0x40000) == 0)))
          {
            sprite.setPosition(x, lineY - (code >> 8 & 0xFF) * lineHeight);

            sprite.drawAlways(graphics);
          }
          x += (code & 0xFF);
        }
        else if ((code & 0x8FF00) == 524288)
        {
          x += (code & 0xFF);
        } else if (code == 524544) {
          // The same visibility test and clipping are redone for every new line.
          lineY += lineHeight + 1;
          x = startX;
          int nextClipY = lineY;
          int nextClipHeight = lineHeight;
          if ((lineY + lineHeight >= top) && (lineY <= bottom)) {
            visible = true;
            if ((lineY < top) && (lineY + lineHeight >= top)) {
              nextClipY = top;
              nextClipHeight = lineHeight - (top - lineY);
            }
            if (lineY + lineHeight > bottom)
              nextClipHeight = bottom - lineY;
          } else {
            visible = false;
          }
          if (visible)
            graphics.setClip(0, nextClipY, GameView.width, nextClipHeight);
        } else if (code == 525056) {
          return x;
        }
      }
      return x;
    }
    return x;
  }

  /**
   * Draws encoded text with letters and digits (glyphs 0–35) centred in cells of cellWidth; gaps
   * take a whole cell and punctuation keeps its own advance.
   */
  public static int drawTextAnchored(Graphics graphics, int[] encoded, int cellWidth, int x, int y)
  {
    int startX = x;
    int glyphHeight = 0;
    int gap = 0;
    Sprite sprite = null;

    switch (encoded[1]) {
    case 0:
      sprite = fontSprites[1];
      glyphHeight = 7;
      gap = 2;
      break;
    case 1:
      sprite = fontSprites[0];
      glyphHeight = 10;
      gap = 3;
      break;
    case 2:
      sprite = fontSprites[2];
      glyphHeight = 7;
      gap = 2;
      break;
    default:
      return -1;
    }

    int lineY = y - gap;
    int lineHeight = gap + glyphHeight;
    graphics.setClip(0, lineY, GameView.width, lineHeight);
    if (sprite != null)
    {
      for (int i = 2; i < encoded.length; i++) {
        int code = encoded[i];

        if ((code & 0x80000) == 0)
        {
          int glyph = code >> 8 & 0xFF;
          int advance = code & 0xFF;
          // letters and digits are centred in fixed-width cells
          if (glyph <= 35) {
            if (((GameView.flags & drawMask) != 0) || ((code & 0x40000) == 0))
            {
              // Centring: with cellWidth 10 and a glyph advance of 8 the glyph starts 1 pixel into
              // its cell.
              sprite.setPosition(x + (cellWidth - advance >> 1), lineY - (code >> 8 & 0xFF) * lineHeight);

              sprite.drawAlways(graphics);
            }
            x += cellWidth;
          } else {
            if (((GameView.flags & drawMask) != 0) || ((code & 0x40000) == 0))
            {
              sprite.setPosition(x, lineY - (code >> 8 & 0xFF) * lineHeight);
              sprite.drawAlways(graphics);
            }
            x += advance;
          }
        } else if ((code & 0x8FF00) == 524288)
        {
          x += cellWidth;
        } else if (code == 524544) {
          lineY += glyphHeight + 1;
          x = startX;
          graphics.setClip(0, lineY, GameView.width, glyphHeight);
        } else if (code == 525056) {
          return x;
        }
      }
      return x;
    }
    return x;
  }

  /**
   * Reads the widest-line field from makeText, which already includes 2 extra pixels; null gives
   * 0.
   */
  public static int textWidth(int[] encoded)
  {
    if (encoded != null)
      return encoded[0] & 0xFFFF;
    return 0;
  }

  /**
   * Height of line count + 1 lines: 9 pixels per small line or 13 per large line, plus one pixel
   * between lines, matching the lineHeight + 1 step in drawText; two breaks in a small font give
   * 9·3 + 2 = 29.
   */
  public static int textHeight(int[] encoded)
  {
    if (encoded != null) {
      int i = (encoded[0] >> 16 & 0xFF) + 1;

      switch (encoded[1] & 0xFF) {
      case 0:
      case 2:
        return 9 * i + (i - 1);
      case 1:
        return 13 * i + (i - 1);
      }
    }
    return 0;
  }

  public static int getTextWidth(int[] encoded)
  {
    if (encoded != null) {
      int i = (encoded[0] >> 16 & 0xFF) + 1;

      switch (encoded[1] & 0xFF) {
      case 0:
      case 2:
        // This takes line count + 1 times the glyph height, plus 3 per gap between lines. It does
        // not read the widest-line field; textWidth does that.
        return 7 * i + (i - 1) * 2 + (i - 1);
      // Two lines in the large font give 10·2 + 2 + 1 = 23.
      case 1:
        return 10 * i + (i - 1) * 2 + (i - 1);
      }
    }
    return 0;
  }

  /**
   * Linear blend per channel with amount in 256ths: 0 or less returns from unchanged, 256 or more
   * returns to unchanged, and in between the top byte of the result is 0. Blending 0x000000 toward
   * 0xFFFFFF with 128 gives 0x7F7F7F.
   */
  public static int blendColor(int from, int to, int amount) {
    if (amount <= 0)
      return from;
    if (amount >= 256) {
      return to;
    }
    int red = (from & 0xFF0000) >> 16;
    int green = (from & 0xFF00) >> 8;
    int blue = from & 0xFF;
    return (red + ((((to & 0xFF0000) >> 16) - red) * amount >> 8) & 0xFF) << 16
        | (green + ((((to & 0xFF00) >> 8) - green) * amount >> 8) & 0xFF) << 8
        | blue + (((to & 0xFF) - blue) * amount >> 8) & 0xFF;
  }

  /**
   * Little-endian: bytes[0] is the low byte, so {1, 2, 0, 0} gives 513.
   */
  public static int readIntLE(byte[] bytes) {
    return (bytes[3] & 0xFF) << 24 | (bytes[2] & 0xFF) << 16 | (bytes[1] & 0xFF) << 8 | bytes[0] & 0xFF;
  }

  /**
   * Inverse of readIntLE.
   */
  public static byte[] intToBytesLE(int value)
  {
    byte[] bytes = new byte[4];
    bytes[0] = (byte)(value & 0xFF);
    bytes[1] = (byte)(value >> 8 & 0xFF);
    bytes[2] = (byte)(value >> 16 & 0xFF);
    bytes[3] = (byte)(value >> 24 & 0xFF);
    return bytes;
  }

  /**
   * Truncates, without rounding, the float's decimal string to digits characters counted from the
   * dot, the dot included: formatFloat(3.14159F, 3) gives "3.14". Shorter strings come back whole,
   * and a string with no dot yields resource string 1.
   */
  public static String formatFloat(float value, int digits)
  {
    String str1 = new StringBuffer().append("").append(value).toString();
    int i = str1.indexOf(".");
    if (i != -1)
    {
      if (str1.length() > i + digits) {
        String str2 = str1.substring(0, i + digits);
        return str2;
      }
      return str1;
    }

    return Resources.getString(1);
  }

  /**
   * Sphere test: the sum of the two index fields is the reach, in position units, and equal
   * positions count as no collision. When both objects are visible, overlapping ones are pushed
   * apart along the line between them and the same push is added to their speeds; the result
   * reports the overlap either way.
   */
  public static boolean collides(GameObject first, GameObject second)
  {
    collisionCount += 1;
    long reach = first.index + second.index;
    long reachSquared = reach * reach;
    int[] delta = { 0, 0, 0 };
    subtract(first.positions, second.positions, delta);
    long distanceSquared = lengthSquared(delta);
    if ((distanceSquared < reachSquared) && (distanceSquared > 0L)) {
      if ((first.visible) && (second.visible)) {
        // push both objects apart, weighted by the other's mass
        int[] push = { 0, 0, 0 };
        long distance = sqrtFixedLong(distanceSquared);
        // (reach − distance) / distance in 16.16, the fraction of delta that closes the gap: reach
        // 2.0 and distance 1.5 give one third.
        long overlap = (reach - distance << 16) / distance;
        // Each object moves by the other's share of the total mass, so the lighter one moves more;
        // a total of 0 throws ArithmeticException. Equal masses give shares of 0.5, so each moves
        // a sixth of delta, 0.25 here, and the distance becomes 2.0.
        int totalMass = first.fixedMass + second.fixedMass;
        long firstShare = ((long) second.fixedMass << 16) / totalMass;
        long secondShare = ((long) first.fixedMass << 16) / totalMass;
        // delta points from second to first, so adding it moves first away and subtracting it
        // moves second away.
        scale(delta, (int)(overlap * firstShare >> 16), push);
        add(first.positions, push, first.positions);
        add(first.speeds, push, first.speeds);
        scale(delta, (int)(overlap * secondShare >> 16), push);
        subtract(second.positions, push, second.positions);
        subtract(second.speeds, push, second.speeds);
      }
      return true;
    }
    return false;
  }

  public static void initTaylor()
  {
    taylorDivisor = 1.0F;
    taylorCoefA = -0.16666667F;
    taylorCoefB = 0.25F;
    // taylorDivisor is first set to 1 so that smooth(1) gives the raw value of the
    // polynomial. That value then becomes the divisor, so smooth(1) returns 1 from then on.
    // The fixed-point version is normalised the same way at 256.
    taylorDivisor = smooth(1.0F);
    taylorScale = 256;
    taylorCoefC = -42L;
    taylorCoefD = 64L;
    // Traced: at taylorScale 256, easeInOut(256) sums −10752 and 16384 to 5632 and divides to 22,
    // so taylorScale becomes 22 and easeInOut(256) then returns 5632 / 22 = 256.
    taylorScale = easeInOut(256);
  }

  /**
   * Fixed-point curve on a 0–256 scale: easeInOut(128) gives (−1344 + 4096) / 22 = 125, near the
   * halfway point.
   */
  public static int easeInOut(int value)
  {
    long l = value;
    long squared = l * l;
    return (int)(((taylorCoefC * l * squared >> 16) + (taylorCoefD * squared >> 8)) / taylorScale);
  }

  /**
   * After initTaylor, dividing by 1/12 turns the coefficients −1/6 and 1/4 into 3x² − 2x³:
   * smooth(0) = 0, smooth(0.5) = 0.5, smooth(1) = 1.
   */
  public static float smooth(float value)
  {
    float squared = value * value;
    return (taylorCoefA * squared * value + taylorCoefB * squared) / taylorDivisor;
  }

  /**
   * Intersects the line origin + t·direction with the plane through planePoint with normal
   * planeNormal: t = dot(planePoint − origin, n) / dot(direction, n), all in 16.16, and t is not
   * limited to a segment. A direction parallel to the plane gives false and leaves result
   * untouched. Origin 0, direction (0, 2, 0), plane point (0, 1, 0) and normal (0, 1, 0) give t =
   * 0.5 and result (0, 1, 0).
   */
  public static boolean projectPoint(int[] origin, int[] direction, int[] planePoint, int[] planeNormal, int[] result)
  {
    int[] offset = { 0, 0, 0 };
    int i = dotFixed(direction, planeNormal);
    if (i != 0) {
      subtract(planePoint, origin, offset);
      int j = divFixed(dotFixed(offset, planeNormal), i);
      addScaled(origin, direction, j, result);
      return true;
    }
    return false;
  }

  /**
   * A 16.16 value in [−1, 1).
   */
  public static int randomSpread() {
    return toFixed(randomSignedFloat());
  }

  public static float randomSignedFloat() {
    return Main.seedRandom.nextFloat() * 2.0F - 1.0F;
  }

  public static float randomUnit() {
    return Main.seedRandom.nextFloat();
  }

  public static void randomVector(float[] vec, float scale) {
    vec[0] = (randomSignedFloat() * scale);
    vec[1] = (randomSignedFloat() * scale);
    vec[2] = (randomSignedFloat() * scale);
  }

  /**
   * Components become 16.16 values within ±scale.
   */
  public static void randomVector(int[] vec, float scale) {
    float f = scale * 65536.0F;
    vec[0] = (int)(randomSignedFloat() * f);
    vec[1] = (int)(randomSignedFloat() * f);
    vec[2] = (int)(randomSignedFloat() * f);
  }

  /**
   * Treats both values as positions on a ring of size range and reports whether going forward from
   * from reaches to within half the ring. With range 100, 90 to 10 is forward (20 steps) but 10 to
   * 90 is not (80).
   */
  public static boolean isForward(int from, int to, int range) {
    int i = range >> 1;
    if (to < from) {
      if (to + range - from > i)
        return false;
      return true;
    }if (to - from > i)
      return false;
    return true;
  }

  /**
   * Step count the short way round the ring: both examples above give 20.
   */
  public static int wrappedDistance(int from, int to, int range) {
    if (from == to) return 0;
    if (isForward(from, to, range))
    {
      if (from < to) return to - from;
      return range - from + to;
    }if (to < from) return from - to;
    return range - to + from;
  }

  /**
   * Dot product of (to − from) with axis in 16.16, the signed distance of to from the plane
   * through from when axis is a unit normal; tmpIntA is overwritten.
   */
  public static int signedDistance(int[] from, int[] axis, int[] to)
  {
    tmpIntA[0] = (to[0] - from[0]);
    tmpIntA[1] = (to[1] - from[1]);
    tmpIntA[2] = (to[2] - from[2]);
    int i = (int)(((long) tmpIntA[0] * axis[0] >> 16) + ((long) tmpIntA[1] * axis[1] >> 16) + ((long) tmpIntA[2] * axis[2] >> 16));
    return i;
  }

  /**
   * Cuts both edge lines with the plane through point facing forward, where forward is axis or,
   * when axis is null, the normalised direction from the midpoint of the starts to the midpoint of
   * the ends. The cross direction from hit1 to hit2, crossed with forward and normalised, is
   * written to normal, and the result is point's distance from hit1 along normal. TWO_POW_52 means
   * an edge runs parallel to the cutting plane.
   */
  public static long surfaceDistance(int[] point, int[] axis, int[] start1, int[] end1, int[] start2, int[] end2, int[] normal) {
    GameView.debugCount += 1;
    callCount += 1;
    int[] direction1 = { end1[0] - start1[0], end1[1] - start1[1], end1[2] - start1[2] };

    int[] direction2 = { end2[0] - start2[0], end2[1] - start2[1], end2[2] - start2[2] };

    int[] forward = { 0, 0, 0 };

    if (axis != null) {
      forward[0] = axis[0];
      forward[1] = axis[1];
      forward[2] = axis[2];
    } else {
      int[] startMid = { start1[0] + start2[0] >> 1, start1[1] + start2[1] >> 1, start1[2] + start2[2] >> 1 };

      int[] endMid = { end1[0] + end2[0] >> 1, end1[1] + end2[1] >> 1, end1[2] + end2[2] >> 1 };

      forward[0] = (endMid[0] - startMid[0]);
      forward[1] = (endMid[1] - startMid[1]);
      forward[2] = (endMid[2] - startMid[2]);
      normalize(forward);
    }

    int[] hit1 = { 0, 0, 0 };

    int[] hit2 = { 0, 0, 0 };
    if ((projectPoint(start1, direction1, point, forward, hit1)) && (projectPoint(start2, direction2, point, forward, hit2)))
    {
      int[] across = { 0, 0, 0 };

      across[0] = (hit2[0] - hit1[0]);
      across[1] = (hit2[1] - hit1[1]);
      across[2] = (hit2[2] - hit1[2]);
      cross(across, forward, normal);
      normalize(normal);
      // Negating dot(hit1 − point, normal) gives dot(point − hit1, normal); the extra 16-bit shift
      // moves the 16.16 value to the 32 fraction bits that longToFloat reads.
      long l = -((long) signedDistance(point, normal, hit1) << 16);
      return l;
    }
    return 4503599627370496L;
  }

  /**
   * Float counterpart of signedDistance; tmpVecA is overwritten.
   */
  public static float dotDeltaF(float[] from, float[] axis, float[] to) {
    tmpVecA[0] = (to[0] - from[0]);
    tmpVecA[1] = (to[1] - from[1]);
    tmpVecA[2] = (to[2] - from[2]);
    float f = tmpVecA[0] * axis[0] + tmpVecA[1] * axis[1] + tmpVecA[2] * axis[2];

    return f;
  }

  public static void set(int[] vec, int x, int y, int z) {
    vec[0] = x;
    vec[1] = y;
    vec[2] = z;
  }

  public static void copy(int[] src, int[] dst) {
    dst[0] = src[0];
    dst[1] = src[1];
    dst[2] = src[2];
  }

  /**
   * Each product is shifted back by 16 before the sum, so a 16.16 unit vector dotted with itself
   * gives 65536.
   */
  public static int dotFixed(int[] a, int[] b)
  {
    int i = (int)(((long) a[0] * b[0] >> 16) + ((long) a[1] * b[1] >> 16) + ((long) a[2] * b[2] >> 16));
    return i;
  }

  /**
   * 16.16 cross product; when out aliases an input, the result is built in tmpIntA first so no
   * input component is overwritten before it is read.
   */
  public static void cross(int[] a, int[] b, int[] out)
  {
    if ((out == a) || (out == b)) {
      tmpIntA[0] = (int)(((long) a[1] * b[2] >> 16) - ((long) a[2] * b[1] >> 16));
      tmpIntA[1] = (int)(((long) a[2] * b[0] >> 16) - ((long) a[0] * b[2] >> 16));
      tmpIntA[2] = (int)(((long) a[0] * b[1] >> 16) - ((long) a[1] * b[0] >> 16));
      out[0] = tmpIntA[0];
      out[1] = tmpIntA[1];
      out[2] = tmpIntA[2];
    } else {
      out[0] = (int)(((long) a[1] * b[2] >> 16) - ((long) a[2] * b[1] >> 16));
      out[1] = (int)(((long) a[2] * b[0] >> 16) - ((long) a[0] * b[2] >> 16));
      out[2] = (int)(((long) a[0] * b[1] >> 16) - ((long) a[1] * b[0] >> 16));
    }
  }

  public static void add(int[] a, int[] b, int[] out)
  {
    out[0] = (a[0] + b[0]);
    out[1] = (a[1] + b[1]);
    out[2] = (a[2] + b[2]);
  }

  /**
   * out = a + b·scale with scale in 16.16; out may be the same array as a.
   */
  public static void addScaled(int[] a, int[] b, int scale, int[] out)
  {
    out[0] = (a[0] + (int)((long) b[0] * scale >> 16));
    out[1] = (a[1] + (int)((long) b[1] * scale >> 16));
    out[2] = (a[2] + (int)((long) b[2] * scale >> 16));
  }

  public static void subtract(int[] a, int[] b, int[] out)
  {
    out[0] = (a[0] - b[0]);
    out[1] = (a[1] - b[1]);
    out[2] = (a[2] - b[2]);
  }

  /**
   * A scale of 32768 halves each component.
   */
  public static void scale(int[] a, int scale, int[] out)
  {
    out[0] = (int)((long) a[0] * scale >> 16);
    out[1] = (int)((long) a[1] * scale >> 16);
    out[2] = (int)((long) a[2] * scale >> 16);
  }

  /**
   * Squares of 16.16 components carry 32 fraction bits: (1, 0, 0) gives 2^32, which sqrtFixedLong
   * turns back into 65536.
   */
  public static long lengthSquared(int[] vec)
  {
    return (long) vec[0] * vec[0] + (long) vec[1] * vec[1] + (long) vec[2] * vec[2];
  }

  public static long distanceSquaredFixed(int[] a, int[] b)
  {
    int[] delta = { 0, 0, 0 };
    delta[0] = (b[0] - a[0]);
    delta[1] = (b[1] - a[1]);
    delta[2] = (b[2] - a[2]);
    return (long) delta[0] * delta[0] + (long) delta[1] * delta[1] + (long) delta[2] * delta[2];
  }

  public static int length(int[] vec)
  {
    return sqrtFixedLong((long) vec[0] * vec[0] + (long) vec[1] * vec[1] + (long) vec[2] * vec[2]);
  }

  /**
   * Scales vec in place to 16.16 unit length and returns its old length; a zero vector is left
   * unchanged and 0 returned.
   */
  public static int normalize(int[] vec)
  {
    int i = sqrtFixedLong((long) vec[0] * vec[0] + (long) vec[1] * vec[1] + (long) vec[2] * vec[2]);
    if (i > 0) {
      vec[0] = divFixed(vec[0], i);
      vec[1] = divFixed(vec[1], i);
      vec[2] = divFixed(vec[2], i);
    }
    return i;
  }

  /**
   * Same as normalize but with sqrtFixedPrecise, which returns 0 for squared lengths under 131072,
   * so such short vectors stay unchanged.
   */
  public static int normalizeFixedAlt(int[] vec)
  {
    int i = sqrtFixedPrecise((long) vec[0] * vec[0] + (long) vec[1] * vec[1] + (long) vec[2] * vec[2]);
    if (i > 0) {
      vec[0] = divFixed(vec[0], i);
      vec[1] = divFixed(vec[1], i);
      vec[2] = divFixed(vec[2], i);
    }
    return i;
  }

  /**
   * When out aliases an input the result goes through tmpVecA first.
   */
  public static void crossFloat(float[] a, float[] b, float[] out) {
    if ((out == a) || (out == b)) {
      tmpVecA[0] = (a[1] * b[2] - a[2] * b[1]);
      tmpVecA[1] = (a[2] * b[0] - a[0] * b[2]);
      tmpVecA[2] = (a[0] * b[1] - a[1] * b[0]);
      out[0] = tmpVecA[0];
      out[1] = tmpVecA[1];
      out[2] = tmpVecA[2];
    } else {
      out[0] = (a[1] * b[2] - a[2] * b[1]);
      out[1] = (a[2] * b[0] - a[0] * b[2]);
      out[2] = (a[0] * b[1] - a[1] * b[0]);
    }
  }

  public static void addF(float[] a, float[] b, float[] out) {
    out[0] = (a[0] + b[0]);
    out[1] = (a[1] + b[1]);
    out[2] = (a[2] + b[2]);
  }

  public static void addScaledF(float[] a, float[] b, float scale, float[] out) {
    out[0] = (a[0] + b[0] * scale);
    out[1] = (a[1] + b[1] * scale);
    out[2] = (a[2] + b[2] * scale);
  }

  public static void subF(float[] a, float[] b, float[] out) {
    out[0] = (a[0] - b[0]);
    out[1] = (a[1] - b[1]);
    out[2] = (a[2] - b[2]);
  }

  public static void scaleF(float[] a, float scale, float[] out) {
    out[0] = (a[0] * scale);
    out[1] = (a[1] * scale);
    out[2] = (a[2] * scale);
  }

  public static float lengthSquaredF(float[] vec) {
    return vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2];
  }

  public static float distanceSquaredF(float[] a, float[] b) {
    float[] delta = { 0.0F, 0.0F, 0.0F };
    delta[0] = (b[0] - a[0]);
    delta[1] = (b[1] - a[1]);
    delta[2] = (b[2] - a[2]);
    return delta[0] * delta[0] + delta[1] * delta[1] + delta[2] * delta[2];
  }

  public static float lengthF(float[] vec) {
    float f = (float)Math.sqrt(vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2]);

    return f;
  }

  /**
   * Normalises in place and returns the old length; a zero vector is left unchanged.
   */
  public static float normalizeFloat(float[] vec) {
    float f = (float)Math.sqrt(vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2]);

    if (f > 0.0F) {
      float inverse = 1.0F / f;
      vec[0] *= inverse;
      vec[1] *= inverse;
      vec[2] *= inverse;
    }
    return f;
  }

  /**
   * Writes the unit vector into out and leaves vec alone; for a zero vector out is not written.
   */
  public static float normalizeIntoF(float[] vec, float[] out) {
    float f = (float)Math.sqrt(vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2]);

    if (f > 0.0F) {
      float inverse = 1.0F / f;
      out[0] = (vec[0] * inverse);
      out[1] = (vec[1] * inverse);
      out[2] = (vec[2] * inverse);
    }
    return f;
  }

  public static void toFloat(int[] fixed, float[] out) {
    out[0] = toFloat(fixed[0]);
    out[1] = toFloat(fixed[1]);
    out[2] = toFloat(fixed[2]);
  }

  public static void floatToFixed(float[] values, int[] out) {
    out[0] = toFixed(values[0]);
    out[1] = toFixed(values[1]);
    out[2] = toFixed(values[2]);
  }

  /**
   * Same as normalize but writes into out; for a zero vector out keeps its old contents.
   */
  public static int normalizeInto(int[] vec, int[] out)
  {
    int i = sqrtFixedLong((long) vec[0] * vec[0] + (long) vec[1] * vec[1] + (long) vec[2] * vec[2]);
    if (i > 0) {
      out[0] = (int)(((long) vec[0] << 16) / i);
      out[1] = (int)(((long) vec[1] << 16) / i);
      out[2] = (int)(((long) vec[2] << 16) / i);
    }
    return i;
  }

  /**
   * 16.16 conversion: 1.5F gives 98304.
   */
  public static int toFixed(float value)
  {
    return (int)(value * 65536.0F);
  }

  /**
   * Float to a 32.32 long; 4.2949673E09F is 2^32 as a float.
   */
  public static long toLongScaled(float value)
  {
    return (long)(value * 4.2949673E09F);
  }

  public static void floatsToFixed(float[] values, int[] out)
  {
    out[0] = (int)(values[0] * 65536.0F);
    out[1] = (int)(values[1] * 65536.0F);
    out[2] = (int)(values[2] * 65536.0F);
  }

  public static void floatsToLongs(float[] values, long[] out)
  {
    out[0] = (long)(values[0] * 4.2949673E09F);
    out[1] = (long)(values[1] * 4.2949673E09F);
    out[2] = (long)(values[2] * 4.2949673E09F);
  }

  public static float toFloat(int value)
  {
    return value / 65536.0F;
  }

  /**
   * Plain 16.16-to-float conversion with no angle scaling.
   */
  public static float angleOf(int x)
  {
    return toFloat(x);
  }

  public static float longToFloat(long value)
  {
    return value / 4.2949673E09F;
  }

  public static void fixedVecToFloat(int[] fixed, float[] out)
  {
    out[0] = (fixed[0] / 65536.0F);
    out[1] = (fixed[1] / 65536.0F);
    out[2] = (fixed[2] / 65536.0F);
  }

  public static void longVecToFloat(long[] values, float[] out)
  {
    out[0] = (values[0] / 4.2949673E09F);
    out[1] = (values[1] / 4.2949673E09F);
    out[2] = (values[2] / 4.2949673E09F);
  }

  /**
   * 16.16 multiply through a long product: mul(131072, 98304) gives 196608, that is 2 × 1.5 = 3.
   */
  public static int mul(int a, int b)
  {
    return (int)((long) a * b >> 16);
  }

  /**
   * 32.32 multiply: the product carries 64 fraction bits and the shift keeps 32.
   */
  public static long mulLong(long a, long b)
  {
    long l = a * b >> 32;
    return l;
  }

  /**
   * Quotient of two values on the same scale, in 16.16: divFixed(65536, 131072) gives 32768, 0.5.
   * A zero b throws ArithmeticException.
   */
  public static int divFixed(int a, int b)
  {
    return (int)(((long) a << 16) / b);
  }

  /**
   * Same method with 32 fraction bits: a is shifted by 32 before dividing by the int b.
   */
  public static long divLong(long a, int b)
  {
    long l = a << 32;
    return l / b;
  }

  /**
   * Takes a 32.32 value and returns its square root in 16.16 through double sqrt.
   */
  public static int sqrtLong(long value)
  {
    return (int)(Math.sqrt(value / 4.2949673E09F) * 65536.0);
  }

  /**
   * 16.16 in and out: 262144 (4.0) gives 131072 (2.0).
   */
  public static int sqrtFixed(int value)
  {
    return (int)(Math.sqrt(value / 65536.0F) * 65536.0);
  }

  /**
   * Newton steps guess ← (guess + value·2^16 / guess) / 2 converge to √(value·2^16), the root in
   * 16.16; at most 8 steps starting from value / 2, and input 0 gives 0.
   */
  public static int sqrtNewton(int value) {
    int guess = value >> 1;
    for (int k = 0; (k < 8) && (guess != 0); k++) {
      guess = (int)(guess + ((long) value << 16) / guess >> 1);
    }
    return guess;
  }

  public static int sqrtFixedLong(long value)
  {
    // value >> 17 is the first guess, half the input in 16.16 terms, plus 1 so that a small
    // positive input keeps a root above 0. Each step is Newton's method. Zero input returns 0.
    long l = (value >> 17) + 1;
    // Traced with value 2^32, the squared length of a 16.16 unit vector: the guess runs 32769,
    // 81918, 67174, 65555, 65536 and then holds.
    for (int i = 0; (i < 8) &&
      (l != 0L); i++)
    {
      l = l + value / l >> 1;
    }

    return (int)l;
  }

  /**
   * Same as sqrtFixedLong with 12 steps and no +1 in the first guess, so inputs under 131072 start
   * at 0 and return 0.
   */
  public static int sqrtFixedPrecise(long value)
  {
    long l = value >> 17;
    for (int i = 0; (i < 12) &&
      (l != 0L); i++)
    {
      l = l + value / l >> 1;
    }

    return (int)l;
  }

  public static String fixedToString(int value)
  {
    return new StringBuffer().append("").append(toFloat(value)).toString();
  }

  public static String longToString(long value)
  {
    return new StringBuffer().append("").append(longToFloat(value)).toString();
  }

  /**
   * Float Newton root starting from half the input; input 0 returns 0.
   */
  public static float sqrtFloat(float value) {
    float guess = value * 0.5F;
    for (int i = 0; (i < 6) && (guess != 0.0F); i++) {
      float previous = guess;
      guess = (guess + value / guess) * 0.5F;
      // The loop stops early once a step moves the guess by less than EPSILON, or after 6 steps
      // at most.
      if (Math.abs(previous - guess) < 1.0E-007F) {
        break;
      }
    }
    return guess;
  }

  /**
   * Fills the rotation from three 16.16 basis vectors as columns, negating right and forward, and
   * shifts each by 4 so 65536 becomes 4096; the position is shifted right by 10, so 65536 becomes
   * 64.
   */
  public static void setMatrix(AffineTrans trans, int[] right, int[] up, int[] forward, int[] position)
  {
    trans.m00 = (-right[0] >> 4);
    trans.m01 = (up[0] >> 4);
    trans.m02 = (-forward[0] >> 4);

    trans.m10 = (-right[1] >> 4);
    trans.m11 = (up[1] >> 4);
    trans.m12 = (-forward[1] >> 4);

    trans.m20 = (-right[2] >> 4);
    trans.m21 = (up[2] >> 4);
    trans.m22 = (-forward[2] >> 4);

    trans.m03 = (position[0] >> 10);
    trans.m13 = (position[1] >> 10);
    trans.m23 = (position[2] >> 10);
  }

  /**
   * Same rotation as setMatrix, but the 16.16 position is copied unshifted into node.translation.
   */
  public static void placeNode(SceneNode node, int[] right, int[] up, int[] forward, int[] position)
  {
    node.transform.m00 = (-right[0] >> 4);
    node.transform.m01 = (up[0] >> 4);
    node.transform.m02 = (-forward[0] >> 4);

    node.transform.m10 = (-right[1] >> 4);
    node.transform.m11 = (up[1] >> 4);
    node.transform.m12 = (-forward[1] >> 4);

    node.transform.m20 = (-right[2] >> 4);
    node.transform.m21 = (up[2] >> 4);
    node.transform.m22 = (-forward[2] >> 4);

    node.translation[0] = position[0];
    node.translation[1] = position[1];
    node.translation[2] = position[2];
  }

  /**
   * Returns the squared distance between the two translations as a float, dividing lengthSquared's
   * 32 fraction bits by 2^32; distance takes its square root.
   */
  public static float distanceBetween(KMatrix first, KMatrix second)
  {
    int[] firstPos = { 0, 0, 0 };
    int[] secondPos = { 0, 0, 0 };
    int[] delta = { 0, 0, 0 };
    first.getTranslation(firstPos);
    second.getTranslation(secondPos);
    delta[0] = (firstPos[0] - secondPos[0]);
    delta[1] = (firstPos[1] - secondPos[1]);
    delta[2] = (firstPos[2] - secondPos[2]);
    return longToFloat(lengthSquared(delta));
  }

  public static float distance(KMatrix first, KMatrix second) {
    return (float)Math.sqrt(distanceBetween(first, second));
  }

  /**
   * Packs the lowest seven decimal digits into 4-bit fields, least significant in bits 0–3: 305
   * gives 0x305. The loop stops once no digits remain, so 0 gives 0.
   */
  public static long packDigits(int value)
  {
    int i = 0;
    for (int j = 0; j < 7; j++) {
      i |= value % 10 << (j << 2);
      value /= 10;
      if (value == 0) break;
    }
    return i;
  }

  /**
   * Zero-padded decimal text of digitCount digits read from the packed form: pad(305, 5) gives
   * "00305", and digits above digitCount are left off.
   */
  public static String pad(int value, int digitCount)
  {
    String str = "";
    long l = packDigits(value);
    for (int i = 0; i < digitCount; i++)
      str = new StringBuffer().append(str).append(l >> (digitCount - (i + 1) << 2) & 0xF).toString();
    return str;
  }

  /**
   * Crosses the y axis with the track point's flatSide to get a horizontal vector and returns its
   * angle; an index past the end gives 0.
   */
  public static float segmentAngle(int index) {
    if (index < Track.points.length) {
      int[] side = { 0, 0, 0 };
      cross(FIXED_UNIT_Y, Track.points[index].flatSide, side);
      return angleFromVector(side);
    }
    return 0.0F;
  }

  /**
   * Reads tmpIntD, the view direction left by the last lookAt, so it must follow a lookAt call.
   */
  public static float getCameraAngle()
  {
    int[] side = { 0, 0, 0 };
    cross(FIXED_UNIT_Y, tmpIntD, side);
    normalizeFixedAlt(side);
    return angleFromVector(side);
  }

  /**
   * Angle in degrees of a 16.16 unit vector from its x and z parts, measured from +z toward +x:
   * (1, 0, 0) gives 90, (0, 0, −1) about 180, (−1, 0, 0) 270 and (0, 0, 1) 360.0035.
   */
  public static float angleFromVector(int[] vec)
  {
    int i = dotFixed(vec, FIXED_UNIT_X);
    float f = 180.0F * toFloat(arcFixed(i)) / 3.1415927F;
    if (dotFixed(vec, FIXED_UNIT_Z) < 0)
      return 180.0F - f;
    if (i > 0) {
      return f;
    }
    return 360.0F + f;
  }

  /**
   * out receives minutes, seconds and hundredths: 83450 gives 1, 23, 45.
   */
  public static void splitTime(long millis, int[] out)
  {
    out[0] = (int)(millis / 60000L);
    out[1] = ((int)(millis / 1000L) % 60);
    out[2] = ((int)(millis / 10L) % 100);
  }

  /**
   * Evaluates HALF_PI minus the odd-power arcsine series up to the 11th power, which approximates
   * the arccosine of value.
   */
  public static float cosApprox(float value)
  {
    float squared = value * value;
    float power3 = value * squared;
    float sum3 = 1.5707964F - value + -1.0F * power3 / 6.0F;
    float power5 = power3 * squared;
    float sum5 = sum3 + -3.0F * power5 / 40.0F;
    float power7 = power5 * squared;
    float sum7 = sum5 + -5.0F * power7 / 112.0F;
    float power9 = power7 * squared;
    return sum7 + -35.0F * power9 / 1152.0F + -63.0F * (power9 * squared) / 2816.0F;
  }

  /**
   * 16.16 in and out: the square root of 1 − |value| times a cubic in |value| is taken from 102943
   * and the sign restored. Input 65536 zeroes the root term and gives 102943, which
   * angleFromVector turns into 90 degrees; input 0 gives 102943 − 102939 = 4.
   */
  public static int arcFixed(int value)
  {
    boolean negative = value < 0;
    if (negative) {
      value = -value;
    }
    int i = (int)(102943L - (toFixed((float)Math.sqrt(toFloat(65536 - value)))
        * ((value * ((value * ((value * -1228L >> 16) + 4866L) >> 16) - 13900L) >> 16) + 102939L) >> 16));

    return negative ? -i : i;
  }

  /**
   * Repeated multiplication: exponent 0 gives 1, a negative exponent 0, and powInt(10, 3) gives
   * 1000; an int overflow wraps without notice.
   */
  public static int powInt(int base, int exponent) {
    if (exponent >= 0) {
      int i = 1;
      for (int j = 0; j < exponent; j++)
        i *= base;
      return i;
    }
    return 0;
  }

  public static float powFloat(float base, int exponent) {
    if (exponent >= 0) {
      float f = 1.0F;
      for (int i = 0; i < exponent; i++) {
        f *= base;
      }
      return f;
    }
    return 0.0F;
  }

  /**
   * Copies source into target, then sorts all of target in descending order by pairwise exchange:
   * {3, 9, 1} becomes {9, 3, 1}. target must be at least as long as source, and any extra target
   * entries join the sort; null on either side returns false.
   */
  public static boolean copySortDesc(int[] source, int[] target) {
    if ((source == null) || (target == null))
      return false;
    int i;
    for (i = 0; i < source.length; i++) {
      target[i] = source[i];
    }
    for (i = 0; i < target.length; i++) {
      for (int j = i + 1; j < target.length; j++) {
        if (target[i] < target[j]) {
          int k = target[i];
          target[i] = target[j];
          target[j] = k;
        }
      }
    }
    return true;
  }

  public static boolean copySortDescLong(long[] source, long[] target) {
    if ((source == null) || (target == null))
      return false;
    int i;
    for (i = 0; i < source.length; i++) {
      target[i] = source[i];
    }
    for (i = 0; i < target.length; i++) {
      for (int j = i + 1; j < target.length; j++) {
        if (target[i] < target[j]) {
          long l = target[i];
          target[i] = target[j];
          target[j] = l;
        }
      }
    }
    return true;
  }

  /**
   * Big-endian: bytes[offset] is the high byte, so {0, 0, 1, 2} at offset 0 gives 258.
   */
  public static int readIntBEAt(byte[] bytes, int offset)
  {
    int i = (bytes[(offset + 3)] & 0xFF) << 0 | (bytes[(offset + 2)] & 0xFF) << 8 | (bytes[(offset + 1)] & 0xFF) << 16 | (bytes[offset] & 0xFF) << 24;

    return i;
  }

  /**
   * Big-endian 16-bit value with its sign kept: {0xFF, 0xFE} gives −2.
   */
  public static short readShortBEAt(byte[] bytes, int offset)
  {
    short s1 = (short)((bytes[(offset + 1)] & 0xFF) << 0 | (bytes[offset] & 0xFF) << 8);
    return s1;
  }

  /**
   * Aims camera.matrix from eye to target with vecUp, after shifting both 16.16 points right by 10
   * (65536 becomes 64). It also stores eye in lastEyePos, the normalised view direction in tmpIntD
   * and in direction when that is not null, and the normalised second matrix row in tmpIntB; roll
   * in degrees is applied last.
   */
  public static void lookAt(Camera camera, int[] eye, int[] target, int[] direction, float roll)
  {
    lastEyePos[0] = eye[0];
    lastEyePos[1] = eye[1];
    lastEyePos[2] = eye[2];
    tmpIntD[0] = (target[0] - eye[0]);
    tmpIntD[1] = (target[1] - eye[1]);
    tmpIntD[2] = (target[2] - eye[2]);
    if (direction != null) {
      direction[0] = (target[0] - eye[0]);
      direction[1] = (target[1] - eye[1]);
      direction[2] = (target[2] - eye[2]);
      normalize(direction);
    }

    int i = eye[0] >> 10;
    int j = eye[1] >> 10;
    int k = eye[2] >> 10;

    int m = target[0] >> 10;
    int n = target[1] >> 10;
    int i1 = target[2] >> 10;

    vecPosition.set(i, j, k);
    vecDirection.set(m - i, n - j, i1 - k);

    camera.matrix.lookAt(vecPosition, vecDirection, vecUp);
    // Shifting left by 4 turns the matrix's 4096-per-unit entries into 16.16.
    tmpIntB[0] = (camera.matrix.m10 << 4);
    tmpIntB[1] = (camera.matrix.m11 << 4);
    tmpIntB[2] = (camera.matrix.m12 << 4);
    normalize(tmpIntB);
    normalize(tmpIntD);

    if (roll != 0.0F)
      camera.matrix.preRotate((int)(roll * 4096.0F / 360.0F), 0, 0, 65536);
  }

  /**
   * No font text may be drawn until fontSprites is set again.
   */
  public static void releaseFontSprites()
  {
    Resources.releaseSprites(fontSprites);
    fontSprites = null;
  }

  /**
   * Allocates the key history sized to KEY_GROUPS, the eight-slot digit buffers and the scratch
   * vectors, then runs initTaylor last.
   */
  static
  {
    // Default slots point to groups 0, 1, 4, 15 and 16 until loadWatchedKeys replaces them.
    watchedKeyIndices = new int[] { 0, 1, 4, 15, 16 };

    lastGroupIndex = 0;
    currentKeyState = new boolean[KEY_GROUPS.length];
    previousKeyState = new boolean[KEY_GROUPS.length];
    olderKeyState = new boolean[KEY_GROUPS.length];
    repeatTimers = new int[KEY_GROUPS.length];
    pendingKeyCode = 0;
    lastKeyIndex = 0;

    sequenceEnabled = false;
    sequenceBuffer = new int[8];
    sequenceLength = 0;
    matchBuffer = new int[8];
    matchCount = 0;
    lastKeyTime = 0L;

    fontSprites = null;

    tmpVecA = new float[] { 0.0F, 0.0F, 0.0F };
    tmpIntA = new int[] { 0, 0, 0 };

    tmpVecB = new float[] { 0.0F, 0.0F, 0.0F };
    tmpVecC = new float[] { 0.0F, 0.0F, 0.0F };
    tmpVecD = new float[] { 0.0F, 0.0F, 0.0F };
    tmpIntB = new int[] { 0, 0, 0 };
    tmpIntC = new int[] { 0, 0, 0 };
    tmpIntD = new int[] { 0, 0, 0 };

    IDENTITY_MATRIX = new float[] { 1.0F, 0.0F, 0.0F, 0.0F,
      0.0F, 1.0F, 0.0F, 0.0F,
      0.0F, 0.0F, 1.0F, 0.0F,
      0.0F, 0.0F, 0.0F, 1.0F };

    UNIT_X = new float[] { 1.0F, 0.0F, 0.0F };
    UNIT_Y = new float[] { 0.0F, 1.0F, 0.0F };
    UNIT_Z = new float[] { 0.0F, 0.0F, 1.0F };
    FIXED_UNIT_X = new int[] { 65536, 0, 0 };
    FIXED_UNIT_Y = new int[] { 0, 65536, 0 };
    FIXED_UNIT_Z = new int[] { 0, 0, 65536 };
    initTaylor();
  }
}
