/*
 * The home menu runs as static state: show(p) saves pending changes, switches the page, rebuilds
 * its rows with build() and places the cursor, while update() is called each frame and routes keys
 * to move, change, select or back. Rows are three parallel arrays (labels, values, actions) filled
 * by addRow, and select dispatches on the packed action. Settings values are read and written
 * through getValue and setValue, which marks them changed so commit can apply and save them later.
 * Before a race, start and demo record the page and cursor so that resume can restore them, or can
 * show cup standings.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The home menu: one list page, filled from small tables, draws and drives every page. Pages 9
 * (benchmark result) and 13 (title) are the numbers GameView shows; the others are the menu's own.
 * Every text comes from the string table, the menu's own from index 252 on.
 */
public class Menu {

    /**
     * While set, show turns a request for the title page into the language page; choosing a
     * language clears it.
     */
    public static boolean menuVisible;

    /**
     * Set by start and demo to the race mode the next race runs in.
     */
    public static int mode;

    public static int selectedMode;

    /**
     * Added to introPos every frame while the intro runs; introSpeedB is added to introSpeed each
     * frame, so the slide speeds up.
     */
    public static int introSpeed;

    public static int introSpeedB;

    /**
     * While set, update only advances the intro, and show restarts the slide from introPos 0.
     */
    public static boolean introFlag;

    /**
     * When either dirty flag is set, enter saves all records and then clears both flags.
     */
    public static boolean profileDirty;

    public static boolean recordsDirty;

    /**
     * Page numbers index backPages and pageTitles, which hold 14 entries each, for pages 0 to 13.
     */
    private static final int PAGE_MAIN = 0;
    private static final int PAGE_LEVEL = 1;
    private static final int PAGE_CUP = 2;
    private static final int PAGE_STANDINGS = 3;
    private static final int PAGE_RECORDS = 4;
    private static final int PAGE_OPTIONS = 5;
    private static final int PAGE_PROFILE = 6;
    private static final int PAGE_LANGUAGE = 7;
    private static final int PAGE_BENCHMARK = 9;
    private static final int PAGE_TITLE = 13;

    /**
     * Page the back key leads to, by page; -1 = the key does nothing there.
     */
    private static final int[] backPages = {
        PAGE_TITLE, PAGE_MAIN, PAGE_MAIN, -1, PAGE_MAIN, PAGE_MAIN, PAGE_MAIN, -1, -1, PAGE_OPTIONS, -1, -1, -1, -1
    };

    /**
     * Title text by page, 0 = none; the level page shows the name of its mode.
     */
    private static final int[] pageTitles = {
        0, 0, 255, 264, 259, 260, 261, 0, 0, 275, 0, 0, 0, 0
    };

    // A row's action: kind in bits 8..15, argument in bits 0..7; 0 = a row that cannot be chosen.
    private static final int ACT_PAGE = 0x100;
    private static final int ACT_MODE = 0x200;
    private static final int ACT_LEVEL = 0x300;
    private static final int ACT_CUP = 0x400;
    private static final int ACT_VALUE = 0x500;
    private static final int ACT_LANGUAGE = 0x600;
    private static final int ACT_DEMO = 0x700;
    private static final int ACT_EXIT = 0x800;
    private static final int ACT_BENCHMARK = 0x900;
    /**
     * Used by the standings page to continue a running cup or to leave it for the main page.
     */
    private static final int ACT_NEXT = 0xA00;

    /**
     * Index i is the argument of ACT_MODE rows and the value of chosenMode; modeTexts[i] is that
     * mode's label.
     */
    private static final int[] modes = {RaceScreen.MODE_SINGLE_RACE, RaceScreen.MODE_CHAMPIONSHIP, RaceScreen.MODE_TIME_ATTACK, RaceScreen.MODE_ARENA, RaceScreen.MODE_TUTORIAL};
    private static final int[] modeTexts = {254, 255, 256, 257, 258};

