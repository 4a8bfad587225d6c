// Stand-in for the Mascot Capsule Micro3D v3 API, for running under MicroEmulator (which has no
// Micro3D); nothing is drawn: every call is accepted and ignored.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {

    public Graphics3D() {
    }

    public void bind(Graphics g) {
    }

    public void release(Graphics g) {
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
            int command, int count, int[] vertices, int[] normals, int[] uvs, int[] colors) {
    }

    public void flush() {
    }
}
