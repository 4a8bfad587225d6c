/*
 * Checks resources after the game has started and reached its home state, comparing them with the
 * game's own tables. It checks font strip sizes against the glyph tables, the entry counts of two
 * sprite archives, and a hand-written archive whose first entry has a type other than 17. It then
 * compares each level and arena file with GameView's parsed names, environments and scores, and
 * with the track Track.readTrack builds from levelData. The written archive is kept in a field so
 * that stop can delete it after the test.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Resources as the game loads them: sprite archives (entry count, type 17 check, fonts sized for
 * the text drawing) and the level data GameView reads at start-up for Track.readTrack.
 */
@RunWith(GameHarness.Runner.class)
public class ResourcesTest {
    /**
     * The archive written by checkArchiveEntries; it stays null if the test fails before writing
     * it.
     */
    private File written;

    @After
    public void stop() {
        // The folder is removed only after the file itself was deleted.
        if (written != null && written.delete()) written.getParentFile().delete(); // the folder only if empty
        GameHarness.stop();
    }

    @Test
    public void archivesAndLevelsLoadAsTheGameReadsThem() throws Exception {
        GameHarness.start();
        // Waiting for the home state lets start-up fill the fonts and level tables before they are
        // read.
        GameHarness.waitForState(GameView.STATE_HOME, 30000);
        checkFontStrips();
        checkArchiveEntries();
        checkLevels(GameView.levelFileNames, GameView.levelData, GameView.levelNames, GameView.levelEnvironments, GameView.levelScores);
        checkLevels(GameView.arenaFileNames, GameView.arenaData, GameView.arenaNames, GameView.arenaEnvironments, GameView.arenaScores);
    }

    /** drawText shows glyph g by moving the strip up by g cells of 13 (big) or 9 (small) rows: 80 cells. */
    private void checkFontStrips() {
        Sprite[] fonts = MathUtils.fontSprites;
        assertEquals(3, fonts.length);
        int[] cell = {13, 9, 9};
        int[][] widths = {MathUtils.largeCharWidths, MathUtils.smallCharWidths, MathUtils.smallCharWidths};
        for (int f = 0; f < 3; f++) {
            assertNotNull(Resources.fontNames[f], fonts[f]);
            // 80 cells give a strip 1040 rows high for the big font and 720 for the small ones.
            assertEquals(Resources.fontNames[f] + " strip height", 80 * cell[f], fonts[f].getHeight());
            // The strip must be at least as wide as every glyph width in the font's table.
            for (int w : widths[f])
                assertTrue(Resources.fontNames[f] + " wide enough for its glyphs", fonts[f].getWidth() >= w);
        }
        // drawn in cells of 13 (the race timer): a space takes a cell as a glyph does
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 20).getGraphics();
        // "1 2" is three characters, so the returned width is 3 cells of 13, or 39.
        assertEquals(3 * 13, MathUtils.drawTextAnchored(g, MathUtils.makeText("1 2", 0), 13, 0, 4));
    }

    private void checkArchiveEntries() throws Exception {
        // The osd archive has 20 entries, each with a single frame and an image.
        Sprite[] osd = Resources.loadSprites("osd.dat", Resources.iconNames);
        assertEquals(20, osd.length);
        for (int i = 0; i < osd.length; i++)
            assertTrue(Resources.iconNames[i], osd[i] != null && osd[i].frameCount == 1 && osd[i].getImage(0) != null);
        Sprite[] menu = Resources.loadSprites("menu.dat", Resources.menuSpriteNames);
        assertEquals(26, menu.length);
        for (int i = 0; i < menu.length; i++)
            assertTrue(Resources.menuSpriteNames[i], menu[i] != null && menu[i].getImage(0) != null);
        // With no archive name, loadSprites returns null.
        assertNull("no archive name", Resources.loadSprites(null, Resources.iconNames));

        // an entry whose type is not 17 leaves its slot empty
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // The folder holding GameHarness.class is on the class path, so a file under its res
        // folder can be found like the shipped resources.
        String root = ResourcesTest.class.getClassLoader().getResource("GameHarness.class").getPath();
        written = new File(new File(root).getParentFile(), "res/rules-types.dat");
        written.getParentFile().mkdirs();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(written));
        // The fourth byte of each entry header is its type: 16 here, then 17 for the next entry,
        // whose PNG length and bytes follow.
        out.write(new byte[] {0, 0, 0, 16, 0, 0, 0, 0});
        out.write(new byte[] {0, 0, 1, 17, 0, 0, 0, 0});
        out.writeInt(png.size());
        out.write(png.toByteArray());
        out.close();
        Sprite[] typed = Resources.loadSprites("rules-types.dat", new String[] {"other", "sprite"});
        // The type-16 entry leaves slot 0 null, while the type-17 entry decodes to the 3 by 2
        // image.
        assertNull(typed[0]);
        assertEquals(3, typed[1].getWidth());
        assertEquals(2, typed[1].getHeight());
    }

    /** levelData = count + points as in the file; name up to its 0 byte, environment, score after them. */
    private void checkLevels(String[] files, byte[][] data, String[] names, int[] environments, float[] scores) throws Exception {
        for (int i = 0; i < files.length; i++) {
            DataInputStream file = new DataInputStream(ResourcesTest.class.getResourceAsStream("/res/" + files[i]));
            int count = file.readShort();
            // levelData is a short count plus 32 bytes per point; 10 points give 322 bytes.
            assertEquals(files[i], 32 * count + 2, data[i].length);
            float[] first = new float[8];
            for (int k = 0; k < 8; k++) first[k] = file.readFloat();
            // After the first point's eight floats, the rest of the points are skipped to reach
            // the 32-byte name.
            file.skipBytes(32 * (count - 1));
            byte[] name = new byte[32];
            file.readFully(name);
            int end = 0;
            while (name[end] != 0) end++;
            assertEquals(files[i], new String(name, 0, end), names[i]);
            assertTrue(files[i] + " has a name", end > 0);
            assertEquals(files[i], file.readInt(), environments[i]);
            assertTrue(files[i] + " environment 0..3", environments[i] >= 0 && environments[i] < 4);
            assertEquals(files[i], file.readFloat(), scores[i], 0F);
            file.close();
            // RaceScreen reads the track from levelData
            assertTrue(Track.readTrack(Resources.openResource(data[i])));
            assertEquals(count, Track.points.length);
            // Floats 0 and 2 of the first point become the center x and z, and float 6 the half
            // width, each converted through toFixed.
            assertEquals(MathUtils.toFixed(first[0]), Track.points[0].center[0]);
            assertEquals(MathUtils.toFixed(first[2]), Track.points[0].center[2]);
            assertEquals(MathUtils.toFixed(first[6]), Track.points[0].halfWidth);
        }
        // Track.points is cleared so that the last track read does not stay behind for later
        // tests.
        Track.points = null;
    }
}
