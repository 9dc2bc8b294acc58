// Stand-in for MascotCapsule Micro3D v3 (a phone renderer that no registry serves):
// only what the game calls. It keeps the target it is bound to and counts the primitives
// it is handed between bind and release; it draws nothing 3D of its own.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    public Graphics target;
    public int primitives;

    public void bind(Graphics g) {
        if (target != null) throw new IllegalStateException("already bound");
        target = g;
        primitives = 0;
    }

    public void release(Graphics g) {
        if (target != g) throw new IllegalStateException("not bound to this target");
        flush();
        target = null;
    }

    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect, int command,
                                 int count, int[] vertices, int[] normals, int[] textureCoords, int[] colors) {
        if (target == null) throw new IllegalStateException("not bound");
        if (layout == null || vertices == null || count < 0) throw new NullPointerException();
        primitives += count;
    }

    public void flush() {
        if (target == null) throw new IllegalStateException("not bound");
    }
}