    /**
     * Value keys: 0..15 Settings.options[k], 16..31 Settings.values[k - 16], 32.. the current
     * profile's Settings.characters[p][k - 32].
     */
    private static final int[] optionTexts = {265, 266, 269, 270, 271, 272, 273, 274, 170, 171, 172, 173, 176};
    /**
     * Parallel to optionTexts, using the value keys above: for example 13 is options[13] (sound),
     * 28 is values[12] (effects or music), 18 is values[2] (view distance) and 19..23 are
     * values[3..7] (key groups).
     */
    private static final int[] optionKeys = {13, 28, 18, 8, 0, 2, 5, 11, 19, 20, 21, 22, 23};
    private static final int[] profileTexts = {261, 279, 280};
    /**
     * 27 is values[11], the profile index; 33 and 34 are the current profile's characters[p][1]
     * (kart type) and characters[p][2] (skin).
     */
    private static final int[] profileKeys = {27, 33, 34};

    /**
     * Each language's name in its own language: the page is shown before any table is loaded.
     */
    private static final String[] languageNames = {"ENGLISH"};

    /**
     * Championship points by finishing place.
     */
    private static final int[] placePoints = {10, 6, 3, 1};

    private static final int ROW_HEIGHT = 13;
    /**
     * Number of update frames without a held key after which the title or main page starts the
     * demo.
     */
    private static final int IDLE_TICKS = 500;
    /**
     * Size of the row arrays, so build must add at most 24 rows to a page.
     */
    private static final int MAX_ROWS = 24;

    /**
     * Loaded by enter and released by reset; while it is null, drawSprite draws nothing and
     * returns width 0.
     */
    private static Sprite[] sprites;
    private static int page;
    private static int[] title;
    private static int[] okText;
    private static int[] backText;
    private static int[][] labels = new int[MAX_ROWS][];
    private static int[][] values = new int[MAX_ROWS][];
    private static int[] actions = new int[MAX_ROWS];
    private static int rowCount;
    /**
     * Index of the highlighted row, or -1 when the page has no row that can be chosen.
     */
    private static int cursor;
    /**
     * Index of the first row drawn; fitScroll keeps it between 0 and rowCount - listRows().
     */
    private static int scroll;
    /**
     * Header slide position from 0 (band fully above the screen) to 256 (in place).
     */
    private static int introPos;
    private static int idleTicks;
    private static int chosenMode;
    private static int returnPage;
    private static int returnCursor;
    private static boolean changed;
    private static boolean cupRunning;
    private static int cup;
    /**
     * Cup points by racer index; index 0 is the player's row, which build highlights.
     */
    private static int[] standings = new int[4];

    /**
     * Starts on the title page with the intro already finished and no rows; the first show()
     * builds the page.
     */
    public static void init()
    {
        page = PAGE_TITLE;
        rowCount = 0;
        cursor = -1;
        introPos = 256;
        returnPage = PAGE_MAIN;
        cupRunning = false;
    }

    /**
     * Loads the menu sprites, saves what a race changed and starts the title music.
     */
    public static void enter()
    {
        sprites = Resources.loadSprites("menu.dat", Resources.menuSpriteNames);
        // A benchmark is forced only for the race it was chosen for.
        Settings.options[9] = false;
        // saveSettings writes all five records in one pass, so a single check covers both flags.
        if (profileDirty || recordsDirty)
        {
            Settings.saveSettings();
            profileDirty = false;
            recordsDirty = false;
        }
        playMusic();
        idleTicks = 0;
    }

    /**
     * After this call drawSprite returns 0, so icons disappear until enter loads the sprites
     * again.
     */
    public static void reset()
    {
        if (sprites != null)
        {
            Resources.releaseSprites(sprites);
            sprites = null;
        }
    }

    /**
     * Back from a race: the cup standings while a cup runs, else the page the race was started
     * from.
     */
    public static void resume()
    {
        if (cupRunning)
        {
            // lengths[racer] holds the points of the race just run, -1 for none.
            for (int i = 0; i < 4; i++)
            {
                if (RankingState.lengths[i] > 0)
                {
                    standings[i] += RankingState.lengths[i];
                }
            }
            // lastIndex counts the racers who have strictly more points than the player, so 0
            // means the player leads and ties do not count; for standings {16, 20, 9, 16} it is 1.
            RankingState.lastIndex = 0;
            for (int i = 1; i < 4; i++)
            {
                if (standings[i] > standings[0])
                {
                    RankingState.lastIndex++;
                }
            }
            // the cup is over after its fourth race
            cupRunning = RankingState.level < 4;
            show(PAGE_STANDINGS);
        }
        else
        {
            // show places the cursor by its own rule; the saved row is used only if it is still a
            // row that can be chosen on the rebuilt page.
            show(returnPage);
            if (returnCursor >= 0 && returnCursor < rowCount && actions[returnCursor] != 0)
            {
                cursor = returnCursor;
                fitScroll();
            }
        }
    }

