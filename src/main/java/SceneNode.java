/*
 * Holds a node's flags, local translation and rotation, a float scale with a fixed-point copy, and
 * two matrices. updateMatrix builds worldMatrix from the camera matrix and a transform set from
 * translation only, while render and setVisible do nothing here and are overridden by Mesh.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;

public class SceneNode {
  public boolean hidden;
  public boolean dirty;
  public SceneNode parent;
  public int layer;
  
  public boolean enabled;
  public boolean shown;
  public boolean sized;
  public boolean copied;
  
  public KMatrix transform;
  public KMatrix worldMatrix;
  
  public float scale;
  public int scaleBits;
  public int[] translation = new int[] { 0, 0, 0 };
  public int[] rotation = new int[] { 0, 0, 0 };
  
  public SceneNode sibling;
  
  public SceneNode() {
    scale = 2.0f;
    scaleBits = MathUtils.toFixed(scale);
    
    transform = new KMatrix();
    worldMatrix = new KMatrix();
    transform.setIdentity();
    worldMatrix.setIdentity();
    
    enabled = true;
    shown = true;
    hidden = false;
    copied = false;
    
    sibling = null;
  }
  
  /**
   * The constructor and setScale keep scaleBits equal to MathUtils.toFixed(scale); assigning scale
   * directly leaves the two out of step.
   */
  public void setScale(float newScale) {
    scale = newScale;
    scaleBits = MathUtils.toFixed(scale);
  }
  
  public void release() {
    transform = null;
    worldMatrix = null;
  }
  
  public void render(Graphics3D g3d, boolean force) {
  }
  
  public void updateMatrix(boolean force) {
    if (enabled && !force || !shown) {
    } else {
      transform.setTranslation(translation);
      worldMatrix.mul(RenderState.camera.matrix, transform);
    }
  }
  
  public void setVisible(boolean value) {
  }
}
