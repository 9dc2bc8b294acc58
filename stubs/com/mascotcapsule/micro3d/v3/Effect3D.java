// Stand-in for MascotCapsule Micro3D v3 (a phone renderer that no registry serves):
// only what the game calls. An effect is handed to each draw call; the stand-in shades nothing.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
}
