/*
 * Extends the 3D library's affine transform with helpers for the game's fixed-point coordinates,
 * which carry 10 more fractional bits than the matrix translation. It also applies axis-angle
 * rotations on either side of the current matrix. Each rotate call reuses one static vector and
 * matrix shared by every instance as scratch space.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

public class KMatrix extends AffineTrans {

    public static Vector3D rotationVector = new Vector3D();

    public static AffineTrans mtx = new AffineTrans();

    /**
     * Resets only the shared scratch matrix; the new instance itself is left as the superclass
     * constructs it.
     */
    public KMatrix() {
        mtx.setIdentity();
    }

    /**
     * Drops the 10 extra fractional bits, so 5000 becomes 4 and getTranslation gives back 4096.
     */
    public void setTranslation(int[] fixedTrans) {
        m03 = fixedTrans[0] >> 10;
        m13 = fixedTrans[1] >> 10;
        m23 = fixedTrans[2] >> 10;
    }

    public void setTranslation(int tx, int ty, int tz) {
        m03 = tx >> 10;
        m13 = ty >> 10;
        m23 = tz >> 10;
    }

    public void getTranslation(int[] fixedOut) {
        fixedOut[0] = m03 << 10;
        fixedOut[1] = m13 << 10;
        fixedOut[2] = m23 << 10;
    }

    /**
     * Axis components are shifted right by 4 before the rotation is built. postRotate multiplies
     * the rotation onto the right of this matrix, and preRotate multiplies it onto the left.
     */
    public void postRotate(int angle, int x, int y, int z) {
        rotationVector.set(x >> 4, y >> 4, z >> 4);
        mtx.setRotation(rotationVector, angle);
        mul(mtx);
    }

    public void preRotate(int angle, int x, int y, int z) {
        rotationVector.set(x >> 4, y >> 4, z >> 4);
        mtx.setRotation(rotationVector, angle);
        mul(mtx, this);
    }
}
