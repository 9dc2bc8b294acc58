// Stand-in for MascotCapsule Micro3D v3 (a phone renderer that no registry serves):
// only what the game calls. It keeps the texture data it is handed; it decodes nothing.
package com.mascotcapsule.micro3d.v3;

public class Texture {
    public final byte[] data;
    public final boolean forModel;

    public Texture(byte[] data, boolean forModel) {
        this.data = data;
        this.forModel = forModel;
    }
}
