import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The end of a career: its last track leads to the final trophy screen, turns the coins left into
// score and puts the career's score in the high-score table.
public class FinalTest extends GameHarness {
    @Test
    public void lastCareerRaceGivesTheTrophyAndAHighScore() throws Exception {
        mainMenu();
        choose(canvas.playMenuItem);
        choose(canvas.newGameItem);
        // The last of the ten tracks.
        GameCanvas.levelIndex = 9; // a career at its last track
        press(LEFT_SOFT);
        press(DOWN, RIGHT);
        press(LEFT_SOFT);
        waitForRace();
        assertEquals(9, RacingTrack.currentLevel);
        drive();
        assertTrue("finished " + Player2.finalPlace, Player2.finalPlace < 4);

        assertTrue(GameLoop.playerStanding < 4);
        assertTrue(GameLoop.championshipWon);
        // The labels from 13 on go by standing: first place shows labels[13].
        String message = GameCanvas.labels[13 + GameLoop.playerStanding - 1];
        boolean shown = false;
        for (int i = 0; i < screen().items.size(); i++) {
            Object line = ((TextItem) screen().items.elementAt(i)).content;
            // The message may be wrapped over several rows, so a row only has to be its start.
            shown |= line instanceof String && message.startsWith((String) line);
        }
        assertTrue(message, shown);
        // On to the trophy screen, which has flag 0x20.
        press(LEFT_SOFT, LEFT_SOFT);
        assertTrue((screen().flags & 0x20) != 0);
        assertEquals("the coins are turned into score", 0, Player2.coins);
        assertSame(canvas.backLink, screen().defaultItem);

        press(LEFT_SOFT);
        choose(canvas.playMenuItem);
        choose(canvas.scoresItem);
        assertEquals(1, screen().items.size());
        assertEquals(" " + GameCanvas.careerScore, ((String[]) ((TextItem) screen().items.elementAt(0)).content)[1]);
    }
}
