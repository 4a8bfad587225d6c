/*
 * Wraps a 3D figure and an optional texture as a scene node. load builds a node from a figure
 * resource and reports loading progress. createInstance makes a copy that shares the same figure
 * and texture and is marked copied. release disposes the figure only in the node that is not
 * marked copied. render puts the node's world matrix into the shared camera layout and draws the
 * figure.
 */
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public class MeshModel extends SceneNode {

  public Figure figure;
  public Texture texture;

  public MeshModel() {
    texture = null;
  }

  /**
   * A figure shared by createInstance() is disposed only by the instance that is not marked copied.
   */
  public void release() {
    super.release();
    if (figure != null) {
      if (!copied) {
        figure.dispose();
      }
      figure = null;
    }
    texture = null;
  }

  /**
   * The copy holds the same figure object. Because copied is set, its release only drops the
   * reference and leaves the figure alive for the source node.
   */
  public MeshModel createInstance(boolean flag) {
    MeshModel mesh = new MeshModel();
    mesh.copied = true;
    mesh.figure = figure;
    mesh.scale = scale;
    mesh.scaleBits = scaleBits;
    mesh.sized = sized;
    mesh.texture = texture;
    return mesh;
  }

  public void setTexture(Texture texture) {
    this.texture = texture;
  }

  public void render(Graphics3D g, boolean ignoreEnabled) {
    if (!enabled | ignoreEnabled && shown) {
      try {
        FigureLayout layout = RenderState.camera.layout;
        // The camera's layout is shared by every node, so it is overwritten with this node's
        // matrix right before each draw.
        layout.setAffineTrans(worldMatrix);
        if (texture != null) {
          // Instances can share one figure while holding different textures. Setting the texture
          // on every draw makes each instance render with its own texture.
          figure.setTexture(texture);
        }
        g.renderFigure(figure, 0, 0, layout, RenderState.effect);
      } catch (Exception e) {
        System.out.println("KMeshMBac::render exception: " + e.toString());
      }
      GameView.debugMemory++;
    }
  }

  public static MeshModel load(String resource) {
    try {
      // Progress is on the 0–256 scale used by the loader, and the last call here reaches 256 for
      // this step.
      Resources.updateProgress(96, true);
      Figure fig = new Figure(resource);
      if (fig != null) {
        Resources.updateProgress(176, true);
        MeshModel mesh = new MeshModel();
        mesh.figure = fig;
        Resources.updateProgress(256, true);
        Resources.incrementStep();
        return mesh;
      }
    } catch (Exception e) {
      Main.showError(e.toString());
    }
    // Reached when the figure cannot be built; the error is shown and the caller gets null.
    return null;
  }

}
