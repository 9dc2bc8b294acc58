/*
 * Drives a first start by key presses, checking the language choice and then the main menu and
 * loaded resources on the harness's shared canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The start: splash, loading, the language choice on a first start, then the main menu.
public class StartTest extends GameHarness {
    @Test
    public void firstStartAsksForTheLanguageThenShowsTheMainMenu() {
        // Before any key press, a first start shows some screen other than the main menu.
        assertNotSame(canvas.mainScreen, screen());
        assertEquals(2, GameCanvas.languageCount);
        press(RIGHT);
        assertEquals("Deutsch", GameCanvas.strings[12]);
        // LEFT undoes the RIGHT, leaving English chosen before confirming.
        press(LEFT);
        assertEquals("English", GameCanvas.strings[12]);
        press(RIGHT_SOFT);
        assertSame(canvas.mainScreen, screen());
        assertEquals(5, canvas.mainScreen.items.size());
        assertTrue(GMIDlet.images[8] != null && GMIDlet.getLineHeight(2) > 0);
        assertEquals(10, GameCanvas.levelCount);
    }
}
