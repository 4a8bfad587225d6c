// Stand-in for the Mascot Capsule Micro3D v3 API, for running under MicroEmulator (which has no
// Micro3D); nothing is drawn. Keeps the light and transparency set on it.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {

    Light light;
    boolean transparency;

    public Effect3D() {
    }

    public void setLight(Light light) {
        this.light = light;
    }

    public void setTransparency(boolean transparency) {
        this.transparency = transparency;
    }
}