    public static void show(int p)
    {
        // Committing first saves any value changes made on the page being left.
        commit();
        if (p == PAGE_TITLE && menuVisible)
        {
            p = PAGE_LANGUAGE;
        }
        if (p == PAGE_MAIN)
        {
            // Reaching the main page abandons any cup in progress.
            cupRunning = false;
        }
        if (introFlag)
        {
            introPos = 0;
        }
        // The page being left is kept so that its row can be found on the new page.
        int from = page;
        page = p;
        idleTicks = 0;
        scroll = 0;
        build();
        cursor = 0;
        // Skips rows that cannot be chosen; a page where every row has action 0, such as records,
        // ends with cursor -1, and move then scrolls instead.
        while (cursor < rowCount && actions[cursor] == 0)
        {
            cursor++;
        }
        if (cursor == rowCount)
        {
            cursor = -1;
        }
        // back on a page, the cursor stays on the row that led away from it
        for (int i = 0; i < rowCount; i++)
        {
            // The && binds tighter than ||. The loop does not break, so the last matching row
            // wins; for example, returning from options (page 5) to main puts the cursor on the
            // row with ACT_PAGE | 5.
            if (actions[i] == (ACT_PAGE | from) || (from == PAGE_LEVEL || from == PAGE_CUP) && actions[i] == (ACT_MODE | chosenMode))
            {
                cursor = i;
            }
        }
        fitScroll();
    }

    public static void update()
    {
        if (introFlag)
        {
            // The header drops in, faster each frame; a key ends it at once.
            introPos += introSpeed;
            introSpeed += introSpeedB;
            // Any newly pressed key snaps the header into place.
            if (introPos >= 256 || MathUtils.pressedKeys != 0)
            {
                introPos = 256;
                introFlag = false;
            }
            return;
        }
        idleTicks++;
        if (MathUtils.heldKeys != 0)
        {
            idleTicks = 0;
        }
        // Only one branch runs per frame, so the demo check comes before all key handling, and
        // only the first key that matches acts.
        if ((page == PAGE_TITLE || page == PAGE_MAIN) && idleTicks > IDLE_TICKS)
        {
            demo();
        }
        else if (MathUtils.isKeyPressed(516))
        {
            move(-1);
        }
        else if (MathUtils.isKeyPressed(32776))
        {
            move(1);
        }
        else if (MathUtils.isKeyPressed(2049))
        {
            change(-1);
        }
        else if (MathUtils.isKeyPressed(8194))
        {
            change(1);
        }
        else if (MathUtils.isKeyPressed(4144))
        {
            select();
        }
        else if (MathUtils.isGameKeyPressed(6) && backPages[page] >= 0)
        {
            show(backPages[page]);
        }
    }

