/*
 * Runs the whole game on one full-screen canvas. runLoop sets up graphics, the 3D context and
 * sound, then repeats a fixed cycle until the state becomes STATE_EXIT: poll keys, fade sound,
 * update state, paint, then pace the frame; after that, release frees everything. State lives in
 * static fields. setState only records nextState and starts a wipe, and updateState makes the
 * switch later, unloading the old screen and preparing the new one. The splash state loads
 * settings and strings. The level-loading state shows splash images, then fills the model,
 * texture, mesh, level and arena tables that races read later.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameView extends GameCanvas {

    /**
     * Whether the canvas was visible at the last check. When it goes from shown to hidden, runLoop
     * and flushFrame pause the game once and stop the current sound.
     */
    public static boolean shown;

    /**
     * Set by the constructor so static code such as flushFrame can paint and flush this canvas.
     */
    public static GameView instance;

    public static SoundManager soundManager;

    public static Graphics graphics;

    /**
     * The debug overlay in paintState appears only when this and Settings.options[6] are both
     * true.
     */
    public static boolean showDebug = false;

    /**
     * When true, entering a race picks the level from the frame clock instead of selectedLevel.
     */
    public static boolean seeded;

    /**
     * Set by the constructor and cleared on the first entry to the home state, which is the only
     * entry that plays the menu intro.
     */
    public static boolean firstLaunch;

    /**
     * While true, the home and race screens are not painted; this class only ever sets it to
     * false.
     */
    public static boolean paused;

    public static Graphics3D graphics3D;

    public static int width;
    public static int height;
    /**
     * Set on each entry to a race: the full screen, or 192/256 of its height unless
     * Settings.options[8] is set (height 320 gives 240).
     */
    public static int renderWidth;
    public static int renderHeight;

    /**
     * Amount flashAlpha falls per update. startFlash begins at 306, so a wipe lasts ceil(306 / 20)
     * = 16 updates.
     */
    public static final int FLASH_DECAY = 20;
    public static final int FLASH_BAR_COUNT = 10;
    /**
     * Each bar lags the one above it by 5 alpha units; startFlash and updateFlash use this same
     * value 5 as the stagger.
     */
    public static final int FLASH_BAR_STEP = 5;

    /**
     * An inverted wipe moves the bars the reverse way, closing over the screen. paintState also
     * keeps drawing the bars after flashAlpha reaches 0 while this is set, so the screen stays
     * covered until the next non-inverted wipe.
     */
    public static boolean flashInverted;
    /**
     * Set to height / 10 + 1 so the ten bars reach at least the full screen height; height 320
     * gives 33 and ten bars cover 330 rows.
     */
    public static int flashBarHeight;
    public static int flashColor;
    public static int flashEdgeColor;
    /**
     * Blend of flashColor and flashEdgeColor, driven by the top bar's level in updateFlash.
     */
    public static int flashBarColor;
    /**
     * One signed horizontal extent per bar. A negative value is drawn from the left edge and a
     * positive one from the right edge.
     */
    public static int[] flashOffsets = new int[10];
    /**
     * Counts updateState calls.
     */
    public static int flags;

    /**
     * currentState is the screen being updated and painted, and nextState is the one requested.
     * While they differ, updateState runs the transition branch instead of the screen's update.
     */
    public static int currentState;
    public static int nextState;
    /**
     * Wipe progress: starts at 306 in startFlash and falls by 20 per update. Zero means no wipe is
     * running, which is what lets a pending state change go ahead.
     */
    public static int flashAlpha;

    public static final int STATE_BOOT = 0;
    public static final int STATE_HOME = 1;
    public static final int STATE_RACE = 2;
    public static final int STATE_LOADING = 3;
    public static final int STATE_LOAD_LEVELS = 4;
    public static final int STATE_SPLASH = 5;
    public static final int STATE_EXIT = 6;

    /**
     * In the loading state, message is drawn centred once when messageDirty is set; both are then
     * cleared.
     */
    public static boolean messageDirty;
    public static String message;
    public static boolean showProgress;

    public static final int PROGRESS_WIDTH = 100;
    public static final int PROGRESS_HEIGHT = 6;
    public static final int PROGRESS_OFFSET = 0;
    public static final int PROGRESS_TRACK_COLOR = 11711154;
    public static final int PROGRESS_BORDER_COLOR = 11711154;

    /**
     * splashImages are loaded in the splash state and shown one at a time in the level-loading
     * state. splashIndex starts at -1 so the first image appears on the first update.
     * splashLastTime is the frame time at which the current image went up.
     */
    public static Sprite[] splashImages;
    public static int splashIndex;
    public static long splashLastTime;
    public static final int SPLASH_DELAY_MS = 2000;
    /**
     * Fill colour behind each splash image, indexed by splashIndex.
     */
    public static int[] splashBackgrounds = new int[]{
        16777215, 16777215, 16777215, 16777215
    };
    /**
     * Passed to MathUtils.matchSequence while the level-load splash is shown.
     */
    public static int[] splashRepeats = new int[]{1, 1, 2};

    /**
     * Target frame length in ms for the pacing in runLoop; a 15 ms frame is followed by a 25 ms
     * sleep.
     */
    public static final int FRAME_MS = 40;
    /**
     * frameDuration is the work time of the last loop pass. frameDelta is the time between this
     * frame's start and the previous one's, and is 0 on the first frame. updateTime is how long
     * updateState took.
     */
    public static long frameDuration;
    public static long frameStartTime;
    public static long frameDelta;
    public static long updateTime;
    public static long renderTime;
    /**
     * Debug counters shown on the overlay. debugMemory is reset in flushFrame; frameSteps and
     * debugCount are reset at the start of each updateState.
     */
    public static int debugMemory;
    public static int frameSteps;
    public static long debugA;
    public static long debugB;
    public static int debugCount;
    /**
     * Index into the level tables, or into the arena tables in arena mode, used when a race
     * starts.
     */
    public static int selectedLevel;

    /**
     * Loaded from /res/ into podModels at the same index, each scaled by 10.
     */
    public static final String[] podModelNames = new String[]{
        "pod2_TM.mbac", "pod1_TM.mbac", "pod4_TM.mbac", "pod3_TM.mbac"
    };

    /**
     * Loaded from /res/ into textures at the same index.
     */
    public static final String[] textureNames = new String[]{
        "unitex01.bmp", "unitex02.bmp", "unitex03.bmp", "unitex04.bmp",
        "shield.bmp", "damage.bmp"
    };

    public static final int[] podSoundSets = new int[]{95, 96, 97, 98};

    public static final float[] meshScales = new float[]{
        0.03F, 0.03F, 0.03F, 0.03F
    };

    /**
     * Each is opened through Resources and loaded with MESH_SCALE into meshes at the same index.
     */
    public static final String[] meshNames = new String[]{
        "mine02.m3g", "diamond05.m3g", "rocket03.m3g", "boostArrow05.m3g",
        "smallDebree01.m3g", "podDebree01.m3g", "podDebree02.m3g"
    };

    public static final float MESH_SCALE =  0.03F;

    public static float[] podStretch = new float[]{
        1.1F, 1.1F, 1.1F, 1.1F
    };

    public static float[] tmpFloats = new float[0];
    public static float[] podDamping = new float[]{
        0.92F, 0.92F, 0.92F, 0.92F
    };

    /**
     * Loaded from /res/ into shadowTextures at the same index.
     */
    public static final String[] shadowNames = new String[]{
        "shadow1.bmp", "shadow2.bmp", "shadow3.bmp", "shadow4.bmp"
    };

    public static Texture[] shadowTextures;

    public static Texture[] textures;

    public static MeshModel[] podModels;
    public static Mesh[] meshes;

    /**
     * Each file is read into levelData, levelNames, levelEnvironments and levelScores at the same
     * index; arena files fill the arena tables the same way.
     */
    public static final String[] levelFileNames = new String[]{
        "01level01.lvl", "01level02.lvl", "01level03.lvl", "01level04.lvl",
        "02level01.lvl", "02level02.lvl", "02level03.lvl", "02level04.lvl",
        "03level01.lvl", "03level02.lvl", "03level03.lvl", "03level04.lvl",
        "04level01.lvl", "04level02.lvl", "04level03.lvl", "04level04.lvl"
    };
    public static final String[] arenaFileNames = new String[]{
        "01arena01.lvl", "02arena01.lvl", "03arena01.lvl", "04arena01.lvl"
    };

    /**
     * Parallel tables sized from the file-name arrays, so index i in each belongs to file i.
     */
    public static byte[][] levelData = new byte[levelFileNames.length][];
    public static String[] levelNames = new String[levelFileNames.length];
    public static int[] levelEnvironments = new int[levelFileNames.length];
    public static float[] levelScores = new float[levelFileNames.length];
    public static byte[][] arenaData = new byte[arenaFileNames.length][];
    public static String[] arenaNames = new String[arenaFileNames.length];
    public static int[] arenaEnvironments = new int[arenaFileNames.length];
    public static float[] arenaScores = new float[arenaFileNames.length];

    public static final int[] envColorsA = new int[]{
        -14448, -7748, -2989231, -25999, -15724528
    };

    public static final int[] envColorsB = new int[]{
        -1739446, -4036023, -80033, -23976, -15724528
    };

    public static final int[] envColorsC = new int[]{
        -9152434, -5931154, -104115, -16299, -15724528
    };

    public static final int[] envColorsD = new int[]{
        -5337501, -2119563, -2102954, -7425987, -15724528
    };

    public static final int[][] trackSetups = new int[][]{
        envColorsA, envColorsB, envColorsC, envColorsD
    };

    public static final int[] bgOffsetY = new int[]{
        10302758, 12281403, 3286304, 10843978
    };

    public static final int[] bgOffsetX = new int[]{
        8899580, 4097155, 5575427, 7006934
    };

    public static final int[] envHighlightColors = new int[]{
        14197097, 12281403, 3286304, 10843978
    };

    public static final int[] sceneIds = new int[]{
        16777215, 16777215, 16777215, 16777215
    };

    public static final int[] bgColors = new int[]{
        9713196, 8017717, 5322312, 3298126
    };

    public static final int[] lineColors = new int[]{
        14906214, 12882788, 8939389, 4428422
    };

    public static final int[] pulseColorA = new int[]{
        6758939, 5125662, 3481646, 1716526
    };

    public static final int[] pulseColorB = new int[]{
        6518903, 1596979, 2763306, 10041600
    };

    public static final int[][][] racerSetup = new int[][][]{
        {{0, 1, 2, 15, 0, 0}, {1, 3, 10, 4, 1, 1}, {0, 3, 13, 4, 0, 0}},
        {{0, 0, 0, 0, 2, 0}, {1, 2, 6, 15, 2, 1}, {0, 1, 11, 3, 3, 0}},
        {{2, 1, 15, 10, 4, 1}, {1, 1, 13, 10, 4, 0}, {0, 2, 3, 6, 3, 1}},
        {{3, 3, 11, 0, 5, 0}, {3, 1, 4, 9, 4, 1}, {2, 3, 15, 9, 5, 1}}
    };

    public static final int[] trackWidths = new int[]{
        256, 288, 320, 352
    };

    public static final int[] envScales = new int[]{
        256, 256, 256, 224
    };

    public static final int[] envHeights = new int[]{
        256, 160, 256, 320
    };

    /**
     * Advanced by gameTimeStep on every loop pass, whatever the real elapsed time; ten passes at
     * the step of 50 add 500.
     */
    public static long gameTime;

    public static long gameTimeStep;

    public static final long MIN_TIME_STEP = 20L;

    /**
     * GameCanvas(false) keeps key events flowing to keyPressed and keyReleased. The step of 50 set
     * here is what runLoop adds to gameTime on each pass.
     */
    public GameView() {
        super(false);
        setFullScreenMode(true);
        instance = this;
        paused = false;
        firstLaunch = true;
        gameTime = 0L;
        gameTimeStep = 50L;
    }

    /**
     * Prepares the static mesh data. runLoop later overrides both states with STATE_SPLASH.
     */
    public boolean prepare(){
        Mesh.prepareStatic();

        currentState = 0;
        nextState = 0;
        return true;
    }

    /**
     * Tears down in order: screens first, then pod models, textures, shadow textures, static mesh
     * data, sound, font sprites and graphics. The null checks let it run even if level loading
     * never finished.
     */
    public void release(){
        Menu.reset();
        RaceScreen.unloadRace();
        if(podModels != null){
            for(int i = 0; i < podModels.length; i++){
                if(podModels[i] != null){
                    podModels[i].release();
                }
                podModels[i] = null;
            }
            podModels = null;
        }
        if(textures != null){
            for(int i = 0; i < textures.length; i++){
                if(textures[i] != null){
                    textures[i].dispose();
                    textures[i] = null;
                }
            }
            textures = null;
        }
        if(shadowTextures != null){
            for(int i = 0; i < shadowTextures.length; i++){
                if(shadowTextures[i] != null){
                    shadowTextures[i].dispose();
                    shadowTextures[i] = null;
                }
            }
            shadowTextures = null;
        }
        Mesh.releaseStatic();
        SoundManager.stopAll();
        SoundManager.shutdown();
        MathUtils.releaseFontSprites();
        graphics3D = null;
        graphics = null;
    }

    /**
     * Blocks until the state reaches STATE_EXIT, then releases resources. Any exception on the way
     * is reported through Main.showError and the method still returns true.
     */
    public boolean runLoop() {
        boolean firstFrame = true;

        try {
            try {
                Thread.sleep(200L);
            } catch (Exception ex) {
            }
            graphics = getGraphics();
            width = getWidth();
            height = getHeight();
            graphics3D = new Graphics3D();

            // Must follow getHeight, since the wipe bar height is derived from height.
            updateLayout();
            soundManager = new SoundManager();
            // currentState equals nextState here, so the first update runs the splash branch
            // straight away without a wipe.
            currentState = STATE_SPLASH;
            nextState = STATE_SPLASH;
            Menu.init();
            shown = false;

        
            do {
                // Computes the frame gap by negating the previous start and then adding the new
                // one: a start of 1000 followed by 1040 gives -1000 + 1040 = 40. On the first
                // frame there is no previous start, so 0 is used instead.
                frameDelta = -frameStartTime;
                frameStartTime = System.currentTimeMillis();
                if (!firstFrame) {
                    frameDelta += frameStartTime;
                } else {
                    frameDelta = 0L;
                    firstFrame = false;
                }
                // Only a change from shown to hidden pauses the game and stops the sound; becoming
                // visible just sets the flag. The check therefore acts once per hide.
                if (isShown() || !shown) {
                    if (isShown() && !shown) {
                        shown = true;
                    }
                } else {
                    shown = false;
                    pause();
                    SoundManager.stopCurrent();
                }
                MathUtils.updateKeyState();
                SoundManager.updateFade();
                gameTime += gameTimeStep;
                // Starting at minus the current time and adding the time afterwards leaves the
                // duration of updateState.
                updateTime = -System.currentTimeMillis();
                updateState();
                updateTime += System.currentTimeMillis();
                flushFrame();
                frameDuration = System.currentTimeMillis() - frameStartTime;
                // Frames are paced only while the race intro is not done. With Settings.options[4]
                // set, the loop always sleeps 5 ms plus whatever is left of the 40 ms frame: a 30
                // ms frame sleeps 15 ms and a 50 ms frame sleeps 5 ms. Otherwise it sleeps only
                // the remainder, and not at all at 40 ms or more.
                if (!RaceScreen.introDone) {
                    if (Settings.options[4]) {
                        long sleepMs = FRAME_MS - frameDuration;
                        if (sleepMs < 0) {
                            sleepMs = 0;
                        }
                        try {
                            Thread.sleep(5L + sleepMs);
                        } catch (Exception ex) {
                        }
                    } else if (frameDuration < FRAME_MS) {
                        try {
                            Thread.sleep(FRAME_MS - frameDuration);
                        } catch (Exception ex) {
                        }
                    }
                }
            } while (currentState != STATE_EXIT);

                release();
        } catch (Exception ex){
            Main.showError("destroy: " +  ex.toString() );
        }
        return true;
    }

    /**
     * Only records the request; updateState makes the switch once the closing wipe has run. The
     * exit request passes the colour pair the other way round from every other state.
     */
    public static void setState(int state) {
        nextState = state;
        if (nextState == STATE_EXIT) {
            startFlash(true, 0xFFFFFF, 0);
        } else {
            startFlash(true, 0, 0xFFFFFF);
        }
    }

    /**
     * Three paths. A settled screen (or the loading state) runs its own update. A pending change
     * waits for the wipe to reach 0, except a change to STATE_LOAD_LEVELS, which goes ahead at
     * once. The wipe then advances on every call.
     */
    public static void updateState() {
        flags++;
        frameSteps = 0;
        debugCount = 0;
        if (currentState == nextState || currentState == STATE_LOADING) {
            switch (currentState) {
                case STATE_HOME:
                    Menu.update();
                    break;
                case STATE_RACE:
                    RaceScreen.updateFrame();
                    break;
                case STATE_LOAD_LEVELS:
                    // Key-sequence matching is enabled while the splashes are up; a match skips
                    // the remaining images and starts loading at once.
                    MathUtils.sequenceEnabled = true;
                    boolean loaded = MathUtils.matchSequence(splashRepeats);
                    // Advances when 2000 ms have passed since the last image, on the first call
                    // (index -1 becomes 0), or on a sequence match.
                    if (frameStartTime - splashLastTime >= SPLASH_DELAY_MS || splashIndex < 0 || loaded) {
                        splashLastTime = frameStartTime;
                        splashIndex++;
                        // After the last image, or on a match, all game data is loaded within this
                        // single update.
                        if (splashIndex >= splashImages.length || loaded) {
                            MathUtils.sequenceEnabled = false;

                            Resources.releaseSprites(splashImages);
                            splashImages = null;
                            // Progress total is 1 + 16 levels + 4 arenas + 4 pod models + 7 meshes
                            // = 32 steps.
                            Resources.beginLoading(1 + levelFileNames.length + arenaFileNames.length + podModelNames.length + meshNames.length, true, false, null);
                            podModels = new MeshModel[podModelNames.length];
                            for (int i = 0; i < podModelNames.length; i++) {
                                podModels[i] = MeshModel.load("/res/" + podModelNames[i]);
                                podModels[i].setScale(10.0F);
                            }

                            // A failing texture ends the loop quietly; the entries after it stay
                            // null.
                            try {
                                textures = new Texture[textureNames.length];
                                for (int i = 0; i < textureNames.length; i++) {
                                    textures[i] = new Texture("/res/" + textureNames[i], true);
                                }
                            } catch (Exception ex) {
                            }

                            try {
                                shadowTextures = new Texture[shadowNames.length];
                                for (int i = 0; i < shadowNames.length; i++) {
                                    shadowTextures[i] = new Texture("/res/" + shadowNames[i], true);
                                }
                            } catch (Exception ex) {
                                System.out.println("textureShadow exception: " + ex.toString());
                            }
                            meshes = new Mesh[meshNames.length];
                            for (int i = 0; i < meshNames.length; i++) {
                                DataInputStream stream = Resources.openResource(meshNames[i]);
                                meshes[i] = Mesh.load(stream, MESH_SCALE);
                                Resources.closeResource(stream);
                            }
                            // The ranking values are reset here and then counted up per
                            // environment as each level's trailer is read.
                            for (int i = 0; i < RankingState.values.length; i++) {
                                RankingState.values[i] = 0;
                            }
                            // One 32-byte buffer is reused for the fixed-size name field of every
                            // level and arena file.
                            byte[] nameBuffer = new byte[32];
                            for (int i = 0; i < levelFileNames.length; i++) {
                                Resources.updateProgress(0, false);
                                try {
                                    DataInputStream stream = Resources.openResource(levelFileNames[i]);
                                    // The file starts with a record count. Each record takes 8 * 4
                                    // = 32 bytes, and the stored array keeps the 2-byte count in
                                    // front, so a count of 100 gives 3202 bytes.
                                    short headerShort = stream.readShort();
                                    int dataLength = headerShort * 8 * 4 + 2;
                                    levelData[i] = new byte[dataLength];

                                    // the record count is kept big-endian in front of the records
                                    levelData[i][0] = (byte) ((headerShort & 0xFF00) >> 8);
                                    levelData[i][1] = (byte) (headerShort & 0xFF);

                                    // Copies the records after the two count bytes straight from
                                    // the stream.
                                    for (int k = 2; k < dataLength; k++) {
                                        levelData[i][k] = stream.readByte();
                                    }

                                    // After the records comes a trailer: a 32-byte zero-terminated
                                    // name, an int environment and a float score. If reading it
                                    // fails, a default name and environment are used instead.
                                    try {
                                        int nameLength = 0;
                                        // All 32 bytes are read so the stream stays aligned for
                                        // the environment. nameLength becomes the index of the
                                        // first zero byte at position 1 or later; with no such
                                        // byte it stays 0 and the name is empty.
                                        for (int j = 0; j < nameBuffer.length; j++) {
                                            nameBuffer[j] = stream.readByte();
                                            if (nameBuffer[j] == 0 && nameLength == 0) {
                                                nameLength = j;
                                            }
                                        }
                                        levelNames[i] = new String(nameBuffer, 0, nameLength);
                                        levelEnvironments[i] = stream.readInt();
                                        levelScores[i] = stream.readFloat();
                                        // Only environments within the ranking table are counted.
                                        if (levelEnvironments[i] < RankingState.values.length) {
                                            RankingState.values[levelEnvironments[i]]++;
                                        }
                                    } catch (Exception ex) {
                                        // The fallback environment cycles by file index (level 6
                                        // gives 2); the score keeps whatever value it already had.
                                        levelNames[i] = new String("Noname " + i);
                                        levelEnvironments[i] = i & 3;
                                        System.out.println("no name or no environment defined!");
                                    }
                                    Resources.closeResource(stream);
                                } catch (Exception ex) {
                                    Main.showError("Load level exception: " + ex.toString());
                                }
                                // The progress step advances for every file, whether it loaded or
                                // not.
                                Resources.incrementStep();
                            }
                            // Arena files use the same layout as level files but are not counted
                            // in the ranking values.
                            for (int i = 0; i < arenaFileNames.length; i++) {
                                Resources.updateProgress(0, false);
                                try {
                                    DataInputStream stream = Resources.openResource(arenaFileNames[i]);
                                    short headerShort = stream.readShort();
                                    int dataLength = headerShort * 8 * 4 + 2;
                                    arenaData[i] = new byte[dataLength];
                                    arenaData[i][0] = (byte) ((headerShort & 0xFF00) >> 8);
                                    arenaData[i][1] = (byte) (headerShort & 0xFF);
                                    for (int k = 2; k < dataLength; k++) {
                                        arenaData[i][k] = stream.readByte();
                                    }

                                    try {
                                        int nameLength = 0;
                                        for (int j = 0; j < nameBuffer.length; j++) {
                                            nameBuffer[j] = stream.readByte();
                                            if (nameBuffer[j] == 0 && nameLength == 0) {
                                                nameLength = j;
                                            }
                                        }
                                        arenaNames[i] = new String(nameBuffer, 0, nameLength);
                                        arenaEnvironments[i] = stream.readInt();
                                        arenaScores[i] = stream.readFloat();
                                    } catch (Exception ex) {
                                        arenaNames[i] = new String("Noname " + i);
                                        arenaEnvironments[i] = i & 3;
                                        System.out.println("no name or no environment defined!");
                                    }
                                    Resources.closeResource(stream);
                                } catch (Exception ex) {
                                    Main.showError("Load level exception: " + ex.toString());
                                }
                                Resources.incrementStep();
                            }
                            MathUtils.fontSprites = Resources.loadSprites("fonts.dat", Resources.fontNames);
                            Resources.endLoading();
                            // The change to home waits for this wipe to finish, so the menu
                            // appears only after the bars have closed.
                            setState(STATE_HOME);
                        }
                    }
                    break;
                case STATE_SPLASH:
                    // Paints the white splash screen before the blocking loads below.
                    flushFrame();
                    Resources.resetStrings();
                    Resources.beginLoading(4, false, true, null);
                    if (!Settings.hasSave()) {
                        Settings.createSave();
                    }

                    // If Settings.values[10] is not -1, strings and key names are loaded for it
                    // and the menu starts hidden. Otherwise one progress step is skipped and the
                    // menu starts visible.
                    if (Settings.values[10] != -1) {
                        Resources.loadStrings(Settings.values[10]);
                        MathUtils.loadKeyNames();
                        Menu.menuVisible = false;
                    } else {
                        Resources.incrementStep();
                        Menu.menuVisible = true;
                    }
                    if (!Settings.hasSettings()) {
                        Settings.saveSettings();
                    }
                    // Loads the four settings groups 0 to 3.
                    for (int i = 0; i < 4; i++) {
                        Settings.loadGroup(i);
                    }
                    MathUtils.loadWatchedKeys();
                    RankingState.textIndex = Settings.values[11];
                    splashImages = Resources.loadSprites("splash.dat", Resources.splashNames);
                    Resources.endLoading();
                    // A change to STATE_LOAD_LEVELS does not wait for the wipe, so it happens on
                    // the next update. The index of -1 makes the first splash image show at once.
                    setState(STATE_LOAD_LEVELS);
                    splashIndex = -1;
                    break;
                default:
                    break;
            }
        } else if (nextState == STATE_LOAD_LEVELS || flashAlpha == 0) {
            MathUtils.delay(500);
            if (currentState == STATE_RACE) {
                RaceScreen.unloadRace();
            }
            if (currentState == STATE_HOME) {
                Menu.reset();
            }
            if (nextState == STATE_RACE) {
                MathUtils.repeatEnabled = false;
                renderWidth = width;
                if (Settings.options[8]) {
                    renderHeight = height;
                } else {
                    renderHeight = (height * 192) >> 8;
                }
                if (seeded) {
                    // The frame time divided by 16, taken modulo the level count, picks the level:
                    // 1000 gives 62 % 16 = 14. Math.abs keeps the index non-negative. The stage
                    // comes from that level's environment.
                    RankingState.raceIndex = Math.abs((int) ((frameStartTime >> 4) % levelData.length));
                    RankingState.stageIndex = levelEnvironments[RankingState.raceIndex];
                    RaceScreen.seedAndStart(true);
                } else if (Menu.mode != RaceScreen.MODE_ARENA) {
                    RankingState.raceIndex = selectedLevel;
                    RankingState.musicIndex = selectedLevel & 3;
                    RankingState.stageIndex = levelEnvironments[selectedLevel];
                    RaceScreen.seedAndStart(false);
                } else {
                    RankingState.raceIndex = selectedLevel;
                    RankingState.musicIndex = selectedLevel & 3;
                    RankingState.stageIndex = arenaEnvironments[selectedLevel];
                    RaceScreen.loadRace(false, arenaData[selectedLevel], arenaNames[selectedLevel]);
                }
            } else if (nextState == STATE_HOME) {
                MathUtils.repeatEnabled = true;
                Menu.enter();
                if (RaceScreen.newBestFlag) {
                    Menu.show(9);
                    RaceScreen.newBestFlag = false;
                } else if (firstLaunch) {
                    Menu.introSpeed = 1;
                    Menu.introSpeedB = 1;
                    Menu.introFlag = true;
                    Menu.show(13);
                    firstLaunch = false;

                } else {
                    Menu.resume();
                }
            }
            currentState = nextState;
            MathUtils.delay(500);
            // Exiting opens no wipe; runLoop ends on this state.
            if (currentState != STATE_EXIT) {
                startFlash(false, 0xFFFFFF, 0);
            }
        }
        updateFlash();
    }

    /**
     * Called once per loop pass and also from loading code. It repeats the hide check and paints
     * only once runLoop has set graphics.
     */
    public static void flushFrame() {
        debugMemory = 0;
        if (instance != null) {
            if (instance.isShown() || !shown) {
                if (instance.isShown() && !shown) {
                    shown = true;
                }
            } else {
                shown = false;
                pause();
                SoundManager.stopCurrent();
            }
            if (graphics != null) {
                instance.paintState(graphics);
                instance.flushGraphics();
            }
        }
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
    }

    public void paintState(Graphics g) {
        g.setClip(0, 0, width, height);
        switch (currentState) {
            case STATE_HOME:
                if (!paused) {
                    Menu.paint(g);
                }
                break;
            case STATE_RACE:
                if (!paused) {
                    RaceScreen.paint(g);
                }
                break;
            case STATE_LOADING:
                if (messageDirty) {
                    messageDirty = false;
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, width, height);
                    if (message != null) {
                        Font font = MathUtils.getFont(0);
                        int textWidth = font.stringWidth(message);
                        int textHeight = font.getHeight();
                        g.setFont(font);
                        g.setColor(0);
                        g.drawString(message, (width - textWidth) >> 1, (height - textHeight) >> 1, 20);
                        message = null;
                    }
                }
                // Progress is fixed point with 256 as full. unit is 256 / total, and
                // progressTarget (out of 256) is the share of the current step. With 32 steps,
                // unit is 8; 10 steps done plus a target of 128 gives 80 + 4 = 84, which is 84 *
                // 100 >> 8 = 32 pixels of the 100-pixel bar. The cap at 256 keeps the fill inside
                // the bar.
                if (Resources.progressTotal > 0 && showProgress) {
                    int unit = 256 / Resources.progressTotal;
                    int doneWidth = unit * Resources.stepCount;
                    int partWidth = (unit * Resources.progressTarget) >> 8;
                    int barX = (width - 100) >> 1;
                    int barY = height - 29;
                    int fill = doneWidth + partWidth;
                    if (fill > 256) {
                        fill = 256;
                    }
                    g.setColor(11711154);
                    g.fillRect(barX, barY, 100, 6);
                    g.setColor(0);
                    g.fillRect(barX, barY, (fill * 100) >> 8, 6);
                    g.setColor(11711154);
                    g.drawRect(barX, barY, 100, 6);
                    // Each loaded text is drawn once under the previous one; barOffset moves down
                    // by the text height plus 2.
                    if (Resources.loadedData != null) {
                        int textX = (width - MathUtils.textWidth(Resources.loadedData)) >> 1;
                        MathUtils.drawText(g, Resources.loadedData, textX, Resources.barOffset);
                        Resources.barOffset += MathUtils.textHeight(Resources.loadedData) + 2;
                        Resources.loadedData = null;
                    }
                }
                break;
            case STATE_LOAD_LEVELS:
                // Bounds-checked because splashIndex is -1 before the first image and past the end
                // once loading starts.
                if (splashImages != null && splashIndex >= 0 && splashIndex < splashImages.length) {
                    g.setColor(splashBackgrounds[splashIndex]);
                    g.fillRect(0, 0, width, height);
                    splashImages[splashIndex].setPosition((width - splashImages[splashIndex].getWidth()) >> 1, (height - splashImages[splashIndex].getHeight()) >> 1);
                    splashImages[splashIndex].drawAlways(g);
                }
                break;
            case STATE_SPLASH:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, width, height);
                break;
        }
        // An inverted wipe keeps its bars drawn after flashAlpha hits 0, so the screen stays
        // covered while the next state is prepared.
        if ((flashAlpha > 0 || flashInverted) && currentState != STATE_LOADING) {
            paintFlashBars(g);
        }
        if (Settings.options[6] && showDebug) {
            Font dbgFont = Font.getFont(64, 0, 8);
            g.setFont(dbgFont);
            int lineY = 0;
            g.setColor(0xFFFFFF);
            g.drawString("U: " + updateTime + "ms (" + debugA + " - " + debugB + " - " + debugCount + ")", 0, lineY, 20);
            lineY += dbgFont.getHeight();
            g.drawString("R: " + renderTime + "ms", 0, lineY, 20);
            lineY += dbgFont.getHeight();
            g.drawString("M: " + debugMemory, 0, lineY, 20);
            lineY += dbgFont.getHeight();
            g.drawString("numVisible: " + SceneRenderer.visibleTotal, 0, lineY, 20);
        }
    }

    /**
     * Bar i covers rows i * flashBarHeight onward. A negative offset fills that width from the
     * left edge, and a positive one fills it from the right edge.
     */
    private static void paintFlashBars(Graphics g) {
        int y = 0;
        g.setColor(flashBarColor);
        for (int i = 0; i < flashOffsets.length; i++) {
            if (flashOffsets[i] < 0) {
                g.fillRect(0, y, -flashOffsets[i], flashBarHeight);
            } else {
                g.fillRect(width - flashOffsets[i], y, flashOffsets[i], flashBarHeight);
            }
            y += flashBarHeight;
        }
    }

    /**
     * 256 plus 10 bars times 5 gives 306, so even the last bar, lagging by 45, starts at the full
     * level of 256.
     */
    private static void startFlash(boolean inverted, int colorA, int colorB) {
        flashInverted = inverted;
        flashAlpha = 256 + flashOffsets.length * 5;
        flashColor = colorA;
        flashEdgeColor = colorB;
    }

    public static boolean isFlashing() {
        return flashAlpha > 0;
    }

    /**
     * Each bar's level is flashAlpha minus 5 per bar index, clamped to 0..256: at alpha 206, bar 0
     * is at 206 and bar 3 at 191. Inverted wipes use 256 minus the level. The eased level scaled
     * to the width gives the offset, alternating left (even bars) and right (odd bars). The
     * offsets stop changing once alpha is 0.
     */
    private static void updateFlash() {
        if (flashAlpha > 0) {
            flashAlpha -= FLASH_DECAY;
            if (flashAlpha < 0) {
                flashAlpha = 0;
            }
            for (int i = 0; i < flashOffsets.length; i++) {
                boolean negative = (i & 1) == 0;
                int level = flashAlpha - i * 5;
                if (level > 256) {
                    level = 256;
                }
                if (level < 0) {
                    level = 0;
                }
                if (i == 0) {
                    flashBarColor = MathUtils.blendColor(flashColor, flashEdgeColor, level);
                }
                if (flashInverted) {
                    level = 256 - level;
                }
                int offset = (MathUtils.easeInOut(level) * width) >> 8;
                if (negative) {
                    flashOffsets[i] = -offset;
                } else {
                    flashOffsets[i] = offset;
                }
            }
        }
    }

    private static void updateLayout() {
        flashBarHeight = (height / 10) + 1;
    }

    /**
     * Keys are always reset. The race is paused only if it is current or pending and
     * RankingState.dirty is false.
     */
    public static void pause() {
        MathUtils.resetKeyState();
        if ((currentState == STATE_RACE || nextState == STATE_RACE) && (!RankingState.dirty)) {
            RaceScreen.setPaused(true);
        }
    }

    public static long getGameTime() {
        return gameTime;
    }

    @Override
    public void keyPressed(int keyCode) {
        MathUtils.onKeyDown(keyCode);
    }

    @Override
    public void keyReleased(int keyCode) {
        MathUtils.onKeyUp(keyCode);
    }
    
    /**
     * Called when the canvas stops being shown; pauses the same way as a lost-visibility check.
     */
    public void hideNotify() {
        pause();
    }
}
