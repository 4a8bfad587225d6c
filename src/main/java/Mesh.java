/*
 * Loads a triangle mesh from a binary stream, keeps its geometry as per-material groups of flat
 * int arrays and draws each group through Graphics3D.renderPrimitives with the camera layout. load
 * reads shared vertex, shade and UV tables, expands each group's indexed polygons into unindexed
 * triangles, and sizes the node from the raw positions through computeRadius. render sets the
 * world matrix on the camera layout once, then submits every group with the mode chosen by
 * renderMode. createInstance makes copies that share the geometry arrays, and release uses the
 * copied flag to decide between clearing the inner slots and only dropping its own references.
 */
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.DataInputStream;

public class Mesh extends SceneNode {
  public static final int FLAG_SHADED = 0x01;
  public static final int FLAG_TEXTURED = 0x02;
  
  /**
   * Looked up by renderMode and passed unchanged as the render attribute word, so renderMode must
   * stay within 0 to 7.
   */
  public static final int[] renderModes = new int[] {
    50333441,
    50333472,
    50333504,
    50333536,
    50345729,
    50343984,
    50345792,
    50345824
  };
  
  /**
   * One array per material group holding 9 ints per triangle, the x, y, z of its three corners,
   * already multiplied by the load scale.
   */
  public int[][] vertices = null;
  /**
   * Same layout as vertices, one value per corner component; a group's entry stays null when the
   * file has no shade data.
   */
  public int[][] shades = null;
  /**
   * Six ints per triangle, a u,v pair per corner; groups loaded without UV data hold a one-element
   * placeholder.
   */
  public int[][] uvs = null;
  /**
   * One single-element array per group holding the material word read from that group's header.
   */
  public int[][] materials = null;
  public Texture texture;
  /**
   * Multiplier applied to raw extents by both radius methods; load sets it to the scale it was
   * given.
   */
  public float vertexScale;
  public int renderMode;
  
  public static void prepareStatic() {
  }
  
  public static void releaseStatic() {
  }
  
  public Mesh() {
    vertexScale = 1.0f;
    renderMode = 0;
  }
  
  /**
   * Allocates only the outer per-group arrays; the inner arrays stay null until load or the caller
   * fills them.
   */
  public Mesh(int primtiveCount) {
    this();
    
    materials = new int[primtiveCount][];
    vertices = new int[primtiveCount][];
    shades = new int[primtiveCount][];
    uvs = new int[primtiveCount][];
  }
  
  /**
   * Shares vertices, shades and uvs with this mesh; deep gives the copy its own materials arrays
   * holding only the first value of each group, so a copy's material can change without touching
   * the source, and requires every materials entry to be non-null. Texture and renderMode are not
   * carried over, so the copy starts with a null texture and mode 0. The copy is marked copied, so
   * its release only drops references.
   */
  public Mesh createInstance(boolean deep) {
    Main.errorSuffix = "Create copy";
    
    Mesh dst = new Mesh();
    dst.copied = true;
    dst.vertexScale = vertexScale;
    dst.scale = scale;
    dst.scaleBits = scaleBits;
    dst.sized = sized;
    dst.vertices = vertices;
    dst.shades = shades;
    dst.uvs = uvs;
    if (deep) {
      dst.materials = new int[materials.length][];
      for(int i = 0; i < dst.materials.length; i++) {
        dst.materials[i] = new int[1];
        dst.materials[i][0] = materials[i][0];
      }
    } else {
      dst.materials = materials;
    }
    
    transform = new KMatrix();
    worldMatrix = new KMatrix();
    dst.enabled = true;
    dst.shown = true;
    dst.copied = true;
    dst.sibling = null;
    
    Main.errorSuffix = null;
    return dst;
  }
  
  public void render(Graphics3D g3d, boolean force) {
    // Draws only when shown and either force is set or enabled is false, the same condition
    // SceneNode.updateMatrix uses to rebuild worldMatrix.
    if ((!enabled | force) && shown) {
      try {
        if (vertices != null) {
          FigureLayout layout = RenderState.camera.layout;
          // The layout belongs to the camera, so the matrix set here applies to every group
          // submitted below.
          layout.setAffineTrans(worldMatrix);
          
          int primitives, i;
          for (i = 0; i < vertices.length; i++) {
            if (vertices[i] != null) {
              // Nine ints make one triangle and each call is capped at 255: a group of 2700 ints
              // gives 300 triangles, of which only the first 255 are drawn.
              primitives = vertices[i].length / 9;
              if (primitives > 255) {
                primitives = 255;
              }
              
              // Both branches differ only in the texture argument.
              if (texture != null) {
                g3d.renderPrimitives(
                  texture, 0, 0,
                  layout, RenderState.effect,
                  renderModes[renderMode],
                  primitives, vertices[i], shades[i], uvs[i], materials[i]
                );
              } else {
                g3d.renderPrimitives(
                  null, 0, 0,
                  layout, RenderState.effect,
                  renderModes[renderMode],
                  primitives, vertices[i], shades[i], uvs[i], materials[i]
                );
              }
            } else {
              // A null group is reported and skipped; the remaining groups are still drawn.
              System.out.println("vertices["+i+"] in "+this+"=null");
            }
          }
          
          GameView.debugMemory++;
        }
      } catch (Exception e) {
        // Any exception ends drawing of the remaining groups of this mesh and is only printed.
        System.out.println("e: "+e.toString());
      }
    }
  }
  
