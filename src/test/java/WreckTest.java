/*
 * Starts a quick race from the main menu, drives it out, and checks the wreck's results: last
 * place, damage taken, and a time screen with no standings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Obstacles damage the car, and a wrecked car ends the race in last place.
public class WreckTest extends GameHarness {
    @Test
    public void hittingEveryObstacleWrecksTheCar() throws Exception {
        mainMenu();
        choose(canvas.playMenuItem);
        choose(canvas.quickRaceItem);
        waitForRace();
        drive(4, 0.0F);
        assertEquals(GameCanvas.labels[0], GameLoop.instance.currentText);
        assertEquals(4, Player2.finalPlace);
        assertTrue(Player2.damage > 0);
        assertEquals("the time screen without standings", GameCanvas.strings[32], ((TextItem) screen().items.elementAt(0)).content);
        assertSame(canvas.backLink, screen().defaultItem);
        // Backing out of the time screen retries the race rather than returning to a menu.
        assertSame(canvas.retryItem, screen().backItem);
    }
}
