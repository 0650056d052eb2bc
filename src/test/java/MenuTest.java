/*
 * Plays the game through the emulator's keypad, as Phone drives it, and checks the menu's scene
 * changes, cursor, music switch, help pages and exit by reading the game's fields by name. Only
 * the intro test asks for a fresh start; the others reuse whatever game is running and reopen the
 * menu first, so they do not depend on each other's order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    @Test
    public void startShowsTheBlinkingIntroAndAnyKeyOpensTheMenu() throws Exception {
        // A fresh start makes the intro scene 0 the first one seen, whatever an earlier test left
        // behind.
        Phone.start(true);
        assertEquals(0, Phone.get(Phone.manager, "scene"));
        Set<Boolean> shown = new HashSet<>();
        // Thirty samples about 30 ms apart span roughly a second, long enough to see frameCounter
        // both below 4 and not, which is the blink.
        for (int i = 0; i < 30; i++) {
            shown.add(Phone.number(Phone.manager, "frameCounter") < 4);
            Thread.sleep(30);
        }
        assertEquals(2, shown.size());
        // 35 is the hash key; the test name says any key leaves the intro.
        Phone.press(35);
        Phone.waitForScene(1);
    }

    @Test
    public void upDownTwoAndEightMoveTheCursorRoundTheFiveEntries() throws Exception {
        Phone.toMenu();
        // Pairs of key and expected index. From 0, up wraps to 4, '8' wraps 4 back to 0, down
        // gives 1 and '2' returns to 0.
        int[][] steps = {{-1, 4}, {56, 0}, {-2, 1}, {50, 0}};
        for (int[] step : steps) {
            Phone.press(step[0]);
            assertEquals(step[1], Phone.get(Phone.manager, "menuIndex"));
        }
    }

    @Test
    public void theFourthEntryTurnsTheMusicOffAndOn() throws Exception {
        Class<?> music = Phone.type("MusicTrack");
        Phone.menu(3);
        // menu(3) already selected the entry once, which left the volume at 0; a second select
        // brings it back to 255 without leaving scene 1.
        assertEquals(0, Phone.get(music, "musicVolume"));
        Phone.press(-5);
        assertEquals(255, Phone.get(music, "musicVolume"));
        assertEquals(1, Phone.get(Phone.manager, "scene"));
    }

    @Test
    public void theThirdEntryShowsTheHelpPagesWhichTurnAndGoBack() throws Exception {
        Phone.menu(2);
        Phone.waitForScene(4);
        // With two pages, down goes 0 to 1 and wraps 1 to 0, and up wraps 0 to 1, as wrapIncrement
        // and wrapDecrement do in renderSelect.
        assertEquals(2, Phone.get(Phone.canvas, "pages"));
        assertEquals(0, Phone.get(Phone.canvas, "cursor"));
        Phone.press(-2);
        assertEquals(1, Phone.get(Phone.canvas, "cursor"));
        Phone.press(-2);
        assertEquals(0, Phone.get(Phone.canvas, "cursor"));
        Phone.press(-1);
        assertEquals(1, Phone.get(Phone.canvas, "cursor"));
        Phone.press(-7);
        Phone.waitForScene(1);
    }

    @Test
    public void theSecondEntryShowsTheHighScoresAndGoesBack() throws Exception {
        Phone.menu(1);
        Phone.waitForScene(5);
        Phone.press(-5);
        Phone.waitForScene(1);
    }

    @Test
    public void theFifthEntryEndsTheMidlet() throws Exception {
        Phone.menu(4);
        // The context goes null once exitGame has called notifyDestroyed.
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(Phone.midlet) == null);
    }
}