  public void release() {
    Main.errorSuffix = "KMeshCustom";
    
    int i;
    // Copies share these arrays with their source, so only an uncopied mesh clears the inner
    // slots; a copy just drops its references.
    if (!copied) {
      if (vertices != null) {
        for(i = 0; i < vertices.length; i++) {
          if (vertices[i] != null) {
            vertices[i] = null;
          }
        }
        
        vertices = null;
      }
      
      if (shades != null) {
        for(i = 0; i < shades.length; i++) {
          if (shades[i] != null) {
            shades[i] = null;
          }
        }
        
        shades = null;
      }
      
      if (uvs != null) {
        for(i = 0; i < uvs.length; i++) {
          if (uvs[i] != null) {
            uvs[i] = null;
          }
        }
        
        uvs = null;
      }
      
      if (materials != null) {
        for(i = 0; i < materials.length; i++) {
          if (materials[i] != null) {
            materials[i] = null;
          }
        }
        
        materials = null;
      }
    } else {
      vertices = null;
      shades = null;
      uvs = null;
      materials = null;
    }
    
    texture = null;
    
    Main.errorSuffix = null;
  }
  
  public void setQuality(int part, int q) {
  }
  
  /**
   * Counts material groups, not triangles.
   */
  public int getPrimitiveCount() {
    if (vertices != null) {
      return vertices.length;
    }
    
    return 0;
  }
  
  /**
   * Takes the largest absolute value per axis over vertexCount packed x,y,z triples, scales by
   * vertexScale and divides the diagonal length by 4096. Example: extents 4096,0,0 with vertexScale 1 give a
   * scale of 1.0.
   */
  public void computeRadius(int[] vertices, int vertexCount) {
    int[] dims = new int[] { 0, 0, 0 };
    int off = 0;
    
    for(int i = 0; i < vertexCount; i++) {
      if (Math.abs(vertices[off + 0]) >= dims[0]) { dims[0] = Math.abs(vertices[off + 0]); }
      if (Math.abs(vertices[off + 1]) >= dims[1]) { dims[1] = Math.abs(vertices[off + 1]); }
      if (Math.abs(vertices[off + 2]) >= dims[2]) { dims[2] = Math.abs(vertices[off + 2]); }
      
      // Positions are packed x,y,z, so the array must hold at least vertexCount*3 values.
      off += 3;
    }
    
    float x = (dims[0] * vertexScale);
    float y = (dims[1] * vertexScale);
    float z = (dims[2] * vertexScale);
    float maxScale = (float)Math.sqrt((x * x) + (y * y) + (z * z)) / 4096.0f;
    setScale(maxScale);
  }
  
  public void computeRadiusFromVertices(int[][] verts) {
    // Unsized nodes use the largest absolute extent per axis times vertexScale divided by 6.4;
    // extents 64,0,0 at vertexScale 1 give a scale of 10.
    if (!sized) {
      int i, j, off;
      int[] dims = new int[] { 0, 0, 0 };

      for(i = 0; i < verts.length; i++) {
        off = 0;

        // Each group contributes length/3 vertices, and every group must be non-null.
        for(j = 0; j < verts[i].length / 3; j++) {
          if (Math.abs(verts[i][off + 0]) >= dims[0]) { dims[0] = Math.abs(verts[i][off + 0]); }
          if (Math.abs(verts[i][off + 1]) >= dims[1]) { dims[1] = Math.abs(verts[i][off + 1]); }
          if (Math.abs(verts[i][off + 2]) >= dims[2]) { dims[2] = Math.abs(verts[i][off + 2]); }
          off += 3;
        }
      }

      float x = (dims[0] * vertexScale) / 6.4f;
      float y = (dims[1] * vertexScale) / 6.4f;
      float z = (dims[2] * vertexScale) / 6.4f;
      setScale((float)Math.sqrt((x * x) + (y * y) + (z * z)));
    } else {
      float[] dims = new float[] { 0.0f, 0.0f, 0.0f };
      int i, j, off;
      float curX, curY, curZ;
      // Sized nodes measure distances from a center taken from the rotation values, converted by
      // MathUtils.toFloat, after turning each coordinate into units of 1/64.
      float cx = MathUtils.toFloat(rotation[0]);
      float cy = MathUtils.toFloat(rotation[1]);
      float cz = MathUtils.toFloat(rotation[2]);
      
      // 1/64
      float one = 0.015625f;

      for(i = 0; i < verts.length; i++) {
        off = 0;

        for(j = 0; j < verts[i].length / 3; j++) {
          curX = Math.abs((verts[i][off + 0] * one) - cx);
          curY = Math.abs((verts[i][off + 1] * one) - cy);
          curZ = Math.abs((verts[i][off + 2] * one) - cz);

          if (curX > dims[0]) { dims[0] = curX; }
          if (curY > dims[1]) { dims[1] = curY; }
          if (curZ > dims[2]) { dims[2] = curZ; }
          off += 3;
        }
      }

      // Diagonal of the largest per-axis distances times 0.6; distances 10,0,0 give a scale of 6.
      setScale((float)Math.sqrt((dims[0] * dims[0]) + (dims[1] * dims[1]) + (dims[2] * dims[2])) * 0.6f);
    }
  }
  
