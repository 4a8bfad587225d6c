/*
 * Simulates one kart each frame: countActive turns key input or AI targeting into a turn rate
 * (offsetY), then integrates heading, acceleration, gravity and drag into positions and speeds. It
 * walks segmentIndex and nextIndex along Track.points, counts laps, pushes the kart out of the
 * road surface and walls, and fires any held item. Projectile hits arrive through onAttack or
 * onRankedHit and go through takeDamage. A kill hides the kart until respawnTimer runs out. Place
 * the kart with placeAt (or setSegment) before ticking, because the update reads the segment
 * indices, nextSegment and lane. Tuning from setDifficulty and applyTypeParams combines
 * multiplicatively, so their call order matters.
 */
import com.mascotcapsule.micro3d.v3.Texture;

/**
 * Kart driven by the player or by the AI.
 */
public class Kart extends GameObject {

    // ===== Constants =====

    public static final int SHAPE_NONE = 0x00,
            SHAPE_BOX = 0x01;

    /**
     * Both kinds have bit 0x800 set, and countActive uses that bit to skip reading keys. KIND_IDLE
     * always follows waypoints, and KIND_CPU runs the seek and chase logic. A driverKind of 1 gets
     * the player-only sounds, camera and notes.
     */
    public static final int KIND_IDLE = 0x802,
            KIND_CPU = 0x803;

    /**
     * The placement, aiming and lane-change code only works with 0, 1 and 2. When choosing an aim
     * point, any lane other than 1 or 2 is treated as the left lane.
     */
    public static final int LANE_LEFT = 0x00,
            LANE_CENTER = 0x01,
            LANE_RIGHT = 0x02,
            LANE_FAR_LEFT = 0x03,
            LANE_FAR_RIGHT = 0x04,
            LANE_MAX = 0x05;

    public static final int GEAR_ZERO = 0x0,
            GEAR_ONE = 0x1,
            GEAR_TWO = 0x2,
            GEAR_THREE = 0x3,
            GEAR_FOUR = 0x4,
            GEAR_FIVE = 0x5,
            GEAR_SIX = 0x6;

    /**
     * countActive splits mode with the literals 0xF, 0xF0 and 0xF00 into a rival flag, a chase
     * state and a seek state, and these masks match that split.
     */
    public static final int   MASK_LOW_NIBBLE                   = 0x00F,
            MASK_LOW_BYTE                     = 0x0F0,
            MASK_NIBBLE_2                   = 0xF00,
            MASK_HIGH_NIBBLES                   = 0xFFF0,
            MASK_NOT_BIT_4                      = 0xFF0F,
            MASK_NOT_LOW_BYTE                   = 0xF0FF;

    // AI state values kept in the nibbles of mode
    public static final int   AI_RIVAL_NONE          = 0,
            AI_RIVAL_SET                  = 1,
            AI_CHASE_ITEM                 = 16,
            AI_CHASE_KART                 = 32,
            AI_CHASE_ANY                  = 48,
            AI_SEEK_ITEM                  = 256,
            AI_SEEK_KART                  = 512;

    /**
     * SPEED_CAP is also the length of the flash (invulnerability) period that startFlash and
     * respawn set.
     */
    public static final int   SPEED_CAP                 = 0x064,
            TICK_COUNT_EIGHT             = 0x008,
            RIGHT_BOUND               = 0x028,
            AI_SPEED_CAP              = 0x064;

    public static final int   COLOR_BLUE = 0x50A0E0,
            COLOR_RED = 0xF04040;

    // ===== Render state =====

    public Texture texture;

    // ===== Instance fields =====

    public GameObject target;
    /**
     * Set in onAttack when a CPU kart is hit by another kart's projectile. The seek-kart state
     * uses it as its next target once, then clears it.
     */
    public Kart rival;
    /**
     * Index into the GameView tuning tables, recorded by applyTypeParams.
     */
    public int typeIndex;
    public int driverKind;
    /**
     * Packed AI state. The constructor sets 256, so a CPU kart starts in the seek-item state.
     */
    public int mode;
    /**
     * Held item, filled from pickups. Values 1 to 6 map to special boost, rocket, two mine
     * variants, charge and flash when spawnBurst fires it. The value is cleared to 0 after firing.
     */
    public int action;
    /**
     * While positive, any acceleration request is cancelled for that tick. A hard wall hit from
     * above sets it to 0x14.
     */
    public int stunTimer;
    /**
     * Only updated for kinds without bit 0x800. It moves by one per tick between 0 and 20,
     * following the sign of signedDistance of the next waypoint centre along the heading.
     */
    public int streak;

    public boolean dead;
    /**
     * Set to 40 on death and counted down only while dead.
     */
    public int respawnTimer;

    /**
     * Set to 70 by onSpecialStart. While positive it forces acceleration and adds boostAccel.
     */
    public int boostTimer = 0;
    /**
     * Set to 150 by startCharge. While positive, keys change lane instead of turning, the waypoint
     * follower drives the kart, and chargeAccel is added.
     */
    public int chargeTimer = 0;
    /**
     * While nonzero, takeDamage ignores every hit and the kart shows the flash texture.
     */
    public int flashTimer = 0;
    /**
     * Set to 8 by a hit that does not kill. On odd values the hit texture is shown, so the kart
     * blinks.
     */
    public int blinkTimer = 0;

    /**
     * Set to 100 by a pickup. While positive, the left and right keys are swapped.
     */
    public int nitroTimer = 0;

    /**
     * Speed magnitude from the last running tick, which feeds the next tick's drag. For example,
     * with tilt 2.0 the retention is 0.92 - 0.02 = 0.90.
     */
    public int tilt;

    public final int boostAccel = MathUtils.toFixed(0.4F);
    public final int chargeAccel = MathUtils.toFixed(0.05F);

    /**
     * Ramps up by 0x20 per accelerating tick to a maximum of 0xC0, and down by 8 otherwise to 0.
     */
    public int bodyTilt;
    public int seed;
    /**
     * Set by placeAt to 16 plus a random 0 to 7.
     */
    public int recoverTimer;

