/*
 * Drives a new career through the running game by keys: the shop before the first race, one race
 * driven to a top-three finish, the unlock and points screens, the results menu, the shop of the
 * next track, and a saved slot loaded back from the play menu. It also checks the autosave written
 * once the next race starts. Each press calls keyPressed and keyReleased directly, so the
 * assertions after it read the screen and static fields as the key left them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// A career race from the shop to its standings, the unlocked track, the autosave and a
// saved slot that is loaded again into the shop of the next track.
public class CareerTest extends GameHarness {
    /**
     * Returns the shown string: a plain String as it is, the second line of a String pair, or else
     * the string table entry of the first string id.
     */
    static String text(TextItem item) {
        if (item.content instanceof String) {
            return (String) item.content;
        }
        return item.content instanceof String[] ? ((String[]) item.content)[1] : GameCanvas.strings[item.stringIds[0]];
    }

    @Test
    public void careerRaceLeadsToStandingsUnlockAndSaves() throws Exception {
        mainMenu();
        choose(canvas.playMenuItem);
        choose(canvas.newGameItem);
        canvas.maxLevelReached = 0; // a profile with only the first track open
        press(LEFT_SOFT);
        assertSame(canvas.shopScreen, screen());
        // DOWN then RIGHT buys one upgrade step on the second row, which uses up the starting
        // coins before the race.
        press(DOWN, RIGHT);
        assertEquals(0, Player2.coins);
        press(LEFT_SOFT);

        waitForRace();
        assertEquals(0, RacingTrack.currentLevel);
        assertTrue(GameCanvas.newGameMode);
        drive();
        // The unlock and points checks below hold only for a top-three place.
        assertTrue("finished " + Player2.finalPlace, Player2.finalPlace < 4);

        // Finishing the first track opens the next one, so maxLevelReached goes from 0 to 1, and
        // the second row names the newly opened track.
        assertEquals(1, canvas.maxLevelReached);
        assertEquals(GameCanvas.strings[41], text((TextItem) screen().items.elementAt(0)));
        assertEquals(GameCanvas.levelDescs[2], text((TextItem) screen().items.elementAt(1)));
        assertTrue("the new track's picture", GameCanvas.showLevelSprite);
        press(LEFT_SOFT);
        assertFalse(GameCanvas.showLevelSprite);
        assertEquals(GameCanvas.strings[39], text((TextItem) screen().items.elementAt(0)));
        // The four standings values always sum to 17 whatever place the player took, so the
        // player's own share in slot 0 is checked separately below.
        int total = 0;
        for (int i = 0; i < 4; i++) {
            total += GameCanvas.statValues[i];
        }
        assertEquals("10, 5, 2 and 0 points handed out", 17, total);
        // finalPlace counts from 1, so place 1 reads placePoints[0].
        assertEquals(GameLoop.placePoints[Player2.finalPlace - 1], GameCanvas.statValues[0]);

        press(LEFT_SOFT);
        Screen results = screen();
        // The shop link is the default; RIGHT_SOFT brings up the strings[20] prompt, and FIRE
        // there returns to the very same results screen object.
        assertSame(canvas.shopItem, results.defaultItem);
        press(RIGHT_SOFT);
        assertEquals(GameCanvas.strings[20], text((TextItem) screen().items.elementAt(0)));
        press(FIRE);
        assertSame(results, screen());

        press(LEFT_SOFT);
        assertSame(canvas.shopScreen, screen());
        // The shop now stands at the next track, index 1, with saving as its default action.
        assertEquals(1, GameCanvas.levelIndex);
        assertSame(canvas.saveItem, screen().defaultItem);
        press(RIGHT_SOFT);
        assertSame(canvas.mainScreen, screen());

        // levelIndex is put back to 0 so that loading the slot has to restore 1 by itself.
        GameCanvas.levelIndex = 0;
        choose(canvas.playMenuItem);
        // Three steps down in the play menu reach the load list; its one slot holds the track
        // description and a line starting with strings[32] and ": ".
        press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(1, screen().items.size());
        String[] slot = (String[]) ((TextItem) screen().items.elementAt(0)).content;
        assertEquals(GameCanvas.levelDescs[2], slot[0]);
        assertTrue(slot[1].startsWith(GameCanvas.strings[32] + ": "));
        press(FIRE);
        assertSame(canvas.shopScreen, screen());
        assertEquals(1, GameCanvas.levelIndex);

        // Starting the race writes an autosave, so after quitting the list holds two slots: the
        // autosave first and the saved slot second.
        press(LEFT_SOFT);
        waitForRace();
        assertEquals(1, RacingTrack.currentLevel);
        press(RIGHT_SOFT);
        choose(canvas.quitRaceItem);
        press(LEFT_SOFT);
        choose(canvas.playMenuItem);
        press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(2, screen().items.size());
        slot = (String[]) ((TextItem) screen().items.elementAt(0)).content;
        assertEquals("the autosave of the race", GameCanvas.strings[53], slot[0]);
        assertEquals(GameCanvas.levelDescs[2], slot[1]);
    }
}