  public void setVisible(boolean value) {
    if (enabled && !value || shown) {
    } else {
    }
  }
  
  /**
   * Returns null when the header size is not 24 bytes, when the vertex or group count is not
   * positive, or after any read error, which is reported through Main.showError. Reads in order
   * six header ints, vertcount x,y,z shorts, vertcount*3 shade bytes if FLAG_SHADED is set,
   * vertcount*2 UV shorts if FLAG_TEXTURED is set, then the groups.
   */
  public static Mesh load(DataInputStream in, float scale) {
    Resources.updateProgress(0, false);
    
    try {
      int offset;
      
      // header: six ints, the first one holds the header size in bytes
      int[] blocks = new int[6];
      offset = 0;
      for(int i = 0; i < blocks.length; i++) {
        blocks[i] = in.readInt();
        offset += 4;
      }
      // Six ints read make offset 24, so blocks[0] must equal 24.
      if (blocks[0] != offset) { return null; }
      
      // blocks[1] is the vertex count, blocks[4] the group count and blocks[5] the flag bits.
      int vertcount = blocks[1];
      int meshCount = blocks[4];
      if (vertcount <= 0 || meshCount <= 0) { return null; }
      
      Mesh mesh = new Mesh(meshCount);
      mesh.vertexScale = scale;
      
      boolean shaded = false;
      boolean textured = false;
      if ((blocks[5] & FLAG_SHADED) != 0) { shaded = true; }
      if ((blocks[5] & FLAG_TEXTURED) != 0) { textured = true; }
      
      Resources.updateProgress(0, true);
      
      int i, j, k, m, u;
      
      int[] vertices = new int[vertcount * 3];
      for(i = 0; i < vertcount * 3; i++) {
        vertices[i] = in.readShort();
      }
      
      // The radius is computed from the unscaled shorts; computeRadius applies vertexScale itself.
      mesh.computeRadius(vertices, vertcount);
      
      Resources.updateProgress(64, true);
      
      byte[] inshades = null;
      if (shaded) {
        inshades = new byte[vertcount * 3];
        for(i = 0; i < vertcount * 3; i++) {
          inshades[i] = in.readByte();
        }
      }
      
      Resources.updateProgress(128, true);
      
      short[] inuv = null;
      if (textured) {
        inuv = new short[vertcount * 2];
        for(i = 0; i < vertcount * 2; i++) {
          inuv[i] = in.readShort();
        }
      }
      
      int[] mcount = new int[2];
      int[] mdata = new int[5];
      
      mesh.materials = new int[meshCount][];
      int[] expandedVertices;
      int[] expandedShades = null;
      int[] expandedUVs = null;
      int[] inpolys;
      int[] inindices;
      
      int primitiveCount;
      int vertexCount;
      int polyCount;
      int polyVertices;
      
      Resources.updateProgress(192, true);
      
      // Each group starts with two counts, polygons then indices, and five ints of which only the
      // second becomes the material, followed by the per-polygon vertex counts and the indices.
      for(k = 0; k < meshCount; k++) {
        for(i = 0; i < mcount.length; i++) {
          mcount[i] = in.readInt();
        }
        
        for(i = 0; i < mdata.length; i++) {
          mdata[i] = in.readInt();
        }
        
        inpolys = new int[mcount[0]];
        inindices = new int[mcount[1]];
        
        for(i = 0; i < mcount[0]; i++) {
          inpolys[i] = in.readInt();
        }
        
        for(i = 0; i < mcount[1]; i++) {
          // Only the low 15 bits are kept, so a short read as negative still gives an index from 0
          // to 32767.
          inindices[i] = in.readShort() & 0x7fff;
        }
        
        mesh.materials[k] = new int[1];
        mesh.materials[k][0] = mdata[1];
        
        primitiveCount = 0;
        vertexCount = 0;
        polyCount = inpolys.length;
        
        // primitiveCount counts expanded corners: a polygon of n vertices yields n-2 triangles of
        // 3 corners, so a quad adds 6 corners, 18 position ints and 12 UV ints.
        for(i = 0; i < polyCount; i++) {
          vertexCount += inpolys[i];
          primitiveCount += (inpolys[i] - 2) * 3;
        }
        
        expandedVertices = new int[primitiveCount * 3];
        if (shaded) { expandedShades = new int[primitiveCount * 3]; }
        if (textured) { expandedUVs = new int[primitiveCount * 2]; }
        
        mesh.vertices[k] = expandedVertices;
        if (inshades != null) { mesh.shades[k] = expandedShades; }
        if (textured) { mesh.uvs[k] = expandedUVs; }
        
        offset = 0;
        m = 0;
        u = 0;
        
        // Triangles are sliding windows over each polygon's indices: a quad a,b,c,d gives a,b,c
        // and b,c,d, m moving one per triangle and two more after the polygon, so it advances n
        // and lands on the next polygon's first index.
        for(i = 0; i < inpolys.length; i++) {
          polyVertices = inpolys[i];
          
          for(j = 0; j < polyVertices - 2; j++) {
            // Positions are multiplied by scale and truncated toward zero.
            expandedVertices[offset + 0] = (int)(vertices[(inindices[m + 0] * 3) + 0] * scale);
            expandedVertices[offset + 1] = (int)(vertices[(inindices[m + 0] * 3) + 1] * scale);
            expandedVertices[offset + 2] = (int)(vertices[(inindices[m + 0] * 3) + 2] * scale);
            expandedVertices[offset + 3] = (int)(vertices[(inindices[m + 1] * 3) + 0] * scale);
            expandedVertices[offset + 4] = (int)(vertices[(inindices[m + 1] * 3) + 1] * scale);
            expandedVertices[offset + 5] = (int)(vertices[(inindices[m + 1] * 3) + 2] * scale);
            expandedVertices[offset + 6] = (int)(vertices[(inindices[m + 2] * 3) + 0] * scale);
            expandedVertices[offset + 7] = (int)(vertices[(inindices[m + 2] * 3) + 1] * scale);
            expandedVertices[offset + 8] = (int)(vertices[(inindices[m + 2] * 3) + 2] * scale);
            if (inshades != null) {
              // Shade bytes are signed and shifted left by 5, so 4 becomes 128 and -1 becomes -32.
              expandedShades[offset + 0] = inshades[(inindices[m + 0] * 3) + 0] << 5;
              expandedShades[offset + 1] = inshades[(inindices[m + 0] * 3) + 1] << 5;
              expandedShades[offset + 2] = inshades[(inindices[m + 0] * 3) + 2] << 5;
              expandedShades[offset + 3] = inshades[(inindices[m + 1] * 3) + 0] << 5;
              expandedShades[offset + 4] = inshades[(inindices[m + 1] * 3) + 1] << 5;
              expandedShades[offset + 5] = inshades[(inindices[m + 1] * 3) + 2] << 5;
              expandedShades[offset + 6] = inshades[(inindices[m + 2] * 3) + 0] << 5;
              expandedShades[offset + 7] = inshades[(inindices[m + 2] * 3) + 1] << 5;
              expandedShades[offset + 8] = inshades[(inindices[m + 2] * 3) + 2] << 5;
            }
            if (inuv != null) {
              expandedUVs[u + 0] = inuv[(inindices[m + 0] * 2) + 0];
              expandedUVs[u + 1] = inuv[(inindices[m + 0] * 2) + 1];
              expandedUVs[u + 2] = inuv[(inindices[m + 1] * 2) + 0];
              expandedUVs[u + 3] = inuv[(inindices[m + 1] * 2) + 1];
              expandedUVs[u + 4] = inuv[(inindices[m + 2] * 2) + 0];
              expandedUVs[u + 5] = inuv[(inindices[m + 2] * 2) + 1];
            } else {
              // Without UV data the group gets a one-element placeholder in place of its UV array.
              mesh.uvs[k] = new int[1];
            }
            
            offset += 9;
            u += 6;
            m++;
          }
          m += 2;
        }
      }
      
      // The progress step is counted only when the whole mesh has loaded.
      Resources.incrementStep();
      
      return mesh;
    } catch (Exception e) {
      Main.showError(e.toString());
    }
    
    return null;
  }
}
