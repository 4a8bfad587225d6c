/**
 * Runs the per-tick behaviour of race pickups and weapons as one GameObject whose type word packs
 * behaviour flag bits above a low-byte subtype, and that subtype indexes the per-subtype tables.
 * setActive starts an instance with its timer, stage and colour. tick and countActive then run the
 * type-specific logic, followed by shared physics: gravity and drag, segment tracking along
 * Track.points, push-out from floor and walls, bouncing with rolling spin, and the node transform.
 * Contacts arrive through onContact, and mines and rockets end through detonate or spawnFragments,
 * which deactivate the object and may pull debris from RaceScreen.obtainEffect. detonate also
 * pushes nearby RaceScreen.entities. The static axisA and axisB arrays are scratch space shared by
 * every instance during one update.
 */
public class Projectile extends GameObject {

    /**
     * Set by the lane search of a variant-3 mine or a rocket, then steered toward on each later
     * tick; setActive clears it for rockets only.
     */
    public GameObject homingTarget;
    /**
     * Excluded from both homing searches and from the blast in detonate, and used by the
     * separation check in countActive; cleared on deactivation.
     */
    public Kart lockedTarget;
    /**
     * Enables the separation check only together with a non-null lockedTarget and detonated still
     * false; cleared on deactivation.
     */
    public boolean armed;
    public int type;
    public boolean detonated;
    /**
     * For a diamond it picks the colour in setActive; for a mine, 2 gives the short fuse and red
     * pulse and 3 the green pulse with homing.
     */
    public int variant;
    public int subtype;
    // spin axis and angle (degrees) applied to the node each tick
    public float[] aimVector = new float[3];
    /**
     * Roll angle in degrees, set by the bounce code and multiplied by DECAY each tick for LAUNCH
     * types.
     */
    public float aimAngle;
    public float degreesPerRadian;
    /**
     * Colour pulse weight that counts down from 256 and wraps, passed to MathUtils.blendColor.
     */
    public int phase;
    /**
     * Remaining ticks; reaching below zero ends the object or advances the mine's fuse.
     */
    public int timer;
    // fuse stage of a mine: 0 while arming, then counting down to detonation
    public int stage;
    public static final int FLAG_CHASE = 256;
    public static final int FLAG_SPIN = 512;
    public static final int FLAG_FOLLOW = 1024;
    public static final int FLAG_LAUNCH = 2048;
    public static final int FLAG_SMOKE = 4096;
    public static final int FLAG_PULSE = 8192;
    public static final int FLAG_ORBIT = 16384;
    public static final int FLAG_SEEKER = 32768;
    public static final int FLAG_LOCK = 65536;
    public static final int FLAG_TRAIL = 131072;
    public static final int MODE_NONE = 0;
    /**
     * Type codes are flag sums plus a subtype: 513 is SPIN+1, 58627 is
     * SEEKER|ORBIT|PULSE|FOLLOW|CHASE+3, 30980 is ORBIT|PULSE|SMOKE|LAUNCH|CHASE+4, 30726 is the
     * same flags without CHASE plus 6, 71687 is LOCK|SMOKE|LAUNCH+7, and 131080 is TRAIL+8. The
     * switches match these literal values exactly.
     */
    public static final int TYPE_DIAMOND = 513;
    public static final int TYPE_BOOST_ARROW = 2;
    public static final int TYPE_ROCKET = 58627;
    public static final int TYPE_MINE = 30980;
    public static final int TYPE_POD_DEBRIS = 30726;
    public static final int TYPE_DEBRIS = 71687;
    public static final int TYPE_FLARE = 131080;
    public static final int STATE_IDLE = 1;
    public static final int STATE_ACTIVE = 2;
    public static final int STATE_FUSE = 3;
    public static final int STATE_BURST = 4;
    public static final int STATE_FADE = 5;
    public static final int STATE_DONE = 6;
    public static final int STATE_LAST = 7;
    /**
     * setActive writes these same values as literals for diamond variants 1 to 7, and variants 2
     * and 3 share one colour.
     */
    public static final int COLOR_BLUE_DARK = 0x6464ff;
    public static final int COLOR_BLUE = 0x65fd65;
    public static final int COLOR_RED = 0xff5a5a;
    public static final int COLOR_YELLOW = 0xffff30;
    public static final int COLOR_GREEN = 0x33fffd;
    public static final int COLOR_GREY = 0x202020;
    public static final int FLAG_LOCKED = 128;
    public static final int SPEED_NONE = 0;
    public static final int SPEED_LOW = 80;
    public static final int SPEED_MID = 90;
    public static final int SPEED_HIGH = 100;
    /**
     * Fixed-point values use 16 fractional bits, so 1.0 is 65536, as 65536 - DAMPING in
     * countActive relies on; TURN_STEP is the rocket's per-tick push along its heading.
     */
    public static final int TURN_STEP = MathUtils.toFixed(0.3f);
    public static final float LOOK_SCALE = 4f;
    /**
     * Sideways dead band for rocket steering: inside ±2.5 units the turn rate is left unchanged.
     */
    public static final int TURN_LIMIT = MathUtils.toFixed(2.5f);
    public static final int FUSE_SHORT = 5;
    public static final int FUSE_LONG = 15;
    public static final int FUSE_MID = 40;
    /**
     * Per-subtype tables: thrust for getThrust, drag multiplied into speed each tick, and the
     * bounce factor. For a mine (subtype 4) these are 128, 0.965 and 1.95.
     */
    public static final int THRUST_TABLE[] = {0, 0, 0, 192, 128, 128, 16, 0};
    public static final int DRAG_TABLE[] = {0, 0, 0, MathUtils.toFixed(0.985f), MathUtils.toFixed(0.965f), MathUtils.toFixed(0.965f), MathUtils.toFixed(0.985f), MathUtils.toFixed(0.96f)};
    public static final int SPEED_TABLE[] = {0, 0, 0, 0, MathUtils.toFixed(1.95f), MathUtils.toFixed(1.95f), MathUtils.toFixed(1.97f), MathUtils.toFixed(1.99f)};
    /**
     * Impulse per unit of depth inside the blast: a hit 10 units from the centre gets 0.08 × 40 =
     * 3.2 units of speed.
     */
    public static final int HOMING_GAIN = MathUtils.toFixed(0.08f);
    public static final int BLAST_RADIUS = MathUtils.toFixed(50f);
    /**
     * Held as a long because 50.0 in fixed point is 3,276,800 and its square, about 1.07e13,
     * overflows int.
     */
    public static final long BLAST_RADIUS_SQ = (long) BLAST_RADIUS * BLAST_RADIUS;
    /**
     * Share of the unit direction to the target that a homing mine adds to its speed each tick.
     */
    public static final int STEER_RATE = MathUtils.toFixed(0.4f);
    /**
     * A seeker compares its height with a point 3.5 units along the surface normal; DAMPING
     * decides how the excess is split between position and speed.
     */
    public static final int SPREAD_FACTOR = MathUtils.toFixed(3.5f);
    public static final int DAMPING = MathUtils.toFixed(0.75f);
    /**
     * Read by the constructor as the collision radius for subtypes 0 to 7.
     */
    public static final float TURN_RATE_TABLE[] = {0.0F, 4.2650633F, 4.6037307F, 2.0442429F, 1.2516236F, 1.6661589F, 1.6661589F, 1.1922867F};
    public static final float DECAY = 0.95F;
    /**
     * Scratch vectors that surfaceDistance fills with the floor normal and that the push-out
     * builds the floor point into; every projectile shares them, so they hold valid data only
     * within one countActive call.
     */
    public static int[] axisA = {0, 0, 0};
    public static int[] axisB = {0, 0, 0};
    /**
     * Boost arrow pulse endpoints indexed by RankingState.stageIndex, so that index must be 0 to
     * 3.
     */
    public static int[] COLORS_A = {0xa6dc, 0xada746, 0xada746, 0xada746};
    public static int[] COLORS_B = {0xecfaff, 0xfff000, 0xfff000, 0xfff000};
    public int spareCounter;

