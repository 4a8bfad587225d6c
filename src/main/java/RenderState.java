/*
 * Holds one shared camera and Effect3D in static fields; the setters replace them, and both
 * reset() and creating an instance set them to null.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;

public class RenderState {
    public static Camera camera;
    public static Effect3D effect;

    public RenderState() {
        reset();
    }

    public static void reset() {
        camera = null;
        effect = null;
    }

    public static void setCamera(Camera camera) {
        RenderState.camera = camera;
    }

    public static void setEffect(Effect3D effect) {
        RenderState.effect = effect;
    }
}
