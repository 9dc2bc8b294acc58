// The world-space centre of a drawn thing's collision spheres.
public final class Bounds {
    /**
     * These equal the position when the thing has no spheres.
     */
    public float x;
    public float y;
    public float z;
}