    /**
     * The stepCount value restored on respawn. stepCount is reduced by takeDamage, so it acts as
     * the kart's health. applyTypeParams overwrites it from envHeights.
     */
    public int maxSpeed = 256;
    /**
     * Degrees added to the turn rate offsetY per tick of steering input.
     */
    public float speed = 1.8F;
    /**
     * Fixed-point acceleration added along the heading on each tick that requests acceleration.
     */
    public int accel = MathUtils.toFixed(0.65F);

    /**
     * Squared-distance threshold in 16.16 shifted form. The AI treats a waypoint as reached once
     * the horizontal squared distance to it drops below this value.
     */
    public long speedLimit = (long)(MathUtils.toFixed(3620.0F)) << 16;

    /**
     * When true, the waypoint follower asks RaceScreen.gateAt for a preferred lane at each new
     * waypoint.
     */
    public boolean cpuAware;

    /**
     * Filled with the current segment's forward vector each running tick while Settings option 2
     * is on.
     */
    public int[] lastNormal = new int[3];
    /**
     * Written by surfaceDistance as the road-surface normal under the kart. Used for ground
     * pushes, ride height and the render up vector.
     */
    public int[] velocityDir = new int[3];
    /**
     * The kart position projected down onto the road surface along velocityDir.
     */
    public int[] posOffset = new int[3];

    /**
     * Rendered pitch in degrees. It moves 2 degrees per tick toward the goal computed from the
     * surface contact.
     */
    public float tiltTarget;
    public float tiltSpeed;

    /**
     * Highest segment reached in strict order. It only grows when the kart enters the segment
     * directly after it. At the wrap it must equal Track.points.length for a lap to count. For
     * example, with 10 points, leaving segment 9 makes segmentIndex 10, lastLap becomes 10, and
     * the wrap then counts the lap.
     */
    public int lastLap;
    public int lapCount;
    public long startTime;
    /**
     * Elapsed time between two counted laps, held at 599999 if it reaches 600000.
     */
    public long lapTime;

    public boolean started;
    /**
     * signedDistance of the kart from the next track point's plane. A value of 0 or below means
     * that plane has been crossed.
     */
    public int contact;
    /**
     * Score earned from hits: 5 per kill and 1 per non-fatal hit, minus 1 when this kart dies with
     * a positive bonus.
     */
    public int bonus;

    /**
     * Base per-tick speed retention of 0.92, before the speed-dependent drag is subtracted.
     */
    public static final int KART_SHAPE_VALUE     = MathUtils.toFixed(0.92F);

    public static final int DRAG_FACTOR          = MathUtils.toFixed(0.01F);

    /**
     * Slope of the speed loss on a wall hit taken above LSS_AMP height.
     */
    public static final int SHAPE_CLAMP_MIN     = MathUtils.toFixed(0.01F);

    /**
     * Ride-height threshold for wall-hit damage. It is also the height of the reference point used
     * for the soft ground response.
     */
    public static final int LSS_AMP             = MathUtils.toFixed(3.5F);

    /**
     * Contact heights above this value also stun the kart on a wall hit.
     */
    public static final int BOUNCE_CLAMP             = MathUtils.toFixed(7.0F);

    /**
     * Lowest speed retention a hard wall hit can apply.
     */
    public static final int MIN_BOUNCE            = MathUtils.toFixed(0.95F);

    /**
     * Share of the penetration below the reference height that goes into speed. The remaining 1 -
     * 0.75 goes into position.
     */
    public static final int COLLISION_RADIUS             = MathUtils.toFixed(0.75F);

    public static final int gravityStep         = MathUtils.toFixed(3.0F);

    public static final int dragLimit            = MathUtils.toFixed(1.0F);

    /**
     * Impulse size that nudgeForward adds along the heading.
     */
    public static final int MAX_BOUNCE       = MathUtils.toFixed(4.0F);

    /**
     * Lateral aim distance the AI tolerates before turning.
     */
    public static final int STEER_DEADZONE      = MathUtils.toFixed(3.5F);

    /**
     * Holds the result of MathUtils.isForward for the current target. When true, nextSegment
     * advances with +1, otherwise with -1.
     */
    public boolean turnLeft;
    /**
     * nextSegment is the waypoint the AI steers toward, and lane selects which lane point of it is
     * used. prevLap and prevRank record the target's segment and rank when a target is picked.
     */
    public int prevLap, prevRank, nextSegment, lane;
    /**
     * Decay applied to offsetY each running tick. For example, a turn rate of 4 becomes 3, then
     * 2.25.
     */
    public static final float TURN_SPEED            = 0.75f;
    /**
     * Curve magnitude past which the AI moves toward a side lane.
     */
    public static final int   MELEE_RANGE        = MathUtils.toFixed(0.2F);

    /**
     * radius is stored both as a float and as fixed-point index, and index is the collision radius
     * for the ground and wall tests. heading is in degrees, with 0 facing +z. mode 256 starts the
     * seek-item state.
     */
    public Kart(float radius, float heading, int kind, float weight) {
        super.offsetZ = radius;
        super.index = MathUtils.toFixed(radius);
        super.offsetX = heading;
        driverKind = kind;
        mass = weight;
        super.fixedMass = MathUtils.toFixed(weight);
        super.visible = true;
        stunTimer = 0;
        bonus = 0;
        super.active = true;
        stepCount = 256;
        lastLap = 0;
        lapCount = 0;
        contact = 0;
        dead = false;
        tilt = 0;
        started = false;
        cpuAware = false;
        target = null;
        mode = 256;
        seed = Main.seedRandom.nextInt() & 0xFF;
    }

    /**
     * Runs one full countActive with active forced on, then zeroes position and speed and restores
     * the original active flag.
     */
    public void tick() {
        boolean wasActive = super.active;
        super.active = true;
        countActive();
        positions[0] = positions[1] = positions[2] = 0;
        speeds[0] = speeds[1] = speeds[2] = 0;
        super.active = wasActive;
    }

    public void dispose() {
        super.dispose();
        target = null;
        rival = null;
    }

    /**
     * After the base class sets the segment indices, lastLap restarts at the new segment so lap
     * counting begins from there, and contact is recomputed against the next point.
     */
    public void setSegment(int idx) {
        super.setSegment(idx);
        lastLap = super.segmentIndex;
        contact = MathUtils.signedDistance(positions, Track.points[super.nextIndex].forward, Track.points[super.nextIndex].center);
    }

