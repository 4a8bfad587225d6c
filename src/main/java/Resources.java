/*
 * Loads game assets from the /res classpath folder and drives a loading screen. beginLoading saves
 * the current view state, switches GameView to state 3 and records how many steps are expected.
 * Loaders such as loadSprites, loadStrings and MeshModel.load report progress on a 0–256 scale
 * through updateProgress, then call incrementStep; endLoading restores the saved state. Sprite
 * archives hold an 8-byte header per entry followed by image data. Strings come from a
 * per-language text table. The index constants name positions in the icon and menu sprite name
 * arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class Resources {

  /**
   * Used when loadSprites gets no names, so exactly one entry is read from the archive.
   */
  public final static String[] defaultStrings = {""};

  public static boolean loading;
  public static int savedState;
  public static int stepCount;
  public static int progressTotal;
  public static int progressTarget;
  public static int[] loadedData;
  public static int barOffset;

  public static final String[] splashNames = {"splash_InFusio", "splash_Kiloo",
      "splash_ManiacsOfNoise", "splash_Loader"};

  public static final String[] backgroundNames = {"back01.dat", "back02.dat",
      "back03.dat", "back04.dat"};

  public static final String[] iconNames = {"iconBlank",
      "iconRocket", "iconNitro", "iconGranade",
      "iconGranade2", "iconAutoPilot", "iconShield",
      "idIconTurnLeft", "idIconTurnRight", "iconPlayerInSightOff",
      "iconPlayerInSightOn", "iconIncommingMissleOff",
      "iconIncommingMissleOn",
      "arrowGreenBackwards", "arrowGreenForwards",
      "arrowRedBackwards", "arrowRedForwards", "iconExit", "arrowDown",
      "arrowUp"};

  /**
   * Each constant is the position of a name in iconNames; for example, iconExitIndex 17 picks
   * "iconExit".
   */
  public static int iconBlankIndex = 0;
  public static int iconRocketIndex = 1;
  public static int iconNitroIndex = 2;
  public static int iconGranadeIndex = 3;
  public static int iconGranade2Index = 4;
  public static int iconAutoPilotIndex = 5;
  public static int iconShieldIndex = 6;
  public static int iconTurnLeftIndex = 7;
  public static int iconTurnRightIndex = 8;
  public static int iconWarningOffIndex = 9;
  public static int iconWarningOnIndex = 10;
  public static int iconIncommingMissleOffIndex = 11;
  public static int iconIncommingMissleOnIndex = 12;
  public static int arrowGreenBackwardsIndex = 13;
  public static int arrowGreenForwardsIndex = 14;
  public static int arrowRedBackwardsIndex = 15;
  public static int arrowRedForwardsIndex = 16;
  public static int iconExitIndex = 17;
  public static int arrowDownIndex = 18;
  public static int arrowUpIndex = 19;

  public static final String[] itemSpriteNames = {"backgr", "item1", "item2",
      "item3"};

  public static final String[] fontNames = {"bigfont", "font", "font_yellow"};

  public static final String[] menuSpriteNames = {"menuBarT", "menuBarB",
      "menuBarTL", "menuBarTR", "menuBarBL", "menuBarBR", "menuLogo",
      "menuBarBlackT", "menuBarBlackB", "menuBarBlackTL", "menuBarBlackTR",
      "menuBarBlackBL", "menuBarBlackBR", "menuBarGraT", "menuBarGraB",
      "menuBarGraTL", "menuBarGraTR", "menuBarGraBL", "menuBarGraBR",
      "cursorBarTop", "cursorBarBottom", "iconBack", "iconSelect",
      "iconExit", "arrowLeft", "arrowRight"};

  /**
   * Positions in menuSpriteNames; menuIconExitIndex 23 picks that array's "iconExit".
   */
  public static int menuBarTIndex = 0;
  public static int menuBarBIndex = 1;
  public static int menuBarTLIndex = 2;
  public static int menuBarTRIndex = 3;
  public static int menuBarBLIndex = 4;
  public static int menuBarBRIndex = 5;
  public static int menuLogoIndex = 6;
  public static int menuBarBlackTIndex = 7;
  public static int menuBarBlackBIndex = 8;
  public static int menuBarBlackTLIndex = 9;
  public static int menuBarBlackTRIndex = 10;
  public static int menuBarBlackBLIndex = 11;
  public static int menuBarBlackBRIndex = 12;
  public static int menuBarGraTIndex = 13;
  public static int menuBarGraBIndex = 14;
  public static int menuBarGraTLIndex = 15;
  public static int menuBarGraTRIndex = 16;
  public static int menuBarGraBLIndex = 17;
  public static int menuBarGraBRIndex = 18;
  public static int cursorBarTopIndex = 19;
  public static int cursorBarBottomIndex = 20;
  public static int iconBackIndex = 21;
  public static int iconSelectIndex = 22;
  public static int menuIconExitIndex = 23;
  public static int arrowLeftIndex = 24;
  public static int arrowRightIndex = 25;

  public static final String[] effectNames = {"explosion"};

  public static DataInputStream openResource(String resName) {
    try {
      // The name is resolved from the classpath root under /res/. getResourceAsStream yields null
      // for a missing resource rather than throwing.
      InputStream is = "".getClass().getResourceAsStream("/res/" + resName);
      return new DataInputStream(is);
    } catch (Exception e) {
      Main.showError("Res.openResource(String) error: " + e.toString());
    }
    return null;
  }

  public static DataInputStream openResource(byte[] bytes) {
    try {
      InputStream sis = new ByteArrayInputStream(bytes);
      return new DataInputStream(sis);
    } catch (Exception e) {
      Main.showError("Res.openResource(byte[]) error: " + e.toString());
    }
    return null;
  }

  public static boolean closeResource(DataInputStream dis) {
    try {
      dis.close();
      dis = null;
      return true;
    } catch (Exception e) {
      Main.showError("Res.closeResource(): " + e.toString());
    }
    return false;
  }

  public static boolean readResource(DataInputStream dis, byte[] buffer) {
    int l = buffer.length;
    int offset = 0;
    try {
      do {
        // A single read may deliver fewer bytes than asked, so the loop keeps reading until the
        // buffer is full. It returns true even when the stream ends early; false comes only from a
        // caught exception.
        int read = dis.read(buffer, offset, l - offset);
        offset += read;
        if (read == -1) {
          break;
        }
      } while (offset < l);
      return true;
    } catch (Exception e) {
      Main.showError("Res.readResource error: " + e.toString());
    }
    return false;
  }

  public static void beginLoading(int count, boolean blankSurface,
      boolean delayImage, String message) {
    loading = true;
    // Restored by endLoading. Calling beginLoading twice without endLoading would save state 3 and
    // lose the earlier state.
    savedState = GameView.currentState;
    GameView.currentState = 3;
    GameView.showProgress = blankSurface;
    GameView.messageDirty = delayImage;
    GameView.message = message;
    stepCount = 0;
    progressTotal = count;
    loadedData = null;
    // Centres the progress area vertically; with height 208 and count 4 this is (208 - 20 - 36) >>
    // 1 = 76.
    barOffset = (GameView.height - 20 - (count * 9)) >> 1;
  }

  public static void addProgress(int amount) {
    progressTotal += amount;
  }

  public static void loadData(String filename) {
    loadedData = MathUtils.makeText(filename, 0);
  }

  public static void endLoading() {
    // Runs while loading is still true, so the reset target is applied and a frame can be flushed.
    // After loading is cleared, updateProgress does nothing.
    updateProgress(0, true);
    loading = false;
    GameView.showProgress = false;
    GameView.currentState = savedState;
  }

  public static void updateProgress(int progress, boolean blankSurface) {
    // Outside beginLoading/endLoading this is a no-op, so loaders can also run with no loading
    // screen.
    if (loading) {
      progressTarget = progress;
      if (blankSurface && GameView.showProgress) {
        GameView.flushFrame();
      }
    }
  }

  public static void incrementStep() {
    stepCount++;
  }

  public static Sprite[] loadSprites(String archiveName, String[] names) {
    DataInputStream dis = null;
    if (names == null) {
      names = defaultStrings;
    }
    int count = names.length;
    // No stream is opened when there is nothing to read.
    if (count <= 0 || archiveName == null) {
      return null;
    }
    updateProgress(0, false);
    dis = openResource(archiveName);
    Sprite[] sprites = new Sprite[count];
    // One header buffer is reused for every entry.
    byte[] buffer = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
    for (int i = 0; i < count; ++i) {
      // 8-byte entry header: type 17 in byte 3, frame count in byte 2
      readResource(dis, buffer);
      // Entries of any other type leave their slot null, although the stream has still moved past
      // the header.
      if ((buffer[3] & 0xFF) == 17) {
        sprites[i] = Sprite.readSprite(dis, buffer[2] & 0xFF);
      }
      // Per-entry progress; with four names the targets are 64, 128, 192 and 256.
      updateProgress(((i + 1) * 256) / count, true);
    }
    closeResource(dis);
    incrementStep();
    return sprites;
  }

  public static void releaseSprites(Sprite[] sprites) {
    if (sprites != null) {
      for (int i = 0; i < sprites.length; ++i) {
        // Every element must be non-null here, and each slot is cleared after it is released.
        sprites[i].release();
        sprites[i] = null;
      }
    }
  }

  /**
   * The string table of the current language, read from /res/strings<lang>.txt: UTF-8, line i is
   * entry i; inside an entry a backslash and n is a line break, a backslash and t a tab.
   */
  public static String[] strings;

  /**
   * Never null: an entry that is not loaded or out of range is empty.
   */
  public static String getString(int index) {
    if (strings == null || index < 0 || index >= strings.length) {
      return "";
    }
    return strings[index];
  }

  public static void resetStrings() {
    strings = null;
  }

  /**
   * Counts one loading step, whether or not the file could be read.
   */
  public static void loadStrings(int lang) {
    // The old table is dropped first, so if the read fails, strings stays null and getString
    // returns empty strings.
    resetStrings();
    Vector lines = new Vector();
    StringBuffer line = new StringBuffer();
    try {
      InputStreamReader reader = new InputStreamReader(openResource("strings" + lang + ".txt"), "UTF-8");
      boolean escape = false;
      int c;
      while ((c = reader.read()) != -1) {
        // Carriage returns are skipped, so CRLF and LF files give the same entries.
        if (c == '\r') {
          continue;
        }
        if (c == '\n') {
          lines.addElement(line.toString());
          line.setLength(0);
        } else if (escape) {
          if (c == 'n') {
            line.append('\n');
          } else if (c == 't') {
            line.append('\t');
          } else {
            // Unknown escapes are kept verbatim, so a backslash followed by x stays as those two
            // characters.
            line.append('\\').append((char) c);
          }
        } else if (c != '\\') {
          line.append((char) c);
        }
        // A backslash starts an escape only when it is not itself escaped. Two backslashes are
        // kept as two backslashes, and the character after them is read literally. A backslash
        // right before a line end is dropped.
        escape = !escape && c == '\\';
      }
      reader.close();
      // Keeps a last line that has no trailing newline; an empty final line adds no entry.
      if (line.length() > 0) {
        lines.addElement(line.toString());
      }
      strings = new String[lines.size()];
      lines.copyInto(strings);
    } catch (Exception e) {
      Main.showError("Resources.loadStrings(" + lang + "): " + e.toString());
    }
    incrementStep();
  }
}