    /**
     * The radius comes from TURN_RATE_TABLE when the subtype is below 8; otherwise the radius
     * argument is used, as for a flare (subtype 8). Only types with the ORBIT bit start visible,
     * so debris starts with zero thrust.
     */
    public Projectile(int weaponType, float radius, float mass) {
        if ((weaponType & 0xff) < TURN_RATE_TABLE.length) {
            offsetZ = TURN_RATE_TABLE[weaponType & 0xff];
            index = MathUtils.toFixed(offsetZ);
        } else {
            offsetZ = radius;
            index = MathUtils.toFixed(radius);
        }
        this.mass = mass;
        fixedMass = MathUtils.toFixed(mass);
        type = weaponType;
        subtype = weaponType & 0xff;
        visible = (weaponType & FLAG_ORBIT) != 0;
        // Degrees of roll per unit of travel for a ball of the collision radius, 360 /
        // circumference. A radius of 1 gives about 57.3.
        degreesPerRadian = 360F / ((offsetZ * 2F) * 3.1415927F);
    }

    /**
     * Drops references to the aim array and both targets after the base cleanup, so the instance
     * must not be updated afterwards.
     */
    public void dispose() {
        super.dispose();
        aimVector = null;
        homingTarget = null;
        lockedTarget = null;
    }

