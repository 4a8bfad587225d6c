import com.mascotcapsule.micro3d.v3.FigureLayout;

/**
 * The race camera: one view matrix, set by MathUtils.lookAt, and the layout shared by every
 * render call, which carries the screen centre and the perspective.
 */
public class Camera {
    public final KMatrix matrix = new KMatrix();
    public final FigureLayout layout = new FigureLayout();
    private float near;
    private float far;

    /**
     * KMatrix() does not set its own elements, so the matrix starts as the identity here.
     */
    public Camera() {
        matrix.setIdentity();
        layout.setCenter(GameView.width / 2, GameView.height / 2);
    }

    /**
     * The field of view is in degrees; near and far are in game units, 64 layout units each.
     */
    public void setFov(float fov, float near, float far) {
        // Near and far are stored first because the one-argument setFov reads them.
        this.near = near;
        this.far = far;
        setFov(fov);
    }

    /**
     * Changes the field of view only, keeping the near and far planes.
     */
    public void setFov(float fov) {
        // A full turn is 4096 here, so 90 degrees gives 1024. Near 0.5 gives 32 layout units.
        layout.setPerspective((int) (near * 64), (int) (far * 64), (int) (fov * 4096 / 360));
    }
}
