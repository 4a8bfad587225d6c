/*
 * Keeps the race scene's render state in static fields: two singly linked node lists, four flat
 * textured meshes, lighting and background layers. The list a node goes into is chosen by its
 * dirty flag. init builds the meshes and effects. Each frame, prepareFrame runs after setCamera
 * and setLight. It marks nodes to draw by setting enabled to false, updates their matrices and
 * counts them. drawBackground then paints the 2D sky, ground and parallax strip, and renderObjects
 * draws the marked nodes in batches separated by flush. release unlinks and frees everything.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Graphics;

public class SceneRenderer {
    /**
     * When true, overlay nodes on the player's or previous segment are drawn in a batch of their
     * own. Chunks on the player's segment are held back from the main pass.
     */
    public static boolean active;
    public static int visibleCount;
    /**
     * prepareFrame fills these slots in order through visibleCount. At most four qualifying
     * overlay nodes fit in one frame; a fifth would throw ArrayIndexOutOfBoundsException.
     */
    public static SceneNode[] visibleObjects = new SceneNode[4];
    public static Camera camera;
    public static Effect3D effect;
    public static Effect3D transparentEffect;
    /**
     * Read by prepareFrame as the scaled part of the range reference point. Read by
     * drawBackground, whose horizon height comes from its y over the length of its x/z part.
     */
    public static int[] lightPosition = new int[]{0, 0, 0};
    public static Light light;
    public static int frameCounter;
    public static float speedScale;
    public static int stageIndex;
    public static int backgroundColor;
    public static Sprite[] backgroundLayers;
    public static int skyColor;
    public static int groundColor;
    public static int wrapWidth;
    public static int layerSet;
    /**
     * Extra x offset per parallax layer. Entry 0 stays 0; setBackground derives entries 1 and 2
     * from the tile width.
     */
    public static int[] layerOffsets = new int[]{0, 0, 0};
    /**
     * One row per layerSet, so setBackground's layer must be 0 to 3. Each row holds three x,y
     * pairs, and pair k places backgroundLayers[k + 1] relative to the scroll and the horizon.
     */
    public static int[][] layerParams = new int[][]{{12, -52, 60, 17, 140, -4}, {12, -47, 0, -20, 220, 0}, {12, -24, 110, 1, 30, 0}, {124, -32, 160, 24, 40, 22}};
    public static SceneNode objectListHead;
    public static SceneNode overlayListHead;
    public static int visibleTotal;
    public static int playerIndex;
    public static int previousIndex;
    public static float frameTime;
    public static float[] matrixBuffer = new float[16];
    /**
     * Nine x,y,z vertices forming three triangles in the y = 0 plane, within x -192..192 and z
     * -256..256. All four meshes share this array.
     */
    public static int[] vertexData = new int[]{192, 0, 256, 0, 0, 256, 192, 0, -256,
            -192, 0, 256, 0, 0, 256, -192, 0, -256,
            0, 0, 256, -192, 0, -256, 192, 0, -256};
    /**
     * One normal per vertex, all the same vector along +y, matching the flat shape.
     */
    public static int[] normalData = new int[]{0, 4096, 0, 0, 4096, 0, 0, 4096, 0,
            0, 4096, 0, 0, 4096, 0, 0, 4096, 0,
            0, 4096, 0, 0, 4096, 0, 0, 4096, 0};
    /**
     * Nine u,v pairs, one for each vertex in vertexData, all within 2..30.
     */
    public static int[] uvData = new int[]{30, 2, 16, 2, 30, 30, 2, 2, 16, 2, 2, 30, 16, 2, 2, 30, 30, 30};
    public static int[] paletteColors = new int[]{4210752};
    public static Mesh[] sprites = new Mesh[4];
    /**
     * Index into GameView.shadowTextures for each of the four meshes, read by init; every entry is
     * 0 until assigned.
     */
    public static int[] spriteBitmapIds = new int[4];

    public static void init(int stage) {
        SceneRenderer.active = true;
        // Drops node references left from an earlier race.
        for (int i = 0; i < SceneRenderer.visibleObjects.length; i++) {
            SceneRenderer.visibleObjects[i] = null;
        }
        SceneRenderer.frameCounter = stage;
        // With options[0] set the plain background is black; otherwise it is the stage's light
        // color (also the track tint, read by Track.applyLighting) at 192/256.
        if (Settings.options[0]) {
            SceneRenderer.backgroundColor = 0x0;
        } else {
            SceneRenderer.backgroundColor = MathUtils.blendColor(0, stage, 192);
        }
        // Each mesh is a single-part Mesh sharing the same geometry arrays, so editing vertexData
        // or uvData affects all four. Only the texture differs, picked through spriteBitmapIds.
        // Each mesh starts hidden.
        for (int i = 0; i < SceneRenderer.sprites.length; i++) {
            SceneRenderer.sprites[i] = new Mesh(1);
            SceneRenderer.sprites[i].vertices[0] = SceneRenderer.vertexData;
            SceneRenderer.sprites[i].shades[0] = SceneRenderer.normalData;
            SceneRenderer.sprites[i].materials[0] = SceneRenderer.paletteColors;
            SceneRenderer.sprites[i].uvs[0] = SceneRenderer.uvData;
            SceneRenderer.sprites[i].texture = GameView.shadowTextures[SceneRenderer.spriteBitmapIds[i]];
            SceneRenderer.sprites[i].renderMode = 0x5;
            SceneRenderer.sprites[i].shown = false;
        }
        // prepareFrame uses frameTime both for the reference point and for each node's range.
        SceneRenderer.frameTime = RaceScreen.baseFov;
        // The opaque effect serves world nodes; the transparency-enabled one is used only for the
        // meshes in renderObjects.
        SceneRenderer.effect = new Effect3D();
        SceneRenderer.transparentEffect = new Effect3D();
        SceneRenderer.transparentEffect.setTransparency(true);
    }

    /**
     * Every node of the object and overlay lists is released and unlinked.
     */
    public static void release() {
        // Each pass releases the head and then unlinks it, so the loop ends once the list is
        // empty. removeObject picks the list by node.dirty, so this relies on object-list nodes
        // having dirty false and overlay nodes dirty true.
        while (SceneRenderer.objectListHead != null) {
            SceneRenderer.objectListHead.release();
            removeObject(SceneRenderer.objectListHead);
        }
        while (SceneRenderer.overlayListHead != null) {
            SceneRenderer.overlayListHead.release();
            removeObject(SceneRenderer.overlayListHead);
        }
        // After this, prepareFrame needs setCamera, setLight and init again, since it dereferences
        // camera, light and the meshes.
        SceneRenderer.camera = null;
        SceneRenderer.light = null;
        SceneRenderer.effect = null;
        SceneRenderer.transparentEffect = null;
        if (SceneRenderer.sprites != null) {
            for (int i = 0; i < SceneRenderer.sprites.length; i++) {
                if (SceneRenderer.sprites[i] != null) {
                    SceneRenderer.sprites[i].release();
                    SceneRenderer.sprites[i] = null;
                }
            }
        }
        RenderState.setEffect(null);
        SceneRenderer.backgroundLayers = null;
    }

    /**
     * Appends to the overlay list when node.dirty is set, otherwise to the object list. A node
     * already in that list is refused with false. Example: with A then B linked, adding C finds no
     * match, sets B.sibling to C and returns true; adding B again returns false. dirty must not
     * change while the node is linked, or removeObject searches the wrong list.
     */
    public static boolean addObject(SceneNode node) {
        if (!node.dirty) {
            if (SceneRenderer.objectListHead != null) {
                SceneNode current = SceneRenderer.objectListHead;
                while (true) {
                    // First walk: an identity check over the whole list, to reject duplicates.
                    if (current == null) {
                        break;
                    }
                    if (current == node) {
                        return false;
                    }
                    current = current.sibling;
                }
                // Second walk: finds the tail, the node whose sibling is null.
                SceneNode last = SceneRenderer.objectListHead;
                while (true) {
                    if (last.sibling == null) {
                        last.sibling = node;
                        return true;
                    }
                    last = last.sibling;
                }
            } else {
                SceneRenderer.objectListHead = node;
            }
        } else {
            if (SceneRenderer.overlayListHead != null) {
                SceneNode current = SceneRenderer.overlayListHead;
                while (true) {
                    if (current == null) {
                        break;
                    }
                    if (current == node) {
                        return false;
                    }
                    current = current.sibling;
                }
                SceneNode last = SceneRenderer.overlayListHead;
                while (true) {
                    if (last.sibling == null) {
                        last.sibling = node;
                        return true;
                    }
                    last = last.sibling;
                }
            } else {
                SceneRenderer.overlayListHead = node;
            }
        }
        return false;
    }

    /**
     * Unlinks the node from the list chosen by node.dirty and clears node.sibling, so the detached
     * node carries no chain. Returns false when that list is empty or the node is not in it.
     * Example: for A, B, C, removing B stops at A, sets A.sibling to C and returns true.
     */
    public static boolean removeObject(SceneNode node) {
        if (!node.dirty) {
            if (SceneRenderer.objectListHead != null) {
                // The head has no predecessor, so the head pointer itself moves on.
                if (SceneRenderer.objectListHead == node) {
                    SceneRenderer.objectListHead = node.sibling;
                    node.sibling = null;
                    return true;
                } else {
                    SceneNode current = SceneRenderer.objectListHead;
                    while (current.sibling != null) {
                        if (current.sibling == node) {
                            current.sibling = node.sibling;
                            node.sibling = null;
                            return true;
                        }
                        current = current.sibling;
                    }
                    return false;
                }
            }
        } else if (SceneRenderer.overlayListHead != null) {
            if (SceneRenderer.overlayListHead == node) {
                SceneRenderer.overlayListHead = node.sibling;
                node.sibling = null;
                return true;
            } else {
                SceneNode current = SceneRenderer.overlayListHead;
                while (current.sibling != null) {
                    if (current.sibling == node) {
                        current.sibling = node.sibling;
                        node.sibling = null;
                        return true;
                    }
                    current = current.sibling;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Keeps this class and RenderState on the same camera; prepareFrame reads its matrix.
     */
    public static void setCamera(Camera newCamera) {
        SceneRenderer.camera = newCamera;
        RenderState.setCamera(newCamera);
    }

    public static Camera getCamera() {
        return SceneRenderer.camera;
    }

    public static void clearCamera() {
        SceneRenderer.camera = null;
        RenderState.setCamera(null);
    }

    /**
     * layers[0] is the tiled horizon strip and later entries are parallax layers. With null,
     * drawBackground fills with backgroundColor instead. wrapWidth, layerSet and the offsets
     * change only when layers is non-null.
     */
    public static void setBackground(Sprite[] layers, int sky, int ground, int layer) {
        SceneRenderer.backgroundLayers = layers;
        SceneRenderer.skyColor = sky;
        SceneRenderer.groundColor = ground;
        if (SceneRenderer.backgroundLayers != null) {
            SceneRenderer.wrapWidth = GameView.width * 3;
            SceneRenderer.layerSet = layer;
            // (layer << 1) & 3 is 0 for even and 2 for odd layer. So entry 1 is minus two tile
            // widths for an even layer and 0 for an odd one; with a 64-wide tile, layer 2 gives
            // -128 and layer 1 gives 0. Entry 2 is layer tile widths minus 3.
            SceneRenderer.layerOffsets[1] = (-2 + (layer << 1 & 3)) * SceneRenderer.backgroundLayers[0].getWidth();
            SceneRenderer.layerOffsets[2] = -3 + layer * SceneRenderer.backgroundLayers[0].getWidth();
        }
    }

    /**
     * The light is applied to effect only once init has created it; before that it is just stored.
     */
    public static void setLight(Light newLight, float x, float y, float z, float intensity) {
        SceneRenderer.light = newLight;
        if (SceneRenderer.effect != null) {
            SceneRenderer.effect.setLight(newLight);
        }
    }

    public static Light getLight() {
        return SceneRenderer.light;
    }

    public static void reset() {
    }

    /**
     * Sets the enabled flags that renderObjects reads: false means draw, true means skip. It
     * dereferences camera and light, so both must be set first. visibleTotal ends as the number of
     * nodes whose matrices were updated.
     */
    public static void prepareFrame() {
        SceneRenderer.visibleTotal = 0;
        SceneRenderer.playerIndex = RaceScreen.entities[RaceScreen.chaseIndex].segmentIndex;
        SceneRenderer.previousIndex = SceneRenderer.playerIndex - 1;
        // Wraps to the last track point; e.g. playerIndex 0 with 200 points gives previousIndex
        // 199.
        if (SceneRenderer.previousIndex < 0) {
            SceneRenderer.previousIndex = Track.points.length - 1;
        }
        // Both points pass through the camera matrix and only their difference is kept, so the
        // camera translation cancels and only its rotation acts on the light direction.
        Vector3D dir = SceneRenderer.camera.matrix.transform(RaceScreen.lightDir);
        Vector3D pos = SceneRenderer.camera.matrix.transform(RaceScreen.lightPos);
        dir.set(dir.getX() - pos.getX(), dir.getY() - pos.getY(), dir.getZ() - pos.getZ());
        SceneRenderer.light.setParallelLightDirection(dir);
        if (SceneRenderer.overlayListHead != null) {
            // The overlay slots are rebuilt from scratch whenever the overlay list is non-empty.
            SceneRenderer.visibleCount = 0;
            for (int i = 0; i < SceneRenderer.visibleObjects.length; i++) {
                SceneRenderer.visibleObjects[i] = null;
            }
            SceneNode node = SceneRenderer.overlayListHead;
            int[] diff = new int[]{0, 0, 0};
            int[] projected = new int[]{0, 0, 0};
            // Builds the reference point for the range test with MathUtils.addScaled, from the
            // camera position and lightPosition and half of frameTime in fixed point.
            MathUtils.addScaled(RaceScreen.cameraPos, SceneRenderer.lightPosition, MathUtils.toFixed(SceneRenderer.frameTime * 0.5F), projected);
            while (node != null) {
                if (node.shown) {
                    // The range is frameTime plus the node's scale, in fixed point. It is squared
                    // as a long so it can be compared with lengthSquared without a square root or
                    // int overflow.
                    long dist = MathUtils.toFixed(SceneRenderer.frameTime + node.scale);
                    long distSq = dist * dist;
                    int[] offset;
                    // For sized nodes the rotation array is the position tested; otherwise
                    // translation is used.
                    if (!node.sized) {
                        offset = node.translation;
                    } else {
                        offset = node.rotation;
                    }
                    MathUtils.subtract(projected, offset, diff);
                    // Nodes within range are kept; those on the player's or the previous segment are deferred to a second pass
                    if (MathUtils.lengthSquared(diff) < distSq) {
                        // Second test: MathUtils.signedDistance of the position, lightPosition and
                        // lastEyePos must be below scaleBits. Only nodes passing both tests get
                        // their matrix updated and counted.
                        if (MathUtils.signedDistance(offset, SceneRenderer.lightPosition, MathUtils.lastEyePos) < node.scaleBits) {
                            node.updateMatrix(true);
                            // Such a node goes to visibleObjects for the separate batch. Every
                            // other node passing both tests is drawn in the main pass.
                            if (SceneRenderer.active && (node.layer == SceneRenderer.playerIndex || node.layer == SceneRenderer.previousIndex)) {
                                SceneRenderer.visibleObjects[SceneRenderer.visibleCount++] = node;
                                node.enabled = true;
                            } else {
                                node.enabled = false;
                            }
                            SceneRenderer.visibleTotal++;
                        } else {
                            // Nodes failing either test are skipped by renderObjects.
                            node.enabled = true;
                        }
                    } else {
                        node.enabled = true;
                    }
                }
                node = node.sibling;
            }
        }
        if (SceneRenderer.objectListHead != null) {
            SceneNode node = SceneRenderer.objectListHead;
            while (node != null) {
                if (node.shown) {
                    // Object-list nodes only need to be within 6 segments of the player, by
                    // MathUtils.wrappedDistance over Track.points.length; no spatial test is made.
                    if (MathUtils.wrappedDistance(node.layer, SceneRenderer.playerIndex, Track.points.length) < 6) {
                        node.enabled = false;
                        node.updateMatrix(true);
                        SceneRenderer.visibleTotal++;
                    } else {
                        node.enabled = true;
                    }
                } else {
                    node.enabled = true;
                }
                node = node.sibling;
            }
        }
        // A mesh counts only when options[2] is on and its parent is drawn this frame, within 4
        // segments of the chase entity. Each shown mesh must have a SceneNode parent, or the cast
        // fails.
        if (Settings.options[2]) {
            for (int i = 0; i < SceneRenderer.sprites.length; i++) {
                if (SceneRenderer.sprites[i].shown && !((SceneNode) SceneRenderer.sprites[i].parent).enabled) {
                    if (MathUtils.wrappedDistance(SceneRenderer.sprites[i].layer, RaceScreen.entities[RaceScreen.chaseIndex].segmentIndex, Track.points.length) < 4) {
                        SceneRenderer.visibleTotal++;
                        SceneRenderer.sprites[i].enabled = false;
                        SceneRenderer.sprites[i].updateMatrix(true);
                    } else {
                        SceneRenderer.sprites[i].enabled = true;
                    }
                } else {
                    SceneRenderer.sprites[i].enabled = true;
                }
            }
        }
    }

    public static void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, GameView.width, GameView.height);
        // A non-zero flashTime paints the whole screen one fixed color, chosen by flashActive.
        if (RaceScreen.flashTime == 0) {
            if (SceneRenderer.backgroundLayers != null) {
                long gx = SceneRenderer.lightPosition[0];
                long gy = SceneRenderer.lightPosition[1];
                long gz = SceneRenderer.lightPosition[2];
                // The horizon moves by screen height times lightPosition's y over this length. The
                // length must not be 0, or the long division throws ArithmeticException.
                int length = MathUtils.sqrtFixedLong(gx * gx + gz * gz);
                // Subtraction binds before the shift, so this centres the strip vertically before
                // the horizon offset is added.
                int baseY = GameView.height - SceneRenderer.backgroundLayers[0].getHeight() >> 1;
                int tileWidth = SceneRenderer.backgroundLayers[0].getWidth();
                // At an fpsAvg of 60 the scroll equals one screen width; the base strip repeats
                // every tileWidth.
                int scrollX = (int) (RaceScreen.fpsAvg * GameView.width / 60.0F);
                int tileOffset = scrollX % tileWidth;
                int horizonY = baseY + (int) (GameView.height * gy / length);
                graphics.setColor(SceneRenderer.skyColor);
                // The sky fills above the strip and the ground below it. The ground height runs
                // past the screen bottom and the clip trims it.
                graphics.fillRect(0, 0, GameView.width, horizonY);
                graphics.setColor(SceneRenderer.groundColor);
                graphics.fillRect(0, horizonY + SceneRenderer.backgroundLayers[0].getHeight(), GameView.width, GameView.height - horizonY + SceneRenderer.backgroundLayers[0].getHeight());
                // Drawing the tile at tileOffset and one tile width to its left covers two widths.
                // E.g. scrollX 300 with a 256-wide tile gives offset 44, so tiles go at 44 and
                // -212.
                SceneRenderer.backgroundLayers[0].setPosition(tileOffset, horizonY);
                SceneRenderer.backgroundLayers[0].paint(graphics);
                SceneRenderer.backgroundLayers[0].setPosition(tileOffset - tileWidth, horizonY);
                SceneRenderer.backgroundLayers[0].paint(graphics);
                // Layer k uses pair k of the selected layerParams row plus layerOffsets[k], and
                // draws backgroundLayers[k + 1]; null layers are skipped. E.g. with layerSet 0 and
                // k = 1, x is scrollX + 60 + layerOffsets[1] and y is horizonY + 17.
                for (int layer = 0; layer < SceneRenderer.backgroundLayers.length - 1; layer++) {
                    int paramIndex = layer << 1;
                    if (SceneRenderer.backgroundLayers[layer + 1] != null) {
                        int layerX = scrollX + SceneRenderer.layerParams[SceneRenderer.layerSet][paramIndex] + SceneRenderer.layerOffsets[layer];
                        // Wrap the layer position into the range [-wrapWidth, wrapWidth]
                        if (layerX > SceneRenderer.wrapWidth) {
                            // Only one correction is made. With a 240-wide screen wrapWidth is
                            // 720, so 800 becomes 800 - 1440 = -640.
                            layerX -= SceneRenderer.wrapWidth << 1;
                        }
                        if (layerX < -SceneRenderer.wrapWidth) {
                            layerX += SceneRenderer.wrapWidth << 1;
                        }
                        SceneRenderer.backgroundLayers[layer + 1].setPosition(layerX, horizonY + SceneRenderer.layerParams[SceneRenderer.layerSet][paramIndex + 1]);
                        SceneRenderer.backgroundLayers[layer + 1].paint(graphics);
                    }
                }
            } else {
                // Without layers, the solid color set by init fills the screen.
                graphics.setColor(SceneRenderer.backgroundColor);
                graphics.fillRect(0, 0, GameView.width, GameView.height);
            }
        } else if (!RaceScreen.flashActive) {
            graphics.setColor(0x040420);
            graphics.fillRect(0, 0, GameView.width, GameView.height);
        } else {
            graphics.setColor(0x300C0C);
            graphics.fillRect(0, 0, GameView.width, GameView.height);
        }
    }

    /**
     * Draws in separately flushed batches. First the chunks chained from Track.chunks[0] that
     * prepareFrame marked. Then, while active, visibleObjects with render's flag true. Then the
     * object list, and with options[2] on, the shown meshes under the transparent effect.
     */
    public static void renderObjects(Graphics3D graphics3D) {
        SceneNode node = Track.chunks[0];
        RenderState.setEffect(SceneRenderer.effect);
        // Ambient is set back to 2048 each frame, since the object-list loop can leave it at 3096.
        RaceScreen.sunLight.setAmbientIntensity(2048);
        while (node != null) {
            if (node.shown && !node.enabled) {
                if (!SceneRenderer.active) {
                    node.render(graphics3D, false);
                } else if (SceneRenderer.playerIndex != node.layer) {
                    node.render(graphics3D, false);
                }
            }
            node = node.sibling;
        }
        graphics3D.flush();
        if (SceneRenderer.active) {
            for (int i = 0; i < SceneRenderer.visibleCount; i++) {
                if (SceneRenderer.visibleObjects[i] != null) {
                    SceneRenderer.visibleObjects[i].render(graphics3D, true);
                }
            }
            graphics3D.flush();
        }
        node = SceneRenderer.objectListHead;
        // ambient tracks the intensity last set, so setAmbientIntensity runs only on a switch
        // between hidden and plain nodes. E.g. for A plain, B hidden, C hidden, D plain, it is
        // called at B with 3096 and at D with 2048.
        int ambient = 0;
        while (node != null) {
            // Here a node is drawn when shown and not dirty; its enabled flag is not checked.
            if (!node.dirty && node.shown) {
                if (node.hidden && ambient == 0) {
                    RaceScreen.sunLight.setAmbientIntensity(3096);
                    ambient = 1;
                } else if (!node.hidden && ambient != 0) {
                    RaceScreen.sunLight.setAmbientIntensity(2048);
                    ambient = 0;
                }
                node.render(graphics3D, false);
            }
            node = node.sibling;
        }
        // Meshes use the transparency-enabled effect, set before the option check.
        RenderState.setEffect(SceneRenderer.transparentEffect);
        if (Settings.options[2]) {
            for (int i = 0; i < SceneRenderer.sprites.length; i++) {
                if (SceneRenderer.sprites[i].shown) {
                    SceneRenderer.sprites[i].render(graphics3D, false);
                }
            }
        }
        graphics3D.flush();
    }
}