    public static void paint(Graphics g)
    {
        int w = GameView.width;
        int h = GameView.height;
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        boolean logo = page == PAGE_TITLE || page == PAGE_MAIN || page == PAGE_LANGUAGE;
        int top = listTop();
        // header band, sliding down from above while the intro runs
        int bandY = -((256 - introPos) * top >> 8);
        g.setColor(GameView.bgColors[0]);
        g.fillRect(0, bandY, w, top - 8);
        g.setColor(GameView.lineColors[0]);
        g.drawLine(0, bandY + top - 8, w, bandY + top - 8);
        if (logo)
        {
            drawSprite(g, Resources.menuLogoIndex, w >> 1, bandY + 4);
        }
        if (title != null)
        {
            // Shift binds looser than minus, so this is (w - width) >> 1 and (top - 18) >> 1: the
            // title is centred in the band.
            drawText(g, title, w - MathUtils.textWidth(title) >> 1, bandY + (top - 8 - 10 >> 1));
        }
        int rows = listRows();
        // Only the listRows() rows starting at scroll are drawn.
        for (int i = scroll; i < rowCount && i < scroll + rows; i++)
        {
            int y = top + (i - scroll) * ROW_HEIGHT;
            if (i == cursor)
            {
                // flags & 0x1f runs from 0 to 31 and is folded into a triangle 0..15..1; shifted
                // left by 4 it becomes a blend weight from 0 to 240, for example low bits 20 give
                // 12 and then 192.
                int pulse = GameView.flags & 0x1f;
                if (pulse > 15)
                {
                    pulse = 32 - pulse;
                }
                g.setColor(MathUtils.blendColor(GameView.pulseColorA[0], GameView.pulseColorB[0], pulse << 4));
                g.fillRect(0, y - 3, w, ROW_HEIGHT - 1);
                g.setColor(GameView.lineColors[0]);
                g.drawLine(0, y - 3, w, y - 3);
                g.drawLine(0, y + ROW_HEIGHT - 4, w, y + ROW_HEIGHT - 4);
                drawSprite(g, Resources.cursorBarTopIndex, w >> 1, y - 3);
                drawSprite(g, Resources.cursorBarBottomIndex, w >> 1, y + ROW_HEIGHT - 4);
            }
            // Rows without a value are centred; rows with one show the label at x 8 and the value
            // right-aligned 14 pixels from the edge.
            if (values[i] == null)
            {
                drawText(g, labels[i], w - MathUtils.textWidth(labels[i]) >> 1, y);
            }
            else
            {
                drawText(g, labels[i], 8, y);
                int valueX = w - 14 - MathUtils.textWidth(values[i]);
                drawText(g, values[i], valueX, y);
                // The left and right arrows appear only on the cursor row, and only when that row
                // holds a value that can be changed.
                if (i == cursor && (actions[i] & 0xFF00) == ACT_VALUE)
                {
                    g.setColor(0xFFFFFF);
                    g.fillTriangle(valueX - 7, y + 3, valueX - 3, y - 1, valueX - 3, y + 7);
                    g.fillTriangle(w - 6, y + 3, w - 10, y - 1, w - 10, y + 7);
                    drawSprite(g, Resources.arrowLeftIndex, valueX - 5, y - 1);
                    drawSprite(g, Resources.arrowRightIndex, w - 8, y - 1);
                }
            }
        }
        g.setColor(0xFFFFFF);
        // The up arrow shows when rows are hidden above, the down arrow when rows are hidden
        // below.
        if (scroll > 0)
        {
            g.fillTriangle(w >> 1, top - 6, (w >> 1) - 4, top - 2, (w >> 1) + 4, top - 2);
        }
        if (scroll + rows < rowCount)
        {
            int y = top + rows * ROW_HEIGHT - 2;
            g.fillTriangle(w >> 1, y + 4, (w >> 1) - 4, y, (w >> 1) + 4, y);
        }
        // soft key bar: select on the left, back on the right
        g.setColor(GameView.bgColors[0]);
        g.fillRect(0, h - 14, w, 14);
        g.setColor(GameView.lineColors[0]);
        g.drawLine(0, h - 14, w, h - 14);
        if (cursor >= 0)
        {
            // x = -1 left-aligns the icon, and the text starts 3 pixels after it.
            int iconWidth = drawSprite(g, Resources.iconSelectIndex, -1, h - 13);
            drawText(g, okText, iconWidth + 3, h - 10);
        }
        if (backPages[page] >= 0)
        {
            // x = w + 1 right-aligns the icon, and the text ends 3 pixels before it.
            int iconWidth = drawSprite(g, Resources.iconBackIndex, w + 1, h - 13);
            drawText(g, backText, w - iconWidth - 3 - MathUtils.textWidth(backText), h - 10);
        }
    }

