import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import org.junit.After;
import org.junit.Test;

/**
 * Track.readTrack and Track.buildTrack: the points karts drive on (centre, lanes, edges, axes)
 * and the road meshes, on a closed loop. Plain JUnit.
 */
public class TrackTest {
    /**
     * 16.16 fixed point: 65536 is 1.0, so a half width of 12 reads back as 786432.
     */
    private static final int ONE = 65536;
    private static final int N = 16;
    /**
     * One colour per road mesh part; after buildTrack each is at Track.colors[part][0].
     */
    private static final int[] PALETTE = {0x404040, 0x206020, 0xC0C0C0, 0x30A030};

    @After
    public void release() {
        Track.release();
    }

    /** A level file as GameView reads it: count, 8 floats a point, then name, environment, score. */
    private static byte[] circleLevel() throws Exception { return circleLevel(N); }

    private static byte[] circleLevel(int n) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(n);
        for (int i = 0; i < n; i++) {
            // Point i sits at angle 2πi/n on a ring of radius 160; with N = 16, point 4 is a
            // quarter turn round, centre (0, 5, 160), side (0, 0, -1).
            double a = 2 * Math.PI * i / n;
            out.writeFloat((float) (160 * Math.cos(a)));
            out.writeFloat(5F);
            out.writeFloat((float) (160 * Math.sin(a)));
            // side = tangent x up
            out.writeFloat((float) -Math.cos(a));
            out.writeFloat(0F);
            out.writeFloat((float) -Math.sin(a));
            out.writeFloat(12F);
            out.writeFloat(7F);
        }
        out.write(new byte[32]);
        out.writeInt(0);
        out.writeFloat(2F);
        return bytes.toByteArray();
    }

    private static void assertVector(String what, double[] expected, int[] actual, double tolerance) {
        // Expected values and the tolerance are in game units and are scaled by ONE here.
        for (int k = 0; k < 3; k++)
            assertEquals(what + "[" + k + "]", expected[k] * ONE, actual[k], tolerance * ONE);
    }

    private static double[] plus(int[] centre, int[] side, double scale) {
        double[] r = new double[3];
        // Divided back to game units because assertVector scales expected values by ONE.
        for (int k = 0; k < 3; k++)
            r[k] = (centre[k] + side[k] * scale) / ONE;
        return r;
    }

    @Test
    public void readTrackTakesCentreSideAndHalfWidthPerPoint() throws Exception {
        assertTrue(Track.readTrack(new DataInputStream(new java.io.ByteArrayInputStream(circleLevel()))));
        assertEquals(N, Track.points.length);
        TrackPoint p = Track.points[4];
        assertVector("centre", new double[] {0, 5, 160}, p.center, 1e-4);
        assertVector("side", new double[] {0, 0, -1}, p.side, 1e-4);
        assertEquals(12 * ONE, p.halfWidth);
        assertEquals(7 * ONE, p.indexCount);
    }

    @Test
    public void buildTrackGeometryOnAClosedLoop() throws Exception {
        Track.readTrack(new DataInputStream(new java.io.ByteArrayInputStream(circleLevel())));
        Track.buildTrack(PALETTE);
        // For N = 16 the turn is 22.5°: the chord to the next point is sqrt(2 - 2cos turn) ≈ 0.390
        // and the expected curve -sin turn × 65536 ≈ -25080.
        double turn = 2 * Math.PI / N;
        for (int i = 0; i < N; i++) {
            TrackPoint p = Track.points[i];
            TrackPoint next = Track.points[(i + 1) % N];
            double a = turn * i;
            String at = "point " + i + " ";
            // forward: normalised next - previous, wrapping at both ends
            assertVector(at + "forward", new double[] {-Math.sin(a), 0, Math.cos(a)}, p.forward, 0.002);
            // along-track axis to the next point; the last point leads back to point 0
            double chord = Math.sqrt(2 - 2 * Math.cos(turn));
            assertVector(at + "to next", new double[] {(Math.cos(a + turn) - Math.cos(a)) / chord, 0,
                (Math.sin(a + turn) - Math.sin(a)) / chord}, p.toNext, 0.002);
            // edges at centre -/+ side * hw, lanes at half of it
            assertVector(at + "left edge", plus(p.center, p.side, -12), p.leftEdge, 0.001);
            assertVector(at + "right edge", plus(p.center, p.side, 12), p.rightEdge, 0.001);
            assertVector(at + "right lane", plus(p.center, p.side, 6), p.rightLane, 0.001);
            assertVector(at + "left lane", plus(p.center, p.side, -6), p.leftLane, 0.001);
            // surface up = side x forward, upwards on a flat road
            assertVector(at + "up", new double[] {0, 1, 0}, p.normal, 0.002);
            // curve: sine of the heading change to the next point; this ring bends toward +side
            assertEquals(at + "curve", -Math.sin(turn) * ONE, p.curve, 0.005 * ONE);
            // road edge midpoints, the last one halfway back to point 0
            for (int k = 0; k < 3; k++)
                assertEquals(at + "edge midpoint", (p.rightEdge[k] + (long) next.rightEdge[k]) / 2.0, p.rightEdgeMid[k], 2);
        }
        assertEquals("one road mesh per point", N, Track.chunks.length);
        assertEquals("the first mesh carries the start part", 5, Track.chunks[0].vertices.length);
        for (int k = 0; k < N; k++) {
            Mesh chunk = Track.chunks[k];
            TrackPoint p = Track.points[k], next = Track.points[(k + 1) % N];
            if (k > 0) assertEquals(4, chunk.vertices.length);
            // The casts to long keep the sum of two fixed-point coordinates in range before
            // halving; the last mesh pairs point N-1 with point 0.
            for (int c = 0; c < 3; c++)
                assertEquals("mesh " + k + " centre", (p.center[c] + (long) next.center[c]) / 2.0, chunk.rotation[c], 2);
            // the road's far end (part 1, third vertex) is the next point's right edge, in 1/64 units
            int[] road = chunk.vertices[1];
            // Scaling by 64 / 65536 turns 16.16 into 1/64 units: a coordinate of 12 units gives
            // 768.
            for (int c = 0; c < 3; c++)
                assertEquals("mesh " + k + " joins point " + (k + 1) % N, next.leftEdge[c] * 64.0 / ONE, road[6 + c], 1);
            // colours are shared per part, so applyLighting reaches every mesh
            for (int part = 0; part < 4; part++)
                assertSame(Track.colors[part], chunk.materials[part]);
        }
        for (int part = 0; part < 4; part++)
            assertEquals(PALETTE[part], Track.colors[part][0]);
    }

    /** The lane tests compare segment masks: each of the 41 segments has its own bit. */
    @Test
    public void objectsTakeTheSegmentBitsOfWhereTheyArePlaced() throws Exception {
        // 41 points use bits 0 to 40, so every segment fits one long mask.
        Track.readTrack(new DataInputStream(new java.io.ByteArrayInputStream(circleLevel(41))));
        GameObject object = new GameObject();
        // A mask holds the segment's bit and the next one's; 1L is needed since int 1 << 32 gives
        // 1.
        object.setSegment(31);
        assertEquals((1L << 31) | (1L << 32), object.laneMask);
        // Segment 40 is the last, so its next bit wraps to 0.
        object.setSegment(40);
        assertEquals((1L << 40) | 1L, object.laneMask);
        Projectile mine = new Projectile(Projectile.TYPE_BOOST_ARROW, 1F, 10F);
        // Starting at segment 3, so moving has to replace bits 3 and 4, not add to them.
        mine.setSegment(3);
        assertTrue(mine.moveToNode(35, new int[] {0, ONE, 0}));
        assertEquals(35, mine.segmentIndex);
        assertEquals(Track.points[35].center[1] + ONE, mine.positions[1]);
        assertEquals((1L << 35) | (1L << 36), mine.laneMask);
        // 41 equals the point count, one past the last node, so the move is refused.
        assertFalse(mine.moveToNode(41, new int[3]));
    }

    @Test
    public void shippedLevelsHaveUnitSidesAcrossAnUpwardRoad() throws Exception {
        for (int world = 1; world <= 4; world++) {
            for (int level = 1; level <= 5; level++) {
                // Levels 1 to 4 of a world are 0Wlevel0L, the fifth is the arena: world 2 gives
                // 02level01 to 02level04, then 02arena01.
                String name = level < 5 ? "0" + world + "level0" + level : "0" + world + "arena01";
                InputStream in = TrackTest.class.getResourceAsStream("/res/" + name + ".lvl");
                assertNotNull(name, in);
                assertTrue(name, Track.readTrack(new DataInputStream(in)));
                Track.buildTrack(PALETTE);
                for (int i = 0; i < Track.points.length; i++) {
                    TrackPoint p = Track.points[i];
                    String at = name + " point " + i;
                    assertEquals(at + " side is a unit vector", ONE, MathUtils.length(p.side), ONE / 100);
                    assertEquals(at + " side is across the road", 0, MathUtils.dotFixed(p.side, p.forward), ONE / 20);
                    assertTrue(at + " has a road width", p.halfWidth > 0);
                    assertEquals(at + " road faces up", ONE, p.normal[1], ONE / 10);
                }
                // Released before the next level is read into the static track.
                Track.release();
            }
        }
    }
}
