/*
 * Exercises game classes directly inside the running emulator rather than by keys. Tracks are set
 * up through race(), which follows a race's own setup, and private fields are read by reflection.
 * The tests cover track data, collision and damage rules, pickups and boosts, the scene's entities
 * and drawing, Screen scrolling, item painting, the career bonus and text wrapping. They overwrite
 * shared statics such as GameLoop.instance, GameLoop.gameTime and GMIDlet.graphics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// The rules the races rest on, checked on the game's own classes inside the running phone: the
// tracks, collisions and damage, the scene's entities and its drawing, and the menu's text wrapping.
public class RulesTest extends GameHarness {
    /**
     * Reads a declared field, private ones included; passing null as owner reads a static field.
     */
    static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    // A track set up for a race as GameLoop.initGame does, with the car stats the menus hand on.
    static RacingTrack race(int level) {
        // Replaces GameLoop.instance and empties the shared scene, so each test starts from a
        // fresh loop and an empty scene.
        GameLoop.instance = new GameLoop(canvas);
        Scene.instance.reset();
        RacingTrack track = new RacingTrack();
        track.loadLevel(level);
        Player2.setup(0, 0, 0, 60, 80, 100, 80, 80);
        track.reset();
        return track;
    }

    @Test
    public void everyTrackLoadsWithItsObjectsAndFinish() throws Exception {
        for (int level = 0; level < GameCanvas.levelCount; level++) {
            RacingTrack track = new RacingTrack();
            track.loadLevel(level);
            // checkpointX is a 16.16 track position, so the shift gives the track point, which
            // must lie past point 1000 and more than 30 points before the end.
            int finish = (Integer) field(RacingTrack.class, track, "checkpointX") >> 16;
            assertTrue("finish of track " + level, finish > 1000 && finish < track.getTrackLength() - 30);
            byte[] types = (byte[]) field(RacingTrack.class, null, "objectTypes");
            String kinds = "";
            // Reads types until the first 0 that follows a 10, skipping index 0; each type is
            // wrapped in commas so that indexOf matches whole numbers, for example ",1," but not
            // inside ",21,".
            for (int i = 0; types[i] != 0 || i == 0 || types[i - 1] != 10; i++) {
                kinds += "," + types[i] + ",";
            }
            for (int kind : new int[] {0, 1, 2, 21, 24, 25, 10}) {
                assertTrue("object " + kind + " on track " + level, kinds.indexOf("," + kind + ",") >= 0);
            }
            // Every track needs at least one of the types 3, 4 or 5.
            assertTrue(kinds.indexOf(",3,") >= 0 || kinds.indexOf(",4,") >= 0 || kinds.indexOf(",5,") >= 0);
            assertTrue(Player2.coinsOnTrack > 20);
            // statScales[1] grows by one per level, 90 on track 0.
            assertEquals(90 + level, RacingTrack.statScales[1]);
        }
    }

    @Test
    public void onlyACrashDamagesAndAWreckEndsTheRace() {
        RacingTrack track = race(0);
        Player2 car = new Player2(track);
        car.init();
        Actor other = new Actor();
        // The other car sits one track point ahead of the player and runs slower, at 8.
        other.position = car.trackPos + 65536;
        other.setSpeed(8.0F);
        Event touch = new Event();
        touch.depth = 0.4F;

        // gameTime is pinned, so both crashes below fall at the same moment for the twice-a-second
        // limit.
        GameLoop.gameTime = 1000;
        car.speed = 9.0F;
        // At speed 9 the touch only brings the player down to the other car's 8 and pushes it 0.2
        // sideways.
        car.onCarCollision(other, touch);
        assertEquals("a touch slows", 0, Player2.damage);
        assertEquals(8.0F, car.speed, 0.01F);
        assertEquals("pushed away from the car's lane", 0.2F, car.sideOffset, 0.001F);

        // At speed 20 a crash costs 2 damage; the same crash again at the same gameTime adds
        // nothing.
        car.speed = 20.0F;
        car.onCarCollision(other, touch);
        assertEquals(2, Player2.damage);
        car.speed = 20.0F;
        car.onCarCollision(other, touch);
        assertEquals("at most twice a second", 2, Player2.damage);
        // With the other car behind, the collision leaves the player's 20 untouched.
        other.position = car.trackPos - 65536;
        car.speed = 20.0F;
        car.onCarCollision(other, touch);
        assertEquals("a car behind does not slow the player", 20.0F, car.speed, 0.01F);

        // The first type-5 obstacle takes damage from 2 to 22 and speed from 20 to 10; two more
        // leave damage at 60, the wreck that ends the race in fourth place with labels[0] shown.
        car.hitObstacle(5);
        assertEquals(22, Player2.damage);
        assertEquals(10.0F, car.speed, 0.01F);
        car.hitObstacle(5);
        car.hitObstacle(5);
        assertEquals(60, Player2.damage);
        assertEquals(4, Player2.finalPlace);
        assertEquals(GameCanvas.labels[0], GameLoop.instance.currentText);
    }

    @Test
    public void pickupsAndBoostsCount() {
        RacingTrack track = race(0);
        Player2 car = new Player2(track);
        car.init();
        int coins = Player2.coins;
        // The three kinds each count once, into stars, medals and coins taken, and add 20 coins
        // between them.
        car.collect(0);
        car.collect(1);
        car.collect(2);
        assertEquals(1, Player2.starCount);
        assertEquals(1, Player2.medalCount);
        assertEquals(1, Player2.coinsTaken);
        assertEquals(3, Player2.collectCount);
        assertEquals(coins + 20, Player2.coins);
        // An obstacle hit ends the run of pickups: the best run stays at 3, and the new run counts
        // only the one pickup after it.
        car.hitObstacle(3);
        car.collect(2);
        assertEquals("a hit ends the run", 1, Player2.streakCount);
        assertEquals(3, Player2.bestStreak);

        car.speed = 5.0F;
        // hitBoost lifts the speed from 5 straight to maxSpeed.
        car.hitBoost();
        assertEquals(car.maxSpeed, car.speed, 0.01F);
        // With key bits 8 held over a 0.1 s frame the speed passes maxSpeed; key bits 1 spend one
        // of three boosts, leaving 2.
        GameLoop.frameSeconds = 0.1F;
        GameLoop.instance.keys = 8;
        car.update();
        assertTrue("a boost lifts the top speed", car.speed > car.maxSpeed);
        assertEquals(3, Player2.boostCount);
        GameLoop.instance.keys = 1;
        car.update();
        assertEquals("fire spends a boost", 2, Player2.boostCount);
    }

    @Test
    public void sceneUpdatesItsEntitiesAndDebrisReturnsItsSprite() throws Exception {
        RacingTrack track = race(0);
        Scene scene = Scene.instance;
        Hit sprite = new Hit();
        sprite.setMode(1);
        sprite.renderable = new CarModel();
        DebrisEffect debris = new DebrisEffect(track);
        debris.sprite = sprite;
        debris.launch(Vector3.UNIT_Z);
        scene.addSprite(sprite);
        // Scene.time is the clock entities read. The debris is added at 100, and the update at 600
        // sets lastTime; by 1200 the debris has left the scene and freed its sprite.
        Scene.time = 100;
        scene.addEntity(debris);
        Scene.time = 600;
        scene.update();
        assertEquals(600, debris.lastTime);
        assertTrue("thrown upwards", sprite.position.z > 2.0F);
        assertTrue(sprite.inScene);
        Scene.time = 1200;
        scene.update();
        assertFalse(sprite.inScene);
        assertNull("handed back to the track's pool", sprite.renderable);

        // An Actor takes its startPos when added, and starting two track points behind the camera,
        // it is removed by the first update.
        Actor car = new Actor();
        Hit body = new Hit();
        car.track = track;
        car.sprite = body;
        car.startPos = track.cameraPos - 2 * 65536;
        scene.addSprite(body);
        scene.addEntity(car);
        assertEquals(car.startPos, car.position);
        scene.update();
        assertFalse("a car behind the camera leaves", body.inScene);
    }

    @Test
    public void sceneDrawsTheVisibleCarsThroughTheRenderer() {
        RacingTrack track = race(0);
        Scene scene = Scene.instance;
        scene.reset();
        Player2 car = new Player2(track);
        car.init();
        Hit hidden = new Hit();
        hidden.renderable = new CarModel();
        scene.addSprite(hidden);
        // A 176 by 220 image supplies the Graphics. Only the player's car is counted and the extra
        // Hit adds nothing: 5 quads, or 10 once the overlay is on.
        GMIDlet.graphics = Image.createImage(176, 220).getGraphics();
        scene.draw();
        assertEquals("the car's body, five quads", 5, Scene.graphics.primitives);
        car.sprite.hasOverlay = true;
        scene.draw();
        assertEquals("and its boost glow", 10, Scene.graphics.primitives);
        // After drawing, the renderer holds no target and Scene.current is still this scene.
        assertNull(Scene.graphics.target);
        assertSame(scene, Scene.current);
    }

    @Test
    public void selectingARowScrollsByThatRowsOwnHeight() throws Exception {
        // A 60-high view holds two one-line rows and a six-line row; the first DOWN keeps scroll
        // at 0, while the second must scroll to bring the tall row in.
        Screen s = new Screen(176, 220, 0, 0);
        s.viewHeight = 60;
        s.addItem(new TextItem(0, -1, "a"));
        s.addItem(new TextItem(0, -1, "b"));
        s.addItem(new TextItem(8, -1, new String[] {"c", "d", "e", "f", "g", "h"}));
        s.layout();
        s.handleKey(DOWN);
        canvas.serviceRepaints();
        assertEquals("the second row is in view", 0, field(Screen.class, s, "scroll"));
        s.handleKey(DOWN);
        canvas.serviceRepaints();
        assertTrue((Integer) field(Screen.class, s, "scroll") > 0);
    }

    /**
     * True when any pixel is not black, ignoring alpha.
     */
    static boolean lit(Image image) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) != 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void itemsPaintWhatTheyHoldAndPutTheOriginBack() {
        Image image = Image.createImage(176, 40);
        Graphics g = image.getGraphics();
        GMIDlet.graphics = g;
        // A labelled item with an icon must leave the Graphics origin where it found it.
        TextItem labelled = new TextItem(0, -1, new TextItem(1, -1, "a"));
        labelled.iconIndex = 18;
        labelled.paint(g, Graphics.TOP | Graphics.LEFT);
        assertEquals(0, g.getTranslateY());

        // Type 4 pairs text with image 13, and its height is transitionType plus that image's
        // height.
        TextItem pair = new TextItem(4, -1, new Object[] {"ab", new byte[] {13, 20}});
        assertEquals(GameCanvas.transitionType + GMIDlet.getImageHeight(13), pair.getHeight());
        // The image is cleared to black before each paint, so lit() sees only the new drawing.
        g.setColor(0);
        g.fillRect(0, 0, 176, 40);
        pair.paint(g, Graphics.TOP | Graphics.LEFT);
        assertTrue("the text beside the image", lit(image));

        g.fillRect(0, 0, 176, 40);
        // A type-8 item with null content draws its lines from the string ids.
        new TextItem(8, new int[] {12, 12}, null).paint(g, Graphics.TOP | Graphics.LEFT);
        assertTrue("lines from string ids", lit(image));
    }

    @Test
    public void careerSummaryAddsThePerfectBonusToTheScore() {
        // From 3000 position bonus, no pickup bonus, one star and a best run of 2, the summary
        // gives a perfect bonus of 6000 and a score of 3000 + 100 + 6000 = 9100; newGameMode is
        // turned off again for the other tests.
        GameCanvas.newGameMode = true;
        GameCanvas.careerScore = 0;
        GameLoop.positionBonus = 3000;
        GameLoop.pickupBonus = 0;
        Player2.starCount = 1;
        Player2.medalCount = Player2.perfectRuns = 0;
        Player2.streakCount = Player2.bestStreak = 2;
        canvas.buildStatsScreen(new Screen(176, 220, -1, -1));
        GameCanvas.newGameMode = false;
        assertEquals(6000, GameLoop.perfectBonus);
        assertEquals(3000 + 100 + 6000, GameCanvas.careerScore);
    }

    @Test
    public void textIsWrappedAtSpacesToTheWidth() {
        // The width fits "aaaa aaaa" exactly in font 2, so the third word starts a new line, and
        // the 14-letter word, too wide for any line, stands on its own.
        int width = GMIDlet.stringWidth(2, "aaaa aaaa");
        String[] lines = Screen.wrapText("aaaa aaaa aaaa aaaaaaaaaaaaaa b", width, 2);
        assertEquals(4, lines.length);
        assertEquals("aaaa aaaa", lines[0]);
        assertEquals("aaaa", lines[1]);
        assertEquals("a word longer than the line stands alone", "aaaaaaaaaaaaaa", lines[2]);
        assertEquals("b", lines[3]);
    }
}
