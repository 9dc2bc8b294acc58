import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

// Starts the game once per test JVM in MicroEmulator's headless phone, with the MIDlet's classes the
// test's own, and drives it by keys sent to the running GameCanvas.
public abstract class GameHarness {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    interface Condition {
        boolean met();
    }

    static GameCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        if (GameCanvas.instance == null) {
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
            canvas.keyPressed(key);
            canvas.keyReleased(key);
        }
    }

    static Screen screen() {
        return canvas.currentScreen;
    }
}
