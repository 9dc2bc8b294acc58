// A thing that moves along the track: a traffic car, and the base of the opponents (ChaseActor).
// Positions are 16.16 track positions; velocity is in track positions per millisecond.
public class Actor extends Node {
    /**
     * Shared scratch values for all actors, used by placeOnTrack.
     */
    private static final Vector3 point = new Vector3();
    private static final Vector3 side = new Vector3();
    private static final Matrix42 frame = new Matrix42();
    private static final Event event = new Event();

    public RacingTrack track;
    public Hit sprite;
    public int id;
    public float laneOffset;
    public int position;
    public int startPos;
    public int lastTime;
    public int velocity;

    public void start() {
        position = startPos;
        lastTime = Scene.time;
    }

    // Speed in track points per second.
    public final void setSpeed(float pointsPerSecond) {
        // 65.536 = 65536 / 1000 turns points per second into 16.16 points per millisecond. For
        // example, 30 points/s gives 1966.
        velocity = MathUtil.round(pointsPerSecond * 65.536F);
    }

    // A traffic car drives on in its lane and leaves once the camera has passed it or the track ends.
    public void update() {
        position += velocity * (Scene.time - lastTime);
        // Leaves more than one point (65536) behind the camera, or within 26 points of the track's
        // end.
        if (position < track.cameraPos - 65536 || position >> 16 >= track.getTrackLength() - 26) {
            despawn();
            return;
        }
        sprite.visible = true;
        placeOnTrack(track, sprite, laneOffset, position);
    }

    public void reset() {
        track = null;
        sprite = null;
        id = 0;
        laneOffset = 0.0F;
        position = startPos = lastTime = velocity = 0;
    }

    /**
     * Removes the sprite, the actor and the track's record of it.
     */
    public final void despawn() {
        Scene scene = Scene.instance;
        scene.remove(sprite);
        scene.remove(this);
        track.removeCar(this);
    }

    public final void collide(Hit other) {
        if (MathUtil.intersects(sprite, other, event)) {
            onEvent(event);
        }
    }

    public void onEvent(Event event) {
    }

    // Puts the sprite on the track at the position, moved sideways by lateral, facing along the track.
    public static final void placeOnTrack(RacingTrack track, Hit sprite, float lateral, int position) {
        track.getTrackPoint(point, position);
        track.getTrackSide(side, position);
        point.scaleAdd(side, lateral, point);
        track.getTrackFrame(frame, position >> 16);
        sprite.setOrientation(frame);
        sprite.setPosition(point.x, point.y, point.z);
    }
}