    /**
     * Forces active on for one countActive so the update runs even while inactive, then writes
     * back the flag it had before the call.
     */
    public void tick() {
        boolean flag = super.active;
        super.active = true;
        countActive();
        super.active = flag;
    }

    /**
     * Showing the node follows the flag. Activation resets the type's timer and stage;
     * deactivation clears the target lock, visibility and armed state.
     */
    public void setActive(boolean active) {
        super.active = active;
        node.shown = active;
        if (active) {
            switch (type) {
                // Variants outside 1 to 7 keep the current material colour.
                case 513:
                    switch (variant) {
                        case 1:
                            ((Mesh) node).materials[0][0] = 0x6464ff;
                            break;

                        case 2:
                        case 3:
                            ((Mesh) node).materials[0][0] = 0x65fd65;
                            break;

                        case 4:
                            ((Mesh) node).materials[0][0] = 0xff5a5a;
                            break;

                        case 5:
                            ((Mesh) node).materials[0][0] = 0xffff30;
                            break;

                        case 6:
                            ((Mesh) node).materials[0][0] = 0x33fffd;
                            break;

                        case 7:
                            ((Mesh) node).materials[0][0] = 0x202020;
                            break;
                    }
                    // A diamond lasts 241 ticks, because countActive deactivates it only once the
                    // timer drops below zero.
                    timer = 240;
                    break;

                // Debris types reset their rotation so spin from an earlier use does not carry
                // over.
                case 30726: 
                    node.transform.setIdentity();
                    timer = 90;
                    break;

                // A mine starts in arming stage 0 with 5 ticks before its fuse starts.
                case 30980: 
                    timer = 5;
                    stage = 0;
                    if (variant == 2) {
                    }
                    break;

                // The rocket forgets any previous target and its turn rate, and stage resets to 0.
                case 58627: 
                    homingTarget = null;
                    offsetY = 0;
                    timer = 100;
                    stage = 0;
                    break;

                case 71687: 
                    node.transform.setIdentity();
                    timer = 80;
                    break;
            }
        } else {
            lockedTarget = null;
            visible = false;
            armed = false;
        }
    }

