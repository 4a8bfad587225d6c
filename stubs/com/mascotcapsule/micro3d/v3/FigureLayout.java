// Stand-in for the Mascot Capsule Micro3D v3 API, for running under MicroEmulator (which has no
// Micro3D); nothing is drawn. Keeps the matrix, screen centre and perspective set on it.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {

    AffineTrans trans;
    int centerX, centerY;
    int near, far, angle;

    public FigureLayout() {
    }

    public void setAffineTrans(AffineTrans trans) {
        this.trans = trans;
    }

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public void setPerspective(int near, int far, int angle) {
        this.near = near;
        this.far = far;
        this.angle = angle;
    }
}
