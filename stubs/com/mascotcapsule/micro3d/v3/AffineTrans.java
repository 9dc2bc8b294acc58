// Stand-in for MascotCapsule Micro3D v3 (a phone renderer that no registry serves):
// only what the game calls. A 3x4 fixed-point matrix, 4096 = 1.0.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;
}
