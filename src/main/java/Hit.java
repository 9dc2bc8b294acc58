// A thing drawn in the scene: its pose, the renderable that draws it and its collision spheres
// (4 floats each: x, y, z, radius, in its own frame).
public class Hit extends Node {
    public Renderable renderable;
    public final Vector3 position = new Vector3();
    public final Matrix4 transform = new Matrix4();
    public final Matrix4 placement = new Matrix4();
    public final Bounds bounds = new Bounds();
    public float[] shapes;
    public int skin;
    public int frameCounter;
    public boolean hasOverlay;
    public int textureSlot;
    public int billboardMode;
    public int spinMode;
    public int effectState;
    public boolean inScene;
    private final Matrix42 orientation = new Matrix42();
    private float scale = 1.0F;
    private static final Vector3 centre = new Vector3();

    /**
     * Any nonzero mode makes the sprite visible; only 0 hides it.
     */
    public void setMode(int mode) {
        visible = mode != 0;
    }

    public final void setPosition(float x, float y, float z) {
        position.set(x, y, z);
        updateTransform();
    }

    public final void setOrientation(Matrix42 frame) {
        orientation.set(frame);
        updateTransform();
    }

    public final void setScale(float scale) {
        this.scale = scale;
        updateTransform();
    }

    /**
     * The array is kept as given, not copied, and the bounds are worked out from it at once; later
     * changes to its values reach transform-based bounds only at the next setter call.
     */
    public final void setShapes(float[] shapes) {
        this.shapes = shapes;
        updateTransform();
    }

    public final void setBillboardMode(int mode) {
        billboardMode = mode;
    }

    public final void setSpinMode(int mode) {
        spinMode = mode;
    }

    public final void bindTexture(int slot) {
        textureSlot = slot;
    }

    /**
     * Ends with updateTransform so that transform and bounds match the cleared pose: identity
     * orientation, scale 1, at the origin, with no spheres.
     */
    public void reset() {
        visible = false;
        renderable = null;
        shapes = null;
        skin = frameCounter = textureSlot = billboardMode = spinMode = effectState = 0;
        hasOverlay = false;
        scale = 1.0F;
        orientation.setIdentity();
        position.set(0.0F, 0.0F, 0.0F);
        updateTransform();
    }

    // The pose the scene draws this frame: facing the camera, or turning about Z, or as placed.
    final void place(Matrix4 view, int time) {
        // The scene's per-frame pose starts as a copy of transform, so billboarding and spinning
        // never change the pose the setters built.
        placement.set(transform);
        if (billboardMode != 0) {
            placement.setBillboard(view, scale);
        }
        if (spinMode != 0) {
            // The spin angle grows with the time value: with spinMode 1 and time 1000 it is 1000 ×
            // 0.0005 = 0.5 radians, and a negative mode turns the other way.
            placement.rotateZ(time * spinMode * 0.0005F);
        }
    }

    /**
     * Rebuilds transform from orientation, scale and position, then sets bounds to the mean of the
     * world-space sphere centres, or to position when there are none. For example, spheres centred
     * at (0,0,0) and (2,0,0), with an identity frame, scale 1 and position (10,0,0), give bounds x
     * = 11.
     */
    private void updateTransform() {
        transform.setRotation(orientation, scale);
        transform.setTranslation(position.x, position.y, position.z);
        float x = 0.0F, y = 0.0F, z = 0.0F;
        // Integer division drops a trailing group of fewer than four floats.
        int count = shapes == null ? 0 : shapes.length / 4;
        for (int i = 0; i < count; i++) {
            centre.set(shapes[4 * i], shapes[4 * i + 1], shapes[4 * i + 2]);
            centre.transformPoint(transform, centre);
            x += centre.x;
            y += centre.y;
            z += centre.z;
        }
        if (count == 0) {
            bounds.x = position.x;
            bounds.y = position.y;
            bounds.z = position.z;
        } else {
            bounds.x = x / count;
            bounds.y = y / count;
            bounds.z = z / count;
        }
    }
}
