// Stand-in for the Mascot Capsule Micro3D v3 API, for running under MicroEmulator (which has no
// Micro3D); nothing is drawn. Keeps the parallel light direction and the intensities (4096 = 1.0).
package com.mascotcapsule.micro3d.v3;

public class Light {

    Vector3D direction;
    int parallelIntensity;
    int ambientIntensity;

    public Light(Vector3D direction, int parallelIntensity, int ambientIntensity) {
        this.direction = direction;
        this.parallelIntensity = parallelIntensity;
        this.ambientIntensity = ambientIntensity;
    }

    public void setParallelLightDirection(Vector3D direction) {
        this.direction = direction;
    }

    public void setParallelLightIntensity(int intensity) {
        parallelIntensity = intensity;
    }

    public void setAmbientIntensity(int intensity) {
        ambientIntensity = intensity;
    }
}
