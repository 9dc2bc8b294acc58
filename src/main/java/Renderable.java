// Something that draws a Hit through the 3D renderer.
public abstract class Renderable {
    /**
     * A zero-length array that ModelPart.render passes for the renderer arrays a part does not
     * use.
     */
    public static final int[] EMPTY = new int[0];

    public abstract void render(Hit hit);

    /**
     * Point i fills slots 2i and 2i + 1.
     */
    public static final void setVertex2D(int[] data, int index, int x, int y) {
        data[2 * index] = x;
        data[2 * index + 1] = y;
    }

    /**
     * Point i fills slots 3i to 3i + 2.
     */
    public static final void setVertex3D(int[] data, int index, int x, int y, int z) {
        data[3 * index] = x;
        data[3 * index + 1] = y;
        data[3 * index + 2] = z;
    }
}
