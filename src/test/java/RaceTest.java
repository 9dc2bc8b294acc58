/*
 * Plays one single race through the key-driven menus: car 1 in colour 1, the track picker's
 * wrap-around and lock, then track 2 driven to the end. It then checks the bonus sums on the
 * results and the retry that reloads the same track.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// A single race from the car and colour picker and the track picker, played to the
// finish, its results and a retry.
public class RaceTest extends GameHarness {
    @Test
    public void singleRaceIsPlayedToItsResultsAndRetried() throws Exception {
        mainMenu();
        choose(canvas.playMenuItem);
        choose(canvas.playItem);
        assertSame(canvas.carScreen, screen());
        // RIGHT picks the next car and DOWN the next colour.
        press(RIGHT, DOWN);
        assertEquals(1, GameCanvas.carIndex);
        assertEquals(1, GameLoop.colourIndex);

        press(LEFT_SOFT);
        assertSame(canvas.trackScreen, screen());
        // LEFT from track 0 wraps to the last track, 9, which is locked, so LEFT_SOFT stays in the
        // picker; three RIGHTs then go 9 to 0, 0 to 1 and 1 to 2.
        press(LEFT);
        assertEquals(9, GameCanvas.levelIndex);
        assertEquals("Locked", GameCanvas.strings[37]);
        press(LEFT_SOFT);
        assertSame("a locked track does not start", canvas.trackScreen, screen());
        press(RIGHT, RIGHT, RIGHT);
        assertEquals(2, GameCanvas.levelIndex);
        press(LEFT_SOFT);

        waitForRace();
        assertEquals(2, RacingTrack.currentLevel);
        assertEquals(1, Player2.carIndex);
        assertEquals(1, Player2.carColor);
        // The player starts in fourth place.
        assertEquals(4, Player2.place);
        drive();

        assertTrue("speed " + Player2.speedReading + " place " + Player2.finalPlace + " damage " + Player2.damage + " text " + GameLoop.instance.currentText, Player2.speedReading == 0);
        assertTrue(Player2.collectCount > 0 && Player2.coinsTaken > 0);
        // The position bonus is 3000 per place point. The pickup bonus is the share of coins
        // taken, scaled to 15000 and cut to whole hundreds; for example, 7 of 40 coins gives
        // 105000 / 40 = 2625, which becomes 2600.
        assertEquals(GameLoop.placePoints[Player2.finalPlace - 1] * 3000, GameLoop.positionBonus);
        assertEquals(Player2.coinsTaken * 15000 / Player2.coinsOnTrack / 100 * 100, GameLoop.pickupBonus);
        assertSame(canvas.backLink, screen().defaultItem);
        assertEquals("Retry", GameCanvas.strings[screen().backItem.stringIds[0]]);

        Thread.sleep(1000);
        press(RIGHT_SOFT);
        waitForRace();
        assertEquals(2, RacingTrack.currentLevel);
        // The retry goes straight into the race with no menu screen up.
        assertNull(canvas.currentScreen);
    }
}