    /**
     * Returns false without moving the kart if i is beyond the track. The kart starts at the
     * chosen lane point, then offset[0..2] is applied along side, normal and forward. The height
     * above the surface is measured and the kart is re-seated offset[1] above it along the surface
     * normal. For example, with a measured height of 5 and offset[1] of 2, it moves 3 toward the
     * road.
     */
    public boolean placeAt(int i, int[] offset, int laneIdx) {
        if (i >= Track.points.length) return false;
        setSegment(i);
        nextSegment = super.nextIndex;
        lane = laneIdx;
        switch (laneIdx) {
            case 0 -> {
                positions[0] = Track.points[i].leftLane[0];
                positions[1] = Track.points[i].leftLane[1];
                positions[2] = Track.points[i].leftLane[2];
            }
            case 1 -> {
                positions[0] = Track.points[i].center[0];
                positions[1] = Track.points[i].center[1];
                positions[2] = Track.points[i].center[2];
            }
            case 2 -> {
                positions[0] = Track.points[i].rightLane[0];
                positions[1] = Track.points[i].rightLane[1];
                positions[2] = Track.points[i].rightLane[2];
            }
        }
        MathUtils.addScaled(positions, Track.points[i].side, offset[0], positions);
        MathUtils.addScaled(positions, Track.points[i].normal, offset[1], positions);
        MathUtils.addScaled(positions, Track.points[i].forward, offset[2], positions);
        int courseOfs = (int)(MathUtils.surfaceDistance(positions, Track.points[super.segmentIndex].toNext, Track.points[super.segmentIndex].leftEdge, Track.points[super.nextIndex].leftEdge, Track.points[super.segmentIndex].rightEdge, Track.points[super.nextIndex].rightEdge, velocityDir) >> 16);
        MathUtils.addScaled(positions, velocityDir, -courseOfs, posOffset);
        MathUtils.addScaled(positions, velocityDir, offset[1] - courseOfs, positions);
        recoverTimer = 0x10 + (Main.seedRandom.nextInt() & 7);
        return true;
    }

    /**
     * Scales accel and speed by table values over 256, so 256 keeps a value and 128 halves it.
     * Called after setDifficulty, it scales the difficulty values. It also resets health
     * (stepCount) to the table's envHeights value.
     */
    public void applyTypeParams(int t, boolean keepAccel) {
        typeIndex = t;
        if (!keepAccel)
            accel = (int)((long) GameView.trackWidths[t] * accel >> 8);

        speed = GameView.envScales[t] * speed / 256.0F;

        maxSpeed = GameView.envHeights[t];
        stepCount = maxSpeed;
    }

    /**
     * Levels above 6 are capped. Level 2 gives accel 0.675, turn speed 1.8 and a waypoint
     * threshold of 800 << 16. Level 6 gives 0.775, 2.0 and 1200 << 16. It overwrites accel, so a
     * later applyTypeParams without keepAccel scales these values.
     */
    public void setDifficulty(int level) {
        if (level > 6) level = 6;
        accel = MathUtils.toFixed(0.625F + 0.025F * level);
        speed = 1.7F + 0.05F * level;
        speedLimit = (long)(MathUtils.toFixed(600.0F + level * 100.0F)) << 16;
    }

    /**
     * Starts a 70-tick boost. For the player it also plays a sound, tints the background unless a
     * flash is active, and pulls the camera back to 80. countActive restores the camera to 60 when
     * the boost ends.
     */
    public void onSpecialStart() {
        boostTimer = 70;
        if (driverKind == 1) {
            RaceScreen.playSfx(RaceScreen.SFX_ACCELERATE, null);
            if (RaceScreen.flashTime == 0) {
                RaceScreen.bgTargetColor = 0xFFC0C0;
            }
            RaceScreen.cameraDistTarget = 80.0F;
        }
    }

    /**
     * Only the player can charge. The lane snaps to centre and the waypoint becomes the segment
     * after the current one, wrapping to 0, so the waypoint follower can drive from there.
     */
    public void startCharge() {
        if (driverKind == 1) {
            lane = LANE_CENTER;
            chargeTimer = 150;
            nextSegment = super.segmentIndex + 1;
            if (nextSegment >= Track.points.length) nextSegment = 0;
        }
    }

    /**
     * Starts 100 ticks of invulnerability and cancels any blink so the flash texture wins.
     */
    public void startFlash() {
        flashTimer = SPEED_CAP;
        blinkTimer = 0;
    }

    public void onTimerTick(int a0, int a1, int a2) {
    }

    /**
     * Damage is half the thrust plus half the thrust scaled by (slots - ammo) / slots. For
     * example, with slots 4, ammo 1 and thrust 20: 10 + (3*20>>1)/4 = 10 + 7 = 17. stage is set
     * before the checks, so it changes even when no damage follows. The shooter gains bonus unless
     * it hit itself or is null, and notes only show when the player's shot hits another kart.
     */
    public void onRankedHit(Projectile missile, int slots, int ammo) {
        int dmg = 0;
        if (slots <= 0) return;
        long mis = (long) slots - ammo;
        missile.stage = 1;
        long power = missile.getThrust();
        dmg = (int)((power >> 1) + ((mis * power >> 1) / slots));
        if (mis <= 0 || power <= 0) return;
        boolean destroyed = takeDamage(dmg);
        if (missile.lockedTarget == this || missile.lockedTarget == null) return;
        if (destroyed) {
            missile.lockedTarget.bonus += 5;
        } else {
            missile.lockedTarget.bonus += 1;
        }
        if (this == RaceScreen.entities[0] || missile.lockedTarget != RaceScreen.entities[0]) {
            return;
        }
        if (destroyed) {
            RaceScreen.showCrashNote();
        } else {
            RaceScreen.showBoostNote();
        }
    }

