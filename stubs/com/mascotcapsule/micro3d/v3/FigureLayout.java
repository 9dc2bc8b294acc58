// Stand-in for MascotCapsule Micro3D v3 (a phone renderer that no registry serves):
// only what the game calls. It keeps the transform, screen centre and perspective it is handed.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    public AffineTrans affine;
    public int centerX, centerY;
    public int near, far, angle;

    public void setAffineTrans(AffineTrans affine) {
        this.affine = affine;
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
