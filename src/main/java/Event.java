// What MathUtil.intersects found: the direction from the second thing to the first and how deep they overlap.
public final class Event {
    public final Vector3 normal = new Vector3();
    /**
     * Always positive when set: the sum of the radii minus the centres' distance.
     */
    public float depth;
}