    /**
     * Type bit 0x100 deals the thrust as damage, unless flash is active, and credits the shooter
     * like onRankedHit. Type bit 0x200 is a pickup that maps variant to a held action. A CPU kart
     * hit by another kart's projectile records that kart as rival and sets the rival flag in mode.
     * The projectile is told about the contact in every case.
     */
    public void onAttack(Projectile missile) {
        if ((missile.type & 0x100) != 0) {
            if (flashTimer == 0) {
                boolean destroyed = takeDamage(missile.getThrust());
                if (missile.lockedTarget != this && missile.lockedTarget != null) {
                    if (destroyed) {
                        missile.lockedTarget.bonus += 5;
                    } else {
                        missile.lockedTarget.bonus += 1;
                    }
                }
                if (this != RaceScreen.entities[0] && missile.lockedTarget == RaceScreen.entities[0]) {
                    if (destroyed) {
                        RaceScreen.showCrashNote();
                    } else {
                        RaceScreen.showBoostNote();
                    }
                }
            }
            // Both the bit 0x100 and bit 0x200 branches fall through to onContact below.
            if (driverKind == KIND_CPU && missile.lockedTarget != this) {
                mode = (mode & 0xFFF0) | 1;
                rival = missile.lockedTarget;
            }
        }
        if ((missile.type & 0x200) != 0) {
            if (driverKind == 1) {
                RaceScreen.playSfx(0, null);
            }
            switch (missile.variant) {
                case 1 -> action = 2;
                case 2 -> action = 3;
                case 3 -> action = 4;
                case 4 -> action = 1;
                case 5 -> action = 5;
                case 6 -> action = 6;
                // Only the player gets a random effect here: 0 triggers a plain flash, 1 swaps the
                // steering keys for 100 ticks (or flashes on the first stage), and 2 or 3 flash
                // with the stage check. The held action is left unchanged.
                case 7 -> {
                    if (driverKind == 1) {
                        int lucky = Main.seedRandom.nextInt() & 3;
                        if (lucky == 0) {
                            RaceScreen.setFlash(false);
                        } else if (lucky == 1) {
                            if (RankingState.stageIndex > 0) {
                                nitroTimer = 100;
                                RaceScreen.showWarningNote();
                            } else {
                                RaceScreen.setFlash(false);
                            }
                        } else if (lucky > 1) {
                            RaceScreen.setFlash(RankingState.stageIndex > 1);
                        }
                    }
                }
                default -> action = 0;
            }
            if (driverKind == 1) {
                if (RaceScreen.flashTime == 0) {
                    RaceScreen.lightScale = 2.0F;
                } else {
                    RaceScreen.lightScale = 1.0F;
                }
            }
        }
        missile.onContact(this);
    }

    /**
     * stepCount is the health. A hit that does not kill subtracts dmg and starts an 8-tick blink,
     * so 256 minus 17 leaves 239. Returns true only on the killing hit, which clamps health at 0,
     * stops all timers, hides the node, starts a 40-tick respawn and spawns sparks. Non-positive
     * damage, or any damage during flash, changes nothing.
     */
    public boolean takeDamage(int dmg) {
        if (dmg <= 0 || flashTimer != 0) return false;
        stepCount -= dmg;
        if (stepCount <= 0) {
            stepCount = 0;
            dead = true;
            boostTimer = 0;
            chargeTimer = 0;
            flashTimer = 0;
            if (driverKind == 1) {
                if (nitroTimer > 0) {
                    nitroTimer = 0;
                    RaceScreen.clearNote();
                }
                if (RaceScreen.flashTime > 0) {
                    RaceScreen.resetCameraFlash();
                }
            }
            super.active = false;
            super.node.shown = false;
            if (bonus > 0) bonus--;
            RaceScreen.spawnCrashSparks(this);
            respawnTimer = 40;
            return true;
        } else {
            blinkTimer = 8;
            return false;
        }
    }

