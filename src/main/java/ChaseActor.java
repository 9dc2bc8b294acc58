/**
 * Drives a track actor whose speed depends on where the player is: it holds one speed while the
 * player is within the threshold, one when the player is behind it and one when the player is
 * ahead. Each update eases toward that speed, advances the fixed-point position, and shows or
 * places the sprite and its number label near the camera. It removes all three objects from the
 * scene once past the end limit. setSpeeds fills the thresholds and speeds, and start resets speed
 * and the limit before updates run.
 */
public final class ChaseActor extends Actor {
    public Hit label;
    private int threshold;      // threshold * 65536
    private float holdSpeed;
    private float backSpeed;
    private float aheadSpeed;
    private int limit;          // trackLen * 65536 - 1572864
    private float speed;

    public final void setSpeeds(int threshold, float hold, float back, float ahead) {
        this.threshold = threshold << 16;
        this.holdSpeed = hold;
        this.backSpeed = back;
        this.aheadSpeed = ahead;
    }

    public final void start() {
        super.start();
        speed = 0.0f;
        // 1572864 is 24 << 16, so the actor is removed 24 track units before the track's end.
        limit = (track.getTrackLength() << 16) - 1572864;
    }

    public final void update() {
        float target;
        int player = track.getPlayerY();
        int dist = player - super.position;
        if (Math.abs(dist) < threshold) {
            target = holdSpeed;
        } else if (dist < 0) {
            target = backSpeed;
        } else {
            target = aheadSpeed;
        }
        float v = MathUtil.approach(speed, target, 0.2f);
        speed = v;
        setSpeed(v);

        int presetIdx = this.id;
        // The label shows preset id when the actor leads the player and id + 1 when it trails.
        if (player > super.position) presetIdx++;
        label.renderable = RacingTrack.numberLabels[presetIdx];

        int now = Scene.time;
        int dt = now - super.lastTime;
        super.position += velocity * dt;

        int cameraPos = track.cameraPos;
        if (super.position > limit) {
            Scene scene = Scene.instance;
            scene.remove(sprite);
            scene.remove(label);
            scene.remove(this);
            return;
        }

        // The visible window runs from one unit behind the camera to 25 units (1638400 = 25 << 16)
        // ahead of it.
        boolean active = super.position > cameraPos - 65536 && super.position < cameraPos + 1638400;
        sprite.visible = active;
        label.visible = active;
        if (active) {
            Actor.placeOnTrack(track, sprite, laneOffset, super.position);
            Bounds b = sprite.bounds;
            label.setPosition(b.x, b.y, b.z + 1.5f);
        }

        // 327680 is 5 << 16, so the ray checks five units ahead of the actor.
        Hit hit = track.raycast(super.position, super.position + 327680, 7);
        if (hit != null) {
            collide(hit);
        }
    }

    /**
     * Any event cuts the stored speed by 10 per second of frame time, never below zero; at 0.05 s
     * a speed of 3 drops to 2.5, and the next update eases on from there.
     */
    @Override
    public final void onEvent(Event evt) {
        float dt = GameLoop.frameSeconds;
        speed = Math.max(0.0f, speed - 10.0f * dt);
    }
}
