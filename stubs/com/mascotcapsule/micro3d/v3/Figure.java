// Stand-in for the Mascot Capsule Micro3D v3 API, for running under MicroEmulator (which has no
// Micro3D); nothing is drawn. Reads the model resource and keeps its bytes unparsed.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Figure {

    byte[] data;
    Texture texture;

    public Figure(String name) throws IOException {
        data = Texture.read(getClass(), name);
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }

    public void dispose() {
        data = null;
        texture = null;
    }
}