    /**
     * Fills the rows of the current page.
     */
    private static void build()
    {
        rowCount = 0;
        // The level page replaces this title in its own case.
        int titleText = pageTitles[page];
        switch (page)
        {
        case PAGE_TITLE:
            add(252, ACT_PAGE | PAGE_MAIN);
            add(253, ACT_DEMO);
            break;

        case PAGE_LANGUAGE:
            for (int i = 0; i < languageNames.length; i++)
            {
                addRow(languageNames[i], 0, null, ACT_LANGUAGE | i);
            }
            break;

        case PAGE_MAIN:
            for (int i = 0; i < modes.length; i++)
            {
                add(modeTexts[i], ACT_MODE | i);
            }
            add(259, ACT_PAGE | PAGE_RECORDS);
            add(260, ACT_PAGE | PAGE_OPTIONS);
            add(261, ACT_PAGE | PAGE_PROFILE);
            add(262, ACT_EXIT);
            break;

        case PAGE_LEVEL:
            titleText = modeTexts[chosenMode];
            // The arena mode lists arena names, and every other mode lists level names.
            String names[] = modes[chosenMode] == RaceScreen.MODE_ARENA ? GameView.arenaNames : GameView.levelNames;
            for (int i = 0; i < names.length; i++)
            {
                addRow(names[i], 0, null, ACT_LEVEL | i);
            }
            break;

        case PAGE_CUP:
            for (int i = 0; i < 4; i++)
            {
                addRow(Resources.getString(263) + " " + (i + 1), 0, null, ACT_CUP | i);
            }
            break;

        case PAGE_STANDINGS:
            // Header row in font 2 showing the cup number and the races run so far out of four.
            addRow(Resources.getString(263) + " " + (cup + 1), 2, RankingState.level + "/4", 0);
            // racers by points, the player's row in yellow
            int order[] = {0, 1, 2, 3};
            // Insertion sort by points from most to least; equal points keep the lower racer index
            // first, so standings {6, 10, 3, 10} give the order {1, 3, 0, 2}.
            for (int i = 1; i < 4; i++)
            {
                for (int j = i; j > 0 && standings[order[j]] > standings[order[j - 1]]; j--)
                {
                    int racer = order[j];
                    order[j] = order[j - 1];
                    order[j - 1] = racer;
                }
            }
            for (int i = 0; i < 4; i++)
            {
                String name = RankingState.labels[order[i]] != null ? RankingState.labels[order[i]] : "";
                addRow((i + 1) + ". " + name, order[i] == 0 ? 2 : 0, "" + standings[order[i]], 0);
            }
            add(144, ACT_NEXT);
            // While the cup runs, a second row leads back to the main page.
            if (cupRunning)
            {
                add(108, ACT_PAGE | PAGE_MAIN);
            }
            break;

        case PAGE_RECORDS:
            addRow(Resources.getString(282), 2, null, 0);
            for (int i = 0; i < GameView.levelNames.length; i++)
            {
                String record = "";
                // bestLapTimes start at 3600000 in Settings, so only times below that default are
                // shown.
                if (Settings.bestLapTimes[i] < 3600000)
                {
                    int clock[] = {0, 0, 0};
                    MathUtils.splitTime(Settings.bestLapTimes[i], clock);
                    record = (new StringBuffer()).append(MathUtils.pad(clock[0], 1)).append(".").append(MathUtils.pad(clock[1], 2)).append(".").append(MathUtils.pad(clock[2], 2)).append(" ").append(Settings.bestLapNames[i]).toString();
                }
                addRow(GameView.levelNames[i], 0, record, 0);
            }
            addRow(Resources.getString(283), 2, null, 0);
            for (int i = 0; i < GameView.arenaNames.length; i++)
            {
                // arenaEnvironments maps an arena to its index in bestBonus; an arena shows a
                // record only when that bonus is positive.
                int env = GameView.arenaEnvironments[i];
                addRow(GameView.arenaNames[i], 0, Settings.bestBonus[env] > 0 ? Settings.bestBonus[env] + " " + Settings.bestBonusNames[env] : "", 0);
            }
            break;

        case PAGE_OPTIONS:
            for (int i = 0; i < optionKeys.length; i++)
            {
                // with auto-accelerate the accelerate key brakes
                addValue(optionKeys[i] == 22 && Settings.options[11] ? 174 : optionTexts[i], optionKeys[i]);
            }
            // The argument 0 or 1 picks the benchmark variant in select.
            add(275, ACT_BENCHMARK);
            add(276, ACT_BENCHMARK | 1);
            break;

        case PAGE_PROFILE:
            // getValue for keys 33 and 34 indexes characters by values[11], and at -1 that would
            // throw, so profile 0 is picked first; this also marks the settings as changed.
            if (Settings.values[11] < 0)
            {
                setValue(27, 0);
            }
            for (int i = 0; i < profileKeys.length; i++)
            {
                addValue(profileTexts[i], profileKeys[i]);
            }
            break;

        case PAGE_BENCHMARK:
            addRow(Resources.getString(281), 0, "" + RaceScreen.bestTimeDisplay, 0);
            add(144, ACT_PAGE | PAGE_OPTIONS);
            break;
        }
        // All three texts are rebuilt on every build, so a newly loaded language shows at once.
        title = titleText != 0 ? MathUtils.makeText(Resources.getString(titleText), 1) : null;
        okText = MathUtils.makeText(Resources.getString(284), 0);
        backText = MathUtils.makeText(Resources.getString(285), 0);
    }