    public void countActive() {
        super.countActive();
        // A dead kart only counts down. On reaching 0 it reappears where it died, with full
        // health, zero speed, no held item and 100 ticks of flash. The early return skips all
        // movement while dead.
        if (dead) {
            respawnTimer--;
            tilt = 0;
            if (respawnTimer <= 0) {
                dead = false;
                super.active = true;
                super.node.shown = true;
                stepCount = maxSpeed;
                stunTimer = 0;
                speeds[0] = speeds[1] = speeds[2] = 0;
                flashTimer = SPEED_CAP;
                blinkTimer = 0;
                action = 0;
            }
            return;
        }
        if (!super.active) return;
        int nearKart = 0;
        boolean requestFront = false;
        boolean spawnBurst = false;
        // Bit 0x80 of gameState gates all input, AI and physics.
        if ((RaceScreen.gameState & 0x80) != 0) { // gameRunning
            // Keys are read only for kinds without bit 0x800, so the CPU and idle kinds never take
            // key input.
            if ((driverKind & 0x800) == 0) {
                if (MathUtils.signedDistance(Track.points[super.nextIndex].center, angles, positions) < 0) {
                    if (streak > 0) streak--;
                } else if (streak < 20) streak++;
                // Keys 0 and 1 change the turn rate by speed per tick, in opposite directions, and
                // nitro swaps them.
                if (chargeTimer == 0) {
                    if (nitroTimer > 0) {
                        nitroTimer--;
                        if (nitroTimer == 0) RaceScreen.clearNote();
                        if (MathUtils.isKeyDown(0)) {
                            super.offsetY -= speed;
                        }
                        if (MathUtils.isKeyDown(1)) {
                            super.offsetY += speed;
                        }
                    } else {
                        if (MathUtils.isKeyDown(0)) {
                            super.offsetY += speed;
                        }
                        if (MathUtils.isKeyDown(1)) {
                            super.offsetY -= speed;
                        }
                    }
                    // A boost always accelerates. With option 11, key 3 becomes a brake-style key,
                    // accelerating unless it is held.
                    if (boostTimer > 0) {
                        requestFront = true;
                    } else if (Settings.options[11]) {
                        if (!MathUtils.isKeyDown(3)) {
                            requestFront = true;
                        }
                    } else if (MathUtils.isKeyDown(3)) {
                        requestFront = true;
                    }
                } else {
                    // While charging, each tick a key is down moves one lane, clamped to 0..2.
                    if (MathUtils.isKeyDown(0) && lane > LANE_LEFT)   lane--;
                    if (MathUtils.isKeyDown(1) && lane < LANE_RIGHT) lane++;
                    chargeTimer--;
                }
                if (MathUtils.isWatchedTriggered(2)) {
                    spawnBurst = true;
                }
            }
            // Karts other than KIND_IDLE run this branch when not charging, and only KIND_CPU does
            // anything in it. KIND_IDLE, and any kart with a charge running, including the player,
            // take the waypoint follower below instead.
            if (driverKind != KIND_IDLE && chargeTimer <= 0) {
                if (driverKind == KIND_CPU) {
                    // CPU opponent: seek an item or a kart, then chase it
                    int seekState = mode & 0xF00;
                    int chaseState = mode & 0xF0;
                    int rivalState = mode & 0xF;
                    // Seek item: only with an empty hand. It targets the nearest effect
                    // projectile, picks a direction along the track toward it, and switches to
                    // chase state 16. If nothing is found, the state stays 256 and is retried next
                    // tick.
                    if (seekState == 256) {
                        if (action == 0) {
                            Projectile item = RaceScreen.nearestEffect(super.segmentIndex);
                            if (item != null) {
                                target = item;
                                turnLeft = MathUtils.isForward(super.segmentIndex, target.segmentIndex, Track.points.length);
                                prevLap = item.segmentIndex;
                                prevRank = item.spareCounter;
                                nextSegment = super.segmentIndex + (turnLeft ? 1 : -1);
                                if (nextSegment >= Track.points.length) nextSegment = 0;
                                if (nextSegment < 0) nextSegment = Track.points.length - 1;
                                chaseState = 16;
                                seekState = 0;
                            }
                        }
                    } else if (seekState == 512) {
                        if (rivalState == 1 && rival != null) {
                            rivalState = 0;
                            target = rival;
                            rival = null;
                        } else {
                            int pick = Main.fallbackRandom.nextInt() & 3;
                            if (RaceScreen.entities[pick] == this) {
                                pick = pick + 1 & 3;
                            }
                            target = RaceScreen.entities[pick];
                        }
                        turnLeft = MathUtils.isForward(super.segmentIndex, target.segmentIndex, Track.points.length);
                        prevLap = target.segmentIndex;
                        prevRank = 1;
                        nextSegment = super.segmentIndex + (turnLeft ? 1 : -1);
                        if (nextSegment >= Track.points.length) nextSegment = 0;
                        if (nextSegment < 0) nextSegment = Track.points.length - 1;
                        chaseState = 32;
                        seekState = 0;
                    }
                    // Chasing: a target that has gone inactive sends the AI back to seek, looking
                    // for a kart if it holds a rocket (action 2) and for an item otherwise. Any
                    // held item other than a rocket is fired at once.
                    if (chaseState == 16 || chaseState == 32) {
                        if (target != null && !target.active) {
                            if (action != 2) {
                                seekState = 256;
                            } else {
                                seekState = 512;
                            }
                            chaseState = 0;
                        }
                        if (action != 0 && action != 2) {
                            spawnBurst = true;
                        }
                        int[] toward = {0, 0, 0};
                        int[] spare = {0, 0, 0};
                        int[] aim;
                        if (lane == 1) {
                            aim = Track.points[nextSegment].center;
                        } else if (lane == 2) {
                            aim = Track.points[nextSegment].rightLane;
                        } else {
                            aim = Track.points[nextSegment].leftLane;
                        }
                        MathUtils.subtract(aim, positions, toward);
                        toward[1] = 0;
                        // The waypoint counts as reached once the horizontal squared distance is
                        // below speedLimit, or when the waypoint is the kart's own segment. A
                        // kind-2 target just advances the waypoint in the chosen direction. Any
                        // other target re-evaluates the direction from the target's current
                        // segment.
                        if (MathUtils.lengthSquared(toward) < speedLimit || nextSegment == super.segmentIndex) {
                            if (target.kind == 2) {
                                if (turnLeft) {
                                    nextSegment++;
                                } else {
                                    nextSegment--;
                                }
                            } else {
                                turnLeft = MathUtils.isForward(super.segmentIndex, target.segmentIndex, Track.points.length);
                                prevLap = target.segmentIndex;
                                prevRank = 1;
                                nextSegment = super.segmentIndex + (turnLeft ? 1 : -1);
                            }
                            if (nextSegment >= Track.points.length) nextSegment = 0;
                            if (nextSegment < 0) nextSegment = Track.points.length - 1;
                            // Lane choice depends on the curve sign and the travel direction, and
                            // the lane moves by only one step per reached waypoint.
                            if ((driverKind & 0x800) != 0) {
                                int laneStep = 1;
                                int wantLane;
                                if (Track.points[nextSegment].curve < -MELEE_RANGE) {
                                    wantLane = turnLeft ? 2 : 0;
                                } else if (Track.points[nextSegment].curve > MELEE_RANGE) {
                                    wantLane = turnLeft ? 0 : 2;
                                } else {
                                    wantLane = 1;
                                }
                                if (wantLane < lane) {
                                    lane--;
                                } else if (wantLane > lane) {
                                    lane++;
                                }
                            }
                            if (lane == 1) {
                                aim = Track.points[nextSegment].center;
                            } else if (lane == 2) {
                                aim = Track.points[nextSegment].rightLane;
                            } else {
                                aim = Track.points[nextSegment].leftLane;
                            }
                        }
                        // When signedDistance of the aim point along the heading is positive, the
                        // AI turns hard and does not accelerate. Otherwise it turns by speed past
                        // the deadzone and requests acceleration.
                        if (MathUtils.signedDistance(aim, angles, positions) > 0) {
                            super.offsetY += speed + 0.5F;
                        } else {
                            int[] side = {0, 0, 0};
                            MathUtils.cross(angles, MathUtils.FIXED_UNIT_Y, side);
                            int sideDist = MathUtils.signedDistance(aim, side, positions);
                            if (sideDist > STEER_DEADZONE) {
                                super.offsetY += speed;
                            } else if (sideDist < -STEER_DEADZONE) {
                                super.offsetY -= speed;
                            }
                            requestFront = true;
                        }
                        // Kart chase ends when the overlap masks show shared segments: with any
                        // other of the first four entities when there is no rival, or with the
                        // target when there is one. The AI then fires and goes back to seeking
                        // items.
                        if (chaseState == 32) {
                            if (rivalState != 1) {
                                for (int i = 0; i < 4; i++) {
                                    if (RaceScreen.entities[i] != this && (RaceScreen.entities[i].laneMask & super.laneMask) != 0L) {
                                        spawnBurst = true;
                                        seekState = 256;
                                        chaseState = 0;
                                    }
                                }
                            } else if ((super.laneMask & target.laneMask) != 0L) {
                                spawnBurst = true;
                                seekState = 256;
                                chaseState = 0;
                            }
                        }
                    }
                    // All three sub-states are repacked into mode, so changes made above take
                    // effect next tick.
                    mode = seekState | chaseState | rivalState;
                }
            } else {
                // follow the track waypoints
                int[] toward = {0, 0, 0};
                int[] spare = {0, 0, 0};
                int[] aim;
                if (lane == 1) {
                    aim = Track.points[nextSegment].center;
                } else if (lane == 2) {
                    aim = Track.points[nextSegment].rightLane;
                } else {
                    aim = Track.points[nextSegment].leftLane;
                }
                MathUtils.subtract(aim, positions, toward);
                toward[1] = 0;
                // Waypoints only advance forward here, wrapping at the track end.
                if (MathUtils.lengthSquared(toward) < speedLimit || nextSegment == super.segmentIndex) {
                    nextSegment++;
                    if (nextSegment >= Track.points.length) nextSegment = 0;
                    // aheadLane stays at 256 unless cpuAware is set. 256 is never within 2 of
                    // lanes 0 to 2, so by default the follower avoids a 0x800 kart ahead on shared
                    // segments, or biases its lane by the curve sign.
                    if ((driverKind & 0x800) != 0) {
                        int aheadLane = 256;
                        int laneStep = 1;
                        if (cpuAware) {
                            aheadLane = RaceScreen.gateAt(nextSegment);
                        }
                        int wantLane;
                        if (Math.abs(aheadLane - lane) <= 2) {
                            wantLane = aheadLane;
                        } else {
                            Kart near = RaceScreen.carAhead(this);
                            if (near != null) {
                                nearKart = 1;
                            }
                            if (near != null && (near.driverKind & 0x800) != 0 && (near.laneMask & super.laneMask) != 0L) {
                                if (near.lane == 1) {
                                    if (lane == 1) {
                                        // When both karts sit in the centre lane, the follower
                                        // moves to a random side lane.
                                        wantLane = (Main.fallbackRandom.nextInt() & 1) == 0 ? 0 : 2;
                                    } else {
                                        wantLane = lane;
                                    }
                                } else {
                                    wantLane = 1;
                                }
                            } else if (Track.points[nextSegment].curve < -MELEE_RANGE) {
                                wantLane = 2;
                            } else if (Track.points[nextSegment].curve > MELEE_RANGE) {
                                wantLane = 0;
                            } else {
                                wantLane = 1;
                            }
                        }
                        if (wantLane < lane) {
                            lane--;
                        } else if (wantLane > lane) {
                            lane++;
                        }
                    }
                    if (lane == 1) {
                        aim = Track.points[nextSegment].center;
                    } else if (lane == 2) {
                        aim = Track.points[nextSegment].rightLane;
                    } else {
                        aim = Track.points[nextSegment].leftLane;
                    }
                }
                if (MathUtils.signedDistance(aim, angles, positions) > 0) {
                    super.offsetY += speed + 0.5F;
                } else {
                    int[] side = {0, 0, 0};
                    MathUtils.cross(angles, MathUtils.FIXED_UNIT_Y, side);
                    int sideDist = MathUtils.signedDistance(aim, side, positions);
                    if (sideDist > STEER_DEADZONE) {
                        super.offsetY += speed;
                    }
                    if (sideDist < -STEER_DEADZONE) {
                        super.offsetY -= speed;
                    }
                    requestFront = true;
                }
                // Every kind except 1 fires any held item at once, but a special boost waits until
                // the current boost has ended.
                if (driverKind != 1) {
                    switch (action) {
                        case 0 -> {
                        }
                        case 1 -> {
                            if (boostTimer <= 0) {
                                spawnBurst = true;
                            }
                        }
                        case 2 -> {
                            if (nearKart != 0) {
                                int blocked = 1;
                            }
                            spawnBurst = true;
                        }
                        default -> spawnBurst = true;
                    }
                }
            }
        }
        // Stun is applied after all input and AI, so it overrides both.
        if (stunTimer > 0) {
            stunTimer--;
            requestFront = false;
        }
        if (boostTimer > 0) {
            boostTimer--;
            if (boostTimer <= 0 && driverKind == 1) {
                if (RaceScreen.flashTime == 0) {
                    RaceScreen.bgTargetColor = 0xFFFFFF;
                }
                RaceScreen.cameraDistTarget = 60.0F;
            }
        }
        int engineLevel = 0;
        if (requestFront) {
            bodyTilt += 0x20;
            if (bodyTilt > 0xC0) {
                bodyTilt = 0xC0;
            }
            int jitter = bodyTilt + ((Main.seedRandom.nextInt() & 0x3F));
        } else {
            bodyTilt -= 8;
            if (bodyTilt < 0) {
                bodyTilt = 0;
            }
            int bodyTiltCopy = bodyTilt;
        }
        // Flash takes precedence over blink. The flash texture is kept until the final tick, then
        // the kart's own texture is restored.
        if (flashTimer > 0) {
            int onFlash = 0;
            flashTimer--;
            if (flashTimer > 0) {
                ((MeshModel) super.node).setTexture(GameView.textures[4]);
            } else {
                ((MeshModel) super.node).setTexture(texture);
            }
        } else if (blinkTimer > 0) {
            blinkTimer--;
            if ((blinkTimer & 1) == 1) {
                ((MeshModel) super.node).setTexture(GameView.textures[5]);
            } else {
                ((MeshModel) super.node).setTexture(texture);
            }
        }
        // Heading integrates the turn rate and wraps into 0..360, so 359 + 3 becomes 2. With x =
        // sin and z = cos, heading 90 faces +x.
        super.offsetX += super.offsetY;
        if (super.offsetX > 360.0F) super.offsetX -= 360.0F;
        if (super.offsetX < 0.0F) super.offsetX += 360.0F;
        float ang = super.offsetX * 3.1415927F / 180.0F;
        angles[0] = MathUtils.toFixed((float) Math.sin(ang));
        angles[2] = MathUtils.toFixed((float) Math.cos(ang));
        // On each tick the kart accelerates along the heading if requested, loses fovFixed
        // vertical speed as gravity, and moves by its speed. Drag is then applied and grows with
        // the previous tick's speed, and the turn rate decays.
        if ((RaceScreen.gameState & 0x80) != 0) { // gameRunning
            if (requestFront) {
                int accel = this.accel;
                if (boostTimer > 0) {
                    accel += boostAccel;
                } else if (chargeTimer > 0) {
                    accel += chargeAccel;
                }
                speeds[0] += MathUtils.mul(angles[0], accel);
                speeds[2] += MathUtils.mul(angles[2], accel);
            }
            speeds[1] -= RaceScreen.fovFixed;
            MathUtils.add(positions, speeds, positions);
            int guard = MathUtils.mul(DRAG_FACTOR, tilt);
            MathUtils.scale(speeds, KART_SHAPE_VALUE - guard, speeds);
            super.offsetY *= TURN_SPEED;
            tilt = MathUtils.length(speeds);
        }
        // Crossing the next point's plane advances one segment. contact is set large so that the
        // same tick cannot advance twice.
        contact = MathUtils.signedDistance(positions, Track.points[super.nextIndex].forward, Track.points[super.nextIndex].center);
        if (contact <= 0) {
            contact = 0x7F0000;
            super.prevIndex = super.segmentIndex;
            super.segmentIndex++;
            if (lastLap < super.segmentIndex) {
                if (super.segmentIndex - 1 == lastLap) lastLap = super.segmentIndex;
            }
            // The first wrap starts the race clock. Later wraps count a lap only if every segment
            // was passed in order. Only the second counted lap onward is reported to
            // onLapFinished.
            if (super.segmentIndex >= Track.points.length) {
                super.segmentIndex = 0;
                if (!started) {
                    started = true;
                    startTime = RaceScreen.getElapsedTime();
                    RaceScreen.setTimeOffset(startTime);
                }
                if (lastLap == Track.points.length) {
                    lapCount++;
                    lastLap = 0;
                    RaceScreen.fadeLevel = 256;
                    RaceScreen.hintColor = 0xFFFFFF;
                    lapTime = RaceScreen.getElapsedTime() - startTime;
                    if (lapTime >= 600000L) lapTime = 599999L;
                    startTime = RaceScreen.getElapsedTime();
                    if (driverKind == 1) {
                        RaceScreen.playSfx(RaceScreen.SFX_LOW_BEEP, null);
                    }
                    if (lapCount > 1) {
                        RaceScreen.onLapFinished(lapTime, this);
                    }
                }
            }
            super.nextIndex = super.segmentIndex + 1;
            if (super.nextIndex >= Track.points.length) super.nextIndex = 0;
        }
        // A kart that has moved back past its current segment's plane steps one segment back,
        // wrapping at 0.
        if (MathUtils.signedDistance(positions, Track.points[super.segmentIndex].forward, Track.points[super.segmentIndex].center) > 0) {
            super.nextIndex = super.segmentIndex;
            super.segmentIndex--;
            if (super.segmentIndex < 0) super.segmentIndex = Track.points.length - 1;
            super.prevIndex = super.segmentIndex - 1;
            if (super.prevIndex < 0) super.prevIndex = Track.points.length - 1;
        }
        if ((RaceScreen.gameState & 0x80) != 0) { // gameRunning
            int[] wallNormal = { 0, 0, 0 };
            int collided = 0;
            int[] push = { 0, 0, 0 };
            int vdirLen = 0;
            // Height above the road along the surface normal, converted from the 16-bit-shifted
            // result. For example, with a radius of 1.0 and a height of 0.6, the kart is pushed
            // 0.4 out along the normal.
            int rearContactHeight = (int)(MathUtils.surfaceDistance(positions, Track.points[super.segmentIndex].toNext, Track.points[super.segmentIndex].leftEdge, Track.points[super.nextIndex].leftEdge, Track.points[super.segmentIndex].rightEdge, Track.points[super.nextIndex].rightEdge, velocityDir) >> 16);
            MathUtils.addScaled(positions, velocityDir, -rearContactHeight, posOffset);
            if (Settings.options[2]) {
                lastNormal[0] = Track.points[super.segmentIndex].forward[0];
                lastNormal[1] = Track.points[super.segmentIndex].forward[1];
                lastNormal[2] = Track.points[super.segmentIndex].forward[2];
            }
            if (rearContactHeight < super.index) {
                MathUtils.addScaled(push, velocityDir, super.index - rearContactHeight, push);
                collided++;
            }
            int lateralOvershoot = MathUtils.signedDistance(positions, Track.points[super.segmentIndex].sideMid, Track.points[super.segmentIndex].center);
            // The wall test only runs once the centre is within one radius of the half width. On a
            // half width of 10 with a radius of 1, the left wall is tested past +9 and the right
            // wall past -9.
            if (lateralOvershoot > Track.points[super.segmentIndex].halfWidth - super.index) {
                int leftH = (int)(MathUtils.surfaceDistance(positions, Track.points[super.segmentIndex].toNext, Track.points[super.segmentIndex].leftWall, Track.points[super.nextIndex].leftWall, Track.points[super.segmentIndex].leftEdge, Track.points[super.nextIndex].leftEdge, wallNormal) >> 16);
                if (leftH < super.index) {
                    MathUtils.addScaled(push, wallNormal, super.index - leftH, push);
                    collided++;
                    vdirLen = 1;
                }
            } else if (lateralOvershoot < -(Track.points[super.segmentIndex].halfWidth - super.index)) {
                int rightH = (int)(MathUtils.surfaceDistance(positions, Track.points[super.segmentIndex].toNext, Track.points[super.segmentIndex].rightEdge, Track.points[super.nextIndex].rightEdge, Track.points[super.segmentIndex].rightWall, Track.points[super.nextIndex].rightWall, wallNormal) >> 16);
                if (rightH < super.index) {
                    MathUtils.addScaled(push, wallNormal, super.index - rightH, push);
                    collided++;
                    vdirLen = 1;
                }
            }
            // Pushes from ground and wall are combined, scaled by divFixed(1, collided), and
            // applied to both speed and position.
            if (collided > 0) {
                MathUtils.scale(push, MathUtils.divFixed(1, collided), push);
                MathUtils.add(speeds, push, speeds);
                MathUtils.add(positions, push, positions);
                // A wall hit taken while higher than LSS_AMP costs 2 health, stuns above
                // BOUNCE_CLAMP, and keeps 1 - (height - 3.5) * 0.01 of the speed, at least 0.95.
                // At height 5 that is 0.985.
                if (rearContactHeight > LSS_AMP) {
                    takeDamage(2);
                    if (rearContactHeight > BOUNCE_CLAMP)
                        stunTimer = 0x14;
                    int bouncePow = 65536 - MathUtils.mul(rearContactHeight - LSS_AMP, SHAPE_CLAMP_MIN);
                    if (bouncePow < MIN_BOUNCE)
                        bouncePow = MIN_BOUNCE;
                    MathUtils.scale(speeds, bouncePow, speeds);
                }
            }
            int[] collNormal = { 0, 0, 0 };
            // Reference point LSS_AMP above the surface foot. A positive surfAlign against it is
            // split 0.25 into position and 0.75 into speed along the normal. The pitch goal is
            // then 30 times the angle from the heading-normal dot product.
            MathUtils.addScaled(posOffset, velocityDir, LSS_AMP, collNormal);
            int surfAlign = MathUtils.signedDistance(positions, velocityDir, collNormal);
            float tiltGoal = 0.0F;
            if (surfAlign > 0) {
                MathUtils.addScaled(positions, velocityDir, MathUtils.mul(0x10000 - COLLISION_RADIUS, surfAlign), positions);
                MathUtils.addScaled(speeds, velocityDir, MathUtils.mul(COLLISION_RADIUS, surfAlign), speeds);
                tiltSpeed = 30.0F * MathUtils.angleOf(MathUtils.dotFixed(angles, velocityDir));
                tiltGoal = tiltSpeed;
            }
            if (tiltTarget != tiltGoal) {
                if (tiltTarget < tiltGoal) {
                    tiltTarget += 2.0F;
                    if (tiltTarget > tiltGoal)
                        tiltTarget = tiltGoal;
                } else {
                    tiltTarget -= 2.0F;
                    if (tiltTarget < tiltGoal)
                        tiltTarget = tiltGoal;
                }
            }
            // The held item fires here, after collision, at the updated position. action is
            // cleared even when the value matched no case.
            if (spawnBurst) {
                if (action == 3) {
                    RaceScreen.spawnEffectAt(Projectile.TYPE_MINE, 2, this);
                    RaceScreen.playSfx(RaceScreen.SFX_RELEASE_GRENADE, positions);
                } else if (action == 4) {
                    RaceScreen.spawnEffectAt(Projectile.TYPE_MINE, 3, this);
                    RaceScreen.playSfx(RaceScreen.SFX_RELEASE_GRENADE, positions);
                } else if (action == 2) {
                    RaceScreen.spawnEffectAt(Projectile.TYPE_ROCKET, 0, this);
                    RaceScreen.playSfx(RaceScreen.SFX_MISSILE_SHOOT, positions);
                } else if (action == 1) {
                    onSpecialStart();
                } else if (action == 6) {
                    startFlash();
                } else if (action == 5) {
                    startCharge();
                }
                action = 0;
            }
        }
        // Rotations use 4096 units per full turn, so 90 degrees is 1024. The order is yaw from
        // heading, roll from the turn rate scaled by -4, then pitch from tiltTarget.
        if (super.node.transform != null) {
            super.node.transform.setIdentity();
            super.node.transform.postRotate((int)(super.offsetX * 4096.0F / 360.0F), 0, 65536, 0);
            super.node.transform.postRotate((int)(super.offsetY * -4.0F * 4096.0F / 360.0F), 0, 0, 65536);
            super.node.transform.postRotate((int)(tiltTarget * 4096.0F / 360.0F), 65536, 0, 0);
            super.node.translation[0] = positions[0];
            super.node.translation[1] = positions[1];
            super.node.translation[2] = positions[2];
            super.node.setVisible(true);
        }
        // This is a bitmask of the two segments the kart spans. Other code tests overlap with &.
        super.laneMask = 1L << super.segmentIndex | 1L << super.nextIndex;
    }

