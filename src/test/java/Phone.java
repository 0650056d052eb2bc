import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as MicroEmulator runs it for a player: the MIDlet in the emulator's own class loader,
 * its own frame thread, keys through the emulator's display. The game's classes belong to that
 * loader, so the tests read their state by name.
 */
final class Phone {
    static final int NO_KEY = 268435455;
    static MIDlet midlet;
    static Object canvas;
    static Object manager;
    static Object game;

    /**
     * Starts the game unless it is running; fresh ends a running game first.
     */
    static void start(boolean fresh) throws Exception {
        if (midlet != null && MIDletBridge.getMIDletContext(midlet) != null) {
            if (!fresh) {
                return;
            }
            call(canvas, "exitGame");
            waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
        }
        Headless.main(new String[] {"--rms", "file", "GameMidlet"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = Display.getDisplay(midlet).getCurrent();
        manager = get(canvas, "manager");
        game = get(manager, "game");
    }

    /**
     * Opens the main menu, with its cursor on the first entry.
     */
    static void toMenu() throws Exception {
        start(false);
        set(manager, "nextScene", 1);
        waitForScene(1);
    }

    /**
     * Opens the main menu and selects the entry at index with the down key.
     */
    static void menu(int index) throws Exception {
        toMenu();
        for (int i = 0; i < index; i++) {
            press(-2);
        }
        press(-5);
    }

    /**
     * A press and release, as the emulator's keypad sends them; returns once a frame has used it.
     */
    static void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
        boolean[] delivered = new boolean[1];
        Display.getDisplay(midlet).callSerially(() -> delivered[0] = true);
        waitFor(() -> delivered[0] && get(manager, "keyCode").equals(NO_KEY));
    }

    static void hold(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
    }

    interface Action {
        void run() throws Exception;
    }

    /**
     * Runs action on the thread that paints, between two frames.
     */
    static void between(Action action) throws Exception {
        Throwable[] failure = new Throwable[1];
        boolean[] done = new boolean[1];
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                action.run();
            } catch (Throwable e) {
                failure[0] = e;
            }
            done[0] = true;
        });
        waitFor(() -> done[0]);
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /**
     * Starts a game and, once the ship flies, empties the level of enemies and of events to come.
     */
    static void quietGame() throws Exception {
        menu(0);
        waitForScene(16);
        waitFor(() -> get(game, "mode").equals(0));
        between(() -> {
            set(game, "eventIndex", get(game, "eventCount"));
            call(game, "clearSprites");
        });
    }

    /**
     * Puts an enemy running the shipped script at (x, y) px, heading left.
     */
    static Object spawn(int type, int script, int x, int y, int angle, int speed) throws Exception {
        Object[] actor = new Object[1];
        between(() -> {
            actor[0] = ((Object[]) get(game, "enemies"))[(Integer) call(game, "freeEnemySlot")];
            call(actor[0], "init", type, -1, script, x << 10, y << 10, 4, angle, speed);
        });
        return actor[0];
    }

    /**
     * The live actors of a pool ("enemies" or "shots") of the given type.
     */
    static int count(String pool, int type) throws Exception {
        int n = 0;
        for (Object actor : (Object[]) get(game, pool)) {
            n += number(actor, "type") == type ? 1 : 0;
        }
        return n;
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !done.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    static void waitForScene(int scene) throws Exception {
        waitFor(() -> get(manager, "scene").equals(scene));
    }

    /**
     * A class of the game, from the emulator's loader.
     */
    static Class<?> type(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    private static Field field(Object target, String name) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * A field of target, or a static one when target is a class.
     */
    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    static int number(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
