/*
 * Runs the screens as a scene state machine. render is called each frame: it reads keyCode, draws
 * the current scene and may request another through nextScene. changeScene then switches, records
 * previousScene, resets frameCounter and fadeTick, stops the music and does per-scene setup.
 * loadResources must run before any scene draws, since it builds the save data, GameLevel and the
 * shared images, scripts and tables. The playing scene passes keys, updates and drawing to
 * GameLevel, and insertScore updates the SaveData high-score table on game over.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SceneManager {
    /**
     * Key for this frame; GameCanvas.NO_KEY when none.
     */
    public int keyCode;
    public int scene;
    /**
     * Scene requested during render, -1 when none; changeScene consumes it.
     */
    public int nextScene = -1;
    public int previousScene = -1;
    /**
     * Animation counter, reset on every scene change; the intro wraps it at 8 and the menu at 2.
     */
    public int frameCounter;
    public int fadeTick;
    private int menuIndex;
    public GameCanvas canvas;
    public GameLevel game;
    private static Random random;
    public ImageBank bank;
    public MusicTrack[] songs;
    public static final int SCENE_TASK_START = 17;
    public static final int SCENE_MAIN_MENU = 1;
    public static final int SCENE_GAME_OPTIONS = 4;
    public static final int SCENE_HIGH_SCORES = 5;
    public static final int SCENE_PAUSE = 6;
    public static final int SCENE_INTRO = 0;
    public static final int SCENE_TASK_COMPLETE = 21;
    public static final int SCENE_TITLE_LOGO = 2;
    public static final int SCENE_GAME_OVER = 19;
    public static final int SCENE_PLAYING = 16;
    public static final int SCENE_MENU_SUBGAME = 20;
    private static final String TITLE_PRESS_ANY = "按任意键开始";
    private static final String TITLE_BRAND = "游戏天地";
    private static final String TITLE_WEBSITE = "wap.gamesite.example";
    private SaveData saveData;
    private Image soundOnIcon;
    private Image soundOffIcon;
    /**
     * Row of the last inserted score, -1 when the score did not enter the table.
     */
    private int highlightIndex = -1;

    public SceneManager(GameCanvas canvas) {
        this.canvas = canvas;
        scene = -1;
        random = new Random(System.currentTimeMillis());
        random.setSeed(System.currentTimeMillis());
    }

    public static int nextRandom() {
        return Math.abs(random.nextInt());
    }

    /**
     * Each readStream and readImage call takes the next item from the bank, so this order must
     * match the bank's contents.
     */
    public final void loadResources() {
        saveData = new SaveData();
        game = new GameLevel(this);
        bank = new ImageBank('r', 5, 1);
        AngleTable.loadTable(bank.readStream());
        game.livesIcon = bank.readImage();
        soundOnIcon = bank.readImage();
        soundOffIcon = bank.readImage();
        game.numberFont = bank.readImage();
        game.barIcon = bank.readImage();
        Actor.loadScripts(bank.readStream());
        game.loadPatterns(bank.readStream());
        canvas.levelData = new LevelData(bank.readStream());
        canvas.totalLevels = canvas.levelData.count;
        // Rounds the page count up: 23 levels give 23 / 10 = 2, plus 1 for the remainder, so 3.
        canvas.pages = canvas.levelData.count / 10;
        if (canvas.totalLevels % 10 != 0) {
            canvas.pages++;
        }
        bank.close();
        // One track per index 0 to 3; changeScene plays songs[0] on the intro and
        // songs[game.level] while playing, so level must stay below 4.
        songs = new MusicTrack[4];
        for (int i = 0; i < songs.length; i++) {
            songs[i] = new MusicTrack(i);
        }
    }

    public final void loadSprites() {
        game.spriteSheet = new ImageBank('p', 71, 35);
        game.spriteSheet.close();
        game.levelData = new ImageBank('m', 0, 0);
        game.levelData.close();
    }

    /**
     * Shows the w by h region at (srcX, srcY) of img at screen (x, y) by clipping and shifting the
     * whole image, then restores the clip to the full 176 by 220 screen.
     */
    public static void drawClipped(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h) {
        g.setClip(x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, 20);
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Zero-pads by prefixing ten zeros and keeping the last length characters, so longer numbers
     * lose their leading digits; 42 with length 4 draws 0042. Digit d is the 9 by 11 cell at row d
     * of img, and spacing -1 places digits 8 pixels apart.
     */
    public static void drawNumber(Graphics g, Image img, int value, int length, int x, int y, int spacing) {
        String str = "0000000000" + value;
        str = str.substring(str.length() - length);
        for (int i = 0; i < length; i++) {
            drawClipped(g, img, x, y, 0, (str.charAt(i) - 48) * 11, 9, 11);
            x += 9 + spacing;
        }
    }

    /**
     * wrapIncrement(4, 5, true) gives 0; with wrap false the result stays 4.
     */
    public static int wrapIncrement(int value, int max, boolean wrap) {
        value++;
        if (value >= max) {
            value = wrap ? 0 : max - 1;
        }
        return value;
    }

    /**
     * Below 0 goes to max - 1 when wrapping, otherwise to 0.
     */
    public static int wrapDecrement(int value, int max, boolean wrap) {
        value--;
        if (value < 0) {
            value = wrap ? max - 1 : 0;
        }
        return value;
    }

    public final void changeScene() {
        if (nextScene < 0) {
            return;
        }
        previousScene = scene;
        scene = nextScene;
        nextScene = -1;
        frameCounter = 0;
        fadeTick = 0;
        // Music stops on every switch; only the intro and playing scenes start a track.
        MusicTrack.stopCurrent();
        switch (scene) {
            case SCENE_INTRO:
                bank.setFrame(3);
                songs[0].play();
                return;
            case SCENE_MAIN_MENU:
                bank.setFrame(3);
                menuIndex = 0;
                return;
            case SCENE_TITLE_LOGO:
                return;
            case SCENE_GAME_OPTIONS:
                canvas.cursor = 0;
                return;
            case SCENE_HIGH_SCORES:
                bank.setFrame(4);
                return;
            case SCENE_MENU_SUBGAME:
                menuIndex = 0;
            // SCENE_MENU_SUBGAME resets menuIndex and then falls into this shared return.
            case SCENE_PAUSE:
            case SCENE_TASK_COMPLETE:
                return;
            case SCENE_GAME_OVER:
                insertScore();
                return;
            case SCENE_TASK_START:
                return;
            case SCENE_PLAYING:
                songs[game.level].play();
                return;
            default:
                return;
        }
    }

    public final void render(Graphics g) {
        g.setFont(GameCanvas.font);
        switch (scene) {
            case SCENE_INTRO:
                // Any key moves to the main menu.
                if (keyCode != GameCanvas.NO_KEY) {
                    nextScene = SCENE_MAIN_MENU;
                }
                g.drawImage(bank.currentImage, 0, 0, 20);
                // frameCounter cycles 0 to 7, so the prompt shows for four frames and hides for
                // four.
                if (frameCounter < 4) {
                    // Four black copies offset by one pixel outline the white text drawn last.
                    g.setColor(0);
                    g.drawString(TITLE_PRESS_ANY, 87, 120, 17);
                    g.drawString(TITLE_PRESS_ANY, 89, 120, 17);
                    g.drawString(TITLE_PRESS_ANY, 88, 121, 17);
                    g.drawString(TITLE_PRESS_ANY, 88, 119, 17);
                    g.setColor(16777215);
                    g.drawString(TITLE_PRESS_ANY, 88, 120, 17);
                }
                frameCounter++;
                frameCounter &= 7;
                // Black copies one pixel right and down act as a shadow.
                g.setColor(0);
                g.drawString(TITLE_BRAND, 89, 203, 33);
                g.drawString(TITLE_WEBSITE, 89, 220, 33);
                g.setColor(16777215);
                g.drawString(TITLE_BRAND, 88, 202, 33);
                g.drawString(TITLE_WEBSITE, 88, 219, 33);
                return;
            case SCENE_MAIN_MENU:
                renderMenu(g);
                return;
            case SCENE_TITLE_LOGO:
                return;
            case SCENE_GAME_OPTIONS:
                canvas.renderSelect(g);
                return;
            case SCENE_HIGH_SCORES:
                renderRanking(g);
                return;
            case SCENE_PAUSE:
                renderPause(g);
                return;
            case SCENE_TASK_COMPLETE:
                renderTaskComplete(g);
            // SCENE_TASK_COMPLETE falls through to this return after drawing.
            case SCENE_MENU_SUBGAME:
                return;
            case SCENE_GAME_OVER:
                renderGameOver(g);
                return;
            case SCENE_TASK_START:
                renderTaskStart(g);
                return;
            case SCENE_PLAYING:
                // Soft keys are handled first, then the held key, then the update, then drawing.
                game.handleSoftKey(keyCode);
                game.handleKey(canvas.lastKey);
                game.update();
                game.render(g);
                return;
            default:
                return;
        }
    }

    public final void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 176, 220);
    }

    private void renderMenu(Graphics g) {
        // Keys -6, -5 and 53 (the 5 key) select; -1 or 50 (the 2 key) move up and -2 or 56 (the 8
        // key) move down, wrapping over five entries.
        switch (keyCode) {
            case -6:
            case -5:
            case 53:
                switch (menuIndex) {
                    case 0:
                        // Starting a game resets GameLevel before the task-start scene.
                        game.reset();
                        nextScene = SCENE_TASK_START;
                        break;
                    case 1:
                        nextScene = SCENE_HIGH_SCORES;
                        break;
                    case 2:
                        nextScene = SCENE_GAME_OPTIONS;
                        break;
                    case 3:
                        // Toggles music between off (0) and full (255).
                        MusicTrack.musicVolume = MusicTrack.musicVolume != 0 ? 0 : 255;
                        break;
                    case 4:
                        canvas.exitGame();
                        break;
                }
                break;
            case -1:
            case 50:
                menuIndex = wrapDecrement(menuIndex, 5, true);
                break;
            case -2:
            case 56:
                menuIndex = wrapIncrement(menuIndex, 5, true);
                break;
        }
        g.drawImage(bank.currentImage, 0, 0, 20);
        g.drawImage(MusicTrack.musicVolume != 0 ? soundOnIcon : soundOffIcon, 95, 95, 17);
        frameCounter++;
        // Alternates the cursor sprite between frames 49 and 50 each frame, placed 22 pixels lower
        // per menu entry.
        frameCounter &= 1;
        game.spriteSheet.setFrame(49 + frameCounter);
        g.drawImage(game.spriteSheet.currentImage, 40, 95 + (menuIndex * 22), 17);
    }

    private void renderPause(Graphics g) {
        switch (keyCode) {
            // -7 goes to the main menu; select returns to previousScene, the scene that was active
            // before the pause.
            case -7:
                nextScene = SCENE_MAIN_MENU;
                break;
            case -6:
            case -5:
            case 53:
                nextScene = previousScene;
                break;
        }
        g.setColor(17);
        g.fillRect(0, 92, 176, 20);
        g.fillRect(0, 199, 176, 20);
        g.setColor(624890);
        g.drawString("暂        停", 88, 93, 17);
        GameCanvas.drawLeftSoftKey(g, "继续", 624890);
        GameCanvas.drawRightSoftKey(g, "退出", 624890);
    }

    private void renderTaskStart(Graphics g) {
        // The first 16 calls show the task card; after that, the level is drawn behind eight
        // shrinking black bands.
        if (fadeTick < 16) {
            fadeTick++;
            fillScreen(g, 0);
            g.setColor(16777215);
            g.drawString("任      务", 88, 80, 33);
            g.drawString(game.world + " - " + game.level, 88, 110, 17);
            return;
        }
        game.updateTaskStart();
        game.render(g);
        g.setColor(0);
        for (int i = 0; i < 4; i++) {
            // Bands are 22 pixels high from y 44, and each shrinks by 6 per unit of (frameCounter
            // >> 2) plus its index toward the middle. At frameCounter 0, band 0 is 22 high and
            // band 3 is 4; once that sum reaches 4 the height is negative and nothing is drawn, so
            // the view opens from the middle outward.
            g.fillRect(0, (i * 22) + 44, 176, 22 - (Math.min(4, (frameCounter >> 2) + i) * 6));
        }
        for (int i = 4; i < 8; i++) {
            g.fillRect(0, (i * 22) + 44, 176, 22 - (Math.min(4, (frameCounter >> 2) + 7 - i) * 6));
        }
    }

    private void renderTaskComplete(Graphics g) {
        // Once frameCounter reaches 24, the completion card shows for 16 calls; then the next
        // level is prepared and the task-start scene is requested.
        if (frameCounter >= 24) {
            if (fadeTick < 16) {
                fadeTick++;
                fillScreen(g, 0);
                g.setColor(16777215);
                g.drawString("任  务  完  成", 88, 80, 33);
                g.drawString(game.world + " - " + game.level, 88, 110, 17);
            } else {
                game.nextLevel();
                nextScene = SCENE_TASK_START;
                return;
            }
            return;
        }
        game.onIdle();
        game.render(g);
        g.setColor(0);
        for (int i = 0; i < 4; i++) {
            // Uses 24 - frameCounter, so bands grow as frameCounter nears 24, filling the top 128
            // pixels from the edges toward the middle.
            g.fillRect(0, i * 16, 176, 16 - (Math.min(4, ((24 - frameCounter) >> 2) + i) * 4));
        }
        for (int i = 4; i < 8; i++) {
            g.fillRect(0, i * 16, 176, 16 - (Math.min(4, ((24 - frameCounter) >> 2) + 7 - i) * 4));
        }
    }

    private void renderGameOver(Graphics g) {
        // Any select or back key goes to the high-score table.
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
            case 53:
                nextScene = SCENE_HIGH_SCORES;
                break;
        }
        g.setColor(17);
        g.fillRect(0, 92, 176, 20);
        g.fillRect(0, 199, 176, 20);
        g.setColor(624890);
        g.drawString("游 戏 结 束", 88, 93, 17);
    }

    private void renderRanking(Graphics g) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
            case 53:
                nextScene = SCENE_MAIN_MENU;
                break;
        }
        g.drawImage(bank.currentImage, 0, 0, 20);
        // The three descriptors give score, world and level per row; the row count comes from the
        // score descriptor.
        int count = SaveData.unpackCount(1074135052);
        int y = 60;
        for (int i = 0; i < count; i++) {
            int score = saveData.readField(1074135052, i);
            int world = saveData.readField(268828672, i);
            int level = saveData.readField(268828678, i);
            g.setColor(16777215);
            if (highlightIndex == i) {
                g.setColor(16746496);
                // The newly inserted row gets a coloured bar behind it.
                g.fillRect(0, y - 1, 176, 13);
            }
            drawNumber(g, game.numberFont, score, 9, 10, y, -1);
            drawNumber(g, game.numberFont, world, 2, 130, y, -1);
            // The level is drawn as a single digit, and the glyph at row 10 of the number font
            // goes between world and level.
            drawClipped(g, game.numberFont, 158, y, 0, level * 11, 9, 11);
            drawClipped(g, game.numberFont, 148, y, 0, 110, 9, 11);
            y += 17;
        }
    }

    /**
     * Inserts into the descending table by carrying a value down. At the first row the new entry
     * beats, it is written there, and the old row becomes the carried value, which displaces each
     * lower row in turn; the last carried row drops off. Scores 500, 300, 100 plus a new 400 give
     * 500, 400, 300, with highlightIndex 1.
     */
    private void insertScore() {
        highlightIndex = -1;
        int score = game.score;
        int world = game.world;
        int level = game.level;
        int count = SaveData.unpackCount(1074135052);
        for (int i = 0; i < count; i++) {
            int currentScore = saveData.readField(1074135052, i);
            if (score > currentScore) {
                if (highlightIndex < 0) {
                    highlightIndex = i;
                }
                int nextWorld = saveData.readField(268828672, i);
                int nextLevel = saveData.readField(268828678, i);
                saveData.writeField(world, 268828672, i);
                saveData.writeField(level, 268828678, i);
                saveData.writeField(score, 1074135052, i);
                world = nextWorld;
                level = nextLevel;
                score = currentScore;
            } else if (score == currentScore) {
                int nextWorld = saveData.readField(268828672, i);
                int nextLevel = saveData.readField(268828678, i);
                if (((nextWorld * 3) + nextLevel) < ((world * 3) + level)) {
                    if (highlightIndex < 0) {
                        highlightIndex = i;
                    }
                    saveData.writeField(world, 268828672, i);
                    saveData.writeField(level, 268828678, i);
                    saveData.writeField(score, 1074135052, i);
                    world = nextWorld;
                    level = nextLevel;
                    score = currentScore;
                }
            }
        }
        // The table is written back even when nothing changed.
        saveData.save();
    }
}