    private static void add(int text, int action)
    {
        addRow(Resources.getString(text), 0, null, action);
    }

    private static void addValue(int text, int key)
    {
        int v = getValue(key);
        // By default the stored value is shown plus one, so view distance 0..2 shows as 1..3 and
        // kart values 0..3 as 1..4.
        String value = "" + (v + 1);
        if (key < 16)
        {
            // Keys below 16 are flags shown as one of two strings (277 for on, 278 for off).
            value = Resources.getString(v != 0 ? 277 : 278);
        }
        else if (key >= 19 && key <= 23)
        {
            value = MathUtils.formatValue(v);
        }
        else if (key == 27)
        {
            value = Settings.playerNames[v];
        }
        else if (key == 28)
        {
            value = Resources.getString(v == 2 ? 267 : 268);
        }
        addRow(Resources.getString(text), 0, value, ACT_VALUE | key);
    }

    /**
     * Fills the next row with no bounds check against MAX_ROWS; font 2 is used for header rows.
     */
    private static void addRow(String label, int font, String value, int action)
    {
        labels[rowCount] = MathUtils.makeText(label, font);
        values[rowCount] = value != null ? MathUtils.makeText(value, 0) : null;
        actions[rowCount] = action;
        rowCount++;
    }

    private static int getValue(int key)
    {
        if (key < 16)
        {
            return Settings.options[key] ? 1 : 0;
        }
        if (key < 32)
        {
            return Settings.values[key - 16];
        }
        // Keys from 32 on read the current profile's entry, so values[11] must be a valid profile
        // index.
        return Settings.characters[Settings.values[11]][key - 32];
    }

    private static void setValue(int key, int v)
    {
        if (key < 16)
        {
            Settings.options[key] = v != 0;
        }
        else if (key < 32)
        {
            Settings.values[key - 16] = v;
        }
        else
        {
            Settings.characters[Settings.values[11]][key - 32] = v;
        }
        // Choosing a profile also updates RankingState.textIndex.
        if (key == 27)
        {
            RankingState.textIndex = v;
        }
        // The sound keys take effect at once: the title music restarts or stops.
        if (key == 13 || key == 28)
        {
            playMusic();
        }
        // Saving is deferred to commit, which runs on the next show, start, demo or exit.
        changed = true;
    }

