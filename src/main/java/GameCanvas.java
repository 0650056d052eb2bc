import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen 176x220 canvas. Its thread applies scene changes and paints one frame every 80 ms.
 */
public final class GameCanvas extends Canvas implements Runnable {
    // The key value that means no key was pressed this frame.
    public static final int NO_KEY = 268435455;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public SceneManager manager;
    public LevelData levelData;
    public int totalLevels;
    public int pages;
    // The help page shown by renderSelect.
    public int cursor;
    // The key held down, kept until it is released.
    public int lastKey = NO_KEY;
    private GameMidlet midlet;
    private boolean running = true;

    public GameCanvas(GameMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        manager = new SceneManager(this);
        manager.keyCode = NO_KEY;
        manager.loadResources();
        manager.loadSprites();
        manager.nextScene = SceneManager.SCENE_INTRO;
    }

    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            manager.changeScene();
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(Math.max(1, start + 80 - System.currentTimeMillis()));
            } catch (InterruptedException e) {
            }
        }
    }

    protected final void paint(Graphics g) {
        manager.render(g);
        // A press is used by one frame only. Keys arrive on the thread that paints.
        manager.keyCode = NO_KEY;
    }

    protected final void keyPressed(int key) {
        manager.keyCode = key;
        lastKey = key;
    }

    protected final void keyReleased(int key) {
        if (key == lastKey) {
            lastKey = NO_KEY;
        }
    }

    public final void exitGame() {
        running = false;
        midlet.notifyDestroyed();
    }

    /**
     * Help pages of ten lines each. The menu's up and down keys turn the page, and the keys that
     * leave the high-score table return to the main menu.
     */
    public final void renderSelect(Graphics g) {
        switch (manager.keyCode) {
            case -7:
            case -6:
            case -5:
            case 53:
                manager.nextScene = SceneManager.SCENE_MAIN_MENU;
                break;
            case -1:
            case 50:
                cursor = SceneManager.wrapDecrement(cursor, pages, true);
                break;
            case -2:
            case 56:
                cursor = SceneManager.wrapIncrement(cursor, pages, true);
                break;
        }
        manager.fillScreen(g, 0);
        g.setColor(16777215);
        for (int i = cursor * 10; i < totalLevels && i < cursor * 10 + 10; i++) {
            g.drawString(levelData.lines[i], 4, 4 + (i % 10) * 19, 20);
        }
        g.drawString((cursor + 1) + "/" + pages, 88, 200, 17);
        drawRightSoftKey(g, "返回", 16777215);
    }

    public static void drawLeftSoftKey(Graphics g, String label, int color) {
        g.setColor(color);
        g.drawString(label, 2, 219, 36);
    }

    public static void drawRightSoftKey(Graphics g, String label, int color) {
        g.setColor(color);
        g.drawString(label, 174, 219, 40);
    }
}
