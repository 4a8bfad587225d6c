/*
 * Runs one race from loading to teardown, using only static fields and static methods. loadRace
 * builds the track, the karts in entity slots 0 to 3, and pooled projectiles in the slots after
 * them, all in one entities array; unloadRace releases them. Each frame, updateFrame handles
 * pause, pairwise collisions, the camera, standings, item spawns and the mode's clock, then
 * updateTimer and updateRanking advance the pre-race sweep, the countdown and the racing state.
 * paint draws the scene, letterbox, HUD, messages, results and pause panel from those same fields.
 * Game modes are bit sets, and tests such as gameMode & 0x20 decide which parts run, so loadRace
 * must run before updateFrame or paint.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class RaceScreen {
    public static int lapStage;

    public static int collisionCount;

    public static int selectedIndex;

    public static int playerCount;

    public static int roadColor, boostMeterColor, trimColor, grassColor;

    public static final int VIEW_SIZE = 32;

    public static final int TILE_COUNT = 8;

    /**
     * True while the start message panel takes input. startNote supplies its value and
     * updateMessage sets it false once no unseen note is left; setState(1) and setPaused both
     * refuse while it is set.
     */
    public static boolean messageOpen;

    /**
     * Fade of the start message panel, from 0 to 256 in steps of 32 per frame, so opening or
     * closing takes 8 frames. The countdown state cannot begin until it is back at 0.
     */
    public static int messageAlpha;

    /**
     * Full height in pixels that paintMessage grows the panel toward. startNote sets it to
     * messageWidth for long text, or to the text height plus 37 pixels of title area and margin.
     */
    public static int messageY;

    /**
     * Holds 160/256 of the screen height, which startNote uses as the tallest the message panel
     * may get; for example a 208-pixel-tall screen gives 130.
     */
    public static int messageWidth;

    /**
     * Pixels the message body is scrolled up. updateMessage keeps it within 0..messageScrollMax,
     * in steps of 4 while a scroll key is held.
     */
    public static int messageScroll;

    /**
     * Scroll range of the message body. It is 0 when the text fits, which also keeps updateMessage
     * from scrolling and paintMessage from drawing arrows.
     */
    public static int messageScrollMax;

    /**
     * Measured height of messageBody, compared against messageTextBottom to decide whether it
     * scrolls.
     */
    public static int messageHeight;

    /**
     * Height of the visible text area: messageWidth minus 24 and 13 pixels for the title area and
     * bottom margin. Taller text scrolls.
     */
    public static int messageTextBottom;

    /**
     * While set, updateFrame only fades the pause panel and reads menu input, then returns before
     * any simulation.
     */
    public static boolean paused;

    /**
     * Pause panel fade, 0..256 in steps of 32. Menu keys count only at 256, and the race clock
     * restarts when it falls back to 0 after unpausing.
     */
    public static int pauseFade;

    /**
     * Highlighted pause item, clamped to 0 or 1 by handleMenuInput.
     */
    public static int pauseSelection;

    /**
     * Frame counter for the pulsing highlight in paintPause; only its low 5 bits are read.
     */
    public static int flashTick;

    public static final float FOV_RAD = 0.2455F;

    public static int fovFixed = MathUtils.toFixed(FOV_RAD);

    public static final int PLAYER_COUNT = 4;

    public static final int TRACK_SEGMENTS = 41;

    public static final int MAX_LANES = 8;

    public static final int SLOT_X_COUNT = 4;

    public static final int PLAYER_SLOTS = 4;

    public static final int HUD_ICON_COUNT = 4;

    public static final int GHOST_TIME_MAX = 10;

    public static final int SPRITE_SLOTS = 8;

    public static final int RESULT_ROWS = 4;

    public static final int TEXT_LINES = 8;

    public static final int PANEL_WIDTH = 170;

    public static final int PANEL_HEIGHT = 40;

    public static final int HEADER_HEIGHT = 40;

    public static final int FADE_FRAMES = 60;

    public static final int HALF_SECOND_TICKS = 30;

    /**
     * Installed as MathUtils.tabStops by loadRace and cleared in unloadRace, so it applies only
     * while a race is loaded.
     */
    public static final int CAMERA_FOCUS_STEPS[] = { 0, 15, 80 };

    public static final int STATE_IDLE = 128;

    public static final int MODE_ZERO = 0;

    public static final int MODE_ONE = 1;

    /**
     * The states used by setState and updateRanking are 0 (pre-race camera sweep and message), 1
     * (countdown), STATE_RACING and STATE_FINISH. loadRace first sets gameState to -1 so that
     * setState(0) gets past its same-state check.
     */
    public static final int STATE_RACING = 130;

    /**
     * Entered when the player finishes or a timed mode runs out. The camera switches to
     * chaseCamera, playerCarIsMain is cleared and paint overlays the results.
     */
    public static final int STATE_FINISH = 131;

    public static final int FLAG_16 = 16;

    public static final int FLAG_32 = 32;

    public static final int FLAG_64 = 64;

    public static final int FLAG_128 = 128;

    public static final int FLAG_256 = 256;

    public static final int FLAG_512 = 512;

    public static final int FLAG_1024 = 1024;

    /**
     * Mode values are tested as bit sets. 0x400 is set only for the two lap-race modes. 0x200
     * covers arena and time attack, and 0x100 time attack and tutorial (no rivals). 0x20 covers
     * tutorial, demo and both benchmarks (no player kart), 0x40 both benchmarks, 0x80 only the 2D
     * benchmark, and 0x10 demo and the benchmarks.
     */
    public static final int MODE_SINGLE_RACE = 1024;

    /**
     * Differs from MODE_SINGLE_RACE only in bit 0. Championship-only paths such as the lane pin,
     * level counting and the pause wording compare gameMode for equality.
     */
    public static final int MODE_CHAMPIONSHIP = 1025;

    /**
     * Value 0x202. Its 0x200 bit gives it the three-item rows at random segments, and the equality
     * tests give it the 120-second bonus rules and rival markers.
     */
    public static final int MODE_ARENA = 514;

    /**
     * Value 0x303, with the 0x100 bit (no rivals) and the 0x200 bit (random-segment items).
     */
    public static final int MODE_TIME_ATTACK = 771;

    /**
     * Value 0x124. The 0x20 bit gives an idle kart in slot 0, and the 0x100 bit leaves slots 1..3
     * empty.
     */
    public static final int MODE_TUTORIAL = 292;

    /**
     * Value 0x30. The 0x20 bit means no player kart, and the 0x10 bit skips the countdown.
     */
    public static final int MODE_DEMO = 48;

    /**
     * Value 0x70. The 0x40 bit adds the timed benchmark and its score.
     */
    public static final int MODE_BENCHMARK = 112;

    /**
     * Value 0xF0. Adds the 0x80 bit, so paint skips the 3D scene and draws a progress percentage
     * instead.
     */
    public static final int MODE_BENCHMARK_2D = 240;

    /**
     * When set, updateFrame calls countActive only for kind 2 entities. Tutorial step 0 sets it,
     * step 6 clears it, and loadRace clears it.
     */
    public static boolean cameraLocked;

    /**
     * Mode bit set for the current race, fixed in loadRace from Menu.selectedMode, the benchmark
     * options or MODE_DEMO.
     */
    public static int gameMode;

    /**
     * One of 0, 1, STATE_RACING or STATE_FINISH. It is changed through setState, apart from the -1
     * reset in loadRace.
     */
    public static int gameState;

    /**
     * When set, updateFrame boosts the racer ranked just after RankingState.zeroIndex whenever
     * rivalAssistTimer runs out. loadRace turns it off in arena and on stages 0 and 1.
     */
    public static boolean rivalAssist;

    /**
     * Frames until the next assisted boost. It starts at 200 and is reloaded to 100..227 after
     * each boost.
     */
    public static int rivalAssistTimer;

    /**
     * Frame countdown for the pre-race states: 120 for the sweep, then 10 before each countdown
     * step.
     */
    public static int stateTimer;

    /**
     * Countdown numbers still to show. It starts at 3, and the race starts when it drops below 0.
     */
    public static int countdownLeft;

    /**
     * Progress of the pre-race sweep, rising by 1/120 per frame to 1. In the tutorial it keeps
     * rising by 0.02 per frame while racing and serves as the CHASE_C orbit angle in radians.
     */
    public static float trackAngle;

    /**
     * True until the end of the first updateFrame. updateCamera snaps instead of easing on that
     * frame, and the arena end time is fixed then.
     */
    public static boolean firstFrame;

    /**
     * Start meter for 0x400 modes, 0..256. During the countdown it gains 24 per frame while key 2
     * is held and loses 12 otherwise; setState(STATE_RACING) checks it.
     */
    public static int inputAccel;

    /**
     * Start lanes drawn by seedAndStart, with -1 marking a free entry. loadRace turns entry n into
     * an offset of 8 units times its value in ai[2], and its parity picks the placeAt side.
     */
    public static int laneOrder[] = new int[4];

    public static Track raceSettings;

    /**
     * Start heading from MathUtils.segmentAngle(0), in degrees, because updateFrame converts it
     * with pi/180. Every kart is created with it.
     */
    public static float cameraYaw;

    /**
     * Holds a 64-bit segment mask that updateFrame rebuilds: bit n set means segment n is near the
     * player. spawnCrashSparks spawns debris only for karts whose laneMask shares a bit with it.
     */
    public static long lapStartTime;

    /**
     * Eight instances of GameView.meshes[1], created hidden and paired one-to-one with the diamond
     * projectiles.
     */
    public static Mesh diamondMeshes[];

    /**
     * Four instances of GameView.meshes[0], one per mine projectile.
     */
    public static Mesh mineMeshes[];

    /**
     * Four instances of GameView.meshes[2], one per rocket projectile.
     */
    public static Mesh rocketMeshes[];

    /**
     * Four instances of GameView.meshes[3], one per boost arrow projectile.
     */
    public static Mesh arrowMeshes[];

    /**
     * Ten instances of GameView.meshes[4], one per debris projectile.
     */
    public static Mesh debrisMeshes[];

    /**
     * Eight instances alternating between meshes 5 and 6, one per pod debris projectile.
     */
    public static Mesh podDebrisMeshes[];

    /**
     * Loaded from /res/gate02.mbac and carried by the one projectile after the pools. unloadRace
     * releases it on its own, apart from the mesh arrays.
     */
    public static MeshModel gateModel;

    /**
     * First entity slot of each pool. With the build order in loadRace: mines 4..7, diamonds
     * 8..15, rockets 16..19, arrows 20..23, debris 24..33, pod debris 34..41, the gate at 42, and
     * slots 43 and 44 left null.
     */
    public static int diamondStart;

    public static int mineStart;

    public static int rocketStart;

    public static int debrisStart;

    public static int podDebrisStart;

    public static int fadeLevel;

    public static int hintColor;

    /**
     * Camera created in loadRace and handed to SceneRenderer; updateFrame changes its distance
     * through setFov.
     */
    public static Camera camera;

    /**
     * Distance passed to camera.setFov. It eases 5% of the way per frame toward cameraDistTarget,
     * and both start at 60.
     */
    public static float cameraDist;

    public static float cameraDistTarget;

    /**
     * Eye position in 16.16 fixed point, where 65536 is one unit. updateCamera or chaseCamera sets
     * it, then the shake offset is added each frame.
     */
    public static int cameraPos[] = { 1000, 1000, 0 };

    /**
     * Look-at point in 16.16 fixed point. Its smoothing moves it faster than the eye: 80% of the
     * gap per frame against 40%.
     */
    public static int cameraTarget[] = { -1000, -1000, 0 };

    public static int cameraOffset[] = { 500, 500, 0 };

    /**
     * Random offset added to cameraPos while shakeTime runs; zeroed when it ends.
     */
    public static int cameraShake[] = { 0, 0, 0 };

    /**
     * Frames of shake left. spawnCrashSparks sets 32, and the offset amplitude shrinks with the
     * count.
     */
    public static int shakeTime;

    /**
     * Angle passed as the last argument to MathUtils.lookAt. It moves 30% of the gap per frame
     * toward camTiltTarget and snaps once within 1.0.
     */
    public static float camTiltCur;

    /**
     * Tilt goal: 180 during a setFlash(true) flash, 0 once camFlashTime runs out or
     * resetCameraFlash runs.
     */
    public static float camTiltTarget;

    /**
     * Frames the flash tilt lasts. setFlash(true) sets 90, and updateFrame subtracts 1 per frame
     * until it is exactly 0. setFlash(false) and the full HUD both wait for that exact 0.
     */
    public static float camFlashTime;

    /**
     * Field-of-view argument: 100 plus 25 per step of Settings.values[2], for example 150 when it
     * is 2.
     */
    public static float baseFov;

    /**
     * Same value as the 262144 literal (4.0 units) used to raise camera targets and the CHASE_C
     * eye.
     */
    public static final int WORLD_SCALE = 262144;

    /**
     * Same value as the 655360 literal (10.0 units) used for the eye distance and the chase
     * points' height above the edges.
     */
    public static final int WORLD_HEIGHT = 655360;

    public static boolean cameraLocked2;

    public static final int MAX_HEIGHT = 655360;

    public static final float MAX_FLOAT = 10.0F;

    /**
     * chaseCamera returns at once while this is false; loadRace sets it true.
     */
    public static boolean raceActive;

    /**
     * Distance from the followed entity to the chase end point, measured when the pair was chosen;
     * it is the 1.0 reference for the ratio.
     */
    public static int chaseLeader;

    /**
     * Entity slot that the chase and finish cameras follow: the player kart, or a tutorial
     * projectile.
     */
    public static int chaseIndex;

    /**
     * CHASE_A or CHASE_B, drawn at random each time new chase points are chosen, or CHASE_C for
     * the tutorial orbit.
     */
    public static int chaseMode;

    /**
     * Segment at which chaseCamera picks the next pair of points, once the followed entity's
     * segmentIndex equals it.
     */
    public static int chaseSegment;

    /**
     * Smallest distance ratio seen for the current pair, where 65536 is 1.0. The camera moves only
     * when the ratio does not exceed it, so within a pair it only advances toward the end point.
     */
    public static int chaseDist;

    /**
     * Chase start point, 10 units along the normal from one edge of a segment.
     */
    public static int chaseVecA[] = new int[3];

    /**
     * Chase end point, chosen the same way at the same segment or 5 segments later.
     */
    public static int chaseVecB[] = new int[3];

    /**
     * CHASE_A and CHASE_B equal the two results of seedRandom.nextInt() & 1, which chaseCamera
     * stores in chaseMode directly.
     */
    public static int CHASE_A = 0;

    public static int CHASE_B = 1;

    public static int CHASE_C = 2;

    /**
     * Parallel light built in loadRace from lightDir, lightRange and lightIntensity, and dropped
     * in unloadRace.
     */
    public static Light sunLight;

    public static int lightIntensity = 256;

    public static Vector3D lightPos = new Vector3D(0, 0, 0);

    public static Vector3D lightDir = new Vector3D(2056, -4096, 4096);

    public static int lightRange = 4095;

    /**
     * Brightness factor sent to SceneRenderer.speedScale and Track.applyLighting. It eases 40% per
     * frame toward 1.5 while flashTime runs and toward 1.0 otherwise; a crash sets it to 10.
     */
    public static float lightScale;

    /**
     * Background colour shown this frame, blended 64/256 of the way to bgTargetColor each frame.
     */
    public static int bgColor;

    /**
     * Colour that bgColor drifts toward. setFlash changes it, and it returns to the default when
     * flashTime ends.
     */
    public static int bgTargetColor;

    /**
     * Flag passed to Track.applyLighting; setFlash(true) sets it and setFlash(false) clears it.
     */
    public static boolean flashActive;

    /**
     * Frames of flash lighting left. When it reaches 0, bgTargetColor and lightScale return to
     * their defaults.
     */
    public static int flashTime;

    /**
     * Stage background sprites, loaded only when option 0 is on, and released in unloadRace.
     */
    public static Sprite sceneParts[];

    public static float fpsAvg;

    /**
     * Frames the HUD note stays. paintHud counts it down, not updateFrame.
     */
    public static int noteTimer;

    /**
     * NOTE_IDLE, NOTE_SHOW or NOTE_RANK. Crash, boost, rank and overtake notes replace only an
     * idle note, showWarningNote also replaces a shown one, and showPitNote replaces any.
     */
    public static int noteState;

    /**
     * Note states 0..3. NOTE_WARN serves as the threshold: states below it can still be replaced
     * by a warning.
     */
    public static int NOTE_IDLE = 0;

    public static int NOTE_SHOW = 1;

    public static int NOTE_WARN = 2;

    public static int NOTE_RANK = 3;

    /**
     * Frames until the next item spawn roll while racing. It is reloaded to 10, or 40 for the
     * three-item rows.
     */
    public static int rankCheckTimer;

    /**
     * One entry per boost arrow, built in loadRace: the anchor returned by spawnEffectRandom in
     * bits 8..15 and the segment in bits 0..7. gateAt reads it.
     */
    public static int gateTable[] = new int[4];

    /**
     * Number of valid entries in visibleSlots and visibleOrder after sortEffectSlots.
     */
    public static int visibleCount;

    /**
     * Entity slots of the collected diamonds, kept parallel to visibleOrder.
     */
    public static int visibleSlots[] = new int[8];

    /**
     * Segment of each collected diamond, sorted ascending; unused entries are -1.
     */
    public static int visibleOrder[] = new int[8];

    /**
     * Whether game time is being added to timerAccum.
     */
    public static boolean timerRunning;

    /**
     * Game time of the last updateTimer or start. updateTimer keeps moving it while the clock is
     * stopped, so paused time is not added later.
     */
    public static long timerStart;

    /**
     * Race clock total returned by getElapsedTime; only updateTimer adds to it.
     */
    public static long timerAccum;

    /**
     * 45 slots: karts in 0..3, then the pools and the gate. The scanning loops test for null, and
     * rival slots 1..3 stay null in 0x100 modes.
     */
    public static GameObject entities[] = null;

    /**
     * In 0x40 modes it marks that the benchmark timing started. Each exit through
     * GameView.setState(1) in updateFrame clears it.
     */
    public static boolean introDone;

    /**
     * Wall-clock start of the benchmark run, taken on the first unpaused frame.
     */
    public static long introStart;

    /**
     * Wall-clock end of the benchmark run, taken when countdownTicks goes negative.
     */
    public static long introEnd;

    /**
     * Paint countdown from 1200, decremented by every paint. updateFrame ends demo and benchmark
     * runs once it is negative, and the 2D benchmark shows it as a percentage.
     */
    public static int countdownTicks;

    /**
     * Benchmark score: 500 times paints per second. For example, 1200 paints in 60 seconds gives
     * 10000.
     */
    public static int bestTimeDisplay;

    public static boolean newBestFlag;

    public static final int HINT_MS = 1200;

    /**
     * Percentage the 2D benchmark last drew; the screen is redrawn only when it changes or the
     * view flashes.
     */
    public static int lastPercent;

    /**
     * Prepared texts from MathUtils.makeText. The fixed labels are built once in loadRace; the sub
     * texts, timer and notes are rebuilt during the race; unloadRace drops them all.
     */
    public static int textTop[];

    public static int textSub[];

    public static int textLeft[];

    public static int textLeftSub[];

    public static int textRight[];

    public static int textRightSub[];

    public static int textRightTop[];

    public static int textRightTopSub[];

    public static int textTimer[];

    public static int textBestLap[];

    public static int textLapA[];

    public static int textLapB[];

    public static int textTitle[];

    /**
     * One text row per finishing place, written by onLapFinished or the arena finish and drawn by
     * paintResults.
     */
    public static int resultRows[][] = new int[4][];

    public static int textFooter[];

    public static int textFinish[];

    public static int textRank[];

    public static int textLapTime[];

    public static int pauseTitle[];

    public static int pauseItemA[];

    public static int pauseItemB[];

    public static int pauseItemC[];

    public static int newRecordText[];

    public static int textHud[];

    public static int textStart[];

    /**
     * Text of the HUD note. paintHud sets it to null when noteTimer reaches 0.
     */
    public static int noteText[];

    /**
     * Base text for the NOTE_RANK countdown, to which paintHud appends ".. n".
     */
    public static String noteSub;

    public static int messageTitle[];

    /**
     * Body of the start message, or the scrolling line of the current tutorial step.
     */
    public static int messageBody[];

    /**
     * Tutorial hint line, drawn at three quarters of the screen height.
     */
    public static int messageHint[];

    /**
     * Level name drawn during the pre-race sweep in modes with a player kart.
     */
    public static int startHint[];

    public static int infoText[];

    /**
     * Left edge of the 170-pixel HUD panel, centred on the screen.
     */
    public static int hudX;

    public static int hudY;

    /**
     * Top of the bottom HUD strip, 40 pixels above the screen bottom.
     */
    public static int hudBottom;

    /**
     * Icon width of the three-icon item bar; speedBarX and speedBarY place it inside the panel.
     */
    public static int speedBarW;

    public static int speedBarX;

    public static int speedBarY;

    /**
     * Geometry of the two horizontal speed and booster bars, computed only when option 8 is off.
     */
    public static int barX;

    public static int barW;

    public static int barH;

    public static int barTop;

    /**
     * HUD icons loaded from osd.dat and indexed through the Resources icon index fields.
     */
    public static Sprite sprites[];

    /**
     * True while the player's own kart is racing; updateFrame rebuilds the HUD texts and paint
     * draws the HUD only then. It is cleared on finish and in modes without a player kart.
     */
    public static boolean playerCarIsMain;

    /**
     * Item action paintHud saw last time; a change resets animFrame so the new icon blinks.
     */
    public static int lastAnim;

    /**
     * Blink counter for the item icon, 0..32.
     */
    public static int animFrame;

    /**
     * Player kart tilt copied each frame; the speed bars divide it by 1408 and cap the result at
     * 256.
     */
    public static int speedValue;

    /**
     * Lights the warning icon. updateFrame clears it each frame, and the tutorial item bar copies
     * tutorialA into it.
     */
    public static boolean hudSpecialA;

    /**
     * Lights the incoming icon. updateFrame sets it when the player's lane mask shares a bit with
     * another kart's, and the tutorial copies tutorialB into it.
     */
    public static boolean hudSpecialB;

    /**
     * Frames the fastest lap text blinks above the timer; it is set to 60 on a new fastest lap.
     */
    public static int hudFlashTicks;

    /**
     * Set when a best lap or arena bonus beats the saved record; paintResults then blinks
     * newRecordText.
     */
    public static boolean newRecordFlag;

    /**
     * Frames textHud blinks; set to 30 when a player lap adds time in time attack.
     */
    public static int crashFlashTicks;

    /**
     * Frames textLapA shows in the middle of the HUD: 10 for each countdown number and 20 for the
     * start text.
     */
    public static int pauseFlashTicks;

    /**
     * Level score scaled by 200; seedAndStart derives lapEnergyGain from it.
     */
    public static long lapEnergyBase;

    /**
     * Time added to lapEnergy for each lap the player completes in time attack.
     */
    public static long lapEnergyGain;

    /**
     * Time attack deadline compared with getElapsedTime. setTimeOffset sets it to an offset plus
     * one lap's gain.
     */
    public static long lapEnergy;

    /**
     * One multiplier out of 256 for each of the four stage indices; seedAndStart uses it to scale
     * lapEnergyGain.
     */
    public static long gearSpeeds[] = { 224L, 212L, 200L, 188L };

    /**
     * Arena end, compared against getElapsedTime each frame.
     */
    public static long arenaEndTime;

    /**
     * Arena result row of the player, which paintResults blinks.
     */
    public static int playerSlotIndex;

    public static final int STATE_NONE = 0;

    /**
     * Effect ids with bit 0x8000 set are attenuated by distance in playSfx when a position is
     * given; the others play at a fixed level.
     */
    public static final int SFX_EXPLOSION = 32769;

    public static final int SFX_HIGH_BEEP = 2;

    public static final int SFX_LOW_BEEP = 3;

    public static final int SFX_MISSILE_SHOOT = 32772;

    public static final int SFX_ACCELERATE = 5;

    public static final int SFX_RELEASE_GRENADE = 32774;

    public static final int SFX_COLLIDE = 32775;

    public static final int SFX_GENERIC_EXPLOSION = 32776;

    /**
     * Option 8 as it was before loadRace turned it off for the tutorial.
     */
    public static boolean introSaved;

    /**
     * Next tutorial step, indexing introIds, introTextIds and introTitleIds.
     */
    public static int introPage;

    /**
     * Pixels the tutorial body line has slid left from the right screen edge.
     */
    public static int introScroll;

    /**
     * Slide needed for the body line to cross the screen completely: its width plus the screen
     * width.
     */
    public static int introScrollMax;

    /**
     * Set once the tutorial reaches STATE_RACING; paint draws the instructions only then and only
     * with the message closed.
     */
    public static boolean introActive;

    /**
     * Shows the centred item bar in paintInstructions; tutorial step 10 turns it on.
     */
    public static boolean tutorialActive;

    /**
     * Steps 10, 11 and 12 set exactly one of tutorialA, tutorialB and tutorialC, which light the
     * warning icon, the incoming icon or the item icon.
     */
    public static boolean tutorialA;

    public static boolean tutorialB;

    public static boolean tutorialC;

    /**
     * Projectile placed by the current tutorial step; it is deactivated when the next step starts.
     */
    public static Projectile tutorialPlayer;

    /**
     * String ids for each tutorial step's hint line. The three tables run in parallel, 13 entries
     * each, so introPage stops at 13.
     */
    public static int introIds[] =
    {
        229, 230, 231, 232, 233, 
        234, 235, 236, 237, 238, 
        240, 241, 242
    };

    /**
     * String ids for each step's scrolling body line.
     */
    public static int introTextIds[] =
    {
        214, 215, 216, 217, 218, 
        219, 221, 222, 223, 224, 
        226, 225, 227
    };

    /**
     * String ids for each step's title; consecutive steps share a title.
     */
    public static int introTitleIds[] =
    {
        213, 213, 213, 213, 213, 
        213, 220, 220, 220, 220, 
        228, 228, 228
    };

    /**
     * Seeds the lane order, then loads the race for the current race index. In MODE_CHAMPIONSHIP the
     * player's lane is pinned to 3 - lastIndex, and the other racers fill the free lanes at
     * random. In every other mode all four racers are placed at random.
     */
    public static void seedAndStart( boolean _demo )
    {
        // levelScores is scaled by 200 and truncated to a long. For example, a factor of 1.5
        // gives 300.
        lapEnergyBase = (long)(GameView.levelScores[RankingState.raceIndex] * 200.0F);
        // Scales the base by the stage's gearSpeeds entry out of 256, then by 1000/20. With base
        // 300 on stage 0: 224*300 >> 8 = 262, and 262*1000/20 = 13100. stageIndex must be 0..3 to
        // index gearSpeeds.
        lapEnergyGain = (gearSpeeds[RankingState.stageIndex] * lapEnergyBase >> 8) * 1000L / 20L;
        // Only the championship reserves a lane before the draw; the other modes draw all four.
        if (Menu.selectedMode == MODE_CHAMPIONSHIP)
        {
            // On the first championship race lastIndex is forced to 3, so the value pinned below
            // becomes 0.
            if (RankingState.level == 0)
            {
                RankingState.lastIndex = 3;
            }
            // -1 marks a free entry, which the random walk below looks for.
            for (int i = 0; i < 4; i++)
            {
                laneOrder[i] = -1;
            }

            // Waits one second before the draw; an interruption of the sleep is ignored.
            try
            {
                Thread.sleep(1000L);
            }
            catch (Exception exception) { }
            // Entry 0 gets the value 3 - lastIndex, and that racer number is skipped in the loop,
            // so it is not placed twice.
            laneOrder[0] = 3 - RankingState.lastIndex;
            for (int racer = 0; racer < 4; racer++)
            {
                if (racer == 3 - RankingState.lastIndex)
                {
                    continue;
                }
                // walk a random number of free slots to find this racer's lane
                int slot = 0;
                // Each step advances slot to the next free entry, starting from entry 1 and
                // wrapping with & 3. For example, with all entries free, steps = 2 stops at entry
                // 2 and steps = 4 wraps to entry 0. The walk ends because each racer still finds
                // at least one free entry.
                for (int steps = (Main.seedRandom.nextInt() & 3) + 1; steps > 0;)
                {
                    do
                    {
                        slot++;
                    }
                    while (laneOrder[slot & 3] != -1);
                    steps--;
                }

                laneOrder[slot & 3] = racer;
            }

        }
        else
        {
            for (int j = 0; j < 4; j++)
            {
                laneOrder[j] = -1;
            }

            // The same walk with no entry reserved, so the first racer lands on entry steps & 3.
            for (int racer = 0; racer < 4; racer++)
            {
                int slot = 0;
                for (int steps = (Main.seedRandom.nextInt() & 3) + 1; steps > 0;)
                {
                    do
                    {
                        slot++;
                    }
                    while (laneOrder[slot & 3] != -1);
                    steps--;
                }

                laneOrder[slot & 3] = racer;
            }

        }
        // Loads the level bytes and name of the current race index.
        loadRace(_demo, GameView.levelData[RankingState.raceIndex], GameView.levelNames[RankingState.raceIndex]);
    }

    /**
     * Builds a complete race. GameView.paused stays true throughout and is cleared at the end even
     * when loading throws, because the catch only reports the error. Order matters: the track is
     * read and built before any kart is placed on its points, and the pools follow slots 0..3 so
     * that the start fields match findPooledEffect.
     */
    public static void loadRace( boolean _demo, byte bytes[], String levelName )
    {
        // Clears results, pause state and the camera lock left from an earlier race.
        RankingState.dirty = false;
        paused = false;
        pauseFade = 0;
        pauseSelection = 0;
        GameView.paused = true;
        cameraLocked = false;
        MathUtils.pendingKeyCode = 0;
        // Ranking and chase state are reset before the generators are reseeded.
        RankingState.resetState();
        resetState();
        // Fixed seeds reset both generators to the same starting point for every race loaded; the
        // lane draw in seedAndStart has already happened by now.
        Main.seedRandom.setSeed(12345678L);
        Main.fallbackRandom.setSeed(12341234L);
        try
        {
            // In a non-demo race, options 9 and 10 force MODE_BENCHMARK or MODE_BENCHMARK_2D. Otherwise the mode
            // comes from Menu. Demo races always use MODE_DEMO.
            if (!_demo)
            {
                if (Settings.options[9])
                {
                    if (!Settings.options[10])
                    {
                        gameMode = MODE_BENCHMARK;
                    }
                    else
                    {
                        gameMode = MODE_BENCHMARK_2D;
                    }
                }
                else
                {
                    gameMode = Menu.selectedMode;
                    // The tutorial does not load rival name labels.
                    if (gameMode != MODE_TUTORIAL)
                    {
                        RankingState.loadLabels(RankingState.stageIndex);
                    }
                }
                // Prepares the first unseen start note. While messageOpen is true the sweep state
                // cannot move on.
                messageOpen = startNote();
            }
            else
            {
                gameMode = MODE_DEMO;
            }
            // Rival assist is off in MODE_ARENA and on the first two stages. Otherwise it starts
            // after 200 frames.
            if (gameMode == MODE_ARENA || RankingState.stageIndex < 2)
            {
                rivalAssist = false;
            }
            else
            {
                rivalAssist = true;
                rivalAssistTimer = 200;
            }
            baseFov = 100.0F + 25F * Settings.values[2];
            // 45 slots: 4 karts, 38 pooled projectiles and 1 gate use 43, leaving the last two
            // null.
            entities = new GameObject[45];
            if (Settings.options[0])
            {
                Resources.beginLoading(6, true, false, null);
            }
            else
            {
                Resources.beginLoading(5, true, false, null);
            }
            // Centres the loading bar 7 pixels above the middle of the screen.
            Resources.barOffset = (GameView.height >> 1) - 7;
            Resources.loadData(Resources.getString(0));
            // Music or effect sets load while the loading bar is still shown.
            loadSettings();
            Settings.applyOptions();
            // In MODE_TUTORIAL, option 8 is switched off for the whole race. It is restored from
            // introSaved in unloadRace, so the two must stay paired.
            if (gameMode == MODE_TUTORIAL)
            {
                introSaved = Settings.options[8];
                Settings.options[8] = false;
                // The tutorial view uses 192/256 of the screen height, for example 156 of 208
                // pixels.
                GameView.renderHeight = GameView.height * 192 >> 8;
            }
            SceneRenderer.init(GameView.sceneIds[RankingState.stageIndex]);
            if (Settings.options[0])
            {
                sceneParts = Resources.loadSprites(Resources.backgroundNames[RankingState.stageIndex], Resources.itemSpriteNames);
                SceneRenderer.setBackground(sceneParts, GameView.bgOffsetX[RankingState.stageIndex], GameView.bgOffsetY[RankingState.stageIndex], RankingState.stageIndex);
            }
            else
            {
                SceneRenderer.setBackground(null, 0, 0, 0);
            }
            sprites = Resources.loadSprites("osd.dat", Resources.iconNames);
            // Track data is read from the level bytes, built with the stage setup and added to the
            // scene before anything is placed on it.
            DataInputStream datainputstream = Resources.openResource(bytes);
            Track.readTrack(datainputstream);
            Resources.closeResource(datainputstream);
            Track.init();
            Track.buildTrack(GameView.trackSetups[RankingState.stageIndex]);
            Track.addAllToScene();
            // All karts are created facing the direction of segment 0.
            cameraYaw = MathUtils.segmentAngle(0);
            gateModel = MeshModel.load("/res/gate02.mbac");
            gateModel.dirty = true;
            Resources.endLoading();
            // Camera starts at distance 60 with the base field of view.
            camera = new Camera();
            cameraDist = 60.0F;
            cameraDistTarget = cameraDist;
            camera.setFov(cameraDist, 1.0F, baseFov);
            shakeTime = 0;
            SceneRenderer.setCamera(camera);
            bgColor = 15790320;
            bgTargetColor = 15790320;
            lightScale = 1.0F;
            flashTime = 0;
            sunLight = new Light(lightDir, lightRange, lightIntensity);
            sunLight.setParallelLightIntensity(4096);
            SceneRenderer.setLight(sunLight, -45F, 1.0F, 1.0F, 1.0F);
            // Sets the quality of every primitive in the shared meshes from option 5, before
            // instances are made from them.
            for (int i = 0; i < GameView.meshes.length; i++)
            {
                for (int i2 = 0; i2 < GameView.meshes[i].getPrimitiveCount(); i2++)
                {
                    if (Settings.options[5])
                    {
                        GameView.meshes[i].setQuality(i2, 1);
                    }
                    else
                    {
                        GameView.meshes[i].setQuality(i2, 0);
                    }
                }

            }

            // Pool sizes fixed here set how many of each effect can be active at once, and
            // findPooledEffect uses the same sizes.
            mineMeshes = new Mesh[4];
            for (int j = 0; j < mineMeshes.length; j++)
            {
                mineMeshes[j] = GameView.meshes[0].createInstance(true);
            }

            diamondMeshes = new Mesh[8];
            for (int k = 0; k < diamondMeshes.length; k++)
            {
                // Diamond meshes start hidden. They are shown only when an effect in the pool is
                // used.
                diamondMeshes[k] = GameView.meshes[1].createInstance(true);
                diamondMeshes[k].hidden = true;
            }

            rocketMeshes = new Mesh[4];
            for (int l = 0; l < rocketMeshes.length; l++)
            {
                rocketMeshes[l] = GameView.meshes[2].createInstance(true);
            }

            arrowMeshes = new Mesh[4];
            for (int i1 = 0; i1 < arrowMeshes.length; i1++)
            {
                arrowMeshes[i1] = GameView.meshes[3].createInstance(true);
            }

            // Debris instances pass false to createInstance, unlike the mine, diamond, rocket and
            // arrow instances.
            debrisMeshes = new Mesh[10];
            for (int j1 = 0; j1 < debrisMeshes.length; j1++)
            {
                debrisMeshes[j1] = GameView.meshes[4].createInstance(false);
            }

            podDebrisMeshes = new Mesh[8];
            for (int k1 = 0; k1 < podDebrisMeshes.length; k1++)
            {
                // Pod debris alternates between meshes 5 and 6 by odd and even index.
                podDebrisMeshes[k1] = GameView.meshes[5 + (k1 & 1)].createInstance(false);
            }

            // Pod model 0 is moved to the centre of the first track point.
            GameView.podModels[0].translation[0] = Track.points[0].center[0];
            GameView.podModels[0].translation[1] = Track.points[0].center[1];
            GameView.podModels[0].translation[2] = Track.points[0].center[2];
            // Placement offset of 3 units up; only ai[2] changes from kart to kart.
            int ai[] = {
                MathUtils.toFixed(0.0F), MathUtils.toFixed(3F), MathUtils.toFixed(0.0F)
            };
            // Without the 0x20 bit the player drives a kart built from the selected character's
            // pod model, type and texture.
            if ((gameMode & 0x20) == 0)
            {
                playerCarIsMain = true;
                entities[0] = new Kart(2.5F, cameraYaw, 1, 50F);
                entities[0].setNode(GameView.podModels[Settings.characters[RankingState.textIndex][1]].createInstance(true));
                ((Kart)entities[0]).applyTypeParams(Settings.characters[RankingState.textIndex][1], false);
                // MODE_TIME_ATTACK puts the player in the middle lane (1). Other modes use the seeded
                // lane, and the side depends on whether the lane number is even or odd.
                if (gameMode == MODE_TIME_ATTACK)
                {
                    ((Kart)entities[0]).placeAt(Track.points.length - 1, ai, 1);
                }
                else
                {
                    // Entry n sits 8 units along the offset, for example 16 units for entry 2.
                    ai[2] = MathUtils.toFixed(8F * (float)laneOrder[0]);
                    ((Kart)entities[0]).placeAt(Track.points.length - 1, ai, (laneOrder[0] & 1) == 0 ? 0 : 2);
                }
                entities[0].label = Settings.playerNames[RankingState.textIndex];
                ((Kart)entities[0]).texture = GameView.textures[Settings.characters[RankingState.textIndex][2]];
                ((MeshModel)entities[0].node).setTexture(GameView.textures[Settings.characters[RankingState.textIndex][2]]);
            }
            else
            {
                // updateFrame and the camera read entities[0] in every mode, so modes without a
                // player fill slot 0 with an unnamed idle kart on pod 0 at difficulty 3.
                playerCarIsMain = false;
                entities[0] = new Kart(2.5F, cameraYaw, Kart.KIND_IDLE, 50F);
                ((Kart)entities[0]).setDifficulty(3);
                entities[0].setNode(GameView.podModels[0].createInstance(true));
                ((Kart)entities[0]).placeAt(Track.points.length - 1, ai, 0);
                entities[0].label = "";
                ((Kart)entities[0]).texture = GameView.textures[0];
                ((MeshModel)entities[0].node).setTexture(GameView.textures[0]);
            }
            entities[0].addToScene();
            // Rivals exist only without the 0x100 bit, so time attack and the tutorial have no
            // rivals.
            if ((gameMode & 0x100) == 0)
            {
                for (int i3 = 1; i3 < 4; i3++)
                {
                    // Modes without a player kart put rivals at offsets 8, 16 and 24 in order; the
                    // others use the drawn laneOrder.
                    if ((gameMode & 0x20) != 0)
                    {
                        ai[2] = MathUtils.toFixed(8F * (float)i3);
                    }
                    else
                    {
                        ai[2] = MathUtils.toFixed(8F * (float)laneOrder[i3]);
                    }
                    // Arena rivals are KIND_CPU. All other modes use KIND_IDLE.
                    if (gameMode == MODE_ARENA)
                    {
                        entities[i3] = new Kart(2.5F, cameraYaw, Kart.KIND_CPU, 50F);
                    }
                    else
                    {
                        entities[i3] = new Kart(2.5F, cameraYaw, Kart.KIND_IDLE, 50F);
                    }
                    // racerSetup[stage][rival - 1] gives the pod model [0], texture [1],
                    // difficulty [4] and cpuAware flag [5].
                    entities[i3].setNode(GameView.podModels[GameView.racerSetup[RankingState.stageIndex][i3 - 1][0]].createInstance(true));
                    ((Kart)entities[i3]).applyTypeParams(GameView.racerSetup[RankingState.stageIndex][i3 - 1][0], true);
                    entities[i3].label = RankingState.labels[i3];
                    if ((gameMode & 0x20) != 0)
                    {
                        ((Kart)entities[i3]).setDifficulty(3);
                        ((Kart)entities[i3]).placeAt(Track.points.length - 1, ai, (i3 & 1) == 0 ? 0 : 2);
                    }
                    else
                    {
                        ((Kart)entities[i3]).setDifficulty(GameView.racerSetup[RankingState.stageIndex][i3 - 1][4]);
                        if (gameMode != MODE_ARENA)
                        {
                            ((Kart)entities[i3]).placeAt(Track.points.length - 1, ai, (laneOrder[i3] & 1) == 0 ? 0 : 2);
                        }
                        else
                        {
                            // In MODE_ARENA the rivals are spread evenly around the track, a quarter
                            // of the track apart. For example, with 41 points, k3 = 10, and the
                            // rivals sit at segments 10, 20 and 30.
                            int k3 = Track.points.length - 1 >> 2;
                            ((Kart)entities[i3]).placeAt(k3 * i3, ai, 1);
                        }
                    }
                    ((MeshModel)entities[i3].node).setTexture(GameView.textures[GameView.racerSetup[RankingState.stageIndex][i3 - 1][1]]);
                    ((Kart)entities[i3]).texture = GameView.textures[GameView.racerSetup[RankingState.stageIndex][i3 - 1][1]];
                    entities[i3].addToScene();
                    ((Kart)entities[i3]).cpuAware = GameView.racerSetup[RankingState.stageIndex][i3 - 1][5] != 0;
                }

            }
            // Effects fill the entity slots starting at 4. Each pool's start field marks the first slot
            // of a pool, and findPooledEffect searches a fixed-size range from there.
            int i4 = 4;
            mineStart = i4;
            for (int l3 = 0; l3 < mineMeshes.length; l3++)
            {
                entities[i4] = new Projectile(Projectile.TYPE_MINE, mineMeshes[l3].scale, 10F);
                entities[i4].setNode(mineMeshes[l3]);
                ((Projectile)entities[i4]).setActive(false);
                entities[i4].addToScene();
                i4++;
            }

            diamondStart = i4;
            for (int i5 = 0; i5 < diamondMeshes.length; i5++)
            {
                // Diamonds are given 1.9 times their mesh scale and arrows 0.7 times; the other
                // pools pass the mesh scale unchanged.
                entities[i4] = new Projectile(Projectile.TYPE_DIAMOND, diamondMeshes[i5].scale * 1.9F, 10F);
                entities[i4].setNode(diamondMeshes[i5]);
                entities[i4].addToScene();
                ((Projectile)entities[i4]).setActive(false);
                i4++;
            }

            rocketStart = i4;
            for (int j5 = 0; j5 < rocketMeshes.length; j5++)
            {
                entities[i4] = new Projectile(Projectile.TYPE_ROCKET, rocketMeshes[j5].scale, 10F);
                entities[i4].setNode(rocketMeshes[j5]);
                entities[i4].addToScene();
                ((Projectile)entities[i4]).setActive(false);
                i4++;
            }

            // Boost arrows have no start field. They are found by scanning all slots from 4 upward.
            for (int k5 = 0; k5 < arrowMeshes.length; k5++)
            {
                entities[i4] = new Projectile(Projectile.TYPE_BOOST_ARROW, arrowMeshes[k5].scale * 0.7F, 10F);
                entities[i4].setNode(arrowMeshes[k5]);
                entities[i4].addToScene();
                ((Projectile)entities[i4]).setActive(false);
                i4++;
            }

            debrisStart = i4;
            for (int l4 = 0; l4 < debrisMeshes.length; l4++)
            {
                entities[i4] = new Projectile(Projectile.TYPE_DEBRIS, debrisMeshes[l4].scale, 10F);
                entities[i4].setNode(debrisMeshes[l4]);
                entities[i4].addToScene();
                ((Projectile)entities[i4]).setActive(false);
                i4++;
            }

            podDebrisStart = i4;
            for (int l5 = 0; l5 < podDebrisMeshes.length; l5++)
            {
                entities[i4] = new Projectile(Projectile.TYPE_POD_DEBRIS, podDebrisMeshes[l5].scale, 10F);
                entities[i4].setNode(podDebrisMeshes[l5]);
                entities[i4].addToScene();
                ((Projectile)entities[i4]).setActive(false);
                i4++;
            }

            // Gate projectile of type 131080, sized from the start point's half width. It has no
            // start field; spawnEffectScaled reaches it through the default scan from slot 4.
            entities[i4] = new Projectile(131080, 70.74409F * MathUtils.toFloat(Track.points[0].halfWidth), 1.0F);
            entities[i4].setNode(gateModel);
            gateModel.shown = true;
            entities[i4].addToScene();
            ((Projectile)entities[i4]).setActive(false);
            // Pass halfWidth*48 >> 8 as the axis scale; for example a half width of 327680 gives
            // 61440.
            if (gameMode != MODE_ARENA)
            {
                // Puts the gate at segment 0, scaled to 48/256 of the track width. It is skipped
                // in MODE_ARENA.
                spawnEffectScaled(131080, 0, 0, false, false, Track.points[0].halfWidth * 48 >> 8);
            }
            i4++;
            // The chase camera follows slot 0 unless a tutorial step changes it.
            chaseIndex = 0;
            raceActive = true;
            introDone = false;
            // 1200 paints set both the benchmark length and the 100% mark of the 2D progress
            // display.
            countdownTicks = 1200;
            // Modes without a player kart start on the chase camera at the second-to-last segment.
            if ((gameMode & 0x20) != 0)
            {
                chaseSegment = Track.points.length - 2;
                SceneRenderer.active = false;
                chaseCamera(true);
            }
            if (gameMode != MODE_ARENA)
            {
                // Spaces the arrowMeshes.length gates evenly around the track. For example, with 41
                // points: 41/5 = 8, and the first segment is 8>>1 = 4, then 12, 20 and 28.
                int i6 = Track.points.length / (arrowMeshes.length + 1) >> 1;
                for (int j6 = 0; j6 < arrowMeshes.length; j6++)
                {
                    // high byte: chosen anchor, low byte: segment
                    gateTable[j6] = (spawnEffectRandom(Projectile.TYPE_BOOST_ARROW, 0, i6, true, false) & 0xff) << 8 | i6 & 0xff;
                    i6 += Track.points.length / (arrowMeshes.length + 1);
                }

            }
            // Fixed labels are built once here; the lap, place and timer texts are rebuilt each
            // frame in updateFrame.
            textTop = MathUtils.makeText(Resources.getString(8), 1);
            textSub = MathUtils.makeText(Resources.getString(7), 0);
            textLeft = MathUtils.makeText(Resources.getString(4), 2);
            textRight = MathUtils.makeText(Resources.getString(5), 2);
            textRightTop = MathUtils.makeText(Resources.getString(6), 2);
            pauseTitle = MathUtils.makeText(Resources.getString(105), 1);
            pauseItemA = MathUtils.makeText(Resources.getString(106), 0);
            pauseItemB = MathUtils.makeText(Resources.getString(107), 0);
            pauseItemC = MathUtils.makeText(Resources.getString(108), 0);
            textTitle = MathUtils.makeText(Resources.getString(143), 1);
            textFooter = MathUtils.makeText(Resources.getString(144), 0);
            textFinish = MathUtils.makeText(Resources.getString(145), 1);
            textRank = MathUtils.makeText(Resources.getString(146), 0);
            textLapTime = MathUtils.makeText(Resources.getString(147), 0);
            newRecordText = MathUtils.makeText(Resources.getString(148), 0);
            textHud = MathUtils.makeText(Resources.getString(12), 0);
            textStart = MathUtils.makeText(Resources.getString(13), 1);
            messageTitle = MathUtils.makeText(Resources.getString(189), 1);
            startHint = MathUtils.makeText(levelName, 1);
            infoText = MathUtils.makeText(Resources.getString(210), 1);
            // Needs the osd.dat sprites for icon sizes, so it runs after they load.
            layoutHud();
            lastAnim = 0;
            animFrame = 0;
            crashFlashTicks = 0;
            rankCheckTimer = 0;
            noteTimer = 0;
            firstFrame = true;
            // -1 lets setState(0) pass its same-state check.
            gameState = -1;
            setState(0);
            // 3600000 makes the first completed lap the fastest; elapsedTime, the player's best
            // lap, starts from the same value.
            RankingState.timeLimit = 3600000L;
            RankingState.elapsedTime = RankingState.timeLimit;
            newRecordFlag = false;
            RankingState.active = false;
            // Installed for the race and removed in unloadRace.
            MathUtils.tabStops = CAMERA_FOCUS_STEPS;
            RankingState.bestIndex = 0;
            // onLapFinished ends a racer's race when its lapCount equals this 4, while the HUD
            // shows lapCount over count - 1.
            RankingState.count = 4;
            // -1 marks finishing places and per-car lengths not yet filled.
            for (int i7 = 0; i7 < RankingState.extraValues.length; i7++)
            {
                RankingState.extraValues[i7] = -1;
            }

            for (int j7 = 0; j7 < RankingState.lengths.length; j7++)
            {
                RankingState.lengths[j7] = -1;
            }

            // The clock stays stopped at 0 until setState(STATE_RACING) starts it.
            resetTimers();
            startGameMusic();
            // The tutorial starts on page 0 with the orbit camera and no projectile placed.
            if (gameMode == MODE_TUTORIAL)
            {
                tutorialC = false;
                introActive = false;
                tutorialPlayer = null;
                introPage = 0;
                introScroll = 0;
                introScrollMax = 0;
                chaseMode = CHASE_C;
            }
        }
        catch (Exception exception1)
        {
            // Loading errors are reported, and the lines after the catch still run.
            Main.showError(exception1.toString());
        }
        // Resumes the view and discards keys pressed during loading.
        GameView.paused = false;
        fadeLevel = 0;
        MathUtils.pressedKeys = 0;
        MathUtils.heldKeys = 0;
    }

    /**
     * Tears down everything loadRace built. Entities are removed from the scene before being
     * released, and then the mesh pools are released. Option 8 is restored in MODE_TUTORIAL.
     */
    public static void unloadRace()
    {
        tutorialPlayer = null;
        // Sound stops before the scene objects are released.
        SoundManager.stopAll();
        MathUtils.tabStops = null;
        // Renderer state, light and camera are detached before the track and entities leave the
        // scene.
        SceneRenderer.reset();
        SceneRenderer.setLight(null, 0.0F, 0.0F, 0.0F, 0.0F);
        SceneRenderer.clearCamera();
        Track.removeAllFromScene();
        if (entities != null)
        {
            // Walks from the last slot down, removing each entity from the scene before disposing
            // of it. The mesh instances those entities used are released only after this loop.
            for (int i = entities.length - 1; i >= 0; i--)
            {
                if (entities[i] != null)
                {
                    entities[i].removeFromScene();
                    entities[i].dispose();
                    entities[i] = null;
                }
            }

            entities = null;
        }
        if (sceneParts != null)
        {
            Resources.releaseSprites(sceneParts);
            sceneParts = null;
        }
        // The arrays stay allocated with null entries; only the mesh instances are released.
        if (podDebrisMeshes != null)
        {
            for (int j = 0; j < podDebrisMeshes.length; j++)
            {
                if (podDebrisMeshes[j] != null)
                {
                    podDebrisMeshes[j].release();
                }
                podDebrisMeshes[j] = null;
            }

        }
        if (debrisMeshes != null)
        {
            for (int k = 0; k < debrisMeshes.length; k++)
            {
                if (debrisMeshes[k] != null)
                {
                    debrisMeshes[k].release();
                }
                debrisMeshes[k] = null;
            }

        }
        if (arrowMeshes != null)
        {
            for (int l = 0; l < arrowMeshes.length; l++)
            {
                if (arrowMeshes[l] != null)
                {
                    arrowMeshes[l].release();
                }
                arrowMeshes[l] = null;
            }

        }
        if (rocketMeshes != null)
        {
            for (int i1 = 0; i1 < rocketMeshes.length; i1++)
            {
                if (rocketMeshes[i1] != null)
                {
                    rocketMeshes[i1].release();
                }
                rocketMeshes[i1] = null;
            }

        }
        if (diamondMeshes != null)
        {
            for (int j1 = 0; j1 < diamondMeshes.length; j1++)
            {
                if (diamondMeshes[j1] != null)
                {
                    diamondMeshes[j1].release();
                }
                diamondMeshes[j1] = null;
            }

        }
        if (mineMeshes != null)
        {
            for (int k1 = 0; k1 < mineMeshes.length; k1++)
            {
                if (mineMeshes[k1] != null)
                {
                    mineMeshes[k1].release();
                }
                mineMeshes[k1] = null;
            }

        }
        camera = null;
        sunLight = null;
        if (gateModel != null)
        {
            gateModel.release();
            gateModel = null;
        }
        Resources.releaseSprites(sprites);
        sprites = null;
        Track.release();
        SceneRenderer.release();
        startHint = null;
        messageTitle = null;
        // Clears the result rows so the next race starts with none.
        for (int l1 = 0; l1 < resultRows.length; l1++)
        {
            resultRows[l1] = null;
        }

        noteSub = null;
        noteText = null;
        textStart = null;
        textHud = null;
        newRecordText = null;
        textLapTime = null;
        textRank = null;
        textFinish = null;
        textFooter = null;
        textTitle = null;
        pauseItemC = null;
        pauseItemB = null;
        pauseItemA = null;
        pauseTitle = null;
        textSub = null;
        textTop = null;
        textLeft = null;
        textLeftSub = null;
        textRight = null;
        textRightSub = null;
        textRightTop = null;
        textRightTopSub = null;
        textTimer = null;
        textLapA = null;
        textLapB = null;
        textBestLap = null;
        messageHint = null;
        messageBody = null;
        messageTitle = null;
        // gameMode still holds the finished race's mode here, so this restores the option that the
        // tutorial branch of loadRace saved.
        if (gameMode == MODE_TUTORIAL)
        {
            Settings.options[8] = introSaved;
        }
        MathUtils.delay(500);
    }

    /**
     * Advances the race by one frame. A paused race only updates the clock and the pause panel.
     * Otherwise the method updates entities, tests pairs for collision, moves the camera, ranks
     * racers, refreshes HUD texts, handles exit keys, lighting and item spawns, and fills the
     * mode's clock. It ends with updateTimer and updateRanking.
     */
    public static void updateFrame()
    {
        // For MODE_ARENA, the end time is 120 seconds after the clock's current reading on the first
        // frame.
        if (gameMode == MODE_ARENA && firstFrame)
        {
            // Toggles the clock around the read without changing timerAccum, so on a fresh race
            // the end time is 0 + 120000.
            setTimerRunning(true);
            arenaEndTime = getElapsedTime() + 120000L;
            setTimerRunning(false);
        }
        // While paused or fading, the return below skips the whole simulation.
        if (paused || pauseFade != 0)
        {
            // Keeps timerStart current while stopped, so the paused time is not added later.
            updateTimer();
            // Demo and benchmark runs leave instead of showing the pause panel.
            if (gameMode != MODE_TUTORIAL && (gameMode & 0x60) != 0)
            {
                introDone = false;
                SoundManager.startFade(16);
                GameView.setState(1);
            }
            else
            if (paused)
            {
                // Fades in 32 per frame, reaching 256 after 8 frames; input is read only at 256.
                if (pauseFade < 256)
                {
                    pauseFade += 32;
                    if (pauseFade > 256)
                    {
                        pauseFade = 256;
                    }
                }
                else
                {
                    handleMenuInput();
                }
            }
            else
            {
                // Fades out after unpausing; the clock restarts only when the panel is gone.
                pauseFade -= 32;
                if (pauseFade <= 0)
                {
                    setTimerRunning(true);
                    pauseFade = 0;
                }
            }
            return;
        }
        // Benchmark timing starts on the first unpaused frame, with seedRandom reset to the value
        // loadRace used.
        if (!introDone && (gameMode & 0x40) != 0)
        {
            introDone = true;
            Main.seedRandom.setSeed(12345678L);
            introStart = System.currentTimeMillis();
        }
        // debugA and debugB collect the time of the entity pass and the collision pass: minus the
        // start, then plus the end.
        GameView.debugA = -System.currentTimeMillis();
        hudSpecialA = false;
        hudSpecialB = false;
        for (int i = 0; i < entities.length; i++)
        {
            if (entities[i] == null)
            {
                continue;
            }
            // With cameraLocked set (tutorial steps 0..5), countActive runs only for kind 2
            // entities.
            if (!cameraLocked || entities[i].kind == 2)
            {
                entities[i].countActive();
            }
            // Nodes not marked dirty are reattached to the track chunk and layer of their current
            // segment each frame.
            if (!entities[i].node.dirty)
            {
                entities[i].node.parent = Track.chunks[entities[i].segmentIndex];
                entities[i].node.layer = entities[i].segmentIndex;
            }
            // The rest of the loop updates the shadow sprites of kart slots 0..3 and runs only
            // with option 2 on.
            if (i >= 4 || !Settings.options[2])
            {
                continue;
            }
            // The shadow texture follows the kart's typeIndex, and the shadow is hidden while the
            // kart is inactive.
            SceneRenderer.sprites[i].texture = GameView.shadowTextures[((Kart)entities[i]).typeIndex];
            SceneRenderer.sprites[i].shown = entities[i].active;
            SceneRenderer.sprites[i].parent = entities[i].node;
            SceneRenderer.sprites[i].layer = entities[i].segmentIndex;
            ((Kart)entities[i]).renderWithOffset(SceneRenderer.sprites[i], entities[i].angles, false);
        }

        // segments near the player whose objects take part in effects
        if ((gameMode & 0x20) == 0)
        {
            // The player's own mask plus the next three segments, wrapping. For example, nextIndex
            // 39 on a 41-point track adds bits 40, 0 and 1.
            lapStartTime = entities[0].laneMask;
            int segment = entities[0].nextIndex;
            for (int step = 0; step < 3; step++)
            {
                segment++;
                if (segment >= Track.points.length)
                {
                    segment -= Track.points.length;
                }
                // Java shift counts wrap modulo 64, so the mask tells apart at most 64 segments.
                lapStartTime |= 1L << segment;
            }

        }
        else
        {
            // -1 sets every bit, so crash debris spawns anywhere when there is no player kart.
            lapStartTime = -1L;
        }
        GameView.debugA += System.currentTimeMillis();
        GameView.debugB = -System.currentTimeMillis();
        // Each unordered pair is tested once, since other starts at k + 1, and only when their
        // segment masks share a bit. frameSteps counts those candidate pairs.
        for (int k = 0; k < entities.length; k++)
        {
            if (entities[k] == null || !entities[k].active)
            {
                continue;
            }
            for (int other = k + 1; other < entities.length; other++)
            {
                if (entities[other] != null && entities[other].active && (entities[k].laneMask & entities[other].laneMask) != 0L)
                {
                    GameView.frameSteps++;
                    if (MathUtils.collides(entities[k], entities[other]))
                    {
                        // Projectile against kart: the kart takes the hit through onAttack only if
                        // the projectile has detonated, whichever of the two comes first in the
                        // array.
                        if (entities[k].kind == 2)
                        {
                            if (entities[other].kind == 1 && ((Projectile)entities[k]).detonated)
                            {
                                ((Kart)entities[other]).onAttack((Projectile)entities[k]);
                            }
                        }
                        else
                        if (entities[other].kind == 2)
                        {
                            if (entities[k].kind == 1 && ((Projectile)entities[other]).detonated)
                            {
                                ((Kart)entities[k]).onAttack((Projectile)entities[other]);
                            }
                        }
                        else
                        {
                            // Neither entity is kind 2, for example two karts, so only the collide
                            // sound plays, placed at the first one.
                            playSfx(SFX_COLLIDE, entities[k].positions);
                        }
                    }
                    // The incoming icon lights whenever the player shares a segment bit with
                    // another kart, collision or not.
                    if (k == 0 && other < 4)
                    {
                        hudSpecialB = true;
                    }
                }
            }
        }

        GameView.debugB += System.currentTimeMillis();
        int target[] = {
            0, 0, 0
        };
        int eye[] = {
            0, 0, 0
        };
        // Look-at point: the player position raised 4 units.
        target[0] = entities[0].positions[0];
        target[1] = entities[0].positions[1] + 262144;
        target[2] = entities[0].positions[2];
        ((Kart)entities[0]).applyOffset(655360, eye, 262144);
        // The player camera eases behind the kart; finished races and modes without a player kart
        // use the chase camera.
        if ((gameMode & 0x20) == 0 && gameState != STATE_FINISH)
        {
            SceneRenderer.active = true;
            updateCamera(eye, target);
        }
        else
        {
            SceneRenderer.active = false;
            chaseCamera(false);
        }
        // Each axis gets a random value in -65536..65535, scaled by shakeTime/16, and the sum is
        // then damped by 0.4. At shakeTime 16 a full draw adds about one unit before damping.
        if (shakeTime > 0)
        {
            shakeTime--;
            cameraShake[0] += ((Main.seedRandom.nextInt() & 0x1ffff) - 65536) * shakeTime >> 4;
            cameraShake[1] += ((Main.seedRandom.nextInt() & 0x1ffff) - 65536) * shakeTime >> 4;
            cameraShake[2] += ((Main.seedRandom.nextInt() & 0x1ffff) - 65536) * shakeTime >> 4;
            MathUtils.scale(cameraShake, MathUtils.toFixed(0.4F), cameraShake);
        }
        else
        {
            cameraShake[0] = cameraShake[1] = cameraShake[2] = 0;
        }
        cameraPos[0] += cameraShake[0];
        cameraPos[1] += cameraShake[1];
        cameraPos[2] += cameraShake[2];
        // Pre-race sweep: the camera circles from 70 units out down to 10 while turning 180
        // degrees, and blends toward cameraPos as blend rises. At blend 0.5 the distance is 40 and
        // the angle is cameraYaw - 90.
        if (gameState == 0)
        {
            SceneRenderer.active = false;
            float blend = MathUtils.smooth(trackAngle);
            float angle = (cameraYaw - 180.0F * blend) * 3.1415927F / 180.0F;
            float distance = 70.0F - blend * 60.0F;
            int orbit[] = {
                MathUtils.toFixed((float)Math.sin(angle) * distance), MathUtils.toFixed(5.0F), MathUtils.toFixed((float)Math.cos(angle) * distance)
            };
            // The offset becomes a point around cameraTarget, then orbit*(1 - blend) +
            // cameraPos*blend.
            MathUtils.add(orbit, cameraTarget, orbit);
            MathUtils.scale(orbit, MathUtils.toFixed(1.0F - blend), orbit);
            MathUtils.addScaled(orbit, cameraPos, MathUtils.toFixed(blend), orbit);
            MathUtils.lookAt(SceneRenderer.getCamera(), orbit, cameraTarget, SceneRenderer.lightPosition, 0.0F);
            // The start message fades in 32 per frame and takes input only once fully open.
            if (messageOpen)
            {
                if (messageAlpha < 256)
                {
                    messageAlpha += 32;
                    if (messageAlpha > 256)
                    {
                        messageAlpha = 256;
                    }
                }
                else
                {
                    updateMessage();
                }
            }
            else
            if (messageAlpha != 0)
            {
                messageAlpha -= 32;
                if (messageAlpha <= 0)
                {
                    messageAlpha = 0;
                }
            }
        }
        else
        {
            // Tilt closes 30% of the gap per frame and snaps inside 1.0; going from 0 toward 180
            // gives 54, then 91.8.
            if (camTiltCur != camTiltTarget)
            {
                camTiltCur += (camTiltTarget - camTiltCur) * 0.3F;
                if (Math.abs(camTiltTarget - camTiltCur) < 1.0F)
                {
                    camTiltCur = camTiltTarget;
                }
            }
            // Key 4 while racing looks from the mirrored offset, -10 units instead of 10, without
            // moving cameraPos.
            if ((gameMode & 0x20) == 0 && gameState == STATE_RACING && !paused && MathUtils.isKeyDown(4))
            {
                int rear[] = {
                    0, 0, 0
                };
                ((Kart)entities[0]).applyOffset(-655360, rear, 262144);
                MathUtils.lookAt(SceneRenderer.getCamera(), rear, cameraTarget, SceneRenderer.lightPosition, camTiltCur);
            }
            else
            {
                MathUtils.lookAt(SceneRenderer.getCamera(), cameraPos, cameraTarget, SceneRenderer.lightPosition, camTiltCur);
            }
        }
        SceneRenderer.prepareFrame();
        // When rivals exist, lap races rank karts by a packed key, and arena refreshes the sorted
        // diamond list used by nearestEffect.
        if ((gameMode & 0x100) == 0)
        {
            if (gameMode != MODE_ARENA)
            {
                for (int racer = 0; racer < 4; racer++)
                {
                    Kart kart = (Kart)entities[racer];
                    int laps = kart.lapCount;
                    // The cap keeps the 4-bit lap field below the sign bit: 5 << 28 is 0x50000000.
                    if (laps > 5)
                    {
                        laps = 5;
                    }
                    // sort key: laps, then segment, then progress
                    RankingState.values[racer] = (laps & 0xf) << 28;
                    RankingState.values[racer] |= (kart.segmentIndex & 0x3f) << 22;
                    // A larger contact gives a smaller low field. For example, lap 2, segment 10
                    // and contact 0 give (2 << 28) | (10 << 22) | 4194303; segments above 63 lose
                    // their high bits.
                    RankingState.values[racer] |= 4194303 - (kart.contact >> 10 & 0x3fffff);
                    RankingState.indices[racer] = racer;
                }

                // The order is frozen once the finish state begins.
                if (gameState != STATE_FINISH)
                {
                    RankingState.sortValues();
                }
            }
            else
            {
                sortEffectSlots();
            }
            // The racer ranked right after position zeroIndex gets a boost when the timer runs
            // out, but only if it is a kind 1 entity.
            if (RankingState.zeroIndex < 3 && rivalAssist)
            {
                rivalAssistTimer--;
                if (rivalAssistTimer < 0)
                {
                    int rival = RankingState.indices[RankingState.zeroIndex + 1];
                    if (entities[rival].kind == 1)
                    {
                        ((Kart)entities[rival]).requestBoost();
                        rivalAssistTimer = 100 + (Main.fallbackRandom.nextInt() & 0x7f);
                    }
                }
            }
        }
        // Demo and benchmarks end once countdownTicks is negative, that is after 1201 paints.
        if ((gameMode & 0x60) != 0 && gameMode != MODE_TUTORIAL)
        {
            if (countdownTicks < 0)
            {
                if ((gameMode & 0x40) != 0)
                {
                    introEnd = System.currentTimeMillis();
                    // Paints per second times 10000/20. For example, 1200 paints in 60 seconds:
                    // 1200/60 = 20, and 20*10000/20 = 10000.
                    bestTimeDisplay = (int)((10000F * (1200F / ((float)(introEnd - introStart) / 1000F))) / 20F);
                    newBestFlag = true;
                    introDone = false;
                }
                SoundManager.startFade(16);
                GameView.setState(1);
            }
        }
        else
        if (playerCarIsMain)
        {
            // Sub texts are rebuilt each frame from live values; a null hides one.
            textRightSub = null;
            textLeftSub = null;
            if (gameMode != MODE_ARENA)
            {
                // Lap over count - 1, for example "2/3" with count 4.
                textLeftSub = MathUtils.makeText((new StringBuffer()).append("").append(((Kart)entities[0]).lapCount).append("/").append(RankingState.count - 1).toString(), 0);
            }
            if (gameMode != MODE_ARENA && gameMode != MODE_TIME_ATTACK)
            {
                // Place in the sorted order, 1-based, for example "1/4" when leading.
                textRightSub = MathUtils.makeText((new StringBuffer()).append("").append(indexOfRacerInOrder(0) + 1).append("/4").toString(), 0);
            }
            if (gameMode == MODE_ARENA)
            {
                // Arena shows the player's bonus under its label.
                textRightTopSub = MathUtils.makeText((new StringBuffer()).append("").append(((Kart)entities[0]).bonus).toString(), 0);
            }
            speedValue = ((Kart)entities[0]).tilt;
        }
        // In MODE_DEMO, any key ends the demo.
        if (gameMode == MODE_DEMO && MathUtils.pendingKeyCode != 0)
        {
            SoundManager.startFade(16);
            GameView.setState(1);
        }
        // Key 6 pauses a running race. It leaves instead in tutorial, demo and benchmark modes
        // (bits 0x20 or 0x40) and once results are final.
        if (MathUtils.isGameKeyPressed(6))
        {
            if ((gameMode & 0x60) != 0)
            {
                introDone = false;
                SoundManager.startFade(16);
                GameView.setState(1);
            }
            else
            if (!RankingState.dirty)
            {
                setPaused(true);
            }
            else
            {
                introDone = false;
                SoundManager.startFade(16);
                GameView.setState(1);
            }
        }
        // Once results are final, key 4144 also leaves.
        if (RankingState.dirty && MathUtils.isKeyPressed(4144))
        {
            introDone = false;
            SoundManager.startFade(16);
            GameView.setState(1);
        }
        // Background colour moves a quarter of the way to its target each frame.
        bgColor = MathUtils.blendColor(bgColor, bgTargetColor, 64);
        SceneRenderer.backgroundColor = bgColor;
        // A flash pulls brightness toward 1.5 for flashTime frames, then resets the target colour
        // and brightness.
        if (flashTime > 0)
        {
            lightScale += (1.5F - lightScale) * 0.4F;
            flashTime--;
            if (flashTime == 0)
            {
                bgTargetColor = 15790320;
                lightScale = 1.0F;
            }
        }
        else
        {
            lightScale += (1.0F - lightScale) * 0.4F;
        }
        SceneRenderer.speedScale = lightScale;
        // Below 1.0 the lighting value is lightScale/0.7 - 1, for example about 0.21 for 0.85; at
        // 1.0 or above it is 1.0.
        Track.applyLighting(lightScale < 1.0F ? 1.42857F * lightScale - 1.0F : 1.0F, flashActive);
        // The tilt target drops to 0 once camFlashTime has counted down to 0.
        if (camFlashTime > 0.0F)
        {
            camFlashTime -= 1.0F;
        }
        else
        {
            camTiltTarget = 0.0F;
        }
        // Distance eases 5% of the gap per frame, and each new value is pushed to the camera.
        if (cameraDist != cameraDistTarget)
        {
            cameraDist += (cameraDistTarget - cameraDist) * 0.05F;
            camera.setFov(cameraDist);
        }
        // Item rolls run only while racing outside the tutorial, every 10 frames unless reloaded
        // to 40.
        if (gameState == STATE_RACING && gameMode != MODE_TUTORIAL)
        {
            rankCheckTimer--;
            if (rankCheckTimer < 0)
            {
                rankCheckTimer = 10;
                if ((gameMode & 0x200) == 0)
                {
                    // A roll of 0..255 picks the diamond variant: up to 96 gives 1, 97..144 gives
                    // 3, 145..159 gives 2, 160..175 gives 4, 176..191 gives 6, 192..247 gives 7,
                    // and 248..255 gives 5.
                    int roll = Main.fallbackRandom.nextInt() & 0xff;
                    int kind = 1;
                    if (roll > 96)
                    {
                        if (roll < 160)
                        {
                            if (roll > 144)
                            {
                                kind = 2;
                            }
                            else
                            {
                                kind = 3;
                            }
                        }
                        else
                        if (roll < 176)
                        {
                            kind = 4;
                        }
                        else
                        if (roll < 192)
                        {
                            kind = 6;
                        }
                        else
                        if (roll < 248)
                        {
                            kind = 7;
                        }
                        else
                        {
                            kind = 5;
                        }
                    }
                    // Spawns 5 segments ahead of the race leader, wrapping; for example segment 38
                    // of 41 becomes 2. The anchor is random, and a spot already holding an active
                    // projectile with that anchor is skipped.
                    int leader = RankingState.indices[0];
                    if (leader >= 0 && leader < 4)
                    {
                        int segment = entities[leader].segmentIndex + 5;
                        if (segment >= Track.points.length)
                        {
                            segment -= Track.points.length;
                        }
                        spawnEffectRandom(Projectile.TYPE_DIAMOND, kind, segment, true, true);
                    }
                }
                else
                {
                    // Mode 0x200 spawns at random segments instead. MODE_TIME_ATTACK places rare single
                    // items, and other modes place a row of three every 40 frames.
                    int roll = Main.fallbackRandom.nextInt() & 0xff;
                    int kind = -1;
                    // Any segment 0..length-1 from the seeded generator.
                    int segment = Math.abs(Main.seedRandom.nextInt() % Track.points.length);
                    if (gameMode == MODE_TIME_ATTACK)
                    {
                        rankCheckTimer = 10;
                        // Time attack: 249..255 gives variant 7 and 241..248 gives variant 4. The
                        // other rolls spawn nothing, so about 15 rolls in 256 place an item.
                        if (roll > 248)
                        {
                            kind = 7;
                        }
                        else
                        if (roll > 240)
                        {
                            kind = 4;
                        }
                        if (kind != -1)
                        {
                            spawnTrackEffect(Projectile.TYPE_DIAMOND, kind, segment, -1);
                        }
                    }
                    else
                    {
                        rankCheckTimer = 40;
                        // The centre variant uses the same table, except that only 192..215 gives
                        // 7 and 216..255 keeps 1.
                        int centerKind = 1;
                        if (roll > 96)
                        {
                            if (roll < 160)
                            {
                                if (roll > 144)
                                {
                                    centerKind = 2;
                                }
                                else
                                {
                                    centerKind = 3;
                                }
                            }
                            else
                            if (roll < 176)
                            {
                                centerKind = 4;
                            }
                            else
                            if (roll < 192)
                            {
                                centerKind = 6;
                            }
                            else
                            if (roll < 216)
                            {
                                centerKind = 7;
                            }
                        }
                        if (centerKind != -1)
                        {
                            // side is 0 or 2, so variant 3 goes to one outer anchor and variant 1
                            // to the other. For example, side 2 puts 3 at anchor 2, the centre
                            // variant at 1, and 1 at anchor 0.
                            int side = (Main.seedRandom.nextInt() & 1) << 1;
                            spawnTrackEffect(Projectile.TYPE_DIAMOND, 3, segment, 0 + side);
                            spawnTrackEffect(Projectile.TYPE_DIAMOND, centerKind, segment, 1);
                            spawnTrackEffect(Projectile.TYPE_DIAMOND, 1, segment, 2 - side);
                        }
                    }
                }
            }
        }
        // Clock parts for the timer text; they stay 0, 0, 0 unless the mode below fills them.
        int clock[] = {
            0, 0, 0
        };
        switch (gameMode)
        {
        // The body line slides 4 pixels per frame, or 8 with key 2049 held, and stops while 8194
        // is held. For example, a 300-pixel line on a 176-pixel screen needs 476 pixels, 119
        // frames at 4.
        case MODE_TUTORIAL:
            if (gameState == STATE_RACING)
            {
                introActive = true;
                if (!MathUtils.isKeyHeld(8194))
                {
                    if (MathUtils.isKeyHeld(2049))
                    {
                        introScroll += 8;
                    }
                    else
                    {
                        introScroll += 4;
                    }
                }
                if (introScroll <= introScrollMax && !MathUtils.isKeyPressed(4144))
                {
                    break;
                }
                // After the 13 pages the tutorial ends and returns to GameView state 1.
                if (introPage < introIds.length)
                {
                    showTutorialStep(introPage);
                    introPage++;
                    introScroll = 0;
                    if (messageBody != null)
                    {
                        introScrollMax = MathUtils.textWidth(messageBody) + GameView.width;
                        break;
                    }
                    introDone = false;
                    SoundManager.startFade(16);
                    GameView.setState(1);
                    break;
                }
                introDone = false;
                SoundManager.startFade(16);
                GameView.setState(1);
            }
            break;

        case MODE_ARENA:
            {
                // In MODE_ARENA the race ends when the 120-second countdown reaches zero. Players
                // are then ranked by bonus, with equal scores sharing a rank.
                long remaining = arenaEndTime - getElapsedTime();
                // Until time runs out only the clock parts are filled.
                if (remaining > 0L)
                {
                    MathUtils.splitTime(remaining, clock);
                    break;
                }
                // The finish block runs once. The player kart switches to KIND_IDLE in lane 1,
                // heading for its current next segment.
                if (gameState != STATE_FINISH)
                {
                    setState(STATE_FINISH);
                    RankingState.active = false;
                    RankingState.dirty = true;
                    ((Kart)entities[0]).driverKind = Kart.KIND_IDLE;
                    ((Kart)entities[0]).nextSegment = entities[0].nextIndex;
                    ((Kart)entities[0]).lane = 1;
                    int rank = 0;
                    int lastScore = -1;
                    for (int racer = 0; racer < 4; racer++)
                    {
                        Kart kart = (Kart)entities[racer];
                        RankingState.values[racer] = kart.bonus;
                        RankingState.indices[racer] = racer;
                    }

                    RankingState.sortValues();
                    // Ranks grow only when the score changes: for example, sorted bonuses 12, 12,
                    // 7, 3 get ranks 1, 1, 2, 3.
                    for (int row = 0; row < 4; row++)
                    {
                        if (lastScore != RankingState.values[row])
                        {
                            rank++;
                            lastScore = RankingState.values[row];
                        }
                        if (RankingState.indices[row] == 0)
                        {
                            playerSlotIndex = row;
                        }
                        resultRows[row] = MathUtils.makeText((new StringBuffer()).append("").append(rank).append(".\t").append(entities[RankingState.indices[row]].label).append("\t").append(RankingState.values[row]).toString(), 2);
                    }

                    // A bonus above the stage's saved best replaces it, stores the player's name
                    // and sets Menu.recordsDirty.
                    if (((Kart)entities[0]).bonus > Settings.bestBonus[RankingState.stageIndex])
                    {
                        Settings.bestBonus[RankingState.stageIndex] = ((Kart)entities[0]).bonus;
                        Settings.bestBonusNames[RankingState.stageIndex] = entities[0].label;
                        newRecordFlag = true;
                        Menu.recordsDirty = true;
                    }
                }
                break;
            }

        case MODE_TIME_ATTACK:
            // Time attack's clock shows only after the player kart's started flag is set.
            if (((Kart)entities[0]).started)
            {
                // MODE_TIME_ATTACK counts down lapEnergy. Each lap the player finishes adds lapEnergyGain.
                long remaining = lapEnergy - getElapsedTime();
                if (remaining > 0L)
                {
                    MathUtils.splitTime(remaining, clock);
                    break;
                }
                if (gameState != STATE_FINISH)
                {
                    setState(STATE_FINISH);
                    RankingState.active = false;
                    RankingState.dirty = true;
                    ((Kart)entities[0]).driverKind = Kart.KIND_IDLE;
                    ((Kart)entities[0]).nextSegment = entities[0].nextIndex;
                    ((Kart)entities[0]).lane = 1;
                }
            }
            break;

        default:
            // Lap races show the time since the player's startTime, capped at 599999 for the
            // display.
            if (((Kart)entities[0]).started)
            {
                long elapsed = getElapsedTime() - ((Kart)entities[0]).startTime;
                if (elapsed >= 600000L)
                {
                    elapsed = 599999L;
                }
                MathUtils.splitTime(elapsed, clock);
            }
            break;
        }
        textTimer = null;
        // Clock parts padded to 1, 2 and 2 digits and joined by dots.
        textTimer = MathUtils.makeText((new StringBuffer()).append("").append(MathUtils.pad(clock[0], 1)).append(".").append(MathUtils.pad(clock[1], 2)).append(".").append(MathUtils.pad(clock[2], 2)).toString(), 1);
        // The clock updates before the state tick, so a race start in updateRanking lets time
        // count from the next frame.
        updateTimer();
        updateRanking();
        fpsAvg = MathUtils.getCameraAngle();
        firstFrame = false;
    }

    /**
     * On the first frame both points snap to their goals. Later frames close 80% of the look-at
     * gap and 40% of the eye gap, so the eye trails: a 10-unit eye gap shrinks to 6, then 3.6.
     */
    public static void updateCamera( int eye[], int target[] )
    {
        int eyeStep[] = {
            0, 0, 0
        };
        int targetStep[] = {
            0, 0, 0
        };
        if (!firstFrame)
        {
            MathUtils.subtract(eye, cameraPos, eyeStep);
            MathUtils.subtract(target, cameraTarget, targetStep);
            MathUtils.addScaled(cameraTarget, targetStep, MathUtils.toFixed(0.8F), cameraTarget);
            MathUtils.addScaled(cameraPos, eyeStep, MathUtils.toFixed(0.4F), cameraPos);
        }
        else
        {
            cameraPos[0] = eye[0];
            cameraPos[1] = eye[1];
            cameraPos[2] = eye[2];
            cameraTarget[0] = target[0];
            cameraTarget[1] = target[1];
            cameraTarget[2] = target[2];
        }
    }

    /**
     * Clears the chase camera so that chaseCamera builds fresh points the next time the segment
     * check fires.
     */
    public static void resetState()
    {
        chaseIndex = 0;
        chaseSegment = 0;
        chaseMode = 0;
        chaseLeader = 0;
        chaseDist = 0;
        MathUtils.set(chaseVecB, 0, 0, 0);
        MathUtils.set(chaseVecA, 0, 0, 0);
    }

    /**
     * Moves the camera between two points beside the track as the followed entity passes them, or
     * circles the entity in CHASE_C. _reset forces new points at once; otherwise new points are
     * chosen when the entity reaches chaseSegment. The look-at point is the entity's position.
     */
    public static void chaseCamera( boolean _reset )
    {
        int ai[] = {
            0, 0, 0
        };
        if (!raceActive)
        {
            return;
        }
        if (chaseMode != CHASE_C)
        {
            MathUtils.subtract(chaseVecB, entities[chaseIndex].positions, ai);
            int distance = MathUtils.length(ai);
            if (chaseSegment == entities[chaseIndex].segmentIndex || _reset)
            {
                // The start point is 3 segments on. For CHASE_B the end point is 5 segments
                // further, and chaseSegment then moves 2 more as the next trigger, wrapping each
                // time. From 10: CHASE_A uses 13 for both points and triggers at 15; CHASE_B uses
                // 13 and 18 and triggers at 20.
                chaseSegment += 3;
                if (chaseSegment >= Track.points.length)
                {
                    chaseSegment -= Track.points.length;
                }
                chaseMode = Main.seedRandom.nextInt() & 1;
                if ((Main.seedRandom.nextInt() & 1) == 0)
                {
                    // 10 units along the normal from a randomly chosen edge.
                    MathUtils.addScaled(Track.points[chaseSegment].leftEdge, Track.points[chaseSegment].normal, 655360, chaseVecA);
                }
                else
                {
                    MathUtils.addScaled(Track.points[chaseSegment].rightEdge, Track.points[chaseSegment].normal, 655360, chaseVecA);
                }
                if (chaseMode == CHASE_B)
                {
                    chaseSegment += 5;
                    if (chaseSegment >= Track.points.length)
                    {
                        chaseSegment -= Track.points.length;
                    }
                }
                if ((Main.seedRandom.nextInt() & 1) == 0)
                {
                    MathUtils.addScaled(Track.points[chaseSegment].leftEdge, Track.points[chaseSegment].normal, 655360, chaseVecB);
                }
                else
                {
                    MathUtils.addScaled(Track.points[chaseSegment].rightEdge, Track.points[chaseSegment].normal, 655360, chaseVecB);
                }
                MathUtils.subtract(chaseVecB, entities[chaseIndex].positions, ai);
                // Initial distance to the end point, the reference for ratio 1.0.
                chaseLeader = MathUtils.length(ai);
                distance = chaseLeader;
                // Starting the minimum at 1.0 lets the first measured ratio move the camera.
                chaseDist = 65536;
                chaseSegment += 2;
                if (chaseSegment >= Track.points.length)
                {
                    chaseSegment -= Track.points.length;
                }
            }
            if (chaseLeader > 0)
            {
                // ratio is the current distance over the initial distance. The camera sits at
                // chaseVecA + (chaseVecB - chaseVecA) * (1 - eased): at chaseVecA while the ratio
                // is 1.0, and at chaseVecB when it reaches 0.
                int ratio = MathUtils.divFixed(distance, chaseLeader);
                if (ratio <= chaseDist)
                {
                    chaseDist = ratio;
                    int eased = (int)(65536F * MathUtils.smooth((float)ratio / 65536F));
                    MathUtils.subtract(chaseVecB, chaseVecA, ai);
                    MathUtils.addScaled(chaseVecA, ai, 65536 - eased, cameraPos);
                }
            }
        }
        cameraTarget[0] = entities[chaseIndex].positions[0];
        cameraTarget[1] = entities[chaseIndex].positions[1];
        cameraTarget[2] = entities[chaseIndex].positions[2];
        if (chaseMode == CHASE_C)
        {
            // CHASE_C circles 10 units from the target, 4 units up, at angle trackAngle in
            // radians.
            cameraPos[0] = cameraTarget[0] + MathUtils.toFixed(10F * (float)Math.sin(trackAngle));
            cameraPos[1] = cameraTarget[1] + 262144;
            cameraPos[2] = cameraTarget[2] + MathUtils.toFixed(10F * (float)Math.cos(trackAngle));
        }
    }

    /**
     * Takes an inactive projectile of the type and launches it from the source kart; returns false
     * when the pool has none free.
     */
    public static boolean spawnEffectAt( int _type, int _variant, Kart source )
    {
        Projectile spawned = obtainEffect(_type);
        if (spawned != null)
        {
            spawned.positions[0] = source.positions[0];
            spawned.positions[1] = source.positions[1];
            spawned.positions[2] = source.positions[2];
            if (_type == Projectile.TYPE_MINE)
            {
                // A mine starts at the source's speed minus its heading times Kart.gravityStep,
                // plus Kart.dragLimit upward.
                spawned.speeds[0] = source.speeds[0] - MathUtils.mul(source.angles[0], Kart.gravityStep);
                spawned.speeds[1] = source.speeds[1] + Kart.dragLimit;
                spawned.speeds[2] = source.speeds[2] - MathUtils.mul(source.angles[2], Kart.gravityStep);
            }
            else
            if (_type == Projectile.TYPE_ROCKET)
            {
                // A rocket copies the source's heading and speed, plus the same upward term.
                spawned.offsetX = source.offsetX;
                spawned.angles[0] = source.angles[0];
                spawned.angles[1] = source.angles[1];
                spawned.angles[2] = source.angles[2];
                spawned.speeds[0] = source.speeds[0];
                spawned.speeds[1] = source.speeds[1] + Kart.dragLimit;
                spawned.speeds[2] = source.speeds[2];
            }
            spawned.variant = _variant;
            spawned.setActive(true);
            spawned.armed = true;
            spawned.detonated = false;
            spawned.visible = false;
            // lockedTarget holds the launching kart.
            spawned.lockedTarget = source;
            spawned.homingTarget = null;
            spawned.setAim(0.4F, 0.0F, 1.0F, 0.0F);
            spawned.setSegment(source.segmentIndex);
            // Copies the source's segment mask, which the collision pass in updateFrame tests.
            spawned.laneMask = source.laneMask;
            return true;
        }
        return false;
    }

    /**
     * The same launch without a source kart: 2 units above the segment centre, moving along the
     * segment's forward direction.
     */
    public static boolean spawnEffectAtSegment( int _type, int _variant, int segment )
    {
        Projectile spawned = obtainEffect(_type);
        if (spawned != null)
        {
            int defaultGroup[] = {
                0, 0, 0
            };
            spawned.positions[0] = Track.points[segment].center[0];
            spawned.positions[1] = Track.points[segment].center[1] + 131072;
            spawned.positions[2] = Track.points[segment].center[2];
            if (_type == Projectile.TYPE_MINE)
            {
                // Forward direction scaled by 3 in x and z and by 1 in y.
                spawned.speeds[0] = MathUtils.mul(Track.points[segment].forward[0], 196608);
                spawned.speeds[1] = MathUtils.mul(Track.points[segment].forward[1], 65536);
                spawned.speeds[2] = MathUtils.mul(Track.points[segment].forward[2], 196608);
            }
            else
            if (_type == Projectile.TYPE_ROCKET)
            {
                spawned.offsetX = MathUtils.segmentAngle(segment);
                spawned.angles[0] = Track.points[segment].forward[0];
                spawned.angles[1] = Track.points[segment].forward[1];
                spawned.angles[2] = Track.points[segment].forward[2];
                spawned.speeds[0] = 0;
                spawned.speeds[1] = 65536;
                spawned.speeds[2] = 0;
            }
            spawned.variant = _variant;
            spawned.setActive(true);
            // A timer of 5 after setActive becomes 20.
            if (spawned.timer == 5)
            {
                spawned.timer <<= 2;
            }
            spawned.armed = true;
            spawned.detonated = false;
            spawned.visible = false;
            // There is no launcher, so lockedTarget is null.
            spawned.lockedTarget = null;
            spawned.homingTarget = null;
            spawned.setAim(0.4F, 0.0F, 1.0F, 0.0F);
            spawned.setSegment(segment);
            return true;
        }
        return false;
    }

    /**
     * Crash effects for a kart. Debris spawns only near the player (lapStartTime), but the shake,
     * brightness burst and sound always happen.
     */
    public static void spawnCrashSparks( Kart crashed )
    {
        if ((crashed.laneMask & lapStartTime) != 0L)
        {
            // Two pod pieces with spread times 1, then three debris pieces with spread times 2,
            // each placed one speed step from the kart; a loop stops early when its pool runs out.
            for (int i = 0; i < 2; i++)
            {
                Projectile projectile = obtainEffect(Projectile.TYPE_POD_DEBRIS);
                if (projectile == null)
                {
                    break;
                }
                projectile.speeds[0] = crashed.speeds[0] + MathUtils.randomSpread() * 1;
                projectile.speeds[1] = crashed.speeds[1];
                projectile.speeds[2] = crashed.speeds[2] + MathUtils.randomSpread() * 1;
                projectile.positions[0] = crashed.positions[0] + projectile.speeds[0];
                projectile.positions[1] = crashed.positions[1] + projectile.speeds[1];
                projectile.positions[2] = crashed.positions[2] + projectile.speeds[2];
                projectile.setActive(true);
                projectile.armed = false;
                projectile.detonated = true;
                projectile.visible = true;
                projectile.setSegment(crashed.segmentIndex);
            }

            for (int j = 0; j < 3; j++)
            {
                Projectile projectile1 = obtainEffect(Projectile.TYPE_DEBRIS);
                if (projectile1 == null)
                {
                    break;
                }
                projectile1.speeds[0] = crashed.speeds[0] + MathUtils.randomSpread() * 2;
                projectile1.speeds[1] = crashed.speeds[1];
                projectile1.speeds[2] = crashed.speeds[2] + MathUtils.randomSpread() * 2;
                projectile1.positions[0] = crashed.positions[0] + projectile1.speeds[0];
                projectile1.positions[1] = crashed.positions[1] + projectile1.speeds[1];
                projectile1.positions[2] = crashed.positions[2] + projectile1.speeds[2];
                projectile1.setActive(true);
                projectile1.armed = false;
                projectile1.detonated = true;
                projectile1.visible = true;
                projectile1.setSegment(crashed.segmentIndex);
            }

        }
        shakeTime = 32;
        // 10 is far above any flash level. With no flash running, updateFrame eases it back 40%
        // per frame: 10, 6.4, 4.24 toward 1.0.
        lightScale = 10F;
        playSfx(SFX_EXPLOSION, crashed.positions);
    }

    /**
     * First inactive projectile of the type, or null when all are in use.
     */
    public static Projectile obtainEffect( int _type )
    {
        return findPooledEffect(_type, false);
    }

    /**
     * First projectile of the type that is currently active, or null.
     */
    public static Projectile obtainFreeEffect( int _type )
    {
        return findPooledEffect(_type, true);
    }

    /**
     * Active diamond with the given variant in the diamond range, or null.
     */
    public static Projectile findFinishEffect( int variant )
    {
        int begin = diamondStart;
        int end = begin + 8;
        for (int i = begin; i < end; i++)
        {
            if (entities[i] == null || entities[i].kind != 2)
            {
                continue;
            }
            Projectile proj = (Projectile)entities[i];
            if (proj.type == Projectile.TYPE_DIAMOND && proj.variant == variant && proj.active)
            {
                return proj;
            }
        }

        return null;
    }

    /**
     * Searches the range belonging to the type: the numeric cases use a pool's start field and
     * size, and any other type, such as the 131080 gate, scans from slot 4 to the end. Only kind 2
     * entries with a matching active flag count.
     */
    private static Projectile findPooledEffect( int _type, boolean _active )
    {
        int begin = 4;
        int end = entities.length;
        switch (_type)
        {
            case 513: 
                begin = diamondStart;
                end = begin + 8;
                break;

            case 30726: 
                begin = podDebrisStart;
                end = begin + 8;
                break;

            case 30980: 
                begin = mineStart;
                end = begin + 4;
                break;

            case 58627: 
                begin = rocketStart;
                end = begin + 4;
                break;

            case 71687: 
                begin = debrisStart;
                end = begin + 10;
                break;

            default:
                break;
        }
        for (int i = begin; i < end; i++)
        {
            if (entities[i] == null || entities[i].kind != 2)
            {
                continue;
            }
            Projectile proj = (Projectile)entities[i];
            if (proj.type == _type && proj.active == _active)
            {
                return proj;
            }
        }

        return null;
    }

    /**
     * Places an item flat on a segment: anchor 1 is the centre, 2 the right lane, and anything
     * else the left lane. segment -1 picks one at random. Returns the anchor, or -1 when no
     * projectile is free or the spot is taken.
     */
    public static int spawnTrackEffect( int _type, int _variant, int segment, int anchorType )
    {
        Projectile spawned = obtainEffect(_type);
        if (spawned != null)
        {
            if (segment == -1)
            {
                segment = Math.abs(Main.fallbackRandom.nextInt()) % Track.points.length;
            }
            // A segment and anchor already holding an active projectile are refused, and the
            // projectile obtained above stays inactive.
            for (int k = 4; k < entities.length; k++)
            {
                if (entities[k] != null && entities[k].active && entities[k].kind == 2 && entities[k].segmentIndex == segment && ((Projectile)entities[k]).spareCounter == anchorType)
                {
                    return -1;
                }
            }
            spawned.variant = _variant;
            int pos[];
            if (anchorType == 1)
            {
                pos = Track.points[segment].center;
            }
            else
            if (anchorType == 2)
            {
                pos = Track.points[segment].rightLane;
            }
            else
            {
                pos = Track.points[segment].leftLane;
            }
            if (pos != null)
            {
                spawned.positions[0] = pos[0];
                spawned.positions[1] = pos[1];
                spawned.positions[2] = pos[2];
                // Orients the node with the segment's side, normal and forward axes at the chosen
                // point.
                MathUtils.setMatrix(spawned.node.transform, Track.points[segment].side, Track.points[segment].normal, Track.points[segment].forward, pos);
                spawned.node.translation[0] = pos[0];
                spawned.node.translation[1] = pos[1];
                spawned.node.translation[2] = pos[2];
                spawned.setSegment(segment);
                spawned.setActive(true);
                // detonated is set, so a kart that touches it takes the hit through onAttack in
                // updateFrame.
                spawned.detonated = true;
                // spareCounter records the anchor for the duplicate checks in the spawn methods.
                spawned.spareCounter = anchorType;
            }
            return anchorType;
        }
        return -1;
    }

    /**
     * Like spawnTrackEffect, but the anchor is 1, or with randomAnchor a random 0..2. The
     * duplicate check runs only when _flag is set.
     */
    public static int spawnEffectRandom( int _type, int _variant, int segment, boolean randomAnchor, boolean _flag )
    {
        Projectile spawned = obtainEffect(_type);
        if (spawned != null)
        {
            if (segment == -1)
            {
                segment = Math.abs(Main.fallbackRandom.nextInt()) % Track.points.length;
            }
            int anchorType = 1;
            if (randomAnchor)
            {
                anchorType = Math.abs(Main.fallbackRandom.nextInt()) % 3;
            }
            if (_flag)
            {
                for (int j = 4; j < entities.length; j++)
                {
                    if (entities[j] != null && entities[j].active && entities[j].kind == 2 && entities[j].segmentIndex == segment && ((Projectile)entities[j]).spareCounter == anchorType)
                    {
                        return -1;
                    }
                }

            }
            spawned.variant = _variant;
            int pos[];
            if (anchorType == 1)
            {
                pos = Track.points[segment].center;
            }
            else
            if (anchorType == 2)
            {
                pos = Track.points[segment].rightLane;
            }
            else
            {
                pos = Track.points[segment].leftLane;
            }
            if (pos != null)
            {
                spawned.positions[0] = pos[0];
                spawned.positions[1] = pos[1];
                spawned.positions[2] = pos[2];
                MathUtils.setMatrix(spawned.node.transform, Track.points[segment].side, Track.points[segment].normal, Track.points[segment].forward, pos);
                spawned.node.translation[0] = pos[0];
                spawned.node.translation[1] = pos[1];
                spawned.node.translation[2] = pos[2];
                spawned.setSegment(segment);
                spawned.setActive(true);
                spawned.detonated = true;
                spawned.spareCounter = anchorType;
            }
            return anchorType;
        }
        return -1;
    }

    /**
     * Like spawnEffectRandom, but the three axes are scaled by scale in 16.16 fixed point and the
     * side axis is negated.
     */
    public static int spawnEffectScaled( int _type, int _variant, int segment, boolean randomAnchor, boolean _flag, int scale )
    {
        Projectile spawned = obtainEffect(_type);
        if (spawned != null)
        {
            if (segment == -1)
            {
                segment = Math.abs(Main.fallbackRandom.nextInt()) % Track.points.length;
            }
            int anchorType = 1;
            if (randomAnchor)
            {
                anchorType = Math.abs(Main.fallbackRandom.nextInt()) % 3;
            }
            if (_flag)
            {
                for (int j = 4; j < entities.length; j++)
                {
                    if (entities[j] != null && entities[j].active && entities[j].kind == 2 && entities[j].segmentIndex == segment && ((Projectile)entities[j]).spareCounter == anchorType)
                    {
                        return -1;
                    }
                }

            }
            spawned.variant = _variant;
            int pos[];
            if (anchorType == 1)
            {
                pos = Track.points[segment].center;
            }
            else
            if (anchorType == 2)
            {
                pos = Track.points[segment].rightLane;
            }
            else
            {
                pos = Track.points[segment].leftLane;
            }
            if (pos != null)
            {
                spawned.positions[0] = pos[0];
                spawned.positions[1] = pos[1];
                spawned.positions[2] = pos[2];
                int sideAxis[] = {
                    0, 0, 0
                };
                int upAxis[] = {
                    0, 0, 0
                };
                int forwardAxis[] = {
                    0, 0, 0
                };
                // Negating the side axis mirrors the node across its up and forward plane.
                MathUtils.scale(Track.points[segment].side, -scale, sideAxis);
                MathUtils.scale(Track.points[segment].normal, scale, upAxis);
                MathUtils.scale(Track.points[segment].forward, scale, forwardAxis);
                MathUtils.setMatrix(spawned.node.transform, sideAxis, upAxis, forwardAxis, pos);
                spawned.node.translation[0] = pos[0];
                spawned.node.translation[1] = pos[1];
                spawned.node.translation[2] = pos[2];
                spawned.setSegment(segment);
                spawned.setActive(true);
                spawned.detonated = true;
                spawned.spareCounter = anchorType;
            }
            return anchorType;
        }
        return -1;
    }

    /**
     * true starts a 100-frame flash toward one background colour, with a 180 tilt lasting 90
     * frames. false starts a 100-frame flash toward another colour, and only when no tilt is
     * counting down.
     */
    public static void setFlash( boolean _flash )
    {
        if (_flash)
        {
            flashTime = 100;
            bgTargetColor = 16662592;
            camTiltTarget = 180F;
            camFlashTime = 90F;
            flashActive = true;
        }
        else
        if (camFlashTime == 0.0F)
        {
            flashTime = 100;
            bgTargetColor = 3158270;
            flashActive = false;
        }
    }

    /**
     * Resets the tilt target, background target and brightness; flashTime and camFlashTime keep
     * their counts.
     */
    public static void resetCameraFlash()
    {
        camTiltTarget = 0.0F;
        bgTargetColor = 15790320;
        lightScale = 1.0F;
    }

    /**
     * Slot of the entity, matched by identity, or -1.
     */
    public static int indexOfCar( GameObject entity )
    {
        for (int i = 0; i < entities.length; i++)
        {
            if (entity == entities[i])
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Position of an entity slot in the sorted RankingState.indices, or -1 if it is not there.
     */
    public static int indexOfRacerInOrder( int slot )
    {
        for (int i = 0; i < RankingState.indices.length; i++)
        {
            if (RankingState.indices[i] == slot)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * The kart ranked one place ahead of racer, or null for the leader or for anything not in
     * slots 0..3.
     */
    public static Kart carAhead( Kart racer )
    {
        for (int i = 0; i < 4; i++)
        {
            if (entities[i] != racer)
            {
                continue;
            }
            int l = indexOfRacerInOrder(i);
            if (l > 0)
            {
                return (Kart)entities[RankingState.indices[l - 1]];
            }
        }

        return null;
    }

    /**
     * Anchor of the boost arrow at segment or up to 2 segments ahead, read from gateTable, or 256
     * when there is none. An entry 2 << 8 | 12 answers 2 for segments 10, 11 and 12. There is no
     * wrap, and an entry whose spawn failed reads back as 15.
     */
    public static int gateAt( int segment )
    {
        for (int i = 0; i < gateTable.length; i++)
        {
            int l = (gateTable[i] & 0xff) - segment;
            if (l < 3 && l >= 0)
            {
                return gateTable[i] >> 8 & 0xf;
            }
        }

        return 256;
    }

    /**
     * Handles a completed lap and its time: the fastest lap, the player's best lap, finishing rows
     * and saved records. Only time attack and the two lap-race modes act; other modes ignore it.
     */
    public static void onLapFinished( long ellapsed, Kart racer )
    {
        switch (gameMode)
        {
        case MODE_TIME_ATTACK:
            // Ignored once results are final.
            if (!RankingState.dirty)
            {
                // Laps beyond count are ignored.
                if (racer.lapCount <= RankingState.count)
                {
                    if (racer == entities[0])
                    {
                        // Each player lap extends the deadline and blinks textHud for 30 frames.
                        lapEnergy += lapEnergyGain;
                        crashFlashTicks = 30;
                    }
                    // A new fastest lap by anyone stores the name and blinks textLapB for 60
                    // frames; when it is the player's, it also becomes the best lap.
                    if (ellapsed < RankingState.timeLimit)
                    {
                        RankingState.currentName = racer.label;
                        RankingState.timeLimit = ellapsed;
                        hudFlashTicks = 60;
                        int clock[] = {
                            0, 0, 0
                        };
                        MathUtils.splitTime(RankingState.timeLimit, clock);
                        String time = (new StringBuffer()).append(MathUtils.pad(clock[0], 1)).append(".").append(MathUtils.pad(clock[1], 2)).append(".").append(MathUtils.pad(clock[2], 2)).toString();
                        if (racer == entities[0])
                        {
                            textLapB = MathUtils.makeText(time, 0);
                            RankingState.elapsedTime = ellapsed;
                            textBestLap = MathUtils.makeText(time, 0);
                        }
                        else
                        {
                            textLapB = MathUtils.makeText((new StringBuffer()).append(time).append(" ").append(racer.label).toString(), 0);
                        }
                    }
                    else
                    if (racer == entities[0] && ellapsed < RankingState.elapsedTime)
                    {
                        // Otherwise only a new personal best of the player replaces textBestLap.
                        int clock[] = {
                            0, 0, 0
                        };
                        MathUtils.splitTime(ellapsed, clock);
                        String time = (new StringBuffer()).append(MathUtils.pad(clock[0], 1)).append(".").append(MathUtils.pad(clock[1], 2)).append(".").append(MathUtils.pad(clock[2], 2)).toString();
                        RankingState.elapsedTime = ellapsed;
                        textBestLap = MathUtils.makeText(time, 2);
                    }
                    // The player finishing all laps ends time attack, with resultRows[0] holding
                    // the total time.
                    if ((gameMode & 0x20) == 0 && racer.lapCount == RankingState.count)
                    {
                        int clock[] = {
                            0, 0, 0
                        };
                        MathUtils.splitTime(getElapsedTime(), clock);
                        String time = (new StringBuffer()).append(MathUtils.pad(clock[0], 1)).append(".").append(MathUtils.pad(clock[1], 2)).append(".").append(MathUtils.pad(clock[2], 2)).toString();
                        resultRows[0] = MathUtils.makeText((new StringBuffer()).append("").append(RankingState.bestIndex + 1).append(".\t").append(racer.label).append("\t").append(time).toString(), 2);
                        if (racer == entities[0])
                        {
                            RankingState.active = true;
                            setState(STATE_FINISH);
                            racer.driverKind = Kart.KIND_IDLE;
                            racer.nextSegment = 1;
                            racer.lane = 1;
                            // The race index's saved best lap is compared as an int; beating it
                            // sets newRecordFlag and Menu.recordsDirty.
                            if ((int)RankingState.elapsedTime < Settings.bestLapTimes[RankingState.raceIndex])
                            {
                                Settings.bestLapTimes[RankingState.raceIndex] = (int)RankingState.elapsedTime;
                                Settings.bestLapNames[RankingState.raceIndex] = racer.label;
                                newRecordFlag = true;
                                Menu.recordsDirty = true;
                            }
                        }
                        RankingState.bestIndex++;
                    }
                }
                // Any finish makes the results final.
                if (RankingState.bestIndex > 0)
                {
                    RankingState.dirty = true;
                }
            }
            break;

        case MODE_SINGLE_RACE:
        case MODE_CHAMPIONSHIP:
            if (racer.lapCount <= RankingState.count)
            {
                // The same fastest-lap handling, and the player also gets the overtake note.
                if (ellapsed < RankingState.timeLimit)
                {
                    RankingState.currentName = racer.label;
                    RankingState.timeLimit = ellapsed;
                    hudFlashTicks = 60;
                    int clock[] = {
                        0, 0, 0
                    };
                    MathUtils.splitTime(RankingState.timeLimit, clock);
                    String time = (new StringBuffer()).append(MathUtils.pad(clock[0], 1)).append(".").append(MathUtils.pad(clock[1], 2)).append(".").append(MathUtils.pad(clock[2], 2)).toString();
                    if (racer == entities[0])
                    {
                        showOvertakeNote();
                        textLapB = null;
                        textLapB = MathUtils.makeText(time, 0);
                        RankingState.elapsedTime = ellapsed;
                        textBestLap = null;
                        textBestLap = MathUtils.makeText(time, 0);
                    }
                    else
                    {
                        textLapB = null;
                        textLapB = MathUtils.makeText((new StringBuffer()).append(time).append(" ").append(racer.label).toString(), 0);
                    }
                }
                else
                if (racer == entities[0])
                {
                    if (ellapsed < RankingState.elapsedTime)
                    {
                        int clock[] = {
                            0, 0, 0
                        };
                        MathUtils.splitTime(ellapsed, clock);
                        String time = (new StringBuffer()).append(MathUtils.pad(clock[0], 1)).append(".").append(MathUtils.pad(clock[1], 2)).append(".").append(MathUtils.pad(clock[2], 2)).toString();
                        RankingState.elapsedTime = ellapsed;
                        textBestLap = null;
                        textBestLap = MathUtils.makeText(time, 2);
                    }
                    else
                    {
                        // A slower player lap shows the note chosen by zeroIndex.
                        showRankNote(RankingState.zeroIndex);
                    }
                }
                // A racer completes the race and its car index fills the next finishing place. For
                // example, the second finisher writes extraValues[1] and a resultRows[1] starting
                // "2.".
                if ((gameMode & 0x20) == 0 && racer.lapCount == RankingState.count)
                {
                    RankingState.extraValues[RankingState.bestIndex] = indexOfCar(racer);
                    int clock[] = {
                        0, 0, 0
                    };
                    long total = getElapsedTime();
                    if (total >= 600000L)
                    {
                        total = 599999L;
                    }
                    MathUtils.splitTime(total, clock);
                    String time = (new StringBuffer()).append(MathUtils.pad(clock[0], 1)).append(".").append(MathUtils.pad(clock[1], 2)).append(".").append(MathUtils.pad(clock[2], 2)).toString();
                    resultRows[RankingState.bestIndex] = MathUtils.makeText((new StringBuffer()).append("").append(RankingState.bestIndex + 1).append(".\t").append(racer.label).append("\t").append(time).toString(), 2);
                    int index = indexOfCar(racer);
                    // The championship stores the counter of the place reached as that car's
                    // length.
                    if (index < 4 && gameMode == MODE_CHAMPIONSHIP)
                    {
                        RankingState.lengths[index] = RankingState.counters[RankingState.bestIndex];
                    }
                    if (racer == entities[0])
                    {
                        // RankingState.active is set only when the player finishes first.
                        if (RankingState.bestIndex == 0)
                        {
                            RankingState.active = true;
                        }
                        setState(STATE_FINISH);
                        racer.driverKind = Kart.KIND_IDLE;
                        racer.nextSegment = 1;
                        racer.lane = 1;
                        if ((int)RankingState.elapsedTime < Settings.bestLapTimes[RankingState.raceIndex])
                        {
                            Settings.bestLapTimes[RankingState.raceIndex] = (int)RankingState.elapsedTime;
                            Settings.bestLapNames[RankingState.raceIndex] = racer.label;
                            newRecordFlag = true;
                            Menu.recordsDirty = true;
                        }
                        // The championship level advances when the player finishes.
                        if (gameMode == MODE_CHAMPIONSHIP)
                        {
                            RankingState.level++;
                        }
                    }
                    RankingState.bestIndex++;
                }
            }
            // In MODE_SINGLE_RACE and MODE_CHAMPIONSHIP results are final once all four racers have finished.
            if (RankingState.bestIndex >= 4)
            {
                RankingState.dirty = true;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Starting records the current game time as the base; a call with the current value does
     * nothing.
     */
    private static void setTimerRunning( boolean _running )
    {
        if (timerRunning != _running)
        {
            timerRunning = _running;
            if (_running)
            {
                timerStart = GameView.getGameTime();
            }
        }
    }

    /**
     * Stops the clock and empties it; timerStart is refreshed by the next updateTimer.
     */
    private static void resetTimers()
    {
        timerRunning = false;
        timerAccum = 0L;
    }

    /**
     * Returns the clock as of the last updateTimer call.
     */
    public static long getElapsedTime()
    {
        return timerAccum;
    }

    /**
     * Adds the game time since the last call while running; while stopped it only moves
     * timerStart, so the gap is skipped.
     */
    private static void updateTimer()
    {
        if (timerRunning)
        {
            long l = GameView.getGameTime();
            timerAccum += l - timerStart;
            timerStart = l;
        }
        else
        {
            timerStart = GameView.getGameTime();
        }
    }

    /**
     * Switches state with its entry actions. A request for the current state is ignored, and state
     * 1 is refused while the start message is open or still fading, in which case updateRanking
     * asks again next frame.
     */
    public static void setState( int _state )
    {
        if (_state == gameState)
        {
            return;
        }
        switch (_state)
        {
        case 0:
            pauseFlashTicks = 0;
            gameState = _state;
            // 120 frames of sweep, matching trackAngle's rise from 0 to 1.
            stateTimer = 120;
            trackAngle = 0.0F;
            countdownLeft = 0;
            break;

        case 1:
            if (!messageOpen && messageAlpha == 0)
            {
                inputAccel = 0;
                messageBody = null;
                stateTimer = 0;
                // stateTimer 0 makes the first number appear on the very next frame.
                countdownLeft = 3;
                gameState = _state;
            }
            break;

        case STATE_RACING:
            if ((gameMode & 0x400) != 0)
            {
                // power peaks at inputAccel 128: it is 2a up to 256, then 512 - 2a. Above 224
                // means inputAccel 113..143; for example 120 gives 240, a pit note and a forward
                // nudge.
                int power = inputAccel << 1;
                if (power > 256)
                {
                    power = 512 - power;
                }
                if (power > 224)
                {
                    showPitNote();
                    ((Kart)entities[0]).nudgeForward();
                }
            }
            gameState = _state;
            messageBody = null;
            // The race clock starts with racing.
            setTimerRunning(true);
            break;

        case 131:
            gameState = _state;
            messageBody = null;
            chaseIndex = 0;
            // The finish camera starts one segment past the player, wrapping.
            chaseSegment = entities[chaseIndex].segmentIndex + 1;
            if (chaseSegment >= Track.points.length)
            {
                chaseSegment -= Track.points.length;
            }
            SceneRenderer.active = false;
            chaseCamera(true);
            // Hides the HUD and stops the per-frame HUD text updates.
            playerCarIsMain = false;
            break;

        default:
            break;
        }
    }

    /**
     * Per-frame tick of the current state: sweep progress, countdown beeps and start meter, or the
     * tutorial orbit angle.
     */
    private static void updateRanking()
    {
        switch (gameState)
        {
        case 0:
            trackAngle += 0.008333334F;
            if (trackAngle > 1.0F)
            {
                trackAngle = 1.0F;
            }
            stateTimer--;
            // The sweep ends after 120 frames, or on key 4144 outside the benchmarks, but never
            // while the message is open or fading.
            if (!messageOpen && messageAlpha == 0 && (stateTimer < 0 || MathUtils.isKeyPressed(4144) && (gameMode & 0x40) == 0))
            {
                // Modes with bit 0x10, 0x20 or 0x40 go straight to racing without a countdown.
                if ((gameMode & 0x70) == 0)
                {
                    setState(1);
                }
                else
                {
                    setState(STATE_RACING);
                }
            }
            break;

        case 1:
            stateTimer--;
            // Each number shows for 11 frames, as stateTimer runs from 10 past 0, with a low beep:
            // "3", "2", "1". The next step plays a high beep and starts the race.
            if (stateTimer < 0)
            {
                countdownLeft--;
                fadeLevel = 256;
                if (countdownLeft < 0)
                {
                    playSfx(SFX_HIGH_BEEP, null);
                    setState(STATE_RACING);
                    textLapA = null;
                    textLapA = MathUtils.makeText(Resources.getString(251), 1);
                    pauseFlashTicks = 20;
                    hintColor = 7405424;
                }
                else
                {
                    playSfx(SFX_LOW_BEEP, null);
                    textLapA = null;
                    textLapA = MathUtils.makeText((new StringBuffer()).append("").append(countdownLeft + 1).toString(), 1);
                    pauseFlashTicks = 10;
                    stateTimer = 10;
                    hintColor = 16740464;
                }
            }
            // The start meter fills only in 0x400 modes.
            if ((gameMode & 0x400) != 0)
            {
                if (MathUtils.isKeyDown(2))
                {
                    inputAccel += 24;
                    if (inputAccel > 256)
                    {
                        inputAccel = 256;
                    }
                }
                else
                {
                    inputAccel -= 12;
                    if (inputAccel < 0)
                    {
                        inputAccel = 0;
                    }
                }
            }
            break;

        case STATE_RACING:
            if (gameMode == MODE_TUTORIAL)
            {
                trackAngle += 0.02F;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Collects the active variant-1 diamonds, sorted by segment, for nearestEffect.
     */
    public static void sortEffectSlots()
    {
        // -1 clears the entries left unused.
        for (int i = 0; i < 8; i++)
        {
            visibleOrder[i] = -1;
        }

        visibleCount = 0;
        // The casts assume all 8 diamond slots are filled, as loadRace leaves them.
        for (int slot = 0; slot < 8; slot++)
        {
            Projectile proj = (Projectile)entities[diamondStart + slot];
            if (proj.variant == 1 && proj.active)
            {
                visibleSlots[visibleCount] = diamondStart + slot;
                visibleOrder[visibleCount] = proj.segmentIndex;
                visibleCount++;
            }
        }

        // Swap sort by segment that moves the slot numbers along; for example segments 30, 5, 18
        // become 5, 18, 30.
        for (int i = 0; i < visibleCount; i++)
        {
            for (int j = i + 1; j < visibleCount; j++)
            {
                if (visibleOrder[j] < visibleOrder[i])
                {
                    int swap = visibleOrder[i];
                    visibleOrder[i] = visibleOrder[j];
                    visibleOrder[j] = swap;
                    int swapSlot = visibleSlots[i];
                    visibleSlots[i] = visibleSlots[j];
                    visibleSlots[j] = swapSlot;
                }
            }

        }

    }

    /**
     * Slot of the collected diamond with the smallest wrapped segment distance, among those
     * sortEffectSlots gathered. A tie keeps the earlier entry, only distances under 255 count, and
     * the result is null when there is none.
     */
    public static Projectile nearestEffect( int segment )
    {
        int i = -1;
        int d = 255;
        for (int k = 0; k < visibleCount; k++)
        {
            int distance = MathUtils.wrappedDistance(segment, visibleOrder[k], Track.points.length);
            if (distance < d)
            {
                d = distance;
                i = visibleSlots[k];
            }
        }

        if (i == -1)
        {
            return null;
        }
        return (Projectile)entities[i];
    }

    /**
     * Draws one frame in a fixed order, each layer over the last: the 3D scene or the 2D benchmark
     * progress, then the letterbox, the sweep text or HUD, results, demo and tutorial texts, and
     * the pause panel.
     */
    public static void paint( Graphics g )
    {
        GameView.renderTime = -System.currentTimeMillis();
        if ((gameMode & 0x80) == 0)
        {
            Graphics3D g3d = GameView.graphics3D;
            if (g3d != null)
            {
                // Graphics3D is bound to g only around the render, and the release in finally runs
                // even when rendering throws.
                try
                {
                    SceneRenderer.drawBackground(g);
                    g3d.bind(g);
                    SceneRenderer.renderObjects(g3d);
                }
                catch (Exception exception)
                {
                    System.out.println((new StringBuffer()).append("Render: Exception - ").append(exception.toString()).toString());
                }
                finally
                {
                    try
                    {
                        g3d.release(g);
                    }
                    catch (Exception exception1) { }
                }
            }
        }
        else
        {
            // Percent of the 1200 paints done; for example countdownTicks 900 gives 25.
            int i = 100 * (1200 - countdownTicks) / 1200;
            if (i != lastPercent || GameView.isFlashing())
            {
                lastPercent = i;
                g.setClip(0, 0, GameView.width, GameView.height);
                g.setColor(0);
                g.fillRect(0, 0, GameView.width, GameView.height);
                int ai[] = MathUtils.makeText((new StringBuffer()).append("Please wait.. ").append(i).toString(), 0);
                MathUtils.drawText(g, ai, GameView.width - MathUtils.textWidth(ai) >> 1, GameView.height >> 1);
                g.setClip(0, 0, GameView.width, GameView.height);
            }
        }
        GameView.renderTime += System.currentTimeMillis();
        Main.errorSuffix = "paint()";
        // With option 8 off, the view is always letterboxed to renderHeight. With it on, bars show
        // only during the sweep and open in its last quarter.
        if (!Settings.options[8])
        {
            int hudTop = GameView.height - GameView.renderHeight >> 1;
            int hudBottom = hudTop + GameView.renderHeight;
            g.setColor(0);
            g.fillRect(0, 0, GameView.width, hudTop);
            g.fillRect(0, hudBottom, GameView.width, GameView.height - hudBottom);
        }
        else
        if (gameState == 0)
        {
            int alpha = 0;
            if (trackAngle > 0.75F)
            {
                // trackAngle 0.75..1 maps to 0..256 before easing.
                alpha = MathUtils.easeInOut((int)((trackAngle - 0.75F) * 4F * 256F));
            }
            // Band height goes from 192/256 of the screen at alpha 0 to the full height at 256;
            // for example 208 pixels gives 156 at 0.
            int hudHeight = GameView.height * (192 + (64 * alpha >> 8)) >> 8;
            int hudTop = GameView.height - hudHeight >> 1;
            int hudBottom = hudTop + hudHeight;
            g.setColor(0);
            g.fillRect(0, 0, GameView.width, hudTop);
            g.fillRect(0, hudBottom, GameView.width, GameView.height - hudBottom);
            int margin = 3;
            // The exit icon sits at the bottom at alpha 0 and slides off the bottom edge as alpha
            // reaches 256.
            int slideY = (256 - alpha) * (2 + sprites[Resources.iconExitIndex].getHeight()) >> 8;
            sprites[Resources.iconExitIndex].setPosition(GameView.width - (margin + sprites[Resources.iconExitIndex].getWidth()), GameView.height - slideY);
            sprites[Resources.iconExitIndex].paint(g);
        }
        // Decremented on every paint; the benchmark end and the percentage above depend on it.
        countdownTicks--;
        if (gameState == 0)
        {
            if (startHint != null && (gameMode & 0x20) == 0)
            {
                MathUtils.drawText(g, startHint, GameView.width - MathUtils.textWidth(startHint) >> 1, GameView.height - 10 >> 1);
                g.setClip(0, 0, GameView.width, GameView.height);
            }
            Main.errorSuffix = "paintGameModeInstructions(g)";
            paintMessage(g);
            Main.errorSuffix = null;
        }
        else
        if (playerCarIsMain)
        {
            paintHud(g);
        }
        // Results wait while the view is flashing.
        if (gameState == STATE_FINISH && !GameView.isFlashing())
        {
            paintResults(g);
        }
        if (gameMode == MODE_DEMO)
        {
            if (textLapA == null)
            {
                textLapA = MathUtils.makeText(Resources.getString(129), 0);
            }
            // The demo text blinks with GameView flag 4.
            if ((GameView.flags & 4) != 0)
            {
                MathUtils.drawText(g, textLapA, GameView.width - MathUtils.textWidth(textLapA) >> 1, GameView.height - (MathUtils.textHeight(textLapA) + 2));
            }
            g.setClip(0, 0, GameView.width, GameView.height);
        }
        else
        if (gameMode == MODE_TUTORIAL && introActive && messageAlpha == 0)
        {
            Main.errorSuffix = "paintInstructions(g)";
            paintInstructions(g);
            Main.errorSuffix = null;
        }
        // The pause panel also draws while it fades out.
        if (paused || pauseFade > 0)
        {
            paintPause(g);
        }
    }

    /**
     * Precomputes HUD positions once per race, with a different bar layout depending on option 8.
     */
    private static void layoutHud()
    {
        hudX = GameView.width - 170 >> 1;
        hudY = 0;
        hudBottom = GameView.height - 40;
        // Turn icons centred, 56 pixels below the top panel's top.
        sprites[Resources.iconTurnRightIndex].setPosition(GameView.width - sprites[Resources.iconTurnRightIndex].getWidth() >> 1, hudY + 40 + 16);
        sprites[Resources.iconTurnLeftIndex].setPosition(GameView.width - sprites[Resources.iconTurnLeftIndex].getWidth() >> 1, hudY + 40 + 16);
        if (!Settings.options[8])
        {
            speedBarW = sprites[Resources.iconBlankIndex].getWidth();
            // Three icons with 2-pixel gaps at the right end of the 170-pixel panel, 4 pixels
            // above its bottom.
            speedBarX = 170 - (speedBarW * 3 + 6);
            speedBarY = 40 - (sprites[Resources.iconBlankIndex].getWidth() + 4);
            barX = GameView.width - 170 >> 1;
            // The bars run from the panel's left edge to 8 pixels before the icons, 6 pixels high.
            barW = speedBarX - barX - 8;
            barH = 6;
            barTop = speedBarY + 2;
        }
        else
        {
            speedBarW = sprites[Resources.iconBlankIndex].getWidth();
            // Option 8 centres the icons in the panel at y 29.
            speedBarX = 170 - (speedBarW * 3 + 4) >> 1;
            speedBarY = 29;
        }
    }

    /**
     * Draws the bottom panel (bars and item icons), then the top panel (timer, laps and place, or
     * arena markers), then screen-centred notes. The g.translate calls move between the panels and
     * are undone before the notes.
     */
    private static void paintHud( Graphics g )
    {
        g.setClip(0, 0, GameView.width, GameView.height);
        Kart player = (Kart)entities[0];
        int action = player.action;
        if (lastAnim != action)
        {
            lastAnim = action;
            animFrame = 0;
        }
        g.translate(hudX, hudBottom);
        if (!Settings.options[8])
        {
            paintSpeedBar(g, speedBarX, speedBarY, speedBarW, action);
            g.setColor(0xffffff);
            g.fillRect(barX + 1, barTop, barW, barH);
            g.fillRect(barX + 1, barTop + 8, barW, barH);
            g.drawLine(barX, barTop + 1, barX, barTop + 4);
            g.drawLine(barX + barW + 1, barTop + 1, barX + barW + 1, barTop + 4);
            g.drawLine(barX, barTop + 9, barX, barTop + 12);
            g.drawLine(barX + barW + 1, barTop + 9, barX + barW + 1, barTop + 12);
            // tilt/1408 gives 0..256; for example 180224 fills half the bar.
            int maxWidth = speedValue / 1408;
            if (maxWidth > 256)
            {
                maxWidth = 256;
            }
            int energyW = 0;
            // During the countdown the speed bar shows the start meter instead.
            if ((gameMode & 0x400) != 0 && gameState == 1)
            {
                energyW = inputAccel * (barW - 2) >> 8;
            }
            else
            {
                energyW = maxWidth * (barW - 2) >> 8;
            }
            int booster = 0;
            // The booster bar is stepCount over maxSpeed, or over 256 when maxSpeed is 0, which
            // also avoids a division by zero.
            if (((Kart)entities[0]).maxSpeed != 0)
            {
                booster = entities[0].stepCount * (barW - 2) / ((Kart)entities[0]).maxSpeed;
            }
            else
            {
                booster = entities[0].stepCount * (barW - 2) >> 8;
            }
            g.setColor(0);
            g.fillRect(barX + 2, barTop + 1, energyW, barH - 2);
            // The booster bar shows from stepCount 64 up; below that it shows only while flag 2 is
            // set, so it blinks.
            if (entities[0].stepCount >= 64 || (GameView.flags & 2) != 0)
            {
                g.setColor(MathUtils.blendColor(16730112, 2141984, entities[0].stepCount));
                g.fillRect(barX + 2, barTop + 9, booster, barH - 2);
            }
        }
        // Moves from the bottom panel to the top panel.
        g.translate(0, hudY - hudBottom);
        if (textTimer != null)
        {
            MathUtils.drawTextAnchored(g, textTimer, 13, 50, 4);
        }
        // A new fastest lap blinks while hudFlashTicks runs (visible when bit 4 is set), after
        // which the best lap shows steadily.
        if (hudFlashTicks > 0)
        {
            if ((hudFlashTicks & 4) != 0 && textLapB != null)
            {
                MathUtils.drawText(g, textLapB, 170 - MathUtils.textWidth(textLapB) >> 1, 18);
            }
            hudFlashTicks--;
        }
        else
        if (textBestLap != null)
        {
            MathUtils.drawText(g, textBestLap, 170 - MathUtils.textWidth(textBestLap) >> 1, 18);
        }
        g.setClip(0, 0, GameView.width, GameView.height);
        if (Settings.options[8])
        {
            paintSpeedBar(g, speedBarX, speedBarY, speedBarW, action);
        }
        if (gameMode == MODE_ARENA)
        {
            // Three rival arrows 9 pixels apart. The direction comes from MathUtils.isForward and
            // flips when the player's streak passes 10, and rivals with action 2 use sprites 2
            // further on.
            int reversed = player.streak > 10 ? 1 : 0;
            int markerX = 10;
            for (int i = 1; i < 4; i++)
            {
                int markerType = ((Kart)entities[i]).action == 2 ? 2 : 0;
                int direction = MathUtils.isForward(entities[i].segmentIndex, player.segmentIndex, Track.points.length) ? 0 : 1;
                if (reversed != 0)
                {
                    direction ^= 1;
                }
                sprites[Resources.arrowGreenBackwardsIndex + direction + markerType].setPosition(markerX, 6);
                sprites[Resources.arrowGreenBackwardsIndex + direction + markerType].paint(g);
                markerX += 9;
            }
        }
        else
        {
            if (textLeft != null)
            {
                MathUtils.drawText(g, textLeft, 10, 6);
            }
            if (textLeftSub != null)
            {
                // Each sub text is centred under its label.
                MathUtils.drawText(g, textLeftSub, 10 + (MathUtils.textWidth(textLeft) - MathUtils.textWidth(textLeftSub) >> 1), 13);
            }
        }
        if (gameMode != MODE_TIME_ATTACK && gameMode != MODE_ARENA)
        {
            if (textRight != null)
            {
                MathUtils.drawText(g, textRight, 160 - MathUtils.textWidth(textRight), 6);
            }
            if (textRightSub != null)
            {
                MathUtils.drawText(g, textRightSub, 160 - (MathUtils.textWidth(textRight) - MathUtils.textWidth(textRightSub) >> 1) - MathUtils.textWidth(textRightSub), 13);
            }
        }
        else if (gameMode == MODE_ARENA)
        {
            if (textRightTop != null)
            {
                MathUtils.drawText(g, textRightTop, 160 - MathUtils.textWidth(textRightTop), 6);
            }
            if (textRightTopSub != null)
            {
                MathUtils.drawText(g, textRightTopSub, 160 - (MathUtils.textWidth(textRightTop) - MathUtils.textWidth(textRightTopSub) >> 1) - MathUtils.textWidth(textRightTopSub), 13);
            }
        }
        g.translate(-hudX, -hudY);
        g.setClip(0, 0, GameView.width, GameView.height);
        // During a flash tilt the HUD shows only infoText, blinking.
        if (camFlashTime == 0.0F)
        {
            if (Settings.options[8])
            {
                // With option 8, vertical bars 89 pixels tall at both screen edges, filled from
                // the bottom with the same values as the horizontal bars.
                int barHeight = 89;
                int barWidth = 6;
                int speed = speedValue / 1408;
                if (speed > 256)
                {
                    speed = 256;
                }
                int speedH = 0;
                if ((gameMode & 0x400) != 0 && gameState == 1)
                {
                    speedH = inputAccel * (barHeight - 2) >> 8;
                }
                else
                {
                    speedH = speed * (barHeight - 2) >> 8;
                }
                int energyH = 0;
                if (((Kart)entities[0]).maxSpeed != 0)
                {
                    energyH = entities[0].stepCount * (barHeight - 2) / ((Kart)entities[0]).maxSpeed;
                }
                else
                {
                    energyH = entities[0].stepCount * (barHeight - 2) >> 8;
                }
                int leftX = 3;
                int rightX = GameView.width - 9;
                int top = 4;
                g.setColor(0xffffff);
                g.fillRect(leftX, top + 1, barWidth, barHeight);
                g.fillRect(rightX, top + 1, barWidth, barHeight);
                g.drawLine(leftX + 1, top, leftX + barWidth - 2, top);
                g.drawLine(leftX + 1, barHeight + top + 1, leftX + barWidth - 2, barHeight + 5);
                g.drawLine(rightX + 1, top, rightX + barWidth - 2, top);
                g.drawLine(rightX + 1, barHeight + top + 1, rightX + barWidth - 2, barHeight + 5);
                g.setColor(0);
                g.fillRect(leftX + 1, top + 1 + (barHeight - speedH), barWidth - 2, speedH);
                if (entities[0].stepCount >= 64 || (GameView.flags & 2) != 0)
                {
                    g.setColor(MathUtils.blendColor(16730112, 2141984, entities[0].stepCount));
                    g.fillRect(rightX + 1, top + 1 + (barHeight - energyH), barWidth - 2, energyH);
                }
            }
            if (gameMode != MODE_ARENA)
            {
                // A turn arrow shows when the next point's curve passes plus or minus 0.2.
                int threshold = MathUtils.toFixed(0.2F);
                int curve = Track.points[player.nextIndex].curve;
                if (curve < -threshold)
                {
                    sprites[Resources.iconTurnRightIndex].paint(g);
                }
                else
                if (curve > threshold)
                {
                    sprites[Resources.iconTurnLeftIndex].paint(g);
                }
            }
            // Nitro text shows steadily above 32 frames left, then blinks.
            if (player.nitroTimer > 0 && (player.nitroTimer > 32 || (player.nitroTimer & 4) == 0))
            {
                MathUtils.drawText(g, textTop, GameView.width - MathUtils.textWidth(textTop) >> 1, (GameView.height >> 1) - MathUtils.textHeight(textTop));
            }
            if (crashFlashTicks > 0)
            {
                crashFlashTicks--;
                if ((GameView.flags & 4) != 0)
                {
                    MathUtils.drawText(g, textHud, GameView.width - MathUtils.textWidth(textHud) >> 1, (GameView.height >> 1) - MathUtils.textHeight(textHud));
                }
            }
            // The streak text takes the slot over a shown note, but not over a warning countdown.
            if (gameMode != MODE_ARENA && player.streak > 10 && noteState < NOTE_WARN)
            {
                MathUtils.drawText(g, textSub, GameView.width - MathUtils.textWidth(textSub) >> 1, (GameView.height >> 1) + MathUtils.textHeight(textSub));
            }
            else
            if (noteTimer > 0 && noteText != null)
            {
                noteTimer--;
                if (noteState == NOTE_RANK && noteSub != null)
                {
                    // noteTimer/16 gives the seconds. From 3 down the text is rebuilt with ".. n",
                    // so a 100-frame warning shows plain text until frame 63.
                    int seconds = noteTimer >> 4;
                    if (seconds < 4)
                    {
                        int noteY1 = hudY + 40 + 20 + sprites[Resources.iconTurnRightIndex].getHeight();
                        noteText = MathUtils.makeText((new StringBuffer()).append(noteSub).append(".. ").append(seconds).toString(), 0);
                    }
                }
                if ((noteTimer & 4) != 0)
                {
                    int noteY1 = hudY + 40 + 20 + sprites[Resources.iconTurnRightIndex].getHeight();
                    MathUtils.drawText(g, noteText, GameView.width - MathUtils.textWidth(noteText) >> 1, noteY1);
                }
                if (noteTimer == 0)
                {
                    noteState = NOTE_IDLE;
                    noteText = null;
                }
            }
        }
        else if (infoText != null && (GameView.flags & 4) != 0)
        {
            MathUtils.drawText(g, infoText, GameView.width - MathUtils.textWidth(infoText) >> 1, GameView.height - 7 >> 1);
        }
        if (pauseFlashTicks > 0)
        {
            pauseFlashTicks--;
            if (textLapA != null)
            {
                MathUtils.drawText(g, textLapA, GameView.width - MathUtils.textWidth(textLapA) >> 1, (GameView.height >> 1) - MathUtils.textHeight(textLapA));
            }
        }
        g.setClip(0, 0, GameView.width, GameView.height);
    }

    /**
     * Draws three icons in a row, each w + 2 pixels apart: warning, current item, incoming.
     */
    private static void paintSpeedBar( Graphics g, int x, int y, int w, int action )
    {
        if (hudSpecialA && (GameView.flags & 4) != 0)
        {
            sprites[Resources.iconWarningOnIndex].setPosition(x, y);
            sprites[Resources.iconWarningOnIndex].paint(g);
        }
        else
        {
            sprites[Resources.iconWarningOffIndex].setPosition(x, y);
            sprites[Resources.iconWarningOffIndex].paint(g);
        }
        int iconX = x + (w + 2);
        int icon = Resources.iconBlankIndex;
        switch (action)
        {
        case 1:
            icon = Resources.iconNitroIndex;
            break;

        case 2:
            icon = Resources.iconRocketIndex;
            break;

        case 3:
            icon = Resources.iconGranadeIndex;
            break;

        case 4:
            icon = Resources.iconGranade2Index;
            break;

        case 5:
            icon = Resources.iconAutoPilotIndex;
            break;

        case 6:
            icon = Resources.iconShieldIndex;
            break;

        default:
            break;
        }
        // a newly picked item blinks for a moment
        if (animFrame < 32)
        {
            animFrame++;
            // The icon is blank on frames 4..7, 12..15, 20..23 and 28..31 of the 32.
            if ((animFrame & 4) != 0)
            {
                icon = Resources.iconBlankIndex;
            }
        }
        sprites[icon].setPosition(iconX, y);
        sprites[icon].paint(g);
        int rightX = iconX + (w + 2);
        // The incoming icon blinks in the opposite phase to the warning icon.
        if (hudSpecialB && (GameView.flags & 4) == 0)
        {
            sprites[Resources.iconIncommingMissleOnIndex].setPosition(rightX, y);
            sprites[Resources.iconIncommingMissleOnIndex].paint(g);
        }
        else
        {
            sprites[Resources.iconIncommingMissleOffIndex].setPosition(rightX, y);
            sprites[Resources.iconIncommingMissleOffIndex].paint(g);
        }
    }

    /**
     * Keys 32776 and 516 move the selection within 0..1, and 4144 confirms.
     */
    private static void handleMenuInput()
    {
        if (MathUtils.isKeyPressed(32776))
        {
            pauseSelection++;
            if (pauseSelection > 1)
            {
                pauseSelection = 1;
            }
        }
        else if (MathUtils.isKeyPressed(516))
        {
            pauseSelection--;
            if (pauseSelection < 0)
            {
                pauseSelection = 0;
            }
        }
        else if (MathUtils.isKeyPressed(4144))
        {
            // Item 0 resumes and restarts the music. Item 1 leaves the race, and in MODE_CHAMPIONSHIP it
            // first records the positions.
            switch (pauseSelection)
            {
            case 0:
                // Restarts the race music if music is on in setting 2 and nothing is playing.
                if (Settings.options[13] && Settings.values[12] == 2 && Settings.options[13] && !SoundManager.isPlaying())
                {
                    SoundManager.playTrack(1 + RankingState.musicIndex, true);
                }
                setPaused(false);
                break;

            case 1:
                // Championship positions are written when the state is STATE_FINISH or bestIndex
                // is not 4.
                if (gameMode == MODE_CHAMPIONSHIP && (gameState == STATE_FINISH || RankingState.bestIndex != 4))
                {
                    updateRankingPositions();
                }
                setPaused(false);
                introDone = false;
                SoundManager.startFade(16);
                GameView.setState(1);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Builds the first message this character has not yet seen for this mode and marks it seen in
     * the character flags. It returns true if a panel should show. MODE_TUTORIAL always shows its
     * message.
     */
    private static boolean startNote()
    {
        boolean hasNote = false;
        // Panel limits derived from the screen height; see messageWidth.
        messageWidth = GameView.height * 160 >> 8;
        messageTextBottom = messageWidth - 24 - 13;
        if (gameMode != MODE_TUTORIAL)
        {
            if (RankingState.textIndex != -1)
            {
                // Bit 1 of characters[..][12] is the stats note, shown first in any mode. Bits 2,
                // 4, 8 and 0x10 are the time attack, single race, championship and arena notes.
                // Each call shows one and sets its bit, so repeated calls walk through the unseen
                // ones.
                if ((Settings.characters[RankingState.textIndex][12] & 1) == 0)
                {
                    Settings.characters[RankingState.textIndex][12] |= 1;
                    Menu.profileDirty = true;
                    String msg = Resources.getString(184);
                    // Stats note: string 184 followed by Settings.values 3..7, each after its
                    // label; the label for values[6] depends on option 11.
                    msg = (new StringBuffer()).append(msg).append(Resources.getString(170)).append(MathUtils.formatValue(Settings.values[3])).append("\n").toString();
                    msg = (new StringBuffer()).append(msg).append(Resources.getString(171)).append(MathUtils.formatValue(Settings.values[4])).append("\n").toString();
                    msg = (new StringBuffer()).append(msg).append(Resources.getString(172)).append(MathUtils.formatValue(Settings.values[5])).toString();
                    if (!Settings.options[11])
                    {
                        msg = (new StringBuffer()).append(msg).append("\n").append(Resources.getString(173)).append(MathUtils.formatValue(Settings.values[6])).toString();
                    }
                    else
                    {
                        msg = (new StringBuffer()).append(msg).append("\n").append(Resources.getString(174)).append(MathUtils.formatValue(Settings.values[6])).toString();
                    }
                    msg = (new StringBuffer()).append(msg).append("\n").append(Resources.getString(176)).append(MathUtils.formatValue(Settings.values[7])).toString();
                    // Wrapped to 252/256 of the screen width.
                    messageBody = MathUtils.makeText(msg, 0, GameView.width * 252 >> 8);
                    hasNote = true;
                }
                else if (gameMode == MODE_TIME_ATTACK && (Settings.characters[RankingState.textIndex][12] & 2) == 0)
                {
                    Settings.characters[RankingState.textIndex][12] |= 2;
                    Menu.profileDirty = true;
                    messageBody = MathUtils.makeText(Resources.getString(185), 0, GameView.width * 252 >> 8);
                    hasNote = true;
                }
                else if (gameMode == MODE_SINGLE_RACE && (Settings.characters[RankingState.textIndex][12] & 4) == 0)
                {
                    Settings.characters[RankingState.textIndex][12] |= 4;
                    Menu.profileDirty = true;
                    messageBody = MathUtils.makeText(Resources.getString(186), 0, GameView.width * 252 >> 8);
                    hasNote = true;
                }
                else if (gameMode == MODE_CHAMPIONSHIP && (Settings.characters[RankingState.textIndex][12] & 8) == 0)
                {
                    Settings.characters[RankingState.textIndex][12] |= 8;
                    Menu.profileDirty = true;
                    messageBody = MathUtils.makeText(Resources.getString(187), 0, GameView.width * 252 >> 8);
                    hasNote = true;
                }
                else if (gameMode == MODE_ARENA && (Settings.characters[RankingState.textIndex][12] & 0x10) == 0)
                {
                    Settings.characters[RankingState.textIndex][12] |= 0x10;
                    Menu.profileDirty = true;
                    messageBody = MathUtils.makeText(Resources.getString(188), 0, GameView.width * 252 >> 8);
                    hasNote = true;
                }
            }
        }
        else
        {
            messageBody = MathUtils.makeText(Resources.getString(239), 0, GameView.width * 252 >> 8);
            hasNote = true;
        }
        if (hasNote)
        {
            messageHeight = MathUtils.textHeight(messageBody);
            // Text too tall fills the panel to its limit and scrolls by the overflow: with a limit
            // of 93 and 120 pixels of text, the scroll range is 27. A 60-pixel text fits, giving a
            // 97-pixel panel with no scroll.
            if (messageHeight > messageTextBottom)
            {
                messageY = messageWidth;
                messageScrollMax = messageHeight - messageTextBottom;
            }
            else
            {
                messageY = messageHeight + 24 + 13;
                messageScrollMax = 0;
            }
            messageScroll = 0;
            return true;
        }
        return false;
    }

    /**
     * Key 4208 moves to the next unseen note, or closes when none is left; the tutorial closes at
     * once.
     */
    private static void updateMessage()
    {
        if (messageOpen)
        {
            if (MathUtils.isKeyPressed(4208))
            {
                if (gameMode != MODE_TUTORIAL)
                {
                    messageOpen = startNote();
                }
                else
                {
                    messageOpen = false;
                }
            }
            if (messageScrollMax != 0)
            {
                if (MathUtils.isKeyHeld(32776))
                {
                    messageScroll += 4;
                    if (messageScroll > messageScrollMax)
                    {
                        messageScroll = messageScrollMax;
                    }
                }
                if (MathUtils.isKeyHeld(516))
                {
                    messageScroll -= 4;
                    if (messageScroll < 0)
                    {
                        messageScroll = 0;
                    }
                }
            }
        }
    }

    /**
     * Draws the panel opening from the centre, with its height equal to messageY times the eased
     * alpha. The body is clipped to the overlap of the text area and the visible panel, so text
     * appears as the panel grows. A null body closes the message.
     */
    private static void paintMessage( Graphics g )
    {
        if (messageAlpha > 0)
        {
            if (messageBody != null)
            {
                g.setClip(0, 0, GameView.width, GameView.height);
                int tmp = MathUtils.easeInOut(messageAlpha);
                int fullHeight = messageY;
                int tmpHeight = fullHeight * tmp >> 8;
                int screenTop = GameView.height - fullHeight >> 1;
                // Text starts 29 pixels below the full panel's top, under the title.
                int textTop = screenTop + 16 + 10 + 3;
                int panelTop = GameView.height - tmpHeight >> 1;
                int panelBottom = panelTop + tmpHeight;
                int clipTop = textTop;
                if (panelTop > clipTop)
                {
                    clipTop = panelTop;
                }
                int clipBottom = textTop + messageTextBottom;
                if (panelBottom < clipBottom)
                {
                    clipBottom = panelBottom;
                }
                g.setColor(MathUtils.blendColor(0, GameView.bgColors[RankingState.stageIndex], tmp));
                g.fillRect(0, GameView.height - tmpHeight >> 1, GameView.width, tmpHeight);
                int titleY = screenTop + 8;
                if (messageTitle != null)
                {
                    MathUtils.drawText(g, messageTitle, GameView.width - MathUtils.textWidth(messageTitle) >> 1, titleY, panelTop, panelBottom);
                }
                MathUtils.drawText(g, messageBody, GameView.width - MathUtils.textWidth(messageBody) >> 1, textTop - messageScroll, clipTop, clipBottom);
                g.setClip(0, 0, GameView.width, GameView.height);
                g.setColor(MathUtils.blendColor(0, GameView.lineColors[RankingState.stageIndex], tmp));
                g.drawLine(0, panelTop, GameView.width, panelTop);
                g.drawLine(0, panelBottom, GameView.width, panelBottom);
                // Arrows appear only when the panel is fully open, blink with flag 4, and point
                // where more text lies.
                if (messageScrollMax != 0 && messageAlpha == 256)
                {
                    if (messageScroll != messageScrollMax && (GameView.flags & 4) != 0)
                    {
                        sprites[Resources.arrowDownIndex].setPosition(GameView.width - sprites[Resources.arrowDownIndex].getWidth() >> 1, panelBottom - (sprites[Resources.arrowDownIndex].getHeight() + 1));
                        sprites[Resources.arrowDownIndex].paint(g);
                    }
                    if (messageScroll != 0 && (GameView.flags & 4) != 0)
                    {
                        sprites[Resources.arrowUpIndex].setPosition(GameView.width - sprites[Resources.arrowUpIndex].getWidth() >> 1, textTop - (sprites[Resources.arrowUpIndex].getHeight() + 1));
                        sprites[Resources.arrowUpIndex].paint(g);
                    }
                }
            }
            else
            {
                messageOpen = false;
            }
        }
    }

    /**
     * Loads the step's texts and sets up its demonstration. Steps 0..5 place a diamond variant at
     * a random segment, 6..8 launch a rocket or mine, 9 follows an active arrow, and 10..12 light
     * parts of the item bar. The chase camera follows whatever the step placed.
     */
    private static void showTutorialStep( int step )
    {
        messageTitle = MathUtils.makeText(Resources.getString(introTitleIds[step]), 1);
        messageHint = MathUtils.makeText(Resources.getString(introIds[step]), 0);
        messageBody = MathUtils.makeText(Resources.getString(introTextIds[step]), 0);
        // The previous step's projectile is hidden first.
        if (tutorialPlayer != null)
        {
            tutorialPlayer.active = false;
        }
        Projectile item = null;
        int variant = -1;
        int segment = Math.abs(Main.seedRandom.nextInt() % Track.points.length);
        switch (step)
        {
        case 0:
            // The camera lock holds through steps 0..5 and is released at step 6.
            cameraLocked = true;
            tutorialActive = false;
            item = obtainEffect(Projectile.TYPE_DIAMOND);
            variant = 1;
            break;

        case 1:
            item = obtainEffect(Projectile.TYPE_DIAMOND);
            variant = 2;
            break;

        case 2:
            item = obtainEffect(Projectile.TYPE_DIAMOND);
            variant = 4;
            break;

        case 3:
            item = obtainEffect(Projectile.TYPE_DIAMOND);
            variant = 5;
            break;

        case 4:
            item = obtainEffect(Projectile.TYPE_DIAMOND);
            variant = 6;
            break;

        case 5:
            item = obtainEffect(Projectile.TYPE_DIAMOND);
            variant = 7;
            break;

        case 6:
            cameraLocked = false;
            spawnEffectAtSegment(Projectile.TYPE_ROCKET, 0, segment);
            chaseIndex = rocketStart;
            tutorialPlayer = (Projectile)entities[rocketStart];
            break;

        case 7:
            spawnEffectAtSegment(Projectile.TYPE_MINE, 2, segment);
            chaseIndex = mineStart;
            tutorialPlayer = (Projectile)entities[mineStart];
            break;

        case 8:
            spawnEffectAtSegment(Projectile.TYPE_MINE, 3, segment);
            chaseIndex = mineStart;
            tutorialPlayer = (Projectile)entities[mineStart];
            break;

        case 9:
            // Follows the first active boost arrow.
            for (int i = 0; i < entities.length; i++)
            {
                if (findPooledEffect(Projectile.TYPE_BOOST_ARROW, true) == entities[i])
                {
                    chaseIndex = i;
                    break;
                }
            }
            break;

        case 10:
            // Back to the player slot with fresh chase state.
            resetState();
            chaseIndex = 0;
            chaseSegment = entities[chaseIndex].segmentIndex;
            tutorialActive = true;
            tutorialA = true;
            tutorialB = false;
            tutorialC = false;
            break;

        case 11:
            tutorialA = false;
            tutorialB = true;
            tutorialC = false;
            break;

        case 12:
            tutorialA = false;
            tutorialB = false;
            tutorialC = true;
            animFrame = 0;
            break;

        default:
            break;
        }
        if (item != null)
        {
            tutorialPlayer = item;
            item.variant = variant;
            item.positions[0] = Track.points[segment].center[0];
            item.positions[1] = Track.points[segment].center[1];
            item.positions[2] = Track.points[segment].center[2];
            MathUtils.setMatrix(item.node.transform, Track.points[segment].side, Track.points[segment].normal, Track.points[segment].forward, Track.points[segment].center);
            item.node.translation[0] = Track.points[segment].center[0];
            item.node.translation[1] = Track.points[segment].center[1];
            item.node.translation[2] = Track.points[segment].center[2];
            item.setSegment(segment);
            item.setActive(true);
            item.detonated = true;
            // Centre anchor, matching the duplicate checks of the spawn methods.
            item.spareCounter = 1;
            // The chase camera follows the item's slot.
            for (int i = 0; i < entities.length; i++)
            {
                if (item == entities[i])
                {
                    chaseIndex = i;
                    return;
                }
            }
        }
    }

    /**
     * Title at a quarter of the height, hint at three quarters, and the body sliding left from the
     * right edge along the bottom by introScroll.
     */
    private static void paintInstructions( Graphics g )
    {
        g.setClip(0, 0, GameView.width, GameView.height);
        int pos1 = GameView.height - 10 >> 2;
        int pos2 = 3 * (GameView.height - 7 >> 2);
        int pos3 = GameView.height - 17;
        if (messageTitle != null)
        {
            MathUtils.drawText(g, messageTitle, GameView.width - MathUtils.textWidth(messageTitle) >> 1, pos1);
        }
        if (messageHint != null)
        {
            MathUtils.drawText(g, messageHint, GameView.width - MathUtils.textWidth(messageHint) >> 1, pos2);
        }
        if (messageBody != null)
        {
            MathUtils.drawText(g, messageBody, GameView.width - introScroll, pos3);
        }
        g.setClip(0, 0, GameView.width, GameView.height);
        // Item bar centred on the screen, with its lights taken from the tutorial flags; step 12
        // shows item icon 3.
        if (tutorialActive)
        {
            int step = sprites[Resources.iconBlankIndex].getWidth();
            int sx = GameView.width - (speedBarW * 3 + 4) >> 1;
            int sy = GameView.height - sprites[Resources.iconBlankIndex].getHeight() >> 1;
            hudSpecialA = tutorialA;
            hudSpecialB = tutorialB;
            if (tutorialC)
            {
                paintSpeedBar(g, sx, sy, step, 3);
            }
            else
            {
                paintSpeedBar(g, sx, sy, step, 0);
            }
        }
    }

    /**
     * Results overlay. Time attack shows textStart until RankingState.active is set. Arena lists
     * bonus rows once results are final; the other modes list finish rows and add the finish
     * labels once results are final.
     */
    private static void paintResults( Graphics g )
    {
        if (gameMode != MODE_TIME_ATTACK || RankingState.active)
        {
            if (gameMode == MODE_ARENA && RankingState.dirty)
            {
                // Rows start at (height - 47)/4, for example 40 on a 208-pixel screen.
                int rowY = GameView.height - (44 + 3 * 1) >> 2;
                MathUtils.drawText(g, textTitle, GameView.width - MathUtils.textWidth(textTitle) >> 1, rowY);
                rowY += 16;
                for (int i = 0; i < resultRows.length; i++)
                {
                    if (resultRows[i] != null)
                    {
                        if (i != playerSlotIndex || (GameView.flags & 4) == 0)
                        {
                            MathUtils.drawText(g, resultRows[i], GameView.width - 115 >> 1, rowY);
                        }
                        rowY += 9;
                    }
                }

                // The record text blinks with flag 2.
                if (newRecordFlag && (GameView.flags & 2) == 0)
                {
                    MathUtils.drawText(g, newRecordText, GameView.width - MathUtils.textWidth(newRecordText) >> 1, rowY + 7);
                }
            }
            else
            {
                int rowY = GameView.height - (44 + 3 * 1) >> 2;
                MathUtils.drawText(g, textTitle, GameView.width - MathUtils.textWidth(textTitle) >> 1, rowY);
                rowY += 16;
                for (int i = 0; i < resultRows.length; i++)
                {
                    if (resultRows[i] != null)
                    {
                        // extraValues holds car indices by place, so the row whose entry is 0 is
                        // the player's, and it blinks.
                        if (RankingState.extraValues[i] != 0 || (GameView.flags & 4) == 0)
                        {
                            MathUtils.drawText(g, resultRows[i], GameView.width - 115 >> 1, rowY);
                        }
                        rowY += 9;
                    }
                }

                if (RankingState.dirty)
                {
                    rowY += 10;
                    MathUtils.drawText(g, textFinish, GameView.width - MathUtils.textWidth(textFinish) >> 1, rowY);
                    rowY += 16;
                    if (textRank != null)
                    {
                        MathUtils.drawText(g, textRank, GameView.width - MathUtils.textWidth(textRank) >> 1, rowY);
                        rowY += 9;
                        if (textLapB != null)
                        {
                            MathUtils.drawText(g, textLapB, GameView.width - MathUtils.textWidth(textLapB) >> 1, rowY);
                            rowY += 9;
                        }
                    }
                    if (textLapTime != null)
                    {
                        rowY += 2;
                        MathUtils.drawText(g, textLapTime, GameView.width - MathUtils.textWidth(textLapTime) >> 1, rowY);
                        rowY += 9;
                        if (textBestLap != null)
                        {
                            MathUtils.drawText(g, textBestLap, GameView.width - MathUtils.textWidth(textBestLap) >> 1, rowY);
                            rowY += 9;
                        }
                        if (newRecordFlag && (GameView.flags & 2) == 0)
                        {
                            MathUtils.drawText(g, newRecordText, GameView.width - MathUtils.textWidth(newRecordText) >> 1, rowY + 7);
                        }
                    }
                    if ((GameView.flags & 4) != 0 && textFooter != null)
                    {
                        MathUtils.drawText(g, textFooter, GameView.width - MathUtils.textWidth(textFooter) >> 1, GameView.height - 11);
                    }
                }
            }
        }
        else
        {
            MathUtils.drawText(g, textStart, GameView.width - MathUtils.textWidth(textStart) >> 1, GameView.height - MathUtils.textHeight(textStart) >> 1);
        }
        g.setClip(0, 0, GameView.width, GameView.height);
    }

    /**
     * Pause panel 38 pixels tall opening from the centre, with the selected item shown as a
     * pulsing bar clipped to the panel.
     */
    private static void paintPause( Graphics g )
    {
        g.setClip(0, 0, GameView.width, GameView.height);
        int alpha = MathUtils.easeInOut(pauseFade);
        int fullHeight = 38;
        int tmpHeight = fullHeight * alpha >> 8;
        int screenTop = GameView.height - fullHeight >> 1;
        int panelTop = GameView.height - tmpHeight >> 1;
        int panelBottom = panelTop + tmpHeight;
        g.setColor(MathUtils.blendColor(0, GameView.bgColors[RankingState.stageIndex], alpha));
        g.fillRect(0, GameView.height - tmpHeight >> 1, GameView.width, tmpHeight);
        int itemY = screenTop + 4;
        flashTick++;
        // pulse rises from 0 to 16 and back over 32 frames; tick 20 gives 12, a blend weight of
        // 192.
        int pulse = flashTick & 0x1f;
        if (pulse > 15)
        {
            pulse = 32 - pulse;
        }
        g.setColor(MathUtils.blendColor(0, MathUtils.blendColor(GameView.pulseColorA[RankingState.stageIndex], GameView.pulseColorB[RankingState.stageIndex], pulse << 4), alpha));
        if (pauseTitle != null)
        {
            MathUtils.drawText(g, pauseTitle, GameView.width - MathUtils.textWidth(pauseTitle) >> 1, itemY, panelTop, panelBottom);
        }
        itemY += 14;
        if (pauseItemA != null)
        {
            if (pauseSelection == 0)
            {
                g.setClip(0, panelTop, GameView.width, tmpHeight);
                g.fillRect(0, itemY - 1, GameView.width, 9);
            }
            MathUtils.drawText(g, pauseItemA, GameView.width - MathUtils.textWidth(pauseItemA) >> 1, itemY, panelTop, panelBottom);
        }
        itemY += 9;
        if (pauseItemB != null)
        {
            if (pauseSelection == 1)
            {
                g.setClip(0, panelTop, GameView.width, tmpHeight);
                g.fillRect(0, itemY - 1, GameView.width, 9);
            }
            // In the championship pauseItemC shows until the race is finished.
            if (gameMode != MODE_CHAMPIONSHIP)
            {
                MathUtils.drawText(g, pauseItemB, GameView.width - MathUtils.textWidth(pauseItemB) >> 1, itemY, panelTop, panelBottom);
            }
            else if (gameState != STATE_FINISH)
            {
                MathUtils.drawText(g, pauseItemC, GameView.width - MathUtils.textWidth(pauseItemC) >> 1, itemY, panelTop, panelBottom);
            }
            else
            {
                MathUtils.drawText(g, pauseItemB, GameView.width - MathUtils.textWidth(pauseItemB) >> 1, itemY, panelTop, panelBottom);
            }
        }
        g.setClip(0, 0, GameView.width, GameView.height);
        g.setColor(MathUtils.blendColor(0, GameView.lineColors[RankingState.stageIndex], alpha));
        g.drawLine(0, panelTop, GameView.width, panelTop);
        g.drawLine(0, panelBottom, GameView.width, panelBottom);
    }

    /**
     * Ignored while the message is open or when nothing changes. Pausing stops the clock and
     * resets the selection; unpausing only clears the flag, and updateFrame restarts the clock
     * after the fade.
     */
    public static void setPaused( boolean _paused )
    {
        if (!messageOpen && _paused != paused)
        {
            paused = _paused;
            if (_paused)
            {
                setTimerRunning(false);
                pauseSelection = 0;
            }
        }
    }

    /**
     * Fills the championship order when the player quits. With no finishers, the rivals go in
     * their current order and the player last. Otherwise the finishers keep their places, the
     * unfinished rivals follow, and the player takes place 3. Then each car's lengths entry
     * receives the counter for its place.
     */
    private static void updateRankingPositions()
    {
        if (RankingState.bestIndex == 0)
        {
            int i = 0;
            for (int k = 0; k < RankingState.indices.length; k++)
            {
                if (RankingState.indices[k] != 0)
                {
                    RankingState.extraValues[i++] = RankingState.indices[k];
                }
            }

            RankingState.extraValues[i] = 0;
            // The level advances here for a quit before anyone finished.
            RankingState.level++;
        }
        else
        {
            for (int j = 0; j < RankingState.extraValues.length; j++)
            {
                for (int l = 0; l < RankingState.indices.length; l++)
                {
                    if (RankingState.extraValues[j] == RankingState.indices[l])
                    {
                        RankingState.indices[l] = -1;
                    }
                }

            }

            for (int k = 0; k < RankingState.indices.length; k++)
            {
                if (RankingState.indices[k] != -1)
                {
                    if (RankingState.indices[k] != 0)
                    {
                        RankingState.extraValues[RankingState.bestIndex++] = RankingState.indices[k];
                    }
                    else
                    {
                        RankingState.extraValues[3] = RankingState.indices[k];
                    }
                }
            }

            // The level advances only for a quit mid-race; a finished player already advanced it
            // in onLapFinished.
            if (gameState == STATE_RACING)
            {
                RankingState.level++;
            }
        }
        for (int i = 0; i < RankingState.lengths.length; i++)
        {
            // Each place's car index selects the lengths entry.
            RankingState.lengths[RankingState.extraValues[i]] = RankingState.counters[i];
        }

    }

    /**
     * One of crash strings 197..200 at random, wrapped to 170 pixels, for 60 frames, and only when
     * no note shows.
     */
    public static void showCrashNote()
    {
        if (noteState == NOTE_IDLE)
        {
            if (noteText != null)
            {
                noteText = null;
            }
            noteText = MathUtils.makeText(Resources.getString(197 + (Main.seedRandom.nextInt() & 3)), 0, 170);
            noteSub = null;
            noteTimer = 60;
            noteState = NOTE_SHOW;
        }
    }

    /**
     * One of boost strings 193..196 at random, for 60 frames, only when no note shows.
     */
    public static void showBoostNote()
    {
        if (noteState == NOTE_IDLE)
        {
            if (noteText != null)
            {
                noteText = null;
            }
            noteText = MathUtils.makeText(Resources.getString(193 + (Main.seedRandom.nextInt() & 3)), 0);
            noteSub = null;
            noteTimer = 60;
            noteState = NOTE_SHOW;
        }
    }

    /**
     * Place 0 uses strings 201 or 202, places 1 and 2 share 203 or 204, and place 3 uses 205 or
     * 206. Places outside 0..3 show nothing.
     */
    public static void showRankNote( int rank )
    {
        int lut[] = new int[4];
        lut[0] = 201;
        lut[1] = 203;
        lut[2] = 203;
        lut[3] = 205;
        if (noteState == NOTE_IDLE && rank < lut.length && rank >= 0)
        {
            if (noteText != null)
            {
                noteText = null;
            }
            int variant = Main.seedRandom.nextInt() & 1;
            noteText = MathUtils.makeText(Resources.getString(lut[rank] + variant), 0, 170);
            noteSub = null;
            noteTimer = 60;
            noteState = NOTE_SHOW;
        }
    }

    /**
     * String 207 or 208 at random, only when no note shows.
     */
    public static void showOvertakeNote()
    {
        if (noteState == NOTE_IDLE)
        {
            if (noteText != null)
            {
                noteText = null;
            }
            noteText = MathUtils.makeText(Resources.getString(207 + (Main.seedRandom.nextInt() & 1)), 0, 170);
            noteSub = null;
            noteTimer = 60;
            noteState = NOTE_SHOW;
        }
    }

    /**
     * Replaces any note, including a warning countdown.
     */
    public static void showPitNote()
    {
        if (noteText != null)
        {
            noteText = null;
        }
        noteText = MathUtils.makeText(Resources.getString(211), 0, 170);
        noteSub = null;
        noteTimer = 60;
        noteState = NOTE_SHOW;
    }

    /**
     * Warning with a countdown: 100 frames in NOTE_RANK, replacing an idle or shown note.
     */
    public static void showWarningNote()
    {
        if (noteState < NOTE_WARN)
        {
            if (noteText != null)
            {
                noteText = null;
            }
            noteText = MathUtils.makeText(Resources.getString(209), 0, 170);
            noteSub = Resources.getString(209);
            noteTimer = 100;
            noteState = NOTE_RANK;
        }
    }

    /**
     * Leaves noteTimer at 100 with no text, which shows nothing because paintHud needs noteText.
     */
    public static void clearNote()
    {
        noteText = null;
        noteTimer = 100;
        noteState = NOTE_IDLE;
        noteText = null;
        noteSub = null;
    }

    /**
     * The deadline is the offset plus one lap's gain.
     */
    public static void setTimeOffset( long offset )
    {
        lapEnergy = offset + lapEnergyGain;
    }

    /**
     * With option 13 on and outside MODE_BENCHMARK, loads the race music set (demo or setting 2)
     * or set 5, adding its size to the loading bar. Errors are printed and loading goes on.
     */
    private static void loadSettings()
    {
        try
        {
            if (gameMode != MODE_BENCHMARK && Settings.options[13])
            {
                if (gameMode == MODE_DEMO || Settings.values[12] == 2)
                {
                    Resources.addProgress(1);
                    SoundManager.loadSet(1 + RankingState.musicIndex);
                }
                else
                {
                    Resources.addProgress(SoundManager.countInSet(5));
                    SoundManager.loadSet(5);
                }
            }
        }
        catch (Exception exception)
        {
            System.out.println((new StringBuffer()).append("loadSet exception: ").append(exception.toString()).toString());
        }
    }

    /**
     * Plays the race music in a loop only with option 13 on and either the demo, or a mode without
     * the 0x40 bit with Settings.values[12] equal to 2.
     */
    private static void startGameMusic()
    {
        if (gameMode != MODE_DEMO && ((gameMode & 0x40) != 0 || Settings.values[12] != 2) || !Settings.options[13])
        {
            return;
        }
        SoundManager.playTrack(1 + RankingState.musicIndex, true);
    }

    /**
     * Plays an effect only while racing in modes with a player kart, with option 13 on and
     * Settings.values[12] equal to 1.
     */
    public static void playSfx( int sfx, int pos[] )
    {
        if ((gameMode & 0x20) != 0 || gameState != STATE_RACING || !Settings.options[13] || Settings.values[12] != 1)
        {
            return;
        }
        int volumeScale = 256;
        // positional sounds fade with distance from the camera
        if (pos != null && (sfx & 0x8000) != 0)
        {
            long delta[] = {
                cameraPos[0] - pos[0], cameraPos[1] - pos[1], cameraPos[2] - pos[2]
            };
            // The squared distance of 16.16 values, shifted right by 32, gives squared whole
            // units, so the test means closer than 100 units. Volume then falls linearly: 25 units
            // gives (75 << 8)/100 = 192.
            long sq = delta[0] * delta[0] + delta[1] * delta[1] + delta[2] * delta[2];
            if ((sq >> 32) < 10000L)
            {
                volumeScale = (100 - (MathUtils.sqrtLong(sq) >> 16) << 8) / 100;
            }
        }
        switch (sfx)
        {
        case 0:
            SoundManager.playTrack(5, false);
            break;

        case SFX_HIGH_BEEP:
            SoundManager.playTrack(7, false);
            break;

        case SFX_LOW_BEEP:
            SoundManager.playTrack(8, false);
            break;

        case SFX_ACCELERATE:
            SoundManager.playTrack(10, false);
            break;

        case SFX_EXPLOSION:
            SoundManager.playTrack(6, volumeScale, false);
            break;

        case SFX_MISSILE_SHOOT:
            // Missile, grenade, collide and generic explosion sounds play at half the distance
            // volume.
            SoundManager.playTrack(9, volumeScale >> 1, false);
            break;

        case SFX_RELEASE_GRENADE:
            SoundManager.playTrack(12, volumeScale >> 1, false);
            break;

        case SFX_COLLIDE:
            SoundManager.playTrack(11, volumeScale >> 1, false);
            break;

        case SFX_GENERIC_EXPLOSION:
            SoundManager.playTrack(13, volumeScale >> 1, false);
            break;

        default:
            break;
        }
    }
}
