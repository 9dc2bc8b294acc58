/*
 * Keeps two singly linked lists, sprites to draw and entities to update, and a view matrix that
 * lookAt sets. Each frame, update runs the enabled entities and stamps every entity with time.
 * draw binds the 3D graphics to GMIDlet's Graphics, places each visible sprite against the view
 * and has its renderable draw it. getLayout multiplies the view by a pose and turns the float
 * matrix into the renderer's fixed-point AffineTrans: rotation terms are scaled by 4096 and
 * translation by 64.
 */
import javax.microedition.lcdui.Graphics;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

// The 3D world: the sprites it draws, the entities it moves each frame and the camera.
public final class Scene {
    public static final Scene instance = new Scene();
    /**
     * Set by draw to the scene that is being drawn.
     */
    public static Scene current;
    public static final Graphics3D graphics = new Graphics3D();
    public static int time;

    // Renderer units per world unit; the renderer's angles and matrices use 4096 for one turn and for 1.0.
    private static final float UNIT = 64.0F;
    private static final float ONE = 4096.0F;

    private Hit sprites;
    private Actor entities;
    private final Matrix4 view = new Matrix4();
    private final Matrix4 combined = new Matrix4();
    private final AffineTrans affine = new AffineTrans();
    private final FigureLayout layout = new FigureLayout();
    private int clipX, clipY, clipWidth, clipHeight;

    /**
     * Example: 1.5 world units give 96 renderer units.
     */
    public static final int toInt(float value) {
        return MathUtil.round(value * UNIT);
    }

    /**
     * No rounding on the way back: 100 gives 1.5625.
     */
    public static final float toFloat(int value) {
        return value / UNIT;
    }

    /**
     * The viewport and the clip both cover the whole area, so the projection centre is its middle.
     */
    public static final void resize(int width, int height) {
        instance.setViewport(0, 0, width, height);
        instance.setClip(0, 0, width, height);
    }

    /**
     * Each removal unlinks the list head, so the loops end once the lists are empty; removed
     * sprites also lose their inScene mark.
     */
    public final void reset() {
        while (sprites != null) {
            removeSprite(sprites);
        }
        while (entities != null) {
            remove(entities);
        }
        view.setIdentity();
    }

    public final void setViewport(int x, int y, int width, int height) {
        // Only the centre is kept: a 240 by 320 area at 0, 0 gives 120, 160.
        layout.setCenter(x + (width >> 1), y + (height >> 1));
    }

    public final void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    public final void setProjection(float fov, float near, float far) {
        // The field of view in radians becomes the renderer's 4096-per-turn angle: pi/2 gives
        // 1024.
        layout.setPerspective(toInt(near), toInt(far), MathUtil.round(fov * ONE / 6.2831855F));
    }

    public final void lookAt(Vector3 eye, Vector3 target, Vector3 up) {
        view.lookAt(eye, target, up);
    }

    // The layout that places a thing with the given pose in front of the camera.
    public final FigureLayout getLayout(Matrix4 pose) {
        // combined, affine and layout are reused on every call, so the returned layout holds only
        // the latest pose and must be used before the next call.
        Matrix4 m = combined;
        m.mul(view, pose);
        affine.m00 = MathUtil.round(m.m00 * ONE);
        affine.m01 = MathUtil.round(m.m01 * ONE);
        affine.m02 = MathUtil.round(m.m02 * ONE);
        // Translation is in world units and scales by 64, while the rotation terms have no unit
        // and scale by 4096.
        affine.m03 = toInt(m.m03);
        affine.m10 = MathUtil.round(m.m10 * ONE);
        affine.m11 = MathUtil.round(m.m11 * ONE);
        affine.m12 = MathUtil.round(m.m12 * ONE);
        affine.m13 = toInt(m.m13);
        affine.m20 = MathUtil.round(m.m20 * ONE);
        affine.m21 = MathUtil.round(m.m21 * ONE);
        affine.m22 = MathUtil.round(m.m22 * ONE);
        affine.m23 = toInt(m.m23);
        layout.setAffineTrans(affine);
        return layout;
    }

    public final void addSprite(Hit sprite) {
        // Pushing a sprite already in the list could point it at itself and make the list loop
        // forever.
        if (sprite.inScene) {
            return;
        }
        // New sprites go to the head, so the newest is drawn first.
        sprite.next = sprites;
        sprites = sprite;
        sprite.inScene = true;
    }

    public final void removeSprite(Hit sprite) {
        sprites = (Hit) unlink(sprites, sprite);
        sprite.inScene = false;
    }

    public final void remove(Hit sprite) {
        removeSprite(sprite);
    }

    // An entity starts when it is added and is updated each frame until it is removed.
    public final void addEntity(Actor entity) {
        // start runs before linking; entities go to the head, so the newest is updated first.
        entity.start();
        entity.next = entities;
        entities = entity;
    }

    public final void remove(Actor entity) {
        entities = (Actor) unlink(entities, entity);
    }

    /**
     * Returns the new head; a node that is not in the list leaves the list unchanged, and the
     * node's next is cleared either way.
     */
    private static Node unlink(Node first, Node node) {
        if (first == node) {
            first = node.next;
        } else {
            for (Node n = first; n != null; n = n.next) {
                if (n.next == node) {
                    n.next = node.next;
                    break;
                }
            }
        }
        node.next = null;
        return first;
    }

    public final void update() {
        Node n = entities;
        while (n != null) {
            Actor entity = (Actor) n;
            // next is read before update, so an entity that removes itself, which clears its next,
            // does not end the walk early.
            n = n.next;
            if (entity.enabled) {
                entity.update();
            }
            // lastTime is stamped even on disabled entities.
            entity.lastTime = time;
        }
    }

    public final void draw() {
        current = this;
        Graphics g = GMIDlet.graphics;
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.bind(g);
        // release sits in finally, so the Graphics is released even if a renderable throws.
        try {
            for (Hit sprite = sprites; sprite != null; sprite = (Hit) sprite.next) {
                if (sprite.visible && sprite.renderable != null) {
                    // Each sprite is placed against the current view before its renderable draws
                    // it.
                    sprite.place(view, time);
                    sprite.renderable.render(sprite);
                }
            }
        } finally {
            graphics.release(g);
        }
    }
}
