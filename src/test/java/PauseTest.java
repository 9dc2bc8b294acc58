/*
 * Runs a quick race and compares GameLoop.gameTime with wall-clock sleeps to tell normal, slowed
 * and paused play apart. Pause comes from the right soft key and from another Displayable taking
 * the display, and resume from the pause menu. Quitting needs a Yes on the prompt, while No goes
 * back to pause.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

// A quick race and slow motion: the quick race goes straight into a race, which the soft key and the
// phone hiding the game pause, and which is quit after the yes/no.
public class PauseTest extends GameHarness {
    /**
     * Game time gained over a real sleep; 0 means the game clock is stopped.
     */
    static int timePassing(long millis) throws InterruptedException {
        int start = GameLoop.gameTime;
        Thread.sleep(millis);
        return GameLoop.gameTime - start;
    }

    @Test
    public void quickRaceIsPausedResumedAndQuit() throws Exception {
        mainMenu();
        choose(canvas.playMenuItem);
        choose(canvas.quickRaceItem);
        waitForRace();
        assertFalse(GameCanvas.newGameMode);
        assertEquals(GameCanvas.levelIndex, RacingTrack.currentLevel);
        assertEquals(GameCanvas.carIndex, Player2.carIndex);
        assertEquals(GameLoop.colourIndex, Player2.carColor);
        // UP stays held for the rest of the race, so the car keeps moving while time is measured.
        canvas.keyPressed(UP);

        // Key '0' toggles slow motion; over the same second, slowed play must gain less than two
        // thirds of the game time that normal play gains.
        press('0');
        assertTrue(RacingTrack.slowMotion);
        int slow = timePassing(1000);
        press('0');
        assertFalse(RacingTrack.slowMotion);
        int normal = timePassing(1000);
        assertTrue(slow + " ms against " + normal, slow * 3 < normal * 2);

        press(RIGHT_SOFT);
        assertSame(canvas.pauseScreen, screen());
        assertTrue(timePassing(300) == 0);
        choose(canvas.resumeItem);
        // After resuming there is no current screen; only the race is drawn.
        assertNull(screen());
        assertTrue(timePassing(300) > 0);

        // Putting a Form on the MIDlet's Display hides the canvas the way an incoming call would,
        // and the pause menu must appear with the clock stopped.
        final Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("A call"));
        waitFor("the pause menu", 5000, new Condition() {
            public boolean met() {
                return screen() == canvas.pauseScreen;
            }
        });
        assertTrue(timePassing(300) == 0);
        display.setCurrent(canvas);
        // Resume is chosen only once shownAt turns positive, after the canvas is shown again.
        waitFor("the game shown again", 5000, new Condition() {
            public boolean met() {
                return canvas.shownAt > 0;
            }
        });
        choose(canvas.resumeItem);
        assertTrue(timePassing(300) > 0);

        press(RIGHT_SOFT);
        choose(canvas.quitRaceItem);
        press(RIGHT_SOFT);
        assertSame("No goes back to the pause menu", canvas.pauseScreen, screen());
        choose(canvas.quitRaceItem);
        // Yes ends the race: back to the main menu with no active view left.
        press(LEFT_SOFT);
        assertSame(canvas.mainScreen, screen());
        assertNull(GameCanvas.activeView);
    }
}
