import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

// Starts the game once per test JVM in MicroEmulator's headless phone, with the MIDlet's classes the
// test's own, and plays it by keys sent to the running GameCanvas.
public abstract class GameHarness {
    /**
     * Key codes as keyPressed gets them from the phone; number keys and '#' come as their
     * characters.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    interface Condition {
        boolean met();
    }

    static GameCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        // The game's statics outlive a test class, so the phone is started only once per JVM.
        if (GameCanvas.instance == null) {
            // With the system class loader the tests see the same statics as the game; record
            // stores are kept in memory and last only as long as the JVM.
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                "--propertiesjad", "target/racer3d.jad", "GMIDlet"});
        }
        canvas = GameCanvas.instance;
        waitFor("the first menu", 10000, new Condition() {
            public boolean met() {
                return canvas.state == GameCanvas.GAME_FOCUSED;
            }
        });
    }

    static void waitFor(String what, long millis, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void press(int... keys) {
        for (int key : keys) {
            // Every key is released at once, so none is held across presses.
            canvas.keyPressed(key);
            canvas.keyReleased(key);
        }
    }

    // Moves the selection down to the item and picks it.
    static void choose(TextItem item) {
        // At most one step per item, so a missing item cannot loop for ever; FIRE then picks
        // whatever is selected.
        for (int i = 0; i < screen().items.size() && !item.selected; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    static Screen screen() {
        return canvas.currentScreen;
    }

    // Past the language choice of a first start, to the main menu.
    static void mainMenu() {
        // A first start shows the language choice, and the right soft key goes on from it.
        if (screen() != canvas.mainScreen) {
            press(RIGHT_SOFT);
        }
    }

    // Waits until the race is loaded and its countdown is over.
    static void waitForRace() throws InterruptedException {
        waitFor("the race", 15000, new Condition() {
            public boolean met() {
                return canvas.state == GameCanvas.GAME_PLAYING && GameLoop.instance != null && GameLoop.instance.loaded;
            }
        });
        // The countdown takes about four seconds.
        Thread.sleep(4200);
    }

    // How far a thing is from the middle of the road near the player, towards the track's side vector.
    // It reads the track's point arrays itself: the track's own helpers share scratch vectors with the
    // game thread.
    static float lane(Hit thing) {
        int position = GameLoop.instance.track.getPlayerY();
        // Track positions are 16.16 fixed point: 0x38000 is point 3, halfway to point 4.
        int point = position >> 16;
        float t = (position & 0xFFFF) / 65536.0F;
        float dx = thing.position.x - (RacingTrack.pointX[point] + t * (RacingTrack.pointX[point + 1] - RacingTrack.pointX[point]));
        float dy = thing.position.y - (RacingTrack.pointY[point] + t * (RacingTrack.pointY[point + 1] - RacingTrack.pointY[point]));
        // Dividing by 127 measures the side vector's stored length as one unit.
        return (dx * RacingTrack.sideX[point] + dy * RacingTrack.sideY[point]) / 127.0F;
    }

    // Plays the race like a player: holds the accelerator, passes the traffic ahead two lanes away or
    // else keeps to the middle, boosts now and then, until the race is over.
    static void drive() throws InterruptedException {
        drive(2, 0.0F);
    }

    // Drives at what the mask finds ahead (4: the pickups and obstacles) or else at the lane.
    static void drive(int mask, float lane) throws InterruptedException {
        RacingTrack track = GameLoop.instance.track;
        long end = System.currentTimeMillis() + 120000;
        long nextBoost = 0;
        int steering = 0;
        // The accelerator stays held for the whole race.
        canvas.keyPressed(UP);
        while (canvas.state == GameCanvas.GAME_PLAYING) {
            long now = System.currentTimeMillis();
            if (now > end) {
                fail("the race did not end");
            }
            int position = track.getPlayerY();
            // The full track range with mask 1 finds the player's own car.
            float offset = lane(track.raycast(Integer.MIN_VALUE, Integer.MAX_VALUE, 1));
            // From one point behind the player to ten points ahead.
            Hit ahead = track.raycast(position - 65536, position + 10 * 65536, mask);
            float target = lane;
            if (ahead != null) {
                target = lane(ahead);
                if (mask == 2) {
                    // Traffic is passed two lanes to the side of it that is nearer the middle.
                    target += target > 0.0F ? -2.0F : 2.0F;
                }
            }
            // Within 0.3 of the target no key is held, so the steering does not flick from side to
            // side.
            int key = offset < target - 0.3F ? LEFT : offset > target + 0.3F ? RIGHT : 0;
            // Keys are sent only when the wanted direction changes, so a held key stays held.
            if (key != steering) {
                if (steering != 0) {
                    canvas.keyReleased(steering);
                }
                if (key != 0) {
                    canvas.keyPressed(key);
                }
                steering = key;
            }
            // A boost at most every three seconds, and only while passing traffic.
            if (mask == 2 && now > nextBoost) {
                press(FIRE);
                nextBoost = now + 3000;
            }
            Thread.sleep(20);
        }
    }
}