    /**
     * Places the object at the track point's centre plus the offset in out, and updates its
     * segment; returns false for an index past the track end.
     */
    public boolean moveToNode(int nodeIndex, int out[]) {
        if (nodeIndex < Track.points.length) {
            setSegment(nodeIndex);
            MathUtils.add(Track.points[nodeIndex].center, out, positions);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Zero for subtypes past the table, for objects not visible, and for a mine still arming;
     * otherwise THRUST_TABLE gives, for example, 192 for a rocket.
     */
    public int getThrust() {
        if (subtype < THRUST_TABLE.length && visible) {
            if (type == TYPE_MINE && stage == 0) {
                return 0;
            } else {
                return THRUST_TABLE[subtype];
            }
        } else {
            return 0;
        }
    }

    /**
     * contact is null when detonate chains into another projectile.
     */
    public void onContact(GameObject contact) {
        switch (type) {
            // A boost arrow triggers onSpecialStart only on a kart (kind 1).
            case 2:
                if (contact != null && contact.kind == 1) {
                    ((Kart) contact).onSpecialStart();
                }
                break;

            case 513:
                setActive(false);
                break;

            // The first contact while arming skips straight to the fuse, 15 ticks for variant 2
            // and 40 otherwise; only a later non-null contact blows the mine up at once.
            case 30980:
                if (stage == 0) {
                    stage++;
                    if (variant == 2) {
                        timer = 15;
                    } else {
                        timer = 40;
                    }
                } else
                if (contact != null) {
                    detonate();
                }
                break;

            // A rocket bursts on any contact and stuns a kart for 15 ticks unless its flashTimer
            // is running.
            case 58627:
                spawnFragments();
                if (contact.kind == 1 && ((Kart) contact).flashTimer == 0) {
                    ((Kart) contact).stunTimer = 15;
                }
                break;
        }
    }

    /**
     * Accepted only by types with the SMOKE bit (mines and debris); resets the node's rotation so
     * the new spin starts clean.
     */
    public boolean setAim(float angle, float ax, float ay, float az) {
        if ((type & FLAG_SMOKE) != 0) {
            aimAngle = angle;
            aimVector[0] = ax;
            aimVector[1] = ay;
            aimVector[2] = az;
            node.transform.setIdentity();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The type switch comes first; then every type without the TRAIL bit goes through shared
     * motion, collision and node update.
     */
    public void countActive() {
        super.countActive();
        if (!super.active) {
            return;
        }
        switch (type) {
            // The phase runs 256, 240 … 0 and wraps, a 17-tick colour cycle.
            case 2:
                phase -= 16;
                if (phase < 0) {
                    phase = 256;
                }
                ((Mesh) node).materials[0][0] = MathUtils.blendColor(COLORS_A[RankingState.stageIndex], COLORS_B[RankingState.stageIndex], phase);
                break;

            // Timed types end one tick after their timer passes zero.
            case 513:
            case 30726: 
            case 71687: 
                timer--;
                if (timer < 0) {
                    setActive(false);
                }
                break;

            // While arming, the timer goes from 5 down to -1 over six ticks, and then the fuse is
            // loaded. During the fuse the pulse speeds up fourfold, and detonate returns at once
            // because it already deactivated the mine.
            case 30980: 
                timer--;
                if (stage == 0) {
                    if (timer < 0) {
                        if (variant == 2) {
                            timer = 15;
                        } else {
                            timer = 40;
                        }
                        stage++;
                    }
                    phase -= 16;
                } else
                if (timer < 0) {
                    detonate();
                    return;
                } else {
                    phase -= 64;
                }
                if (phase < 0) {
                    phase = 256;
                }
                if (variant == 2) {
                    ((Mesh) node).materials[0][0] = MathUtils.blendColor(0xff9c9c, 0xff4040, phase);
                } else
                if (variant == 3) {
                    ((Mesh) node).materials[0][0] = MathUtils.blendColor(0x35d335, 0x40ff40, phase);
                    if (homingTarget == null) {
                        // pick the first kart in the same lanes that lies ahead of the current velocity
                        for (int k = 0; k < 4; k++) {
                            // A candidate must be one of the first four entities, not the locked
                            // kart, and share at least one segment bit in laneMask.
                            if (RaceScreen.entities[k] == null || RaceScreen.entities[k] == lockedTarget || (RaceScreen.entities[k].laneMask & this.laneMask) == 0L || MathUtils.signedDistance(RaceScreen.entities[k].positions, speeds, this.positions) <= 0) {
                                continue;
                            }
                            homingTarget = RaceScreen.entities[k];
                            break;
                        }

                    } else {
                        // Each tick adds 0.4 of the unit vector toward the target, so speed turns
                        // gradually and drag keeps it bounded.
                        int vec[] = {
                                0, 0, 0
                        };
                        MathUtils.subtract(homingTarget.positions, this.positions, vec);
                        MathUtils.normalize(vec);
                        MathUtils.addScaled(speeds, vec, STEER_RATE, speeds);
                    }
                }
                break;

            case 58627:
                if (homingTarget == null) {
                    for (int j = 0; j < 4; j++) {
                        // Only a kart with a negative signed distance along the heading in angles
                        // qualifies, the reverse of the sign the mine tests along its velocity.
                        if (RaceScreen.entities[j] == null || RaceScreen.entities[j] == lockedTarget || (RaceScreen.entities[j].laneMask & this.laneMask) == 0L || MathUtils.signedDistance(RaceScreen.entities[j].positions, angles, this.positions) >= 0) {
                            continue;
                        }
                        homingTarget = RaceScreen.entities[j];
                        break;
                    }

                } else {
                    // steer towards the side the target is on
                    int vec[] = {
                            0, 0, 0
                    };
                    // The cross product of the heading with up gives a sideways axis, and the
                    // target's signed distance along it tells which way to turn.
                    MathUtils.cross(angles, MathUtils.FIXED_UNIT_Y, vec);
                    int i = MathUtils.signedDistance(homingTarget.positions, vec, this.positions);
                    // offsetY is a turn rate in degrees per tick that grows by 4 per tick past the
                    // dead band; the FOLLOW branch below multiplies it by 0.9 each tick so it
                    // fades.
                    if (i > TURN_LIMIT) {
                        offsetY += 4;
                    }
                    if (i < -TURN_LIMIT) {
                        offsetY -= 4;
                    }
                }
                // Flags the HUD when the rocket is homing on entity 0.
                if (homingTarget == RaceScreen.entities[0]) {
                    RaceScreen.hudSpecialA = true;
                }
                // offsetX is the heading in degrees. For 90 degrees, angles becomes (1, _, 0) in
                // fixed point and speed grows by 0.3 along x.
                offsetX += offsetY;
                float angle = (offsetX * 3.1415927F) / 180F;
                angles[0] = MathUtils.toFixed((float) Math.sin(angle));
                angles[2] = MathUtils.toFixed((float) Math.cos(angle));
                speeds[0] += MathUtils.mul(angles[0], TURN_STEP);
                speeds[2] += MathUtils.mul(angles[2], TURN_STEP);
                break;

            // Each tick lowers fadeLevel by 32. From 100 it goes 68, 36, 4, and then reaching 0
            // sets it to -1 so the fade stops.
            case 131080:
                if (RaceScreen.fadeLevel >= 0) {
                    RaceScreen.fadeLevel -= 32;
                    if (RaceScreen.fadeLevel < 0) {
                        RaceScreen.fadeLevel = 0;
                    }
                    if (RaceScreen.fadeLevel == 0) {
                        RaceScreen.fadeLevel--;
                    }
                }
                break;
        }
        // TRAIL types (the flare) skip all motion and node updates.
        if ((type & 0x20000) != 0) {
            return;
        }
        if (armed && !detonated && lockedTarget != null) {
            // Shift binds looser than addition, so the threshold is twice the sum of both radii;
            // once the distance passes it, detonated is set and visibility goes back to the ORBIT
            // bit.
            long l = (long) index + (long) lockedTarget.index << 1;
            if (MathUtils.distanceSquaredFixed(this.positions, lockedTarget.positions) > l * l) {
                detonated = true;
                visible = (type & 0x4000) != 0;
            }
        }
        // Position before this tick's motion, used to measure the distance rolled.
        int ai[] = {
                this.positions[0], this.positions[1], this.positions[2]
        };
        if ((type & FLAG_LAUNCH) != 0) {
            aimAngle *= DECAY;
        }
        // FOLLOW or LAUNCH types take gravity from RaceScreen.fovFixed, move by their speed, then
        // lose speed through DRAG_TABLE.
        if ((type & 0xc00) != 0) {
            speeds[1] -= RaceScreen.fovFixed;
            if ((type & FLAG_FOLLOW) != 0) {
                offsetY *= 0.9F;
            }
            MathUtils.add(positions, speeds, positions);
            MathUtils.scale(speeds, DRAG_TABLE[subtype], speeds);
        }
        int vec[] = {
                0, 0, 0
        };
        int ai1[] = {
                0, 0, 0
        };
        int i2 = 0;
        int ai2[] = {
                0, 0, 0
        };
        // Collision runs for PULSE types, and for LOCK types only when Settings.options[12] is on.
        if ((type & FLAG_PULSE) != 0 || (type & FLAG_LOCK) != 0 && Settings.options[12]) {
            int k2;
            // Passing the next point's plane moves the segment forward, and being ahead of the
            // current point's plane moves it back, with both ends wrapping around the track.
            if (MathUtils.signedDistance(positions, Track.points[super.nextIndex].forward, Track.points[super.nextIndex].center) <= 0) {
                super.prevIndex = super.segmentIndex;
                super.segmentIndex++;
                if (super.segmentIndex >= Track.points.length) {
                    super.segmentIndex = 0;
                }
                super.nextIndex = super.segmentIndex + 1;
                if (super.nextIndex >= Track.points.length) {
                    super.nextIndex = 0;
                }
            }
            if (MathUtils.signedDistance(positions, Track.points[super.segmentIndex].forward, Track.points[super.segmentIndex].center) > 0) {
                super.nextIndex = super.segmentIndex;
                super.segmentIndex--;
                if (super.segmentIndex < 0) {
                    super.segmentIndex = Track.points.length - 1;
                }
                super.prevIndex = super.segmentIndex - 1;
                if (super.prevIndex < 0) {
                    super.prevIndex = Track.points.length - 1;
                }
            }
            // push out of the track floor and side walls
            k2 = (int) (MathUtils.surfaceDistance(positions, Track.points[super.segmentIndex].toNext, Track.points[super.segmentIndex].leftEdge, Track.points[super.nextIndex].leftEdge, Track.points[super.segmentIndex].rightEdge, Track.points[super.nextIndex].rightEdge, axisA) >> 16);
            // surfaceDistance returns a long with 16 extra fraction bits, hence the shift. A floor
            // closer than the radius adds (radius − distance) along the normal to the push vector
            // ai2, and i2 counts the surfaces hit.
            MathUtils.addScaled(positions, axisA, -k2, axisB);
            if (k2 < index) {
                MathUtils.addScaled(ai2, axisA, index - k2, ai2);
                i2++;
            }
            // Walls are tested only when the lateral offset comes within one radius of halfWidth,
            // one side per tick.
            k2 = MathUtils.signedDistance(positions, Track.points[super.segmentIndex].sideMid, Track.points[super.segmentIndex].center);
            if (k2 > Track.points[super.segmentIndex].halfWidth - index) {
                k2 = (int) (MathUtils.surfaceDistance(positions, Track.points[super.segmentIndex].toNext, Track.points[super.segmentIndex].leftWall, Track.points[super.nextIndex].leftWall, Track.points[super.segmentIndex].leftEdge, Track.points[super.nextIndex].leftEdge, ai1) >> 16);
                if (k2 < index) {
                    MathUtils.addScaled(ai2, ai1, index - k2, ai2);
                    i2++;
                }
            } else
            if (k2 < -(Track.points[super.segmentIndex].halfWidth - index)) {
                k2 = (int) (MathUtils.surfaceDistance(positions, Track.points[super.segmentIndex].toNext, Track.points[super.segmentIndex].rightEdge, Track.points[super.nextIndex].rightEdge, Track.points[super.segmentIndex].rightWall, Track.points[super.nextIndex].rightWall, ai1) >> 16);
                if (k2 < index) {
                    MathUtils.addScaled(ai2, ai1, index - k2, ai2);
                    i2++;
                }
            }
            // All push-outs are summed and applied together.
            if (i2 > 0) {
                int k1 = 0;
                float afloat[] = {
                        0.0F, 0.0F, 0.0F
                };
                MathUtils.add(positions, ai2, positions);
                if (type == TYPE_ROCKET) {
                    int ai3[] = {
                            0, 0, 0
                    };
                    MathUtils.normalize(ai2);
                    MathUtils.normalizeInto(speeds, ai3);
                    // A rocket whose path meets the surface within about 45 degrees of its normal
                    // (|cos| > 0.7) bursts; a glancing hit only pushes it out.
                    if (Math.abs(MathUtils.dotFixed(ai3, ai2)) > MathUtils.toFixed(0.7F)) {
                        spawnFragments();
                    }
                }
                if ((type & FLAG_LAUNCH) != 0) {
                    // bounce off the surface
                    MathUtils.normalize(ai2);
                    // k1 is speed × |cos| × the bounce factor, which is the normal speed times
                    // 1.95 for a mine. Hitting the floor at 2 units per tick downward leaves 1.9
                    // upward.
                    k1 = (int) (((long) MathUtils.normalizeInto(speeds, vec) * (long) Math.abs(MathUtils.dotFixed(ai2, vec)) >> 16) * (long) SPEED_TABLE[subtype] >> 16);
                    MathUtils.addScaled(speeds, ai2, k1, speeds);
                    if ((type & FLAG_SMOKE) != 0) {
                        // The roll angle is the distance actually moved times degreesPerRadian,
                        // and the roll axis is the surface normal crossed with that movement; a
                        // zero axis means no roll.
                        int j2 = positions[0] - ai[0];
                        k2 = positions[1] - ai[1];
                        int l2 = positions[2] - ai[2];
                        float afloat1[] = {
                                0.0F, 0.0F, 0.0F
                        };
                        MathUtils.toFloat(
                                new int[]{
                                        j2, k2, l2
                                }, afloat1);
                        float moved = MathUtils.lengthF(afloat1);
                        if (moved > 0.0F) {
                            aimAngle = moved * degreesPerRadian;
                            MathUtils.toFloat(ai2, afloat);
                            MathUtils.crossFloat(afloat, afloat1, aimVector);
                            if (aimVector[0] != 0.0F || aimVector[1] != 0.0F || aimVector[2] != 0.0F) {
                                MathUtils.normalizeFloat(aimVector);
                            } else {
                                aimAngle = 0.0F;
                            }
                        }
                    }
                }
            }
            // Only the rocket has the SEEKER bit: with a positive signed distance from the point
            // 3.5 units along the normal, 0.25 of it is added to position and 0.75 to speed along
            // the normal.
            if ((type & FLAG_SEEKER) != 0) {
                int ai4[] = {
                        0, 0, 0
                };
                MathUtils.addScaled(axisB, axisA, SPREAD_FACTOR, ai4);
                int k3 = MathUtils.signedDistance(positions, axisA, ai4);
                if (k3 > 0) {
                    MathUtils.addScaled(positions, axisA, MathUtils.mul(65536 - DAMPING, k3), positions);
                    MathUtils.addScaled(speeds, axisA, MathUtils.mul(DAMPING, k3), speeds);
                }
            }
        }
        // The angle is converted to 4096 steps per full turn, and preRotate adds the spin to the
        // rotation already on the node.
        if ((type & FLAG_SMOKE) != 0 && aimAngle > 0.0F && aimAngle > 0.0F) {
            node.transform.preRotate((int) (aimAngle * 4096F / 360F), MathUtils.toFixed(aimVector[0]), MathUtils.toFixed(aimVector[1]), MathUtils.toFixed(aimVector[2]));
        }
        // FOLLOW types rebuild the transform as a pure yaw from the heading in offsetX.
        if ((type & FLAG_FOLLOW) != 0) {
            node.transform.setIdentity();
            node.transform.postRotate((int) (offsetX * 4096F / 360F), 0, 0x10000, 0);
        }
        node.translation[0] = positions[0];
        node.translation[1] = positions[1];
        node.translation[2] = positions[2];
        node.setVisible(true);
        // The two bits used for lane overlap tests; shifts on a long use the index mod 64.
        super.laneMask = 1L << super.segmentIndex | 1L << super.nextIndex;
    }

    /**
     * Deals the blast, deactivates the mine, and may scatter three debris pieces.
     */
    private void detonate() {
        RaceScreen.playSfx(RaceScreen.SFX_GENERIC_EXPLOSION, positions);
        for (int i = 0; i < RaceScreen.entities.length; i++) {
            // Skips itself, the locked kart and inactive entities.
            if (RaceScreen.entities[i] == null || RaceScreen.entities[i] == this || RaceScreen.entities[i] == lockedTarget || !RaceScreen.entities[i].active) {
                continue;
            }
            int[] vec = {
                    RaceScreen.entities[i].positions[0] - positions[0], RaceScreen.entities[i].positions[1] - positions[1], RaceScreen.entities[i].positions[2] - positions[2]
            };
            long distSq = MathUtils.lengthSquared(vec);
            // Entities strictly inside the radius at non-zero distance get pushed away along the
            // normalized offset, with strength falling linearly to zero at the edge.
            if (distSq < BLAST_RADIUS_SQ && distSq > 0L) {
                int dist = MathUtils.normalize(vec);
                if (dist > 0) {
                    if (RaceScreen.entities[i].kind == 2) {
                        Projectile p = (Projectile) RaceScreen.entities[i];
                        // Other LAUNCH projectiles are pushed and sent onContact(null), which
                        // moves a mine still arming into its fuse; other projectiles are left
                        // alone.
                        if ((p.type & 0x800) != 0) {
                            MathUtils.addScaled(p.speeds, vec, (int) (((long) HOMING_GAIN * (long) (BLAST_RADIUS - dist)) >> 16), p.speeds);
                            p.onContact(null);
                        }
                        continue;
                    }
                    // Karts are always pushed; the onRankedHit call and the 10-tick stun happen
                    // only when flashTimer is zero.
                    if (RaceScreen.entities[i].kind == 1) {
                        MathUtils.addScaled(RaceScreen.entities[i].speeds, vec, (int) (((long) HOMING_GAIN * (long) (BLAST_RADIUS - dist)) >> 16), RaceScreen.entities[i].speeds);
                        if (((Kart) RaceScreen.entities[i]).flashTimer == 0) {
                            ((Kart) RaceScreen.entities[i]).onRankedHit(this, BLAST_RADIUS, dist);
                            ((Kart) RaceScreen.entities[i]).stunTimer = 10;
                        }
                        // A kart with driverKind 1 also gets the screen colour change and a
                        // 16-tick shake.
                        if (((Kart) RaceScreen.entities[i]).driverKind == 1) {
                            RaceScreen.bgColor = 16758800;
                            RaceScreen.shakeTime = 16;
                        }
                    }
                }
            }
        }

        // Deactivation comes first, so a chained onContact back into this mine has no effect.
        setActive(false);
        // Debris spawns only when laneMask shares a bit with RaceScreen.lapStartTime.
        if ((this.laneMask & RaceScreen.lapStartTime) == 0L) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            Projectile projectile = RaceScreen.obtainEffect(TYPE_DEBRIS);
            if (projectile != null) {
                projectile.lockedTarget = null;
                projectile.armed = false;
                // Each piece takes the mine's own speed plus random offsets, 3 × randomSignedFloat
                // sideways and 0.7 + 2 × randomUnit upward, and starts one step along that speed;
                // a null from the pool means no piece.
                projectile.speeds[0] = MathUtils.toFixed(MathUtils.randomSignedFloat() * 3f) + speeds[0];
                projectile.speeds[1] = MathUtils.toFixed(0.7f + MathUtils.randomUnit() * 2.0F) + speeds[1];
                projectile.speeds[2] = MathUtils.toFixed(MathUtils.randomSignedFloat() * 3f) + speeds[2];
                projectile.positions[0] = positions[0] + projectile.speeds[0];
                projectile.positions[1] = positions[1] + projectile.speeds[1];
                projectile.positions[2] = positions[2] + projectile.speeds[2];
                projectile.setSegment(super.segmentIndex);
                projectile.setActive(true);
            }
            MathUtils.randomVector(new int[]{0, 0, 0}, 2.0f);
        }

    }

    /**
     * Rocket burst: sound and deactivation, then the same lane-gated three-piece debris as
     * detonate but without a blast.
     */
    public void spawnFragments() {
        RaceScreen.playSfx(RaceScreen.SFX_GENERIC_EXPLOSION, positions);
        setActive(false);
        if ((this.laneMask & RaceScreen.lapStartTime) == 0L) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            Projectile p = RaceScreen.obtainEffect(TYPE_DEBRIS);
            if (p != null) {
                p.lockedTarget = null;
                p.armed = false;
                // Unlike detonate, the pieces ignore the rocket's speed and use smaller spreads of
                // 2 sideways and 0.7 + randomUnit upward.
                p.speeds[0] = MathUtils.toFixed(MathUtils.randomSignedFloat() * 2.0F);
                p.speeds[1] = MathUtils.toFixed(0.7f + MathUtils.randomUnit() * 1.0f);
                p.speeds[2] = MathUtils.toFixed(MathUtils.randomSignedFloat() * 2.0F);
                p.positions[0] = positions[0] + p.speeds[0];
                p.positions[1] = positions[1] + p.speeds[1];
                p.positions[2] = positions[2] + p.speeds[2];
                p.setSegment(super.segmentIndex);
                p.setActive(true);
            }
            MathUtils.randomVector(new int[]{0, 0, 0}, 2.0f);
        }
    }
}
