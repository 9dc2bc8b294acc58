/*
 * Checks the menu screens by driving the running game with keys. Each test first goes back to the
 * main menu, because one game instance lives on across all tests in the JVM. Settings are read
 * back through loadProgress after the in-memory fields are cleared. Record stores are listed
 * through RMS, and the shop is tested on a fresh career's coins and the upgrades byte array.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

// Settings, help, credits, the high scores, clearing the stored data and the career's upgrade shop:
// the menus as the running game shows them.
public class MenuTest extends GameHarness {
    /**
     * mainMenu gets past the language prompt of a first start; setCurrentScreen then resets the
     * screen, whatever an earlier test left open.
     */
    @Before
    public void fromTheMainMenu() {
        mainMenu();
        canvas.setCurrentScreen(canvas.mainScreen, 0);
    }

    /**
     * Falls back to the string id at the item's own index, so a row whose index moves reads as its
     * current entry.
     */
    static String text(TextItem item) {
        return item.content instanceof String ? (String) item.content : GameCanvas.strings[item.stringIds[item.index]];
    }

    static TextItem item(int index) {
        return (TextItem) screen().items.elementAt(index);
    }

    @Test
    public void settingsAreChangedAndKeptInTheRecordStore() {
        choose(canvas.settingsItem);
        // The mask 7 keeps the three low bits, of which only 1 and 4 are set at first.
        assertEquals("low volume and vibration at first", 1 | 4, GMIDlet.audioFlags & 7);
        // RIGHT on each of the first three rows: the two audio options become 2 and 0, and the
        // language row swaps the string table, so strings[12] reads Deutsch.
        press(RIGHT, DOWN, RIGHT, DOWN, RIGHT);
        assertEquals(2, GMIDlet.getAudioOption(3));
        assertEquals(0, GMIDlet.getAudioOption(4));
        assertEquals("Deutsch", GameCanvas.strings[12]);
        press(RIGHT_SOFT);
        assertSame(canvas.mainScreen, screen());

        // Clearing the fields before loadProgress proves the values come back from the record
        // store, not from memory.
        GMIDlet.audioFlags = 0;
        GameCanvas.languageIndex = 0;
        canvas.loadProgress();
        assertEquals(2, GMIDlet.getAudioOption(3));
        assertEquals(0, GMIDlet.getAudioOption(4));
        assertEquals(1, GameCanvas.languageIndex);
        canvas.setCurrentScreen(canvas.mainScreen, 0);
        choose(canvas.settingsItem);
        // Two steps down reach the language row, and LEFT goes back to English for the tests that
        // follow.
        press(DOWN, DOWN, LEFT, RIGHT_SOFT);
        assertEquals("English", GameCanvas.strings[12]);
    }

    @Test
    public void helpIsPagedWithItsIcons() {
        choose(canvas.infoItem);
        // Flag 0x800 marks the paged help screen; the arrows show which page turns remain, with
        // none to the left on the first page and none to the right after three RIGHTs.
        assertTrue((screen().flags & 0x800) != 0);
        assertFalse(screen().leftArrow);
        assertTrue(screen().rightArrow);
        assertEquals("How to play", text(item(0)));
        press(RIGHT);
        assertTrue(screen().leftArrow);
        TextItem row = item(1);
        assertEquals(9, row.type);
        assertEquals(4, ((TextItem[]) row.content)[0].type);
        // The icons at images[14] form a strip fifteen times as high as it is wide, held only
        // while help is open.
        assertTrue(GMIDlet.images[14].getHeight() == 15 * GMIDlet.images[14].getWidth());
        press(RIGHT, RIGHT);
        assertFalse(screen().rightArrow);
        press(RIGHT_SOFT);
        assertSame(canvas.mainScreen, screen());
        assertNull("the icons are dropped with the help", GMIDlet.images[14]);
    }

    @Test
    public void creditsShowTheVersion() {
        choose(canvas.creditsItem);
        assertEquals("Version: 1.0.0", text(item(screen().items.size() - 1)));
    }

    @Test
    public void highScoresHaveNotesAndAreReset() {
        choose(canvas.playMenuItem);
        choose(canvas.scoresItem);
        // An empty table shows the placeholder line and has no default item to act on.
        assertEquals("No high scores yet", text(item(0)));
        assertNull(screen().defaultItem);

        // insertScore returns the rank given, 0 for the best, so 1200 lands below 5000.
        assertEquals(0, canvas.insertScore(5000));
        assertEquals(1, canvas.insertScore(1200));
        press(RIGHT_SOFT);
        choose(canvas.scoresItem);
        assertEquals(2, screen().items.size());
        // Each score row is a String pair whose second part is the score after a space.
        assertEquals(" 5000", ((String[]) item(0).content)[1]);
        // LEFT_SOFT asks whether to reset, with Yes as the default; a second LEFT_SOFT clears the
        // table, and a third goes back to the play menu.
        press(LEFT_SOFT);
        assertEquals("Yes", text(screen().defaultItem));
        press(LEFT_SOFT);
        assertEquals("No high scores yet", text(item(0)));
        press(LEFT_SOFT);
        assertSame(canvas.playMenuScreen, screen());
    }

    @Test
    public void hashFiveSevenClearsTheStoredSettings() throws Exception {
        choose(canvas.settingsItem);
        press(RIGHT_SOFT);
        // Leaving settings writes the store "op". Key codes 35, 53 and 55 are '#', '5' and '7',
        // which delete it. The check after '#', '5', '8' shows that sequence does not write it
        // back.
        assertTrue(stores().indexOf("op") >= 0);
        press(35, 53, 55);
        assertTrue(stores().indexOf("op") < 0);
        press(35, 53, 56);
        assertTrue(stores().indexOf("op") < 0);
    }

    /**
     * listRecordStores returns null when no store exists, hence the null check.
     */
    static String stores() {
        String[] names = RecordStore.listRecordStores();
        String all = "";
        for (int i = 0; names != null && i < names.length; i++) {
            all += names[i] + " ";
        }
        return all;
    }

    @Test
    public void careerShopBuysAndSellsUpgradesWithCoins() {
        choose(canvas.playMenuItem);
        choose(canvas.newGameItem);
        assertSame(canvas.carScreen, screen());
        press(LEFT_SOFT);
        assertSame(canvas.shopScreen, screen());
        // A new career starts with 600 coins, exactly the price of one step on the first row.
        assertEquals(600, Player2.coins);
        // Upgrades keep four bytes per car, so this car's first stat sits at carIndex * 4.
        int stat = GameCanvas.carIndex * 4;
        byte before = GameLoop.upgrades[stat];

        press(RIGHT);
        assertEquals(0, Player2.coins);
        assertEquals(before + 16, GameLoop.upgrades[stat]);
        press(RIGHT);
        assertEquals("no coins, no upgrade", before + 16, GameLoop.upgrades[stat]);
        // LEFT sells the step back for its full price; a second LEFT finds nothing to sell and
        // leaves the coins at 600.
        press(LEFT);
        assertEquals(600, Player2.coins);
        assertEquals(before, GameLoop.upgrades[stat]);
        press(LEFT);
        assertEquals("nothing bought, nothing sold", 600, Player2.coins);
        press(DOWN, RIGHT);
        // One bought step adds 16, so the check masks the high nibble of the second stat.
        assertEquals(16, GameLoop.upgrades[stat + 1] & 0xF0);
        press(RIGHT_SOFT);
        assertSame(canvas.mainScreen, screen());
    }
}
