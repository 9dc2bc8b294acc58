import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Texture;

// One part of a model: textured quads, with one set of texture coordinates per animation frame.
public final class ModelPart {
    // quads with texture coordinates
    static final int COMMAND = 67121152;

    public Texture texture;
    int quadCount;
    int[] vertices;
    /**
     * Per frame: a u, v pair for every corner, 2 * 4 * quadCount ints.
     */
    int[][] frames;

    // attributes: the blending the renderer ORs into the command (64 adds the part onto what is drawn).
    public final void render(int attributes, Texture texture, FigureLayout layout, Effect3D effect, int frame) {
        // The frame index wraps, so any non-negative counter works. A part with no frames makes %
        // throw ArithmeticException.
        Scene.graphics.renderPrimitives(texture, 0, 0, layout, effect, COMMAND | attributes, quadCount,
                vertices, Renderable.EMPTY, frames[frame % frames.length], Renderable.EMPTY);
    }
}
