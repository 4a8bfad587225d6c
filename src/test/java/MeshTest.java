/*
 * Tests Mesh.load against byte streams that the mesh helper builds in the reader's layout, and
 * against the meshes the game ships. The helper writes the header, the vertices, optional normals
 * and UVs, and each sub-mesh's polygons, and load wraps those bytes in a DataInputStream. The
 * checks cover how polygons split into triangles, each sub-mesh's colour, the copying of normals
 * and UVs, scale and radius, and the rejection of bad headers with null. One test instead fills
 * SceneRenderer's object and overlay lists and checks that release unlinks every node.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * Mesh.load, the reader of the item, mine and debris meshes (GameView loads them with scale
 * 0.03): header check, polygons to triangles, per-sub-mesh colour, normals and UVs, scale and
 * radius. Plain JUnit.
 */
public class MeshTest {
    /** Vertex v of the test meshes: (100 v, -50 v, 10), normal (v, 2v, -v), uv (10 v, 20 v). */
    private static final int V = 4;

    /**
     * Writes six header ints (header size, vertex count, two zeros, sub-mesh count taken from
     * colours.length, flags), then three shorts per vertex; corners[m] and indices[m] must exist
     * for each colour m.
     */
    private static byte[] mesh(int headerSize, int vertexCount, int flags, int[][] corners, int[][] indices, int[] colours) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header size is a parameter so rejectedHeaders can write 20 instead of 24.
        int[] header = {headerSize, vertexCount, 0, 0, colours.length, flags};
        for (int h : header) out.writeInt(h);
        for (int v = 0; v < vertexCount; v++) {
            out.writeShort(100 * v);
            out.writeShort(-50 * v);
            out.writeShort(10);
        }
        // Flag value 1 adds three signed normal bytes per vertex, and flag value 2 adds two UV
        // shorts per vertex after them.
        if ((flags & 1) != 0)
            for (int v = 0; v < vertexCount; v++) {
                out.writeByte(v);
                out.writeByte(2 * v);
                // Written as a byte, -v stays signed: vertex 3 gives -3.
                out.writeByte(-v);
            }
        if ((flags & 2) != 0)
            for (int v = 0; v < vertexCount; v++) {
                out.writeShort(10 * v);
                out.writeShort(20 * v);
            }
        for (int m = 0; m < colours.length; m++) {
            out.writeInt(corners[m].length);
            out.writeInt(indices[m].length);
            // The colour is the second of five ints and the other four are zero; the polygon
            // corner counts and short indices follow.
            int[] data = {0, colours[m], 0, 0, 0};
            for (int d : data) out.writeInt(d);
            for (int c : corners[m]) out.writeInt(c);
            for (int i : indices[m]) out.writeShort(i);
        }
        return bytes.toByteArray();
    }

    private static Mesh load(byte[] data, float scale) {
        return Mesh.load(new DataInputStream(new ByteArrayInputStream(data)), scale);
    }

    /**
     * Nodes with dirty set go to the overlay list and the others to the object list, so release
     * has to clear both.
     */
    @Test
    public void sceneReleaseFreesEveryNodeOfBothLists() {
        SceneNode[] nodes = new SceneNode[4];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = new SceneNode();
            nodes[i].dirty = i >= 2;                     // 0, 1 objects; 2, 3 overlay
            SceneRenderer.addObject(nodes[i]);
        }
        // After release both list heads are null, and each node has lost its transform and sibling
        // link.
        SceneRenderer.release();
        assertNull(SceneRenderer.objectListHead);
        assertNull(SceneRenderer.overlayListHead);
        for (SceneNode node : nodes) {
            assertNull(node.transform);
            assertNull(node.sibling);
        }
    }

    @Test
    public void polygonsBecomeTrianglesWithColourNormalsAndScale() throws Exception {
        // sub-mesh 0: a triangle and a quad (strip order); sub-mesh 1: one triangle
        Mesh mesh = load(mesh(24, V, 1, new int[][] {{3, 4}, {3}}, new int[][] {{0, 1, 2, 1, 2, 3, 0}, {3, 2, 1}},
            new int[] {0x123456, 0xFF0000}), 0.5F);
        assertNotNull(mesh);
        // Two colours were written, so there are two sub-meshes.
        assertEquals(2, mesh.getPrimitiveCount());
        // The triangle gives 0,1,2; the quad's corners 1,2,3,0 split in strip order into 1,2,3 and
        // 2,3,0.
        int[] triangles = {0, 1, 2, 1, 2, 3, 2, 3, 0};
        assertEquals("3 triangles of 3 corners", 27, mesh.vertices[0].length);
        for (int t = 0; t < triangles.length; t++) {
            int v = triangles[t];
            // Scale 0.5 halves the written 100 v; corner 8 is vertex 0, so its x is 0.
            assertEquals("x of corner " + t, 50 * v, mesh.vertices[0][3 * t]);
            assertEquals("y of corner " + t, -25 * v, mesh.vertices[0][3 * t + 1]);
            assertEquals("z of corner " + t, 5, mesh.vertices[0][3 * t + 2]);
            // normals come in at 4096 for 1.0 (x 32)
            assertEquals(32 * v, mesh.shades[0][3 * t]);
            assertEquals(64 * v, mesh.shades[0][3 * t + 1]);
            assertEquals(-32 * v, mesh.shades[0][3 * t + 2]);
        }
        // Sub-mesh 1 is one triangle: 3 corners of 3 coordinates.
        assertEquals(9, mesh.vertices[1].length);
        // Its first corner is vertex 3, written as x 300 and halved to 150.
        assertEquals(300 / 2, mesh.vertices[1][0]);
        assertEquals(0x123456, mesh.materials[0][0]);
        assertEquals(0xFF0000, mesh.materials[1][0]);
        assertEquals("untextured parts get a placeholder uv array", 1, mesh.uvs[0].length);
        // vertexScale keeps the factor given to load, while scale holds the radius.
        assertEquals(0.5F, mesh.vertexScale, 0F);
        // radius: largest extent per axis (300, 150, 10) x scale / 4096
        assertEquals(Math.sqrt(150 * 150 + 75 * 75 + 5 * 5) / 4096, mesh.scale, 1e-6);
    }

    @Test
    public void texturedMeshWithoutNormals() throws Exception {
        // Flag 2 only: UVs are read but normals are not.
        Mesh mesh = load(mesh(24, V, 2, new int[][] {{4}}, new int[][] {{3, 2, 1, 0}}, new int[] {0x00FF00}), 1F);
        assertNull("no normals read", mesh.shades[0]);
        // The quad 3,2,1,0 splits into 3,2,1 and 2,1,0, giving six corners and twelve UV values.
        int[] corners = {3, 2, 1, 2, 1, 0};
        assertEquals(12, mesh.uvs[0].length);
        for (int c = 0; c < corners.length; c++) {
            assertEquals(10 * corners[c], mesh.uvs[0][2 * c]);
            assertEquals(20 * corners[c], mesh.uvs[0][2 * c + 1]);
            // At scale 1 x stays 100 per vertex index.
            assertEquals(100 * corners[c], mesh.vertices[0][3 * c]);
        }
    }

    @Test
    public void rejectedHeaders() throws Exception {
        // Each malformed header makes load return null instead of a mesh.
        assertNull("header size other than 24", load(mesh(20, V, 1, new int[][] {{3}}, new int[][] {{0, 1, 2}}, new int[] {1}), 1F));
        assertNull("no vertices", load(mesh(24, 0, 1, new int[][] {{3}}, new int[][] {{0, 1, 2}}, new int[] {1}), 1F));
        assertNull("no sub-meshes", load(mesh(24, V, 1, new int[0][], new int[0][], new int[0]), 1F));
    }

    @Test
    public void shippedMeshesLoadShaded() throws Exception {
        for (int i = 0; i < GameView.meshNames.length; i++) {
            String name = GameView.meshNames[i];
            // Each resource under /res/ is loaded with GameView.MESH_SCALE, the scale the game
            // uses.
            Mesh mesh = Mesh.load(new DataInputStream(MeshTest.class.getResourceAsStream("/res/" + name)), GameView.MESH_SCALE);
            assertNotNull(name, mesh);
            for (int k = 0; k < mesh.getPrimitiveCount(); k++) {
                // A length that is a positive multiple of 9 means whole triangles of x, y and z.
                assertTrue(name + " has triangles", mesh.vertices[k].length > 0 && mesh.vertices[k].length % 9 == 0);
                assertNotNull(name + " has normals (unshaded meshes are not drawn)", mesh.shades[k]);
            }
            assertTrue(name + " has a radius", mesh.scale > 0);
        }
    }
}