    /**
     * Steps the value of the row under the cursor, wrapping at its ends.
     */
    private static void change(int dir)
    {
        if (cursor < 0 || (actions[cursor] & 0xFF00) != ACT_VALUE)
        {
            return;
        }
        int key = actions[cursor] & 0xFF;
        int min = 0;
        int max = 1;
        // Range by key: flags 0..1, view distance 0..2, key groups up to the last entry of
        // KEY_GROUPS, profiles up to the last profile, key 28 from 1 to 2, and profile values
        // 0..3.
        if (key == 18)
        {
            max = 2;
        }
        else if (key >= 19 && key <= 23)
        {
            max = MathUtils.KEY_GROUPS.length - 1;
        }
        else if (key == 27)
        {
            max = Settings.characters.length - 1;
        }
        else if (key == 28)
        {
            min = 1;
            max = 2;
        }
        else if (key >= 32)
        {
            max = 3;
        }
        // Stepping past an end wraps around: for key 28 at 2, dir +1 gives 3, which is above max,
        // so it becomes 1.
        int v = getValue(key) + dir;
        if (v > max)
        {
            v = min;
        }
        if (v < min)
        {
            v = max;
        }
        setValue(key, v);
        // Rebuilding refreshes the shown value and any label that depends on it (key 11 relabels
        // the accelerate row); cursor and scroll are left unchanged.
        build();
    }

    private static void move(int dir)
    {
        if (cursor < 0)
        {
            // With no row to choose, up and down scroll the list instead, and fitScroll clamps the
            // result.
            scroll += dir;
        }
        else
        {
            for (int i = 1; i <= rowCount; i++)
            {
                // Adding rowCount * 2 keeps the left side positive when dir is -1: with rowCount
                // 5, cursor 0 and i 1, (0 - 1 + 10) % 5 = 4. Going up to rowCount steps lets the
                // search come back to the cursor itself.
                int row = (cursor + dir * i + rowCount * 2) % rowCount;
                if (actions[row] != 0)
                {
                    cursor = row;
                    break;
                }
            }
        }
        fitScroll();
    }

    /**
     * Keeps the cursor row in view and the list inside its rows.
     */
    private static void fitScroll()
    {
        int rows = listRows();
        if (cursor >= 0)
        {
            if (cursor < scroll)
            {
                scroll = cursor;
            }
            if (cursor >= scroll + rows)
            {
                scroll = cursor - rows + 1;
            }
        }
        // Clamping to rowCount - rows leaves no empty space under the last row; for short lists
        // this is negative and the next check sets it to 0.
        if (scroll > rowCount - rows)
        {
            scroll = rowCount - rows;
        }
        if (scroll < 0)
        {
            scroll = 0;
        }
    }

    /**
     * The list starts below the header band, which is a third of the screen on the pages with the
     * logo.
     */
    private static int listTop()
    {
        return page == PAGE_TITLE || page == PAGE_MAIN || page == PAGE_LANGUAGE ? GameView.height / 3 : 36;
    }

    private static int listRows()
    {
        // Leaves 20 pixels for the 14-pixel soft key bar and a margin; with height 208 and top 36,
        // (208 - 36 - 20) / 13 = 11 rows.
        return (GameView.height - listTop() - 20) / ROW_HEIGHT;
    }

    private static void select()
    {
        if (cursor < 0)
        {
            return;
        }
        int arg = actions[cursor] & 0xFF;
        switch (actions[cursor] & 0xFF00)
        {
        case ACT_PAGE:
            show(arg);
            break;

        case ACT_MODE:
            chosenMode = arg;
            // A championship goes to cup selection and the tutorial starts at level 0 at once;
            // every other mode picks a level first.
            if (modes[arg] == RaceScreen.MODE_CHAMPIONSHIP)
            {
                show(PAGE_CUP);
            }
            else if (modes[arg] == RaceScreen.MODE_TUTORIAL)
            {
                start(RaceScreen.MODE_TUTORIAL, 0);
            }
            else
            {
                show(PAGE_LEVEL);
            }
            break;

        case ACT_LEVEL:
            start(modes[chosenMode], arg);
            break;

        case ACT_CUP:
            cup = arg;
            cupRunning = true;
            // RankingState.counters gets the points for each finishing place, and standings start
            // at zero.
            RankingState.level = 0;
            for (int i = 0; i < 4; i++)
            {
                RankingState.counters[i] = placePoints[i];
                standings[i] = 0;
            }
            // Each cup covers four consecutive levels starting at cup * 4, so cup 2 starts at
            // level 8 and the next race runs level 8 + RankingState.level.
            start(RaceScreen.MODE_CHAMPIONSHIP, cup << 2);
            break;

        case ACT_NEXT:
            if (cupRunning)
            {
                start(RaceScreen.MODE_CHAMPIONSHIP, (cup << 2) + RankingState.level);
            }
            else
            {
                show(PAGE_MAIN);
            }
            break;

        case ACT_VALUE:
            change(1);
            break;

        case ACT_LANGUAGE:
            // The strings and key names are reloaded before saving, and menuVisible is cleared so
            // that show does not send the title page back to the language page.
            Settings.values[10] = arg;
            Resources.loadStrings(arg);
            MathUtils.loadKeyNames();
            Settings.saveSettings();
            menuVisible = false;
            show(PAGE_TITLE);
            break;

        case ACT_DEMO:
            demo();
            break;

        case ACT_EXIT:
            // Committing before exit keeps the last changes.
            commit();
            GameView.setState(GameView.STATE_EXIT);
            break;

        case ACT_BENCHMARK:
            // RaceScreen turns the next race into MODE_BENCHMARK, or MODE_BENCHMARK_2D without 3D, while options[9]
            // is set; enter() clears it again.
            start(arg != 0 ? RaceScreen.MODE_BENCHMARK_2D : RaceScreen.MODE_BENCHMARK, 0);
            Settings.options[10] = arg != 0;
            Settings.options[9] = true;
            break;
        }
    }

