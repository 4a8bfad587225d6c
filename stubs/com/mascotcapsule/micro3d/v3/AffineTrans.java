// Stand-in for the Mascot Capsule Micro3D v3 API, for running under MicroEmulator (which has no
// Micro3D); nothing is drawn. A 3x4 affine matrix: rotation m00..m22 with 4096 = 1.0 (columns are
// the local axes), translation m03/m13/m23; angles are 4096 per turn.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {

    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public AffineTrans() {
    }

    public void setIdentity() {
        m00 = m11 = m22 = 4096;
        m01 = m02 = m10 = m12 = m20 = m21 = 0;
        m03 = m13 = m23 = 0;
    }

    /** Rotation by angle (4096 per turn) about the unit axis (4096 = 1.0); translation is kept. */
    public void setRotation(Vector3D axis, int angle) {
        double a = angle * Math.PI / 2048.0;
        double c = Math.cos(a), s = Math.sin(a), t = 1.0 - c;
        double x = axis.x / 4096.0, y = axis.y / 4096.0, z = axis.z / 4096.0;
        m00 = fix(t * x * x + c);
        m01 = fix(t * x * y - s * z);
        m02 = fix(t * x * z + s * y);
        m10 = fix(t * x * y + s * z);
        m11 = fix(t * y * y + c);
        m12 = fix(t * y * z - s * x);
        m20 = fix(t * x * z - s * y);
        m21 = fix(t * y * z + s * x);
        m22 = fix(t * z * z + c);
    }

    /** this = this * a */
    public void mul(AffineTrans a) {
        mul(this, a);
    }

    /** this = a * b; either may be this. */
    public void mul(AffineTrans a, AffineTrans b) {
        int r00 = row(a.m00, a.m01, a.m02, b.m00, b.m10, b.m20);
        int r01 = row(a.m00, a.m01, a.m02, b.m01, b.m11, b.m21);
        int r02 = row(a.m00, a.m01, a.m02, b.m02, b.m12, b.m22);
        int r03 = row(a.m00, a.m01, a.m02, b.m03, b.m13, b.m23) + a.m03;
        int r10 = row(a.m10, a.m11, a.m12, b.m00, b.m10, b.m20);
        int r11 = row(a.m10, a.m11, a.m12, b.m01, b.m11, b.m21);
        int r12 = row(a.m10, a.m11, a.m12, b.m02, b.m12, b.m22);
        int r13 = row(a.m10, a.m11, a.m12, b.m03, b.m13, b.m23) + a.m13;
        int r20 = row(a.m20, a.m21, a.m22, b.m00, b.m10, b.m20);
        int r21 = row(a.m20, a.m21, a.m22, b.m01, b.m11, b.m21);
        int r22 = row(a.m20, a.m21, a.m22, b.m02, b.m12, b.m22);
        int r23 = row(a.m20, a.m21, a.m22, b.m03, b.m13, b.m23) + a.m23;
        m00 = r00; m01 = r01; m02 = r02; m03 = r03;
        m10 = r10; m11 = r11; m12 = r12; m13 = r13;
        m20 = r20; m21 = r21; m22 = r22; m23 = r23;
    }

    /**
     * World-to-view matrix of an eye at pos looking along the direction look: rows are the view's
     * right, up and backward axes (the eye looks down -Z), translation moves pos to the origin.
     */
    public void lookAt(Vector3D pos, Vector3D look, Vector3D up) {
        double[] f = unit(look.x, look.y, look.z);
        double[] r = unit(f[1] * up.z - f[2] * up.y, f[2] * up.x - f[0] * up.z, f[0] * up.y - f[1] * up.x);
        double[] u = {r[1] * f[2] - r[2] * f[1], r[2] * f[0] - r[0] * f[2], r[0] * f[1] - r[1] * f[0]};
        m00 = fix(r[0]);  m01 = fix(r[1]);  m02 = fix(r[2]);
        m10 = fix(u[0]);  m11 = fix(u[1]);  m12 = fix(u[2]);
        m20 = fix(-f[0]); m21 = fix(-f[1]); m22 = fix(-f[2]);
        m03 = -row(m00, m01, m02, pos.x, pos.y, pos.z);
        m13 = -row(m10, m11, m12, pos.x, pos.y, pos.z);
        m23 = -row(m20, m21, m22, pos.x, pos.y, pos.z);
    }

    /** Returns a new vector R*v/4096 + t. */
    public Vector3D transform(Vector3D v) {
        return new Vector3D(row(m00, m01, m02, v.x, v.y, v.z) + m03,
                            row(m10, m11, m12, v.x, v.y, v.z) + m13,
                            row(m20, m21, m22, v.x, v.y, v.z) + m23);
    }

    private static int row(int a, int b, int c, int x, int y, int z) {
        return (int) (((long) a * x + (long) b * y + (long) c * z) >> 12);
    }

    private static int fix(double d) {
        return (int) Math.floor(d * 4096.0 + 0.5);
    }

    private static double[] unit(double x, double y, double z) {
        double len = Math.sqrt(x * x + y * y + z * z);
        if (len == 0.0) {
            len = 1.0;
        }
        return new double[] {x / len, y / len, z / len};
    }
}
