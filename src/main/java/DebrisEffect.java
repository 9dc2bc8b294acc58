// A picked-up or hit object flying off the track; after a second it hands its sprite back to the track.
public final class DebrisEffect extends Actor {
    private static final int LIFETIME = 1000;
    private final Vector3 motion = new Vector3();
    private int startTime;

    public DebrisEffect(RacingTrack track) {
        this.track = track;
    }

    // Throws the sprite off along direction (units per second).
    public final void launch(Vector3 direction) {
        // The speed is eight times the direction's length.
        motion.scale(direction, 8.0F);
    }

    public final void start() {
        super.start();
        startTime = Scene.time;
    }

    public final void update() {
        float seconds = (Scene.time - lastTime) * 0.001F;
        Vector3 p = sprite.position;
        sprite.setPosition(p.x + motion.x * seconds, p.y + motion.y * seconds, p.z + motion.z * seconds);
        // Pulls z down by 20 units per second each second.
        motion.z -= 20.0F * seconds;
        // After 1000 ms the effect is removed and the track is told.
        if (Scene.time - startTime >= LIFETIME) {
            Scene scene = Scene.instance;
            // The sprite may already have left the scene.
            if (sprite.inScene) {
                scene.removeSprite(sprite);
            }
            scene.remove(this);
            track.onObjectExpired(this);
        }
    }
}