    /**
     * Records the page and cursor for resume, then fades the music over 16 and switches GameView
     * to the race state.
     */
    private static void start(int m, int level)
    {
        // Makes sure there is a profile, because RankingState.textIndex is copied from values[11]
        // below.
        if (Settings.values[11] < 0)
        {
            setValue(27, 0);
        }
        commit();
        mode = m;
        selectedMode = m;
        GameView.selectedLevel = level;
        GameView.seeded = false;
        RankingState.textIndex = Settings.values[11];
        returnPage = page;
        returnCursor = cursor;
        SoundManager.startFade(16);
        GameView.setState(GameView.STATE_RACE);
    }

    private static void demo()
    {
        commit();
        mode = RaceScreen.MODE_DEMO;
        selectedMode = RaceScreen.MODE_DEMO;
        // The demo sets seeded to true where start sets it to false, and it leaves selectedLevel
        // unchanged.
        GameView.seeded = true;
        returnPage = page;
        returnCursor = cursor;
        SoundManager.startFade(16);
        GameView.setState(GameView.STATE_RACE);
    }

    /**
     * Puts changed settings into effect and stores them.
     */
    private static void commit()
    {
        if (changed)
        {
            Settings.applyOptions();
            Settings.saveSettings();
            changed = false;
        }
    }

    private static void playMusic()
    {
        // Music plays only when sound is on and values[12] is 2; any other setting stops the
        // current track. A loading error is printed and the menu carries on.
        if (Settings.options[13] && Settings.values[12] == 2)
        {
            try
            {
                SoundManager.loadSet(0);
                SoundManager.playTrack(0, true);
            }
            catch (Exception exception)
            {
                System.out.println((new StringBuffer()).append("loadSet exception: ").append(exception.toString()).toString());
            }
        }
        else
        {
            SoundManager.stopCurrent();
        }
    }

    private static void drawText(Graphics g, int text[], int x, int y)
    {
        if (text != null)
        {
            MathUtils.drawText(g, text, x, y);
            // The clip is reset to the full screen after each text, so later fills cover the whole
            // screen whatever clip drawText left.
            g.setClip(0, 0, GameView.width, GameView.height);
        }
    }

    /**
     * Draws a menu sprite centred on x, or with its left edge at 1 for x = -1 and its right edge
     * at width - 1 for x = width + 1; returns its width.
     */
    private static int drawSprite(Graphics g, int index, int x, int y)
    {
        // A missing sprite reports width 0, so the text beside it starts at the screen edge.
        if (sprites == null || sprites[index] == null)
        {
            return 0;
        }
        int width = sprites[index].getWidth();
        if (x < 0)
        {
            x = 1;
        }
        else if (x > GameView.width)
        {
            x = GameView.width - 1 - width;
        }
        else
        {
            x -= width >> 1;
        }
        sprites[index].setPosition(x, y);
        sprites[index].paint(g);
        return width;
    }
}
