/*
 * Tests that run the real game through Phone and check it by its fields, read and set by name. A
 * test starts at the main menu, waits for scene numbers, and polls fields until they change, for
 * up to 20 s each. Most tests call quietGame first, then place actors or set fields inside
 * between, so each change lands between two frames. Positions are fixed point with 10 fraction
 * bits, so pixel values are shifted by 10.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class PlayTest {
    @Test
    public void theFirstEntryStartsAGameThatAnswersTheKeysAndPauses() throws Exception {
        Phone.menu(0);
        // The level fields are checked in scene 17, which comes before play scene 16.
        Phone.waitForScene(17);
        assertEquals(1, Phone.get(Phone.game, "world"));
        assertEquals(1, Phone.get(Phone.game, "level"));
        assertEquals(0, Phone.get(Phone.game, "score"));
        Phone.waitForScene(16);
        Phone.waitFor(() -> Phone.get(Phone.game, "mode").equals(0));
        int y = Phone.number(Phone.game, "playerY");
        // hold sends only the press, so the canvas keeps -2 in lastKey until release. The wait
        // asks for 8 px of movement, which is 8 * 1024 units.
        Phone.hold(-2);
        Phone.waitFor(() -> Phone.number(Phone.game, "playerY") >= y + 8 * 1024);
        Phone.release(-2);
        // -6 goes from play to scene 6, -5 returns to play, and -7 leaves scene 6 for the main
        // menu, scene 1.
        Phone.press(-6);
        Phone.waitForScene(6);
        Phone.press(-5);
        Phone.waitForScene(16);
        Phone.press(-6);
        Phone.waitForScene(6);
        Phone.press(-7);
        Phone.waitForScene(1);
    }

    @Test
    public void theScriptBankLoadsWholeFromAStreamThatHandsOverOneByteAtATime() throws Exception {
        // The assertions show the last four bytes split into two opcode bytes and two argument
        // bytes.
        byte[] bank = {0, 0, 0, 0, 0, 2, 7, 8, 9, 10};
        Actor.loadScripts(new DataInputStream(new ByteArrayInputStream(bank) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Each read returns at most one byte, so the loader must keep reading until its
                // arrays are full.
                return super.read(b, off, Math.min(len, 1));
            }
        }));
        assertArrayEquals(new byte[] {7, 8}, (byte[]) Phone.get(Actor.class, "opcodes"));
        assertArrayEquals(new byte[] {9, 10}, (byte[]) Phone.get(Actor.class, "opArgs"));
    }

    @Test
    public void enemiesEnterAsTheirEventsComeDueMoveAndShootAtTheShip() throws Exception {
        Phone.menu(0);
        Phone.waitForScene(16);
        Object[] enemies = (Object[]) Phone.get(Phone.game, "enemies");
        // A type of 0 or more marks a live slot. Slot 0 fills from event 0, as spawnEvent shows.
        Phone.waitFor(() -> Phone.number(enemies[0], "type") >= 0);
        assertEquals(0, Phone.get(enemies[0], "spawnEvent"));
        int x = Phone.number(enemies[0], "posX");
        // A falling posX shows the enemy moving left.
        Phone.waitFor(() -> Phone.number(enemies[0], "posX") < x);
        // The first enemy of level 1 shoots; its shot flies at the ship.
        Phone.waitFor(() -> Phone.count("enemies", 3) > 0);
    }

    @Test
    public void shotsWearDownAnEnemyAndItsKillExplodesForPoints() throws Exception {
        Phone.quietGame();
        int y = Phone.number(Phone.game, "playerY") >> 10;
        // The enemy sits on the ship's row at speed 0, so the ship's shots hit it. Script 26 turns
        // to script 31 once it is hit but not killed.
        Object enemy = Phone.spawn(17, 26, 150, y, 0, 0);
        Phone.waitFor(() -> Phone.get(enemy, "scriptIndex").equals(31));
        assertTrue(Phone.number(enemy, "hitPoints") < 10);
        // On the kill the slot becomes type 1, and score rises by 3000 from 0. The slot reads -1
        // once it is free again.
        Phone.waitFor(() -> Phone.get(enemy, "type").equals(1));
        assertEquals(3000, Phone.get(Phone.game, "score"));
        Phone.waitFor(() -> Phone.get(enemy, "type").equals(-1));
    }

    @Test
    public void hitsThatDoNotKillStartEachTypesReaction() throws Exception {
        Phone.quietGame();
        Object[] shots = (Object[]) Phone.get(Phone.game, "shots");
        // Each row holds an enemy type, its script, the scriptIndex after a hit (-1 skips that
        // check) and the expected frameOffset.
        int[][] reactions = {{17, 26, 31, 0}, {20, 37, 40, 0}, {21, 41, -1, 2}, {22, 45, -1, 1}};
        for (int[] r : reactions) {
            Phone.between(() -> {
                Object enemy = ((Object[]) Phone.get(Phone.game, "enemies"))[0];
                // The level event that starts this enemy, for the scripts that read it.
                byte[] params = (byte[]) Phone.get(Phone.game, "eventParam");
                int event = 0;
                // The search needs some event whose parameter equals the script number. Without
                // one the index runs past the array.
                while (params[event] != r[1]) {
                    event++;
                }
                Phone.call(enemy, "init", r[0], event, r[1], 170 << 10, 10 << 10, 4, 0, 0);
                // A damage of 1 leaves these enemies alive after the hit.
                Phone.set(shots[63], "damage", (byte) 1);
                Phone.call(Phone.game, "onShotHit", enemy, shots[63]);
                if (r[2] >= 0) {
                    assertEquals(r[2], Phone.get(enemy, "scriptIndex"));
                }
                assertEquals(r[3], Phone.number(enemy, "frameOffset"));
                assertEquals(r[0], Phone.get(enemy, "type"));
                // Freeing slot 0 lets the next row reuse it.
                Phone.call(enemy, "clearAction");
            });
        }
    }

    @Test
    public void everyTwentyThousandPointsBringsALifeUpToNine() throws Exception {
        Phone.quietGame();
        Phone.between(() -> {
            // 19900 + 100 crosses 20000, and lives reads 3. Adding 19900 more gives 39900, which
            // stays below 40000, so lives is unchanged. The last 100 reaches 40000, but lives
            // stays at 9.
            Phone.set(Phone.game, "score", 19900);
            Phone.call(Phone.game, "addScore", 100);
            assertEquals(3, Phone.get(Phone.game, "lives"));
            Phone.call(Phone.game, "addScore", 19900);
            assertEquals(3, Phone.get(Phone.game, "lives"));
            Phone.set(Phone.game, "lives", 9);
            Phone.call(Phone.game, "addScore", 100);
            assertEquals(9, Phone.get(Phone.game, "lives"));
        });
    }

    @Test
    public void hashAndStarSwitchFormationsAndZeroFiresTheBomb() throws Exception {
        Phone.quietGame();
        // Key 35 is '#', 42 is '*' and 48 is '0'. From formation 1, two '*' presses give 5.
        Phone.press(35);
        assertEquals(1, Phone.get(Phone.game, "formation"));
        Phone.press(42);
        Phone.press(42);
        assertEquals(5, Phone.get(Phone.game, "formation"));
        // With energy set to 400, the '0' press fires eight type-8 shots and drains energy below
        // 10.
        Phone.between(() -> Phone.set(Phone.game, "energy", 400));
        Phone.press(48);
        Phone.between(() -> {
            assertEquals(8, Phone.count("shots", 8));
            assertTrue(Phone.number(Phone.game, "energy") < 10);
        });
        // A second press with the bar not full fires nothing.
        Phone.press(48);
        // This assertion only checks that no more than eight type-8 shots exist after the second
        // press.
        assertTrue(Phone.count("shots", 8) <= 8);
    }

    @Test
    public void theEnergyBarRefillsFasterTheMoreOptionsThereAre() throws Exception {
        Phone.quietGame();
        for (int options : new int[] {0, 8}) {
            // (1 << options) - 1 sets the low options bits: 0 for none, 255 for eight.
            Phone.between(() -> Phone.set(Phone.game, "activeMask", (1 << options) - 1));
            Thread.sleep(300);
            int[] start = new int[1];
            // Energy and timer are zeroed in the same step, so they count from the same frame.
            // Energy must then equal (options + 1) per tick; for example, eight options over 5
            // ticks give 45.
            Phone.between(() -> {
                Phone.set(Phone.game, "energy", 0);
                Phone.set(Phone.game, "eventTimer", 0);
            });
            Thread.sleep(400);
            Phone.between(() -> {
                int ticks = Phone.number(Phone.game, "eventTimer");
                assertTrue(ticks > 0);
                assertEquals((options + 1) * ticks, Phone.get(Phone.game, "energy"));
            });
        }
    }

    @Test
    public void pickupsGiveAnOption5000PointsOr500Points() throws Exception {
        Phone.quietGame();
        int x = Phone.number(Phone.game, "playerX") >> 10;
        int y = Phone.number(Phone.game, "playerY") >> 10;
        // Each pickup is placed on the ship's own pixel, so it is collected at once. Type 15 with
        // script 5 sets the first option bit and frees its slot.
        Object option = Phone.spawn(15, 5, x, y, 0, 0);
        Phone.waitFor(() -> Phone.get(Phone.game, "activeMask").equals(1));
        assertEquals(-1, Phone.get(option, "type"));
        int[][] points = {{12, 5000}, {9, 500}};
        for (int[] p : points) {
            int before = Phone.number(Phone.game, "score");
            // Type 16 with script 12 gives 5000 points, and with script 9 gives 500.
            Object pickup = Phone.spawn(16, p[0], x, y, 0, 0);
            Phone.waitFor(() -> Phone.number(pickup, "type") < 0);
            assertEquals(before + p[1], Phone.get(Phone.game, "score"));
        }
    }

    @Test
    public void aShotThatTouchesTheShipCostsALifeAndTheLastEndsTheGameWithItsScoreSaved() throws Exception {
        Phone.quietGame();
        // The score comes from the clock and lies between 100000000 and 199999999, so a saved row
        // from an earlier run is unlikely to match.
        int score = (int) (System.currentTimeMillis() % 100000000) + 100000000;
        Phone.between(() -> {
            Phone.set(Phone.game, "activeMask", 3);
            Phone.set(Phone.game, "lives", 1);
            Phone.set(Phone.game, "score", score);
        });
        int x = Phone.number(Phone.game, "playerX") >> 10;
        int y = Phone.number(Phone.game, "playerY") >> 10;
        // The shot starts 6 px right of the ship at angle 180. The hit sets mode 3, leaves two
        // type-11 enemies and clears the options.
        Phone.spawn(3, 4, x + 6, y, 180, 5);
        Phone.waitFor(() -> Phone.get(Phone.game, "mode").equals(3));
        assertEquals(2, Phone.count("enemies", 11));
        assertEquals(0, Phone.get(Phone.game, "activeMask"));
        // Mode 1 follows with the last life gone, and mode 0 resumes play for the second hit.
        Phone.waitFor(() -> Phone.get(Phone.game, "mode").equals(1));
        assertEquals(0, Phone.get(Phone.game, "lives"));
        Phone.waitFor(() -> Phone.get(Phone.game, "mode").equals(0));
        x = Phone.number(Phone.game, "playerX") >> 10;
        Phone.spawn(3, 4, x + 6, y, 180, 5);
        // With no lives left, the hit leads to scene 19. From there -5 opens scene 5, where
        // highlightIndex gives the row of the new score.
        Phone.waitForScene(19);
        Phone.press(-5);
        Phone.waitForScene(5);
        int row = Phone.number(Phone.manager, "highlightIndex");
        Object saved = Phone.get(Phone.manager, "saveData");
        assertEquals(score, Phone.call(saved, "readField", 1074135052, row));
        // Phone starts the emulator with "--rms file", so the score read after the restart comes
        // from the stored record.
        Phone.start(true);
        saved = Phone.get(Phone.manager, "saveData");
        assertEquals(score, Phone.call(saved, "readField", 1074135052, row));
    }

    @Test
    public void theEndMarkerOnAClearScreenBringsTheNextLevelAndWorldTwoAfterThree() throws Exception {
        Phone.quietGame();
        // Placed at speed 0, this enemy stays on screen. While it lives, the due end marker only
        // sets levelComplete and play stays in scene 16.
        Object blocker = Phone.spawn(17, 26, 170, 10, 0, 0);
        endLevel();
        Thread.sleep(500);
        assertEquals(16, Phone.get(Phone.manager, "scene"));
        assertEquals(true, Phone.get(Phone.game, "levelComplete"));
        Phone.between(() -> Phone.call(blocker, "clearAction"));
        Phone.waitForScene(21);
        Phone.waitFor(() -> Phone.get(Phone.game, "level").equals(2));
        Phone.waitForScene(17);
        Phone.waitForScene(16);
        // Ending level 3 leads to world 2, level 1.
        Phone.between(() -> Phone.set(Phone.game, "level", 3));
        endLevel();
        Phone.waitForScene(21);
        Phone.waitForScene(17);
        assertEquals(2, Phone.get(Phone.game, "world"));
        assertEquals(1, Phone.get(Phone.game, "level"));
    }

    /**
     * Brings the loaded level's end marker due now.
     */
    private static void endLevel() throws Exception {
        // Searches back from the last event for one of type 2. It sets eventIndex and entryIndex
        // to their last places and sets eventTimer to that event's time, so the marker is due on
        // the next frame. The loop needs such an event to exist.
        Phone.between(() -> {
            byte[] types = (byte[]) Phone.get(Phone.game, "eventType");
            int end = types.length - 1;
            while (types[end] != 2) {
                end--;
            }
            Phone.set(Phone.game, "eventIndex", end);
            Phone.set(Phone.game, "entryIndex", Phone.number(Phone.game, "entryCount") - 1);
            Phone.set(Phone.game, "eventTimer", (int) ((short[]) Phone.get(Phone.game, "eventTime"))[end]);
        });
    }
}
