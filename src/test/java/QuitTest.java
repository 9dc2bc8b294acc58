import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Quit in the main menu ends the MIDlet.
public class QuitTest extends GameHarness {
    @Test
    public void quitEndsTheGame() {
        mainMenu();
        choose(canvas.quitItem);
        // Quitting ends the game, so the current MIDlet is no longer GMIDlet.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GMIDlet);
    }
}