    /**
     * The up vector comes from the surface normal, and the side axis is normal × offset. The side
     * axis is shrunk by 1 - |offsetY * 0.04|, so a turn rate of 5 gives 0.8. The node is placed at
     * the surface foot point. With aiRender set, a copy of offset is used.
     */
    public void renderWithOffset(SceneNode scene, int[] offset, boolean aiRender) {
        int[] normal = {0, 0, 0};
        int[] renderOfs = {0, 0, 0};
        int[] clipBuf = {0, 0, 0};
        MathUtils.copy(velocityDir, normal);
        if (aiRender) {
            MathUtils.copy(offset, clipBuf);
            MathUtils.cross(normal, clipBuf, renderOfs);
            MathUtils.scale(renderOfs, MathUtils.toFixed(1.0F - Math.abs(super.offsetY * 0.04F)), renderOfs);
            MathUtils.placeNode(scene, renderOfs, normal, clipBuf, posOffset);
        } else {
            MathUtils.cross(normal, offset, renderOfs);
            MathUtils.scale(renderOfs, MathUtils.toFixed(1.0F - Math.abs(super.offsetY * 0.04F)), renderOfs);
            MathUtils.placeNode(scene, renderOfs, normal, offset, posOffset);
        }
    }

    /**
     * Queues a rocket (action 2) only if nothing is held. The rocket fires on the next tick that
     * sets spawnBurst.
     */
    public void requestBoost() {
        if (action == 0) action = 2;
    }

    /**
     * Adds a MAX_BOUNCE impulse of 4.0 along the current heading, on top of the normal
     * acceleration.
     */
    public void nudgeForward() {
        speeds[0] += MathUtils.mul(angles[0], MAX_BOUNCE);
        speeds[2] += MathUtils.mul(angles[2], MAX_BOUNCE);
    }

    /**
     * Writes the point distance behind the kart along its heading, raised by height on y.
     */
    public void applyOffset(int distance, int[] out, int height) {
        MathUtils.addScaled(positions, angles, -distance, out);
        out[1] += height;
    }
}
