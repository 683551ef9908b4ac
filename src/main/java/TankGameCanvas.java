/*
 * Runs the whole game shell on one full-screen canvas: a background thread calls repaint roughly
 * every 60 ms, and paint() applies any pending screen shake, then draws either the loading gear or
 * the screen chosen by screenState, and finally steers the small menu tank. keyPressed turns raw
 * key codes into an action plus held-key bits, then reacts according to screenState. setState
 * frees and loads the images and text each screen needs and resets its layout. startLoading sets
 * the loading flag and runs setState on a second thread, so paint can show progress while
 * resources load. Static helpers draw digit strips, wrapped and scrollable text and gradients, and
 * save level progress and upgrade levels to two record stores.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Static fields hold most of the state because other game classes call the static helpers and read
 * the key and progress fields directly; only one canvas is expected, and it is reachable through
 * instance and mainCanvas.
 */
public final class TankGameCanvas extends FullCanvas implements Runnable {
    /**
     * Set at the start of each loop pass in run(); the loop sleeps whatever is left of 60 ms,
     * measured from this value.
     */
    private static long frameStart; // FPS控制
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL); // 默认字体
    /**
     * Held-key bits: 1 up, 2 down, 4 left, 8 right, 16 fire, and 0x10000 for key code 106.
     * keyPressed sets them, keyReleased clears them, and setState zeroes them so a key held across
     * a screen change does not carry over.
     */
    private static int keyFlags = 0; // 按键状态

    /**
     * Selects what paint draws and how keyPressed reacts: 0 logo, 1 music prompt, 2 story text, 3
     * main menu, 4 after resource load, 5 help tabs, 6 description page, 7 quit, 8 gameplay, 9
     * pause menu, 10 level select, 11 yes/no dialog, 12 closing text, 14 ready screen.
     */
    public static byte screenState = 0;

    private static boolean quitRequested = false; // 退出标记
    /**
     * While true, paint draws only the loading gear and percentage, keyPressed ignores every key,
     * and setState leaves screenState as startLoading set it.
     */
    private static boolean loading = false; // 加载标记

    public static boolean soundOn = false; // 是否开启音乐
    /**
     * Absolute value of the most recent key code. It is cleared at the end of every paint, so the
     * isKeyX and isSelectKey/isBackKey tests only see a key until the next frame.
     */
    private static int lastKeyCode;
    /**
     * Action from mapKeyToAction for the last pressed key, or 0 when the key maps to nothing;
     * cleared together with lastKeyCode.
     */
    private static int keyAction;
    /**
     * Frame counter shared by the logo, ready and help screens; each of them resets it to 0 when
     * it wraps, and several transitions zero it before changing screen.
     */
    public static int animTick;
    private static Player bgmPlayer;
    private static DirectGraphics directGraphics;

    /**
     * Holds the screen to return to from the help (5) and description (6) screens: the main menu
     * pushes 3 and the pause menu pushes 9, and the back key pops it.
     */
    private static Stack stateStack = new Stack(); // 返回时要恢复的界面状态
    public static int levelCount;
    /**
     * One flag per level, length levelCount. It is created during the state 4 load and again by
     * resetSaveData, and filled by loadLevelData.
     */
    private static boolean[] levelCleared;
    /**
     * Per-level counter that markLevelCleared increments. When Tools.levelTable[level][8] is not
     * -1 and this count has reached it, the level is shown locked and cannot be started.
     */
    public static byte[] levelStars;
    private GameScene gameEngine;
    public static TankGameCanvas instance;
    /**
     * Player at slot 0 followed by every enemy in GameScene.enemyList order; sortDrawList then
     * reorders it by position.
     */
    public Entity[] drawList = null;

    /**
     * -1 means no shake. Modes 0 to 3 shift the frame 5 px in one direction for a single frame;
     * modes 4 and 5 step through the small and large offset tables, one entry per frame.
     */
    private static int shakeMode = -1;
    /**
     * Set by paint once the current shake has run its course; the end of paint then resets
     * shakeMode to -1.
     */
    private static boolean shakeFinished; // 游戏震动
    private static Image cancelIcon;
    private static Image helpTitleImage;
    private static Image helpIndexImage;
    private static Image scrollBarImage;
    /**
     * Image numbers for the main-menu rows, used as "/ui/menuN.io" and "/ui/menu_N.io". The pause
     * menu uses 5 and 6 for its first two rows and shares images 2, 3 and 4 with the main menu.
     */
    private static int[] menuIndices = {0, 1, 2, 3, 4};
    private static int[] levelMenuIndices = {5, 6, 2, 3, 4};
    static int sharedCounter;
    static int panelY;
    static Image poundPanelImage;
    static Image poundSjImage;
    private Image toggleIcon;
    private Image musicPromptImage;
    Image readyBackground;
    Image readyWordImage; // 准备文字
    private Image continueImage;
    private Image[] menuImages;
    private Image[] menuSelectedImages;
    private Image boyIcon;
    private Image barBlueImage;
    private Image barYellowImage;
    private Image barYellowHighlight;
    private Image volumeOnImage;
    private Image volumeOffImage;
    private Image whitePointImage; // 白点
    private Image greenPointImage;
    private Image exitPanelImage;
    private Image exitChangeImage;
    private Image exitYesNormalImage;
    private Image exitNoNormalImage;
    private Image exitYesSelImage;
    private Image exitNoSelImage;
    private Image exitWordImage; // 退出文字
    private Image backMainMenuImage;
    private Image arrowImage;
    private Image changePanelUpImage;
    private Image changePanelDownImage;
    private Image squareImage;
    private Image questionImage;
    private Image lockImage;
    private Image selectYesImage;
    Image newSelectImage;
    Image newCancelImage;
    Image topLeftImage; // 窗口左上角
    Image bottomLeftImage; // 窗口左下角
    Image topBarImage;
    Image bottomBarImage;
    Image leftBarImage;
    private Image clearRmsWordImage;
    private Image yellowPanelImage;
    private Image yellowPanelAltImage;
    Image numberImage;
    public static Image spareImage;
    public static Image[] sharedImages;
    private Image[] loadingFrames;
    private Animation loadingSprite;
    /**
     * Frame of the loading gear. It advances only when loadPercent has grown since the last frame,
     * so the gear turns with progress rather than with time.
     */
    private int loadingFrameIndex;
    private static int spriteFrame;
    MenuTank tankController;
    /**
     * Extra x added to the menu tank's target for each row, so rows 2 and 3 put the tank 20 px
     * further right.
     */
    private byte[] cursorOffsets = {
            0, 0, 20, 20, 0
    }; // 菜单光标横向偏移
    /**
     * Target position and facing that setPlayerTarget writes and that paint hands to
     * tankController each frame.
     */
    private TextScroller playerParams;
    /**
     * When inputBlocked is false, paint draws and moves the menu tank only while this is true.
     * Menu setup turns it on and any selection turns it off.
     */
    static boolean menuActive = false; // 菜单激活标记
    /**
     * While true, setPlayerTarget ignores calls that do not pass force, and paint draws the menu
     * tank only in gameplay (state 8).
     */
    static boolean inputBlocked = false; // 输入锁定标记
    /**
     * Main-menu row i has its label top at 34 + 39*i and its bar centre at 10 px below that; for
     * example, row 2 has its label at 112 and its bar at 122.
     */
    private int menuTopY = 34;
    private int menuRowHeight = 39;
    private static Image backgroundImage;

    /**
     * Set to 2 whenever the menu cursor moves. While it is above zero the selected row draws only
     * the bright bar, with no label, and each draw takes one off, so the flash lasts two frames.
     */
    private short cursorFlash = -1; // 光标闪烁计数

    private int levelMenuTopY = 40;
    private int levelMenuRowHeight = 39;
    private int levelMenuIndex = 0;

    /**
     * Small offset that grows by one each frame up to a cap (2 on level select, 4 on the help
     * tabs) to shift the selected item up-left; it is reset to 0 whenever the selection changes.
     */
    static int slideOffset;
    public static TankGameCanvas mainCanvas;
    private static int shakeStep;
    /**
     * Shake offsets applied to both axes at once, so each step moves the frame diagonally; mode 5
     * uses six steps and mode 4 uses the four-entry table below.
     */
    private int[] shakeOffsets = new int[]{3, -3, 2, -2, 1, -1};
    private int[] shakeOffsetsSmall = new int[]{2, -2, 1, -1};
    private Image logoImage;

    /**
     * Loading progress on a 0 to 320 scale; the text shows loadPercent*100/320, so 160 shows 50%.
     */
    private static int loadPercent;
    /**
     * When true, each loading frame adds 10 to loadPercent; from 40, for example, it takes 28
     * frames to reach 320 and end the load.
     */
    private static boolean autoAdvance;
    private int loadTextOffset;
    private int loadTextY;
    private int lastLoadPercent;
    private String[] creditsLines;

    private int textStartY;
    private int fadeColor;
    private byte fadePhase;

    private static int menuIndex = 0;
    static int confirmChoice;

    /**
     * The level list shows four rows starting at level levelPage; levelSlot (0 to 3) is the
     * highlighted row, so the chosen level is levelPage + levelSlot, wrapped by levelCount.
     */
    private int levelPage;
    private int levelSlot;
    private String[] levelNames;
    /**
     * Which yes/no dialog is open: 1 asks before wiping the save, 2 asks before leaving to the
     * main menu, 3 asks before quitting. previousState is the screen restored when the answer is
     * No.
     */
    private byte dialogType;
    private byte previousState;
    private Image dialogIcon;
    /**
     * The dialog pieces start below the 240 px screen and, while state 11 is drawn, each slides up
     * by slideSpeed per frame until it reaches its resting y.
     */
    private int dialogY;
    private int dialogPanelY;
    private int dialogIconX;
    private int dialogButtonY;
    private int dialogYesNoY;
    private int dialogButtonRowY;
    private int slideSpeed;
    private String[] descriptionLines;
    private int tabIndex;
    private int listOffset;
    private int wrapWidth;
    private int textHeight;
    private String[] helpLines;
    private int helpFadeColor;
    private byte helpFadePhase;

    /**
     * Size of the tank animation tables: slots 0 to 14 hold enemy types and the last slot, 15,
     * holds the hero.
     */
    public static byte enemyTypeCount = 16;

    /**
     * Running step counter for the state 4 load; each batch of resources copies it into
     * loadPercent and adds one.
     */
    static short loadProgress = 0;

    static PlayerData playerData;

    // 计费服务（替身，见 stubs/）
    static StoreService store = new StoreService();
    static boolean transitionPending;
    Object overlayData;
    Object overlayExtra;

    /**
     * 0 shows the still logo for 31 frames, then 1 plays the logo animation for 41 frames before
     * the music prompt.
     */
    private static int introStep = 0;
    private Animation logoSprite;
    private Image[] logoFrames;
    private byte logoFrame;

    /**
     * Index into GameScene.bounceOffsets for the bouncing icon drawn by drawSkipKeyHint.
     */
    static int blinkIndex;

    private static Player musicPlayer;
    private static VolumeControl volumeControl; // 音量控制

    /**
     * Record store names for level progress and upgrade levels; both stores keep their data in
     * record 1.
     */
    private static String levelStoreName = "TankFightLevel1";
    private static String attributeStoreName = "TankFightAttri1";

    /**
     * Set when the level store exists. It decides whether the second main-menu row can be chosen
     * and whether New Game first asks to wipe the save.
     */
    private static boolean hasSave;
    private static boolean hasAttributeSave;

    /**
     * Arms a shake for the following paint calls and restarts its step. A mode other than -1 and 0
     * to 5 never sets shakeFinished, so it stays set until another call replaces it.
     */
    public static void setShakeMode(int mode) {
        shakeMode = mode;
        shakeStep = 0;
        shakeFinished = false;
    }

    /**
     * Cuts the 94 by 11 strip whose top is at rowIndex*11 on the left edge of sourceImage;
     * rowIndex 3, for example, takes rows 33 to 43.
     */
    public static Image cropRow(Image sourceImage, int x, int y, int rowIndex) {
        return Image.createImage(sourceImage, 0, rowIndex * 11, 94, 11, 0);
    }

    /**
     * Writes the target that the menu tank drives toward; when inputBlocked is on, only callers
     * passing force can move it.
     */
    public final void setPlayerTarget(int x, int y, int direction, boolean force) {
        if (!inputBlocked || force) {
            playerParams.x = x;
            playerParams.y = y;
            playerParams.direction = (byte) direction;
        }
    }

    /**
     * Loads the shared background on first use and keeps it for the rest of the run.
     */
    public static void drawBackground(Graphics g) {
        if (backgroundImage == null) {
            backgroundImage = loadImage("/ui/tiao.io");
        }

        g.drawImage(backgroundImage, 0, 0, 0);
    }

    /**
     * Builds a bar symmetric about x = 160 from one quarter image: each of the four drawRegion
     * calls pairs a transform (mirror, none, rotate 180, mirror plus rotate 180) with the opposite
     * anchor corner at (160, y), so the copies meet at that point.
     */
    private static void drawPanelEdges(Graphics g, Image panel, int x, int y) {
        Tools.drawRegion(g, panel, 0, 0, panel.getWidth(), panel.getHeight(), 160, y, Sprite.TRANS_MIRROR, Graphics.BOTTOM | Graphics.LEFT);
        Tools.drawRegion(g, panel, 0, 0, panel.getWidth(), panel.getHeight(), 160, y, Sprite.TRANS_NONE, Graphics.BOTTOM | Graphics.RIGHT);
        Tools.drawRegion(g, panel, 0, 0, panel.getWidth(), panel.getHeight(), 160, y, Sprite.TRANS_ROT180, Graphics.TOP | Graphics.LEFT);
        Tools.drawRegion(g, panel, 0, 0, panel.getWidth(), panel.getHeight(), 160, y, Sprite.TRANS_MIRROR_ROT180, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Draws the main menu rows, the highlight on menuIndex and the volume icons; the ready images
     * are loaded here if state 14 never loaded them.
     */
    private void drawStartMenu(Graphics g) {
        if (this.readyBackground == null) {
            this.readyWordImage = loadImage("/ui/readytoplay_word.io");
            this.readyBackground = loadImage("/ui/readytoplay1.io");
        }
        g.drawImage(this.readyBackground, 0, 0, 0);
        drawBackground(g);

        // Row i's bar is centred on y = menuTopY + menuRowHeight*i + 10; for i = 4 that is 34 +
        // 156 + 10 = 200.
        for (int i = 0; i < menuIndices.length; ++i) {
            drawPanelEdges(g, barBlueImage, 160, this.menuTopY + this.menuRowHeight * i + 10);
            if (i == menuIndex) {
                // During the cursor flash only the bright bar is drawn and the label is left out;
                // after it the yellow bar and the selected label image appear.
                if (this.cursorFlash > 0) {
                    drawPanelEdges(g, barYellowHighlight, 160, this.menuTopY + this.menuRowHeight * i + 10);
                    --this.cursorFlash;
                } else {
                    drawPanelEdges(g, barYellowImage, 160, this.menuTopY + this.menuRowHeight * i + 10);
                    g.drawImage(menuSelectedImages[menuIndices[i]], 160, this.menuTopY + this.menuRowHeight * i, Graphics.TOP | Graphics.HCENTER);
                }
            } else if (i == 1 && !hasSave) {
                g.drawImage(continueImage, 160, this.menuTopY + this.menuRowHeight * i, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawImage(menuImages[menuIndices[i]], 160, this.menuTopY + this.menuRowHeight * i, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // The volume icons sit at y 185 on the main menu; the LEFT/RIGHT handling there points the
        // tank at 191.
        this.drawVolumeIcons(g, 250, 185);
    }

    /**
     * Same row layout as the start menu, but with levelMenuTopY 40, the pause rows, select and
     * cancel prompts at the bottom, and the volume icons at y 125.
     */
    private void drawLevelMenu(Graphics g) {
        drawBackground(g);

        for (int i = 0; i < levelMenuIndices.length; ++i) {
            drawPanelEdges(g, barBlueImage, 160, this.levelMenuTopY + this.levelMenuRowHeight * i + 10);
            if (i == this.levelMenuIndex) {
                if (this.cursorFlash > 0) {
                    drawPanelEdges(g, barYellowHighlight, 160, this.levelMenuTopY + this.levelMenuRowHeight * i + 10);
                    --this.cursorFlash;
                } else {
                    drawPanelEdges(g, barYellowImage, 160, this.levelMenuTopY + this.levelMenuRowHeight * i + 10);
                    g.drawImage(menuSelectedImages[levelMenuIndices[i]], 160, this.levelMenuTopY + this.levelMenuRowHeight * i, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                g.drawImage(menuImages[levelMenuIndices[i]], 160, this.levelMenuTopY + this.levelMenuRowHeight * i, Graphics.TOP | Graphics.HCENTER);
            }
        }

        g.drawImage(newSelectImage, 5, 210, 0);
        g.drawImage(newCancelImage, 290, 210, 0);

        this.drawVolumeIcons(g, 250, 125);
    }

    /**
     * Draws two white dots at x 250 and 280 with the sound-on and sound-off icons beside them,
     * then covers the dot that matches soundOn with the green dot. Positions are fixed from x 250.
     */
    private void drawVolumeIcons(Graphics g, int x, int y) {
        g.drawImage(whitePointImage, 250, y + 4, 0);
        g.drawImage(volumeOnImage, 250 + 15, y, 0);
        g.drawImage(whitePointImage, 250 + 30, y + 4, 0);
        g.drawImage(volumeOffImage, 250 + 43 + 1, y + 1, 0);
        if (soundOn) {
            g.drawImage(greenPointImage, 250, y + 4, 0);
        } else {
            g.drawImage(greenPointImage, 250 + 30, y + 4, 0);
        }

    }

    /**
     * Draws the cancel icon with its top-right corner at (x, 288).
     */
    public static void drawCancelIcon(Graphics g, int x) {
        g.drawImage(cancelIcon, x, 288, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Order matters here: instance must be set before the frame thread starts, because static
     * helpers reach the canvas through it. The dialog y values start far below the screen so the
     * first dialog slides in. setState(0) then loads the logo.
     */
    public TankGameCanvas() {
        this.loadTextOffset = 6;
        this.loadTextY = 140;
        this.lastLoadPercent = 0;
        this.fadeColor = 0;
        this.fadePhase = 0;
        this.levelNames = new String[]{"第一关", "第二关", "第三关", "第四关", "第五关", "第六关", "第七关", "第八关", "第九关", "第十关", "第十一关", "第十二关", "第十三关", "第十四关", "第十五关", "第十六关", "第十七关", "第十八关", "第十九关"};

        this.dialogY = 320;
        this.dialogPanelY = 390;
        this.dialogButtonY = 398;
        this.dialogYesNoY = 420;
        this.dialogButtonRowY = 415;
        this.slideSpeed = 50;
        this.wrapWidth = 239;
        this.textHeight = 160;
        this.helpFadeColor = 0;
        this.helpFadePhase = 0;
        this.logoFrame = 0;

        instance = this;
        gameEngine = new GameScene();
        new Thread(this).start();
        mainCanvas = this;
        this.setState((byte) 0);
    }

    /**
     * screenState is set before the thread starts, and loading is true, so setState on the new
     * thread keeps that state and runs its resource branch. paint ends loading only once
     * loadPercent reaches 320, so the branch or a setLoadProgress call with advance set must drive
     * it there.
     */
    private void startLoading(byte nextState, boolean showProgress) {
        loading = true;
        screenState = nextState;

        // 后台线程加载目标状态的资源
        new Thread() {
            public void run() {
                setState(screenState);
            }
        }.start();
    }

    /**
     * Rebuilds the list from the current enemy list each call, then sorts it. The enemy list must
     * contain only Entity objects or the cast fails.
     */
    public final void buildDrawList() {
        this.drawList = new Entity[GameScene.enemyList.size() + 1];
        this.drawList[0] = GameScene.player;
        short slot = 1;
        if (GameScene.enemyList.size() > 0) {
            for (int i = 0; i < GameScene.enemyList.size(); ++i) {
                this.drawList[slot] = (Entity) GameScene.enemyList.elementAt(i);
                ++slot;
            }
        }

        this.sortDrawList();
    }

    // 按 y 再按 x 排序，决定绘制先后
    private void sortDrawList() {
        if (this.drawList == null) {
            return;
        }

        for (int i = this.drawList.length - 1; i > 0; i--) {
            Entity current = this.drawList[i];

            for (int other = i - 1; other >= 0; other--) {
                if (current.y > this.drawList[other].y
                        || current.y == this.drawList[other].y && current.x > this.drawList[other].x) {
                    current = this.drawList[other];
                    this.drawList[other] = this.drawList[i];
                    this.drawList[i] = current;
                }
            }
        }

    }

    /**
     * Clips to the image's own size, so the DirectGraphics draw stays inside it.
     */
    public static void drawImageClipped(Graphics graphics, Image image, int x, int y, int mode) {
        // The DirectGraphics wrapper is fetched fresh for every call because it belongs to the
        // Graphics passed in. Afterwards the clip is reset to the full 320 by 240 screen, not to
        // whatever clip the caller had.
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setClip(x, y, image.getWidth(), image.getHeight());
        directGraphics.drawImage(image, x, y, 0, mode);
        resetClip(graphics);
    }

    public final void paint(Graphics graphics) {
        // The shake translation is applied before anything is drawn and stays in force for the
        // whole frame.
        if (shakeMode != -1) {
            switch (shakeMode) {
                case 0:
                    graphics.translate(0, -5);
                    shakeFinished = true;
                    break;
                case 1:
                    graphics.translate(0, 5);
                    shakeFinished = true;
                    break;
                case 2:
                    graphics.translate(-5, 0);
                    shakeFinished = true;
                    break;
                case 3:
                    graphics.translate(5, 0);
                    shakeFinished = true;
                    break;
                case 4:
                    // Mode 4 walks 2, -2, 1, -1 on both axes; for example, step 0 shifts the frame
                    // to (2, 2). The mode ends after the fourth entry.
                    graphics.translate(this.shakeOffsetsSmall[shakeStep], this.shakeOffsetsSmall[shakeStep]);
                    ++shakeStep;
                    if (shakeStep == this.shakeOffsetsSmall.length) {
                        shakeStep = 0;
                        shakeFinished = true;
                    }
                    break;
                case 5:
                    graphics.translate(this.shakeOffsets[shakeStep], this.shakeOffsets[shakeStep]);
                    ++shakeStep;
                    if (shakeStep == this.shakeOffsets.length) {
                        shakeStep = 0;
                        shakeFinished = true;
                    }
                    break;
                default:
                    break;
            }
        }

        graphics.setFont(font);
        // The loading screen replaces every other screen, and no menu tank is drawn while it is
        // showing.
        if (loading) {
            fillScreen(graphics, 0);
            resetClip(graphics);
            if (autoAdvance) {
                loadPercent += 10;
            }

            drawLoadingAnimation(graphics, 250, 150);
            // Turn the gear by one frame only when progress has grown since the last frame.
            if (this.lastLoadPercent < loadPercent) {
                this.lastLoadPercent = loadPercent;
                ++this.loadingFrameIndex;
            }

            // Clamp at 320 and end loading. lastLoadPercent is reset so the next load starts
            // turning the gear from zero.
            if (loadPercent >= 320) {
                loadPercent = 320;
                loading = false;
                this.lastLoadPercent = 0;
            }

            graphics.setColor(15309872);
            graphics.setColor(16777214);
            // Displayed as a whole percent; for example, loadPercent 96 shows 30.
            graphics.drawString("Đang Tải " + String.valueOf(loadPercent * 100 / 320) + "%", 160, this.loadTextY + this.loadTextOffset, Graphics.TOP | Graphics.HCENTER);
        } else {
            // Drops the gear animation once loading has ended, so it is loaded again for the next
            // load.
            if (this.loadingSprite != null) {
                this.loadingSprite = null;
                this.loadingFrames = null;
            }

            switch (screenState) {
                case 0:
                    fillScreen(graphics, 16777215);
                    if (introStep == 0) {
                        graphics.drawImage(this.logoImage, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (introStep == 1) {
                        if (this.logoImage != null) {
                            this.logoImage = null;
                        }

                        // Clamps a frame past the end back to 0, then holds on the last frame by
                        // no longer advancing once it is reached.
                        int frame = this.logoFrame;
                        boolean lastFrame = false;
                        if (frame >= this.logoSprite.sequences[0].length) {
                            frame = 0;
                        }

                        if (frame == this.logoSprite.sequences[0].length - 1) {
                            lastFrame = true;
                        }

                        Animation.draw(graphics, this.logoFrames, this.logoSprite, this.logoSprite.sequences[0][frame], 175, 120, false, false);
                        if (!lastFrame) {
                            ++this.logoFrame;
                        }
                    }

                    // At about 60 ms per frame the still logo lasts about 1.9 s (31 frames) and
                    // the animation about 2.5 s (41 frames) before the music prompt.
                    ++animTick;
                    if (introStep == 0) {
                        if (animTick > 30) {
                            animTick = 0;
                            introStep = 1;
                        }
                    } else if (animTick > 40) {
                        animTick = 0;
                        this.setState((byte) 1);
                    }
                    break;
                case 1:
                    fillScreen(graphics, 0);
                    graphics.drawImage(this.musicPromptImage, 160, 120, Graphics.BOTTOM | Graphics.HCENTER);
                    graphics.setColor(16235345);
                    graphics.drawString("Mở Nhạc?", 160, 120, Graphics.TOP | Graphics.HCENTER);
                    // Each 13 by 9 clip window shows one half of toggleIcon. The right window at x
                    // 307 shows columns 13 to 25 of the icon, which is drawn at 294.
                    graphics.setClip(0, 231, 13, 9);
                    graphics.drawImage(this.toggleIcon, 0, 231, 0);
                    graphics.setClip(307, 231, 13, 9);
                    graphics.drawImage(this.toggleIcon, 294, 231, 0);
                    break;
                case 2:
                    this.drawHelpText(graphics);
                    break;
                case 3:
                    this.drawStartMenu(graphics);
                    break;
                // Reached once the state 4 resource load has finished; it goes straight on to the
                // ready screen.
                case 4:
                    resetClip(graphics);
                    this.setState((byte) 14);
                    break;
                case 5:
                    this.drawHelpScreen(graphics);
                    break;
                case 6:
                    drawBackground(graphics);

                    Tools.drawFrame(graphics, topLeftImage, bottomLeftImage, topBarImage, leftBarImage, bottomBarImage, 19, 30, 272, 212, 2721650, (byte) 7);
                    drawHelpScrollText(graphics, this.descriptionLines, 29, 36, 262, 200);
                    graphics.drawImage(newCancelImage, 295, 215, 0);
                    break;
                // Per frame the game reads input, re-sorts the draw list, draws, and then runs its
                // script, in that order.
                case 8:
                    this.gameEngine.updateInput();
                    this.sortDrawList();
                    this.gameEngine.paint(graphics);
                    this.gameEngine.runScript();
                    break;
                // The game scene stays visible under the pause menu.
                case 9:
                    this.gameEngine.paint(graphics);
                    this.drawLevelMenu(graphics);
                    break;
                case 10:
                    this.drawLevelSelect(graphics);
                    break;
                case 11:
                    drawBackground(graphics);

                    resetClip(graphics);
                    // The exit panel is drawn twice, once as-is at x 85 and once mirrored at x
                    // 160, so its 75 px halves meet at the screen centre.
                    graphics.drawImage(boyIcon, 160, this.dialogY + 25, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawImage(exitPanelImage, 85, this.dialogPanelY, 0);
                    Tools.drawRegion(graphics, exitPanelImage, 0, 0, 75, 58, 160, this.dialogPanelY, Sprite.TRANS_MIRROR, 0);
                    resetClip(graphics);
                    switch (this.dialogType) {
                        case 1:
                            this.dialogIconX = 103;
                            break;
                        case 2:
                            this.dialogIconX = 97;
                            break;
                        case 3:
                            this.dialogIconX = 107;
                            break;
                        default:
                            break;
                    }

                    graphics.drawImage(this.dialogIcon, this.dialogIconX, this.dialogButtonY, Graphics.TOP | Graphics.LEFT);
                    if (confirmChoice == 0) {
                        graphics.drawImage(exitNoSelImage, 120, this.dialogYesNoY, 0);
                        graphics.drawImage(exitYesNormalImage, 185, this.dialogYesNoY, 0);
                    } else {
                        graphics.drawImage(exitNoNormalImage, 120, this.dialogYesNoY, 0);
                        graphics.drawImage(exitYesSelImage, 185, this.dialogYesNoY, 0);
                    }

                    // The selection frame sits at x 115 for choice 0 and at x 181 for choice 1.
                    graphics.drawImage(exitChangeImage, 115 + confirmChoice * 66, this.dialogButtonRowY, 0);
                    // Starting from the constructor values, dialogY goes 320, 270, 220, 170, 120,
                    // 70, so every piece reaches its rest position in five frames; the values set
                    // by resetDialogLayout also take five frames, with the last step clamped.
                    if (this.dialogY != 70) {
                        this.dialogY -= this.slideSpeed;
                        if (this.dialogY < 70) {
                            this.dialogY = 70;
                        }
                    }

                    if (this.dialogPanelY != 140) {
                        this.dialogPanelY -= this.slideSpeed;
                        if (this.dialogPanelY < 140) {
                            this.dialogPanelY = 140;
                        }
                    }

                    if (this.dialogButtonY != 148) {
                        this.dialogButtonY -= this.slideSpeed;
                        if (this.dialogButtonY < 148) {
                            this.dialogButtonY = 148;
                        }
                    }

                    if (this.dialogYesNoY != 170) {
                        this.dialogYesNoY -= this.slideSpeed;
                        if (this.dialogYesNoY < 170) {
                            this.dialogYesNoY = 170;
                        }
                    }

                    if (this.dialogButtonRowY != 165) {
                        this.dialogButtonRowY -= this.slideSpeed;
                        if (this.dialogButtonRowY < 165) {
                            this.dialogButtonRowY = 165;
                        }
                    }
                    break;
                case 12:
                    this.drawScrollingText(graphics);
                    break;

                case 14:
                    resetClip(graphics);
                    // On the first frame the images are only loaded and nothing is drawn over the
                    // black; drawing starts on the next frame.
                    if (this.readyBackground == null) {
                        this.readyWordImage = loadImage("/ui/readytoplay_word.io");
                        this.readyBackground = loadImage("/ui/readytoplay1.io");
                    } else {
                        graphics.drawImage(this.readyBackground, 0, 0, 0);
                    }

                    // Each yellow panel is the left half plus its mirror at x 170 (118 + 52),
                    // forming a 104 px wide box.
                    graphics.drawImage(this.yellowPanelImage, 118, 173, 0);
                    Tools.drawRegion(graphics, this.yellowPanelImage, 0, 0, 52, 26, 170, 173, Sprite.TRANS_MIRROR, 0);
                    resetClip(graphics);
                    graphics.drawImage(this.yellowPanelAltImage, 118, 199, 0);
                    Tools.drawRegion(graphics, this.yellowPanelAltImage, 0, 0, 52, 26, 170, 199, Sprite.TRANS_MIRROR, 0);
                    resetClip(graphics);
                    // animTick runs 1 to 23 and wraps, so the ready text shows for 11 frames and
                    // is hidden for 12 in each 23-frame cycle.
                    if (animTick < 12) {
                        graphics.drawImage(this.readyWordImage, 139, 185, 0);
                    }

                    if (animTick == 23) {
                        animTick = 0;
                    }

                    ++animTick;
                    break;
                default:
                    break;
            }

            // With inputBlocked on, the tank appears only in gameplay; otherwise it follows
            // menuActive.
            if (inputBlocked ? screenState == 8 : menuActive) {
                this.tankController.drawBase(graphics);
                this.tankController.update();
                // With a target set, the tank only moves vertically toward target[1], one step per
                // frame; otherwise it faces and moves along the direction set through
                // setPlayerTarget.
                if (this.tankController.hasTarget) {
                    if (this.tankController.target[1] > this.tankController.y) {
                        this.tankController.setDirection((byte) 1);
                        this.tankController.move();
                    }

                    if (this.tankController.target[1] < this.tankController.y) {
                        this.tankController.setDirection((byte) 0);
                        this.tankController.move();
                    }
                } else {
                    this.tankController.setDirection(this.playerParams.direction);
                    this.tankController.move();
                }

                this.tankController.drawOverlay(graphics);
            }
        }

        // A shake that finished this frame is cleared only after drawing, so a one-frame mode
        // affects exactly one frame.
        resetClip(graphics);
        if (shakeFinished) {
            shakeFinished = false;
            shakeStep = 0;
            shakeMode = -1;
        }

        // Pressed-key events last at most one frame; held keys stay in keyFlags.
        clearKeyState();
    }

    private static void resumeMusicIfOn() {
        if (soundOn) {
            playMusic();
        }

    }

    /**
     * While loading, the requested state is ignored and the branch for the current screenState
     * runs; startLoading relies on this to load the target screen on its own thread.
     */
    public final void setState(byte state) {

        if (!loading) {
            screenState = state;
        }

        keyFlags = 0;
        switch (screenState) {
            case 0:
                this.logoImage = loadImage("/logo0.io");
                this.logoSprite = Animation.load("/logo.ct");
                this.logoFrames = Animation.loadFrames(this.logoSprite, "/logo.pkg", "f");
                return;
            // The player is only created and realized here, not started; bgmPlayer and musicPlayer
            // both point to it, and playMusic starts it later if the player chooses music.
            case 1: {
                this.logoSprite = null;
                this.logoFrames = null;
                this.musicPromptImage = loadImage("/sound.io");
                this.toggleIcon = loadImage("/OC.io");
                Player player = createMusicPlayer("/play.mid", 0);
                bgmPlayer = player;
                musicPlayer = player;
                System.gc();
                return;
            }
            case 2:
                this.helpFadeColor = 0;
                this.helpFadePhase = 0;
                // Tools.texts is indexed as: 0 description, 1 to 5 help tabs, 6 onward level
                // names, then levelCount level descriptions, then the story text and the closing
                // text. With levelCount 19, for example, the story is texts[44] and the closing
                // text texts[45].
                this.helpLines = wrapText(Tools.texts[6 + (levelCount << 1)], 300);
                return;
            case 3:
                // Leaving the ready screen frees its yellow panels, which are not used on the
                // menu.
                this.yellowPanelImage = null;
                this.yellowPanelAltImage = null;
                panelY = 388;
                if (soundOn) {
                    playMusic();
                }

                // Loads the normal and highlighted images for rows 0 to 4, replacing any copies
                // freed by an earlier selection.
                for (byte i = 0; i < menuIndices.length; ++i) {
                    this.menuImages[menuIndices[i]] = loadImage("/ui/menu" + menuIndices[i] + ".io");
                    this.menuSelectedImages[menuIndices[i]] = loadImage("/ui/menu_" + menuIndices[i] + ".io");
                }

                GameScene.battlePaused = false;
                // Centres the tank on the first label and adds a row offset; with a 100 px wide
                // label and menuIndex 2, x = 110 + 5 + 20 = 135 and y = 34 + 12 + 78 = 124.
                this.setPlayerTarget((320 - this.menuImages[0].getWidth()) / 2 + 5 + this.cursorOffsets[menuIndex], this.menuTopY + 12 + menuIndex * this.menuRowHeight, 3, false);
                menuActive = true;
                return;
            case 4: {
                this.musicPromptImage = null;
                this.toggleIcon = null;
                // Starts the bar at 0 with auto-advance off, so the bar moves only as the batches
                // below complete.
                setLoadProgress(0, false);
                playerData = new PlayerData();
                // 每加载一批资源推进一次进度
                loadPercent = loadProgress++;
                cancelIcon = loadImage("/cansel.io");
                loadPercent = loadProgress++;
                helpTitleImage = loadImage("/helpTitle.io");
                loadPercent = loadProgress++;
                helpIndexImage = loadImage("/helpIndex.io");
                loadPercent = loadProgress++;
                poundPanelImage = loadImage("/poundPanel.io");
                loadPercent = loadProgress++;
                poundSjImage = loadImage("/poundSJ.io");
                loadPercent = loadProgress++;
                scrollBarImage = loadImage("/SJ.io");
                loadPercent = loadProgress++;
                // Seven slots cover image numbers 0 to 6, enough for both the main menu and the
                // pause menu rows.
                this.menuImages = new Image[7];
                this.menuSelectedImages = new Image[7];
                loadPercent = loadProgress++;
                this.continueImage = loadImage("/ui/jixu.io");
                this.boyIcon = loadImage("/ui/boy_icon1.io");
                loadPercent = loadProgress++;
                this.barBlueImage = loadImage("/ui/barLan.io");
                this.barYellowImage = loadImage("/ui/barHuang1.io");
                loadPercent = loadProgress++;
                this.barYellowHighlight = loadImage("/ui/barHuang2.io");
                this.volumeOnImage = loadImage("/ui/volumeY.io");
                loadPercent = loadProgress++;
                this.volumeOffImage = loadImage("/ui/volumeN.io");
                this.whitePointImage = loadImage("/ui/white_point.io");
                loadPercent = loadProgress++;
                this.greenPointImage = loadImage("/ui/green_point.io");
                this.exitPanelImage = loadImage("/ui/exit_panel.io");
                loadPercent = loadProgress++;
                this.exitChangeImage = loadImage("/ui/exit_change.io");
                this.exitYesNormalImage = loadImage("/ui/exit_Y_n.io");
                loadPercent = loadProgress++;
                this.exitNoNormalImage = loadImage("/ui/exit_N_n.io");
                this.exitYesSelImage = loadImage("/ui/exit_Y_y.io");
                loadPercent = loadProgress++;
                this.exitNoSelImage = loadImage("/ui/exit_N_y.io");
                this.exitWordImage = loadImage("/ui/exit_word.io");
                loadPercent = loadProgress++;
                this.backMainMenuImage = loadImage("/ui/back_mainmenu.io");
                this.arrowImage = loadImage("/ui/jiantou.io");
                loadPercent = loadProgress++;
                this.squareImage = loadImage("/ui/square_little.io");
                this.questionImage = loadImage("/ui/question_mark_little.io");
                loadPercent = loadProgress++;
                this.lockImage = loadImage("/ui/lock_little.io");
                this.selectYesImage = loadImage("/ui/select_yes.io");
                loadPercent = loadProgress++;
                this.newSelectImage = loadImage("/ui/new_select.io");
                this.newCancelImage = loadImage("/ui/new_cancel.io");
                loadPercent = loadProgress++;
                this.topLeftImage = loadImage("/ui/top_left1.io");
                this.bottomLeftImage = loadImage("/ui/bottom_left1.io");
                loadPercent = loadProgress++;
                this.topBarImage = loadImage("/ui/top_bar1.io");
                this.bottomBarImage = loadImage("/ui/bottom_bar1.io");
                loadPercent = loadProgress++;
                this.leftBarImage = loadImage("/ui/left_bar1.io");
                this.clearRmsWordImage = loadImage("/ui/clear_rms_word.io");
                loadPercent = loadProgress++;
                this.yellowPanelImage = loadImage("/ui/yellow_panel.io");
                this.yellowPanelAltImage = loadImage("/ui/yellow_panel1.io");
                loadPercent = loadProgress++;
                this.numberImage = loadImage("/ui/num.io");
                // Loads enemy types 0 to 14 followed by the hero into the last slot. The whole
                // block is skipped if the table already exists.
                if (Tank.animations == null) {
                    Tank.animations = new Animation[enemyTypeCount];
                    Tank.animationFrames = new Image[enemyTypeCount][];

                    for (byte type = 0; type < enemyTypeCount - 1; ++type) {
                        loadPercent = loadProgress++;
                        Tank.animations[type] = Animation.load("/tank/enemy" + type + ".ct");
                        Tank.animationFrames[type] = Animation.loadFrames(Tank.animations[type], "/tank/enemy" + type + ".pkg", "f");
                    }

                    Tank.animations[enemyTypeCount - 1] = Animation.load("/tank/hero.ct");
                    Tank.animationFrames[enemyTypeCount - 1] = Animation.loadFrames(Tank.animations[enemyTypeCount - 1], "/tank/hero.pkg", "f");
                }

                spriteFrame = 0;
                // Both checks only open an existing store and never create one.
                hasSave = hasLevelSave();
                loadPercent = loadProgress++;
                hasAttributeSave = attributeSaveExists();
                Bullet.loadData("/dat/zidan_0.dat");
                BigTile.loadLayer("/dat/bigTile_z_0.dat");
                loadPercent = loadProgress++;
                BigTile.loadCollision("/dat/bigTile_c_0.dat");
                Tools.loadHelp("/dat/help.dat");
                loadPercent = loadProgress++;
                Tools.loadSay("/dat/say.dat");
                Tools.loadLevelTable("/dat/guanDate_0.dat");
                loadPercent = loadProgress++;
                Tools.loadStory("/dat/juqing_0.dat");
                Tools.loadNames("/dat/name.dat");
                loadPercent = loadProgress++;
                Tools.loadDialog("/dat/dialog.dat");
                Tools.loadDialogue("/dat/dialogue_0.dat");
                loadPercent = loadProgress++;
                // Sized from levelCount, so it is built only after the level data above has been
                // read.
                levelCleared = new boolean[levelCount];
                TextScroller.loadLevelUp("/dat/levelUp_0.dat");
                // Without an attribute save, money starts at Enemy.stats[0][3].
                if (!hasAttributeSave) {
                    GameScene.gold = Enemy.stats[0][3];
                }

                loadPercent = loadProgress++;
                // The menu tank and its target are created only on the first load and are reused
                // after that.
                if (this.tankController == null) {
                    this.playerParams = new TextScroller(0, 0, (byte) 3);
                    this.playerParams.speed = 20;
                    this.tankController = new MenuTank(this.playerParams);
                    this.tankController.menuMode = true;
                }

                System.gc();
                loadPercent = loadProgress++;
                this.gameEngine.loadImages();
                // Turning advance on here lets paint carry the bar from the current step up to 320
                // and then end the load.
                setLoadProgress(loadProgress++, true);
                return;
            }
            case 5:
                // The help screen always opens on tab 0 with texts[1] and scrolled to the top.
                this.tabIndex = 0;
                this.listOffset = 0;
                scrollOffset = 0;
                slideOffset = 0;
                panelY = 388;
                // scrollOffset is set back to 0 before new text is shown, because the scroll draw
                // indexes lines from the offset.
                this.descriptionLines = wrapText(Tools.texts[1], this.wrapWidth);
                return;
            case 6:
                this.descriptionLines = wrapText(Tools.texts[0], 260);
                scrollOffset = 0;
                panelY = 388;
                return;
            case 7:
                quitRequested = true;
                // quitRequested also ends the repaint loop in run().
                AnimEffect.quitApp();
                return;
            case 8:
                keyFlags = 0;
                // Entering gameplay through setState always resets the level; returning from the
                // pause menu sets screenState directly instead.
                this.gameEngine.resetLevel();
                return;
            case 9:
                for (byte i = 0; i < levelMenuIndices.length; ++i) {
                    // Reloads only the rows whose images were freed when a main-menu choice was
                    // made.
                    if (this.menuImages[levelMenuIndices[i]] == null) {
                        this.menuImages[levelMenuIndices[i]] = loadImage("/ui/menu" + levelMenuIndices[i] + ".io");
                        this.menuSelectedImages[levelMenuIndices[i]] = loadImage("/ui/menu_" + levelMenuIndices[i] + ".io");
                    }
                }

                menuIndex = 0;
                panelY = 388;
                slideOffset = 0;
                // Music stays stopped while paused; resumeMusicIfOn restarts it when play resumes.
                if (soundOn) {
                    stopMusic();
                }

                clearKeyState();
                // Uses the width of image 4, a row both menus share, to centre the tank.
                this.setPlayerTarget((320 - this.menuImages[4].getWidth()) / 2 + this.cursorOffsets[this.levelMenuIndex], this.levelMenuTopY + 12 + this.levelMenuIndex * this.levelMenuRowHeight, 3, false);
                menuActive = true;
                return;
            case 10:
                // The start_mission images are loaded here and not kept.
                loadImage("/ui/start_mission.io");
                loadImage("/ui/start_mission_left.io");
                loadImage("/ui/start_mission_top.io");
                loadImage("/ui/start_mission_bottom.io");
                this.changePanelUpImage = loadImage("/ui/change_panel_up.io");
                this.changePanelDownImage = loadImage("/ui/change_panel_down.io");
                this.levelSlot = 0;
                this.levelPage = 0;

                // 光标停在第一个未通关的关卡
                while (levelCleared[this.levelSlot + this.levelPage]) {
                    ++this.levelSlot;
                    if (this.levelSlot > 3) {
                        ++this.levelPage;
                        this.levelSlot = 3;
                    }

                    if (this.levelSlot + this.levelPage > levelCount - 1) {
                        this.levelPage = 0;
                        this.levelSlot = 0;
                        break;
                    }
                }

                confirmChoice = 0;
                slideOffset = 0;
                scrollOffset = 0;
                panelY = 388;
                // Description text for level levelSlot + levelPage, wrapped to 140 px for the
                // panel under the list.
                this.descriptionLines = wrapText(Tools.texts[6 + levelCount + this.levelSlot + this.levelPage], 140);
                return;
            case 11:
                panelY = 388;
                return;
            case 12:
                this.fadeColor = 0;
                this.fadePhase = 0;
                this.creditsLines = wrapText(Tools.texts[6 + (levelCount << 1) + 1], 300);
                // Centres the block vertically; for example, 6 lines at a 16 px font height start
                // at (240 - 96) / 2 = 72.
                this.textStartY = (240 - this.creditsLines.length * font.getHeight()) / 2;
                return;
            default:
                return;
        }
    }

    public static void setLoadPercent(int percent) {
        loadPercent = percent;
    }

    /**
     * Sets the shown progress and whether paint should then add 10 per frame until 320.
     */
    public static void setLoadProgress(int percent, boolean advance) {
        loadPercent = percent;
        autoAdvance = advance;
    }

    /**
     * Each action has three codes: a negative code, a digit character and a letter character. For
     * example, FIRE accepts -5, 53 ('5') and 103 ('g'); UP accepts -1, 50 ('2') and 116 ('t'). Any
     * other code gives 0.
     */
    private static int mapKeyToAction(int keyCode) {
        int action = 0;
        switch (keyCode) {
            case -5:
            case 53:
            case 103:
                action = FIRE;
                break;
            case -4:
            case 54:
            case 104:
                action = RIGHT;
                break;
            case -3:
            case 52:
            case 102:
                action = LEFT;
                break;
            case -2:
            case 56:
            case 98:
                action = DOWN;
                break;
            case -1:
            case 50:
            case 116:
                action = UP;
                break;
            default:
                break;
        }

        return action;
    }

    protected final void keyPressed(int keyCode) {
        // Code -10 is ignored completely, before any flags or state change.
        if (keyCode == -10) {
            return;
        }

        if (loading) {
            return;
        }

        switch (keyCode) {
            case 106:
                keyFlags |= 0x10000;
                break;
            default:
                break;
        }

        // Stored as an absolute value, so a negative code such as -6 compares equal to 6 in
        // isSelectKey and -7 to 7 in isBackKey.
        lastKeyCode = Math.abs(keyCode);
        try {
            switch (keyAction = mapKeyToAction(keyCode)) {
                case UP:
                    keyFlags |= 1;
                    break;
                case LEFT:
                    keyFlags |= 4;
                    break;
                case RIGHT:
                    keyFlags |= 8;
                    break;
                case DOWN:
                    keyFlags |= 2;
                    break;
                case FIRE:
                    keyFlags |= 16;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs for every key on every screen except during loading.
        GameScene.checkGodModeCode();
        switch (screenState) {
            case 0:
                return;
            case 1:
                // Either answer leads to the same load of state 4; only soundOn differs.
                if (isSelectKey() || isFireAction()) {
                    soundOn = true;
                    this.startLoading((byte) 4, true);
                }

                if (isBackKey()) {
                    soundOn = false;
                    this.startLoading((byte) 4, true);
                }
                return;
            case 2:
                // Starts from level 0 after the story text; the 'j' key or fire skips it.
                if (isKeyJ() || isFireAction()) {
                    GameScene.levelIndex = 0;
                    this.startLoading((byte) 8, true);
                    animTick = 0;
                    System.gc();
                }
                return;
            case 3:
                if (!this.gameEngine.menuLocked) {
                    switch (keyAction) {
                        case UP:
                            slideOffset = 0;
                            // UP wraps from row 0 to row 4. With no save, stepping up onto row 1
                            // skips down to row 0, so row 1 is never selected.
                            --menuIndex;
                            if (menuIndex < 0) {
                                menuIndex = menuIndices.length - 1;
                            }

                            if (menuIndex == 1 && !hasSave) {
                                menuIndex--;
                            }

                            this.setPlayerTarget((320 - this.menuImages[0].getWidth()) / 2 - 10 + this.cursorOffsets[menuIndex], this.menuTopY + 12 + menuIndex * this.menuRowHeight, 3, false);
                            this.cursorFlash = 2;
                            break;
                        // LEFT turns sound on and RIGHT turns it off; each also points the tank at
                        // the matching volume dot.
                        case LEFT:
                            if (!soundOn) {
                                setSoundEnabled(true);
                            }

                            this.setPlayerTarget(250, 185 + 6, 0, false);
                            break;
                        case RIGHT:
                            if (soundOn) {
                                setSoundEnabled(false);
                            }

                            this.setPlayerTarget(280, 185 + 6, 0, false);
                            break;
                        case DOWN:
                            slideOffset = 0;
                            // DOWN skips row 1 when there is no save (0 goes to 2), and wraps past
                            // row 4 back to 0.
                            menuIndex++;
                            if (menuIndex == 1 && !hasSave) {
                                menuIndex++;
                            }

                            if (menuIndex > menuIndices.length - 1) {
                                menuIndex = 0;
                            }

                            this.cursorFlash = 2;
                            this.setPlayerTarget((320 - this.menuImages[0].getWidth()) / 2 - 10 + this.cursorOffsets[menuIndex], this.menuTopY + 12 + menuIndex * this.menuRowHeight, 3, false);
                            break;
                        default:
                            break;
                    }

                    if (isSelectKey() || isFireAction()) {
                        switch (menuIndex) {
                            // New Game asks before wiping an existing save; without a save it goes
                            // straight to the story text. Menu images are freed in both cases and
                            // reloaded on return.
                            case 0:
                                if (hasSave) {
                                    this.openDialog(1);
                                } else {
                                    this.setState((byte) 2);
                                }

                                for (byte i = 0; i < this.menuImages.length; ++i) {
                                    this.menuImages[i] = null;
                                    this.menuSelectedImages[i] = null;
                                }
                                break;
                            case 1:
                                // Continue loads saved progress and, if present, the upgrade
                                // levels before opening level select.
                                loadLevelData();
                                if (hasAttributeSave) {
                                    loadAttributes();
                                }

                                this.setState((byte) 10);

                                for (byte i = 0; i < this.menuImages.length; ++i) {
                                    this.menuImages[i] = null;
                                    this.menuSelectedImages[i] = null;
                                }
                                break;
                            case 2:
                                // Pushes 3 so the back key on the help or description screen
                                // returns to the main menu.
                                stateStack.push(new Integer(3));
                                this.setState((byte) 5);
                                break;
                            case 3:
                                stateStack.push(new Integer(3));
                                this.setState((byte) 6);
                                break;
                            case 4:
                                this.openDialog(3);
                                break;
                            default:
                                break;
                        }

                        // Any selection hides the menu tank until the next menu setup shows it
                        // again.
                        menuActive = false;
                    }
                }
                return;
            case 4:
                // A key pressed in state 4 goes to the ready screen and starts music if it is on.
                this.setState((byte) 14);

                if (soundOn) {
                    setSoundEnabled(true);
                }

                System.gc();
                return;
            case 5:
                // LEFT and RIGHT cycle the tabs 0 to 4 with wrap-around, scroll back to the top
                // and re-wrap texts[1 + tab].
                if (isLeftAction()) {
                    slideOffset = 0;
                    scrollOffset = 0;
                    --this.tabIndex;
                    if (this.tabIndex < 0) {
                        this.tabIndex = 4;
                    }

                    this.descriptionLines = wrapText(Tools.texts[1 + this.tabIndex], this.wrapWidth);
                } else if (isRightAction()) {
                    slideOffset = 0;
                    scrollOffset = 0;
                    ++this.tabIndex;
                    if (this.tabIndex > 4) {
                        this.tabIndex = 0;
                    }

                    this.descriptionLines = wrapText(Tools.texts[1 + this.tabIndex], this.wrapWidth);
                } else if (isUpHeld()) {
                    scrollUp();
                } else if (isDownAction()) {
                    scrollDown();
                }

                if (isBackKey()) {
                    animTick = 0;
                    // Returns to the screen pushed on entry; Stack.pop throws EmptyStackException
                    // if nothing was pushed.
                    this.setState(((Integer) stateStack.pop()).byteValue());
                }
                return;

            case 6:
                if (isUpAction()) {
                    scrollUp();
                } else if (isDownAction()) {
                    scrollDown();
                }

                if (isBackKey()) {
                    animTick = 0;
                    this.setState(((Integer) stateStack.pop()).byteValue());
                }
                return;

            case 9:
                switch (keyAction) {
                    case UP:
                        slideOffset = 0;
                        --this.levelMenuIndex;
                        if (this.levelMenuIndex < 0) {
                            this.levelMenuIndex = levelMenuIndices.length - 1;
                        }

                        this.setPlayerTarget((320 - this.menuImages[4].getWidth()) / 2 + this.cursorOffsets[this.levelMenuIndex], this.levelMenuTopY + 12 + this.levelMenuIndex * this.levelMenuRowHeight, 3, false);
                        this.cursorFlash = 2;
                        break;
                    case LEFT:
                        // On the pause menu the sound toggles only change soundOn; resumeMusicIfOn
                        // acts on it when play resumes.
                        if (!soundOn) {
                            soundOn = true;
                        }

                        this.setPlayerTarget(255, 130, 0, false);
                        break;
                    case RIGHT:
                        if (soundOn) {
                            soundOn = false;
                        }

                        this.setPlayerTarget(285, 130, 0, false);
                        break;
                    case DOWN:
                        slideOffset = 0;
                        ++this.levelMenuIndex;
                        if (this.levelMenuIndex > levelMenuIndices.length - 1) {
                            this.levelMenuIndex = 0;
                        }

                        this.setPlayerTarget((320 - this.menuImages[4].getWidth()) / 2 + this.cursorOffsets[this.levelMenuIndex], this.levelMenuTopY + 12 + this.levelMenuIndex * this.levelMenuRowHeight, 3, false);
                        this.cursorFlash = 2;
                        break;
                    default:
                        break;
                }

                if (!isSelectKey() && !isFireAction()) {
                    if (isBackKey()) {
                        GameScene.battlePaused = false;
                        this.levelMenuIndex = 0;
                        // Assigns screenState directly rather than calling setState, so the level
                        // is not reset and the battle carries on where it was paused.
                        screenState = 8;
                        resumeMusicIfOn();
                        clearKeyState();
                        menuActive = false;
                    }
                    return;
                }

                switch (this.levelMenuIndex) {
                    case 0:
                        // Resume works the same way as the back key: the state is set directly and
                        // music restarts if it is on.
                        screenState = 8;
                        resumeMusicIfOn();
                        clearKeyState();
                        keyFlags = 0;
                        GameScene.battlePaused = false;
                        break;
                    case 1:
                        this.openDialog(2);
                        break;
                    case 2:
                        // Pushes 9 so the back key returns to the pause menu.
                        stateStack.push(new Integer(9));
                        this.setState((byte) 5);
                        break;
                    case 3:
                        stateStack.push(new Integer(9));
                        this.setState((byte) 6);
                        break;
                    case 4:
                        this.openDialog(3);
                        break;
                    default:
                        break;
                }

                menuActive = false;
                break;
            case 10:
                // UP moves the highlight up and scrolls the page at the top row. Going above level
                // 0 wraps to the last window: slot 3, page levelCount - 4 (with 19 levels, page 15
                // and level 18). The break keeps one key to one move.
                if (isUpAction()) {
                    --this.levelSlot;
                    if (this.levelSlot < 0) {
                        --this.levelPage;
                        this.levelSlot = 0;
                    }

                    if (this.levelPage < 0) {
                        this.levelSlot = 3;
                        this.levelPage = levelCount - 1 - this.levelSlot;
                    }

                    slideOffset = 0;
                    this.descriptionLines = wrapText(Tools.texts[6 + levelCount + this.levelSlot + this.levelPage], 140);
                    break;
                }

                if (isDownAction()) {
                    // DOWN scrolls the page at slot 3; past the last level it wraps to page 0,
                    // slot 0.
                    ++this.levelSlot;
                    if (this.levelSlot > 3) {
                        ++this.levelPage;
                        this.levelSlot = 3;
                    }

                    if (this.levelSlot + this.levelPage > levelCount - 1) {
                        this.levelPage = 0;
                        this.levelSlot = 0;
                    }

                    slideOffset = 0;
                    this.descriptionLines = wrapText(Tools.texts[6 + levelCount + this.levelSlot + this.levelPage], 140);
                    break;
                }

                if (!isFireAction() && !isSelectKey()) {
                    if (isBackKey()) {
                        this.changePanelUpImage = null;
                        this.changePanelDownImage = null;
                        this.levelSlot = 0;
                        this.setState((byte) 3);
                    }
                    return;
                }

                // Same wrap as the list drawing; with 19 levels, page 17 and slot 2 give level 0.
                int level = this.levelPage + this.levelSlot;
                if (level > levelCount - 1) {
                    level -= levelCount;
                }

                boolean playable = false;
                // Playable when it is level 0, already cleared, or follows a cleared level; a star
                // count at or above a non -1 cap in levelTable column 8 locks it, and
                // GameScene.unlockAllLevels overrides both rules.
                if (level == 0 || levelCleared[level] || levelCleared[level - 1]) {
                    playable = true;
                }

                if (Tools.levelTable[level][8] != -1 && levelStars[level] >= Tools.levelTable[level][8]) {
                    playable = false;
                }

                if (GameScene.unlockAllLevels) {
                    playable = true;
                }

                if (playable) {
                    this.changePanelUpImage = null;
                    this.changePanelDownImage = null;
                    GameScene.levelIndex = level;
                    this.startLoading((byte) 8, true);
                }
                break;
            case 11:
                switch (this.dialogType) {
                    case 1:
                        switch (keyAction) {
                            // In every dialog LEFT and RIGHT choose 0 (the first button, No) or 1
                            // (Yes); the choice is clamped rather than wrapped.
                            case LEFT:
                                if (--confirmChoice < 0) {
                                    confirmChoice = 0;
                                }
                                break;
                            case RIGHT:
                                if (++confirmChoice > 1) {
                                    confirmChoice = 1;
                                }
                                break;
                            default:
                                break;
                        }

                        if (!isFireAction() && !isSelectKey()) {
                            break;
                        }

                        // Yes wipes both save stores and starts the story; No returns to the main
                        // menu.
                        if (confirmChoice == 1) {
                            confirmChoice = 0;
                            resetSaveData();
                            this.setState((byte) 2);
                        } else {
                            this.setState((byte) 3);
                        }

                        // Moves the dialog pieces back below the screen so the next dialog slides
                        // in again.
                        this.resetDialogLayout();
                        return;
                    case 2:
                        switch (keyAction) {
                            case LEFT:
                                if (--confirmChoice < 0) {
                                    confirmChoice = 0;
                                }
                                break;
                            case RIGHT:
                                if (++confirmChoice > 1) {
                                    confirmChoice = 1;
                                }
                                break;
                            default:
                                break;
                        }

                        if (!isFireAction() && !isSelectKey()) {
                            break;
                        }

                        // Yes goes back to the main menu with the cursor on Continue if a save
                        // exists; No re-enters the screen the dialog came from, running its setup
                        // again.
                        if (confirmChoice == 1) {
                            menuIndex = 0;
                            confirmChoice = 0;
                            this.levelMenuIndex = 0;
                            if (hasSave) {
                                menuIndex = 1;
                            } else {
                                menuIndex = 0;
                            }

                            this.setState((byte) 3);
                        } else {
                            this.setState(this.previousState);
                        }

                        this.resetDialogLayout();
                        return;
                    case 3:
                        switch (keyAction) {
                            case LEFT:
                                if (--confirmChoice < 0) {
                                    confirmChoice = 0;
                                }
                                break;
                            case RIGHT:
                                if (++confirmChoice > 1) {
                                    confirmChoice = 1;
                                }
                                break;
                            default:
                                break;
                        }

                        if (!isFireAction() && !isSelectKey()) {
                            break;
                        }

                        // Yes on the quit dialog enters state 7, which ends the app.
                        if (confirmChoice == 1) {
                            if (this.dialogType == 3) {
                                this.setState((byte) 7);
                            } else if (this.dialogType == 1) {
                                resetSaveData();
                                this.setState((byte) 10);
                            } else if (this.dialogType == 2) {
                                menuIndex = 0;
                                this.setState((byte) 3);
                            }
                        } else {
                            this.setState(this.previousState);
                        }

                        this.resetDialogLayout();
                        break;
                    default:
                        break;
                }

                return;
            case 12:
                // Either key skips the closing text and goes to level select.
                if (isKeyJ() || isFireAction()) {
                    this.setState((byte) 10);
                }
                return;
            case 14:
                // Any key leaves the ready screen for the main menu, with the cursor on Continue
                // when a save exists.
                if (isAnyKeyPressed()) {
                    this.levelMenuIndex = 0;
                    if (hasSave) {
                        menuIndex = 1;
                    } else {
                        menuIndex = 0;
                    }

                    this.setState((byte) 3);
                    if (soundOn) {
                        setSoundEnabled(true);
                    }

                    System.gc();
                }
                break;
            default:
                break;
        }

    }

    protected final void keyReleased(int keyCode) {
        // With no held bits left, only the one-frame key state needs clearing.
        if (keyFlags == 0) {
            clearKeyState();
            return;
        }

        switch (keyCode) {
            case 106:
                keyFlags &= ~0x10000;
                break;
            default:
                break;
        }

        // Clears the held bit for the released key's action, using the same mapping as keyPressed.
        switch (mapKeyToAction(keyCode)) {
            case UP:
                keyFlags &= ~1;
                return;
            case LEFT:
                keyFlags &= ~4;
                return;
            case RIGHT:
                keyFlags &= ~8;
                return;
            case DOWN:
                keyFlags &= ~2;
                return;
            case FIRE:
                keyFlags &= ~16;
                return;
            case 106:
                keyFlags &= ~0x10000;
                break;
            default:
                break;
        }
    }

    // 片尾文字先淡入，再淡出后进入选关
    private void drawScrollingText(Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.setColor(this.fadeColor);

        for (int i = 0; i < this.creditsLines.length; ++i) {
            graphics.drawString(this.creditsLines[i], 5, this.textStartY + i * font.getHeight(), 0);
        }

        drawSkipKeyHint(graphics);
        // brightenColor adds 3 to each channel per frame, so the text reaches white after 85
        // frames (255 / 3) and then fades back to black over another 85, about 10 s in total at 60
        // ms per frame, before level select opens.
        if (this.fadePhase == 0) {
            this.fadeColor = brightenColor(this.fadeColor, 3);
            // -1 is 0xFFFFFFFF, white with the alpha byte set; setColor ignores that top byte.
            if (this.fadeColor == -1) {
                this.fadePhase = 1;
                this.fadeColor = 16777215;
                return;
            }
        } else {
            int color = this.fadeColor;
            int red = color >> 16 & 255;
            int green = color >> 8 & 255;
            int blue = color & 255;
            red -= 3;
            green -= 3;
            blue -= 3;
            if (red < 0) {
                red = 0;
            }

            if (green < 0) {
                green = 0;
            }

            if (blue < 0) {
                blue = 0;
            }

            int darker = 0xff000000 | red << 16 | green << 8 | blue;
            // Fully black with alpha is 0xFF000000, which is -16777216; it is turned into -1 as
            // the end marker.
            this.fadeColor = darker == -16777216 ? -1 : darker;
            if (this.fadeColor == -1) {
                this.fadeColor = 0;
                this.setState((byte) 10);
            }
        }

    }

    public static void showPauseMenu() {
        instance.setState((byte) 9);
    }

    public static void showLevelSelect() {
        instance.setState((byte) 10);
    }

    /**
     * True only while the current level is the last one and every level's flag is set.
     */
    public static boolean allLevelsCleared() {
        if (GameScene.levelIndex != levelCount - 1) {
            return false;
        }

        for (int i = 0; i < levelCleared.length; ++i) {
            if (!levelCleared[i]) {
                return false;
            }
        }

        return true;
    }

    public static void showClosingText() {
        instance.setState((byte) 12);
    }

    /**
     * Type -1 draws nothing. One shared frame counter advances on every call, wrapping at the
     * length of sequence 0, so several tanks drawn in one frame step it several times.
     */
    public static void drawTankSprite(Graphics g, int type, int x, int y) {
        if (type == -1) {
            return;
        }

        if (Tank.animations == null) {
            return;
        }

        if (++spriteFrame >= Tank.animations[type].sequences[0].length) {
            spriteFrame = 0;
        }

        if (type == enemyTypeCount - 1) {
            // The hero draws sequence 27 using the frame index counted against sequence 0's
            // length.
            Animation.draw(g, Tank.animationFrames[type], Tank.animations[type], Tank.animations[type].sequences[27][spriteFrame], x, y, false, false);
            return;
        }

        Animation.draw(g, Tank.animationFrames[type], Tank.animations[type], Tank.animations[type].sequences[0][spriteFrame], x, y, false, false);
    }

    /**
     * Draws all four rows normally, then clips to the highlighted row's 20 px band and redraws
     * that row over the bar images shifted by slideOffset, so it looks raised.
     */
    private void drawLevelSelect(Graphics g) {
        animTick = 0;
        drawBackground(g);

        g.drawImage(newSelectImage, 5, 215, 0);
        g.drawImage(newCancelImage, 290, 215, 0);

        Tools.drawFrame(g, topLeftImage, bottomLeftImage, topBarImage, leftBarImage, bottomBarImage, 55, 10, 210, 225, 2721650, (byte) 7);

        g.drawImage(arrowImage, 160, 18, Graphics.TOP | Graphics.HCENTER);
        Tools.drawRegion(g, arrowImage, 0, 0, 10, 9, 155, 115, Sprite.TRANS_MIRROR_ROT180, 0);

        resetClip(g);

        // Five separators at y 30, 50, 70, 90 and 110 between x 80 and 235.
        for (int i = 0; i < 5; ++i) {
            g.setColor(0);
            g.drawLine(80, 30 + i * 20, 80 + 155, 30 + i * 20);
            g.setColor(4809072);
            g.drawLine(80, 30 + i * 20, 80 + 155, 30 + i * 20);
            g.setColor(0);
        }

        int index;
        for (int i = 0; i < 4; ++i) {
            // Rows wrap past the last level; with 19 levels and page 17 the rows show levels 17,
            // 18, 0 and 1.
            index = i + this.levelPage > levelCount - 1 ? i + this.levelPage - levelCount : i + this.levelPage;
            if (this.levelSlot == i) {
                g.setColor(0);
            } else {
                g.setColor(16777215);
            }

            g.drawImage(squareImage, 222, 36 + i * 20, 0);
            g.drawString(Tools.texts[index + 6], 99, 35 + i * 20, 0);
            // 0 已通关，1 可进入，2 锁定
            int levelState;
            if (levelCleared[index]) {
                levelState = 0;
            } else if (index != 0 && !levelCleared[index - 1]) {
                levelState = 2;
            } else {
                levelState = 1;
            }

            // A star count at the level's cap locks an otherwise open or cleared level.
            if (levelState != 2 && Tools.levelTable[index][8] != -1 && levelStars[index] >= Tools.levelTable[index][8]) {
                levelState = 2;
            }

            if (levelState == 0) {
                g.drawImage(selectYesImage, 222, 38 + i * 20, 0);
            } else if (levelState == 1) {
                g.drawImage(questionImage, 224, 37 + i * 20, 0);
            } else if (levelState == 2) {
                g.drawImage(lockImage, 223, 36 + i * 20, 0);
            }
        }

        // The clip band covers the selected row's 20 px from y = 30 + 20 * slot.
        g.setClip(30, 30 + 20 * this.levelSlot, 240, 20);
        g.drawImage(GameScene.instance.updateBlackBarImage, 74, 34 + 20 * this.levelSlot, 0);
        g.drawImage(GameScene.instance.updateWhiteBarImage, 74 - slideOffset, 34 + 20 * this.levelSlot - slideOffset, 0);

        for (int i = 0; i < 4; ++i) {
            index = i + this.levelPage > levelCount - 1 ? i + this.levelPage - levelCount : i + this.levelPage;
            if (this.levelSlot == i) {
                resetClip(g);
                // The 1-based level number is drawn outside the band's clip, then the clip is
                // restored for the rest of the row.
                Tools.drawNumber(g, instance.numberImage, this.levelSlot + this.levelPage + 1, 79, 27 + i * 20 - slideOffset, false);
                g.setClip(30, 30 + 20 * this.levelSlot, 240, 20);
                g.setColor(0);
            } else {
                g.setColor(16777215);
            }

            g.drawImage(squareImage, 222 - slideOffset, 36 + i * 20 - slideOffset, 0);
            g.drawString(Tools.texts[index + 6], 51 - slideOffset + 50, 35 + i * 20 - slideOffset, 0);
            int levelState;
            if (levelCleared[index]) {
                levelState = 0;
            } else if (index != 0 && !levelCleared[index - 1]) {
                levelState = 2;
            } else {
                levelState = 1;
            }

            if (levelState != 2 && Tools.levelTable[index][8] != -1 && levelStars[index] >= Tools.levelTable[index][8]) {
                levelState = 2;
            }

            if (levelState == 0) {
                g.drawImage(selectYesImage, 222 - slideOffset, 38 + i * 20 - slideOffset, 0);
            } else if (levelState == 1) {
                g.drawImage(questionImage, 224 - slideOffset, 37 + i * 20 - slideOffset, 0);
            } else if (levelState == 2) {
                g.drawImage(lockImage, 223 - slideOffset, 36 + i * 20 - slideOffset, 0);
            }
        }

        index = this.levelPage + this.levelSlot;
        if (index > levelCount - 1) {
            index -= levelCount;
        }

        g.setColor(15478575);
        // Column 7 of the level table picks the mission line: 0 gives the training text for level
        // 0 and the clear-all text otherwise; any other value gives the collect text.
        if (Tools.levelTable[index][7] == 0) {
            if (index == 0) {
                resetClip(g);
                g.drawString("N.Vụ:Luyện tập", 160, 143, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                resetClip(g);
                g.drawString("N.Vụ:Tiêu diệt tất cả", 160, 143, Graphics.BOTTOM | Graphics.HCENTER);
            }
        } else {
            resetClip(g);
            g.drawString("N.Vụ:Thu thập trái cây", 160, 143, Graphics.BOTTOM | Graphics.HCENTER);
        }

        resetClip(g);
        // Each change panel is an 85 px half plus its mirror at x 160.
        g.drawImage(this.changePanelUpImage, 75, 140, 0);
        Tools.drawRegion(g, changePanelUpImage, 0, 0, 85, 43, 160, 140, Sprite.TRANS_MIRROR, 0);
        resetClip(g);
        g.drawImage(this.changePanelDownImage, 75, 183, 0);
        Tools.drawRegion(g, changePanelDownImage, 0, 0, 85, 43, 160, 183, Sprite.TRANS_MIRROR, 0);

        resetClip(g);
        g.setColor(16777215);
        g.setColor(0);

        if (slideOffset < 2) {
            ++slideOffset;
        }

        // The description and tank preview appear only for levels open by the clear rules,
        // whatever their star cap; column 3 of the level table gives the tank type.
        if (levelCleared[index] || index == 0 || levelCleared[index - 1]) {
            drawScrollableText(g, this.descriptionLines, 90, 146, 146, 110);
            drawTankSprite(g, (byte) Tools.levelTable[index][3], 245, 197);
        }
    }

    /**
     * Records the current screen for the No answer and picks the dialog's word image before
     * opening state 11.
     */
    private void openDialog(int type) {
        this.dialogType = (byte) type;
        this.previousState = screenState;
        switch (this.dialogType) {
            case 0:
                this.dialogIcon = exitWordImage;
                break;
            case 1:
                this.dialogIcon = clearRmsWordImage;
                break;
            case 2:
                this.dialogIcon = backMainMenuImage;
                break;
            case 3:
                this.dialogIcon = exitWordImage;
                break;
            default:
                break;
        }

        this.setState((byte) 11);
    }

    private void resetDialogLayout() {
        this.dialogY = 310;
        this.dialogPanelY = 380;
        this.dialogButtonY = 388;
        this.dialogYesNoY = 410;
        this.dialogButtonRowY = 405;
    }

    private void drawHelpScreen(Graphics graphics) {
        this.listOffset = 0;
        drawBackground(graphics);
        Tools.drawFrame(graphics, topLeftImage, bottomLeftImage, topBarImage, leftBarImage, bottomBarImage, 14, 15, 283, 226, 2721650, (byte) 7);

        // The tab marker slides with slideOffset under the selected tab, 49 px per tab starting at
        // x 37.
        graphics.drawImage(helpIndexImage, 37 + this.tabIndex * 49 - slideOffset, 36 - slideOffset - 3, 0);
        resetClip(graphics);
        graphics.setColor(65535);
        ++animTick;
        if (animTick >= 10) {
            animTick = 0;
        }

        graphics.setColor(1592130);
        graphics.drawLine(35, 57, 285, 57);
        graphics.drawLine(35, 58, 285, 58);
        graphics.setColor(6202773);
        graphics.drawLine(35, 59, 285, 59);

        // helpTitleImage is a grid of 23 by 11 titles, one row per tab. Drawing at y 36 - 11*i
        // brings row i into the clip; unselected tabs draw 23 px further left, so they show
        // columns 23 to 45 instead of 0 to 22.
        for (int index = 0; index < 5; ++index) {
            if (index == this.tabIndex) {
                graphics.setClip(47 + index * 49 - slideOffset, 36 - slideOffset, 23, 11);
                graphics.drawImage(helpTitleImage, 47 + index * 49 - slideOffset, 36 - index * 11 - slideOffset, 0);
            } else {
                graphics.setClip(47 + index * 49, 36, 23, 11);
                graphics.drawImage(helpTitleImage, 47 + index * 49 - 23, 36 - index * 11, 0);
            }
        }

        if (slideOffset < 4) {
            ++slideOffset;
        }

        resetClip(graphics);
        if (this.tabIndex == 0) {
            drawScrollableText(graphics, this.descriptionLines, 40, 65, this.wrapWidth, this.textHeight);
        } else if (this.tabIndex == 1) {
            drawScrollableText(graphics, this.descriptionLines, 40, 65, this.wrapWidth, this.textHeight);
        } else if (this.tabIndex == 2) {
            drawScrollableText(graphics, this.descriptionLines, 40, 65, this.wrapWidth, this.textHeight);
        } else if (this.tabIndex == 3) {
            drawScrollableText(graphics, this.descriptionLines, 40, 65, this.wrapWidth, this.textHeight);
        } else if (this.tabIndex == 4) {
            drawScrollableText(graphics, this.descriptionLines, 40, 65, this.wrapWidth, this.textHeight);
        }

        graphics.setClip(0, 0, 320, 240);
        graphics.drawImage(newCancelImage, 296, 212, 0);
    }

    /**
     * Fades the story text in from black by 3 per channel per frame and then holds it at white.
     */
    private void drawHelpText(Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.setColor(this.helpFadeColor);

        for (int i = 0; i < this.helpLines.length; ++i) {
            graphics.drawString(this.helpLines[i], 15, 25 + i * font.getHeight(), 0);
        }

        this.helpFadeColor = brightenColor(this.helpFadeColor, 3);
        if (this.helpFadeColor == -1) {
            this.helpFadeColor = 16777215;
        }

        drawSkipKeyHint(graphics);
    }

    /**
     * Loads one tank type on demand, creating the tables if needed; types already loaded are left
     * as they are.
     */
    public static void loadTankSprite(int type) {
        if (Tank.animationFrames == null || Tank.animations == null) {
            Tank.animations = new Animation[enemyTypeCount];
            Tank.animationFrames = new Image[enemyTypeCount][];
        }

        if (type == enemyTypeCount - 1) {
            if (Tank.animations[enemyTypeCount - 1] == null) {
                Tank.animations[enemyTypeCount - 1] = Animation.load("/tank/hero.ct");
                Tank.animationFrames[enemyTypeCount - 1] = Animation.loadFrames(Tank.animations[enemyTypeCount - 1], "/tank/hero.pkg", "f");
            }
        } else if (Tank.animations[type] == null) {
            Tank.animations[type] = Animation.load("/tank/enemy" + type + ".ct");
            Tank.animationFrames[type] = Animation.loadFrames(Tank.animations[type], "/tank/enemy" + type + ".pkg", "f");
        }

    }

    public static boolean isSelectKey() {
        return lastKeyCode == 6;
    }

    public static boolean isBackKey() {
        return lastKeyCode == 7;
    }

    /**
     * The digit and letter tests compare against character codes, so 48 is '0' and 114 is 'r'.
     */
    public static boolean isKey0() {
        return lastKeyCode == 48;
    }

    public static boolean isKey1() {
        return lastKeyCode == 49;
    }

    public static boolean isKey2() {
        return lastKeyCode == 50;
    }

    public static boolean isKey3() {
        return lastKeyCode == 51;
    }

    public static boolean isKey4() {
        return lastKeyCode == 52;
    }

    public static boolean isKey5() {
        return lastKeyCode == 53;
    }

    public static boolean isKey6() {
        return lastKeyCode == 54;
    }

    public static boolean isKey7() {
        return lastKeyCode == 55;
    }

    public static boolean isKey8() {
        return lastKeyCode == 56;
    }

    public static boolean isKey9() {
        return lastKeyCode == 57;
    }

    public static boolean isKeyR() {
        return lastKeyCode == 114;
    }

    public static boolean isKeyT() {
        return lastKeyCode == 116;
    }

    public static boolean isKeyY() {
        return lastKeyCode == 121;
    }

    public static boolean isKeyF() {
        return lastKeyCode == 102;
    }

    public static boolean isKeyG() {
        return lastKeyCode == 103;
    }

    public static boolean isKeyH() {
        return lastKeyCode == 104;
    }

    public static boolean isKeyV() {
        return lastKeyCode == 118;
    }

    public static boolean isKeyB() {
        return lastKeyCode == 98;
    }

    public static boolean isKeyN() {
        return lastKeyCode == 110;
    }

    public static boolean isKeyJ() {
        return lastKeyCode == 106;
    }

    /**
     * These tests see only the key pressed in the current frame, while the Held tests below read
     * keyFlags and stay true until release.
     */
    public static boolean isUpAction() {
        return keyAction == UP;
    }

    public static boolean isDownAction() {
        return keyAction == DOWN;
    }

    public static boolean isLeftAction() {
        return keyAction == LEFT;
    }

    public static boolean isRightAction() {
        return keyAction == RIGHT;
    }

    public static boolean isFireAction() {
        return keyAction == FIRE;
    }

    public static boolean isUpHeld() {
        return (keyFlags & 1) != 0;
    }

    public static boolean isDownHeld() {
        return (keyFlags & 2) != 0;
    }

    public static boolean isRightHeld() {
        return (keyFlags & 8) != 0;
    }

    public static boolean isFireHeld() {
        return (keyFlags & 16) != 0;
    }

    public static boolean isLeftHeld() {
        return (keyFlags & 4) != 0;
    }

    /**
     * Same bits as the Held tests above.
     */
    public static boolean isUpKeyHeld() {
        return (keyFlags & 1) != 0;
    }

    public static boolean isLeftKeyHeld() {
        return (keyFlags & 4) != 0;
    }

    public static boolean isRightKeyHeld() {
        return (keyFlags & 8) != 0;
    }

    public static boolean isDownKeyHeld() {
        return (keyFlags & 2) != 0;
    }

    /**
     * Leaves keyFlags alone, so held keys survive the end of the frame.
     */
    public static void clearKeyState() {
        keyAction = 0;
        lastKeyCode = 0;
    }

    public static boolean isAnyKeyPressed() {
        return lastKeyCode != 0;
    }

    /**
     * Aims for one frame every 60 ms, about 16 a second; for example, if a pass takes 15 ms, the
     * thread sleeps 45. repaint only queues a paint, so the pass usually takes far less.
     */
    public final void run() {
        while (!quitRequested) {
            frameStart = System.currentTimeMillis();
            this.repaint();

            try {
                long elapsedTime = System.currentTimeMillis() - frameStart;
                if (elapsedTime < 60L) {
                    Thread.sleep(60L - elapsedTime);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws the prompt panel at the bottom right, with the icon moved along
     * GameScene.bounceOffsets to make it bounce.
     */
    private static void drawSkipKeyHint(Graphics graphics) {
        resetClip(graphics);
        // The pointer steps through bounceOffsets one entry per call, starting over once past the end
        // (the result screen leaves blinkIndex there).
        graphics.drawImage(poundPanelImage, 290, 238, Graphics.BOTTOM | Graphics.LEFT);
        if (blinkIndex >= GameScene.bounceOffsets.length) {
            blinkIndex = 0;
        }
        graphics.drawImage(poundSjImage, 298 + GameScene.bounceOffsets[blinkIndex], 237, Graphics.BOTTOM | Graphics.LEFT);
        ++blinkIndex;

    }

    /**
     * Loops the track without end and sets the volume to 50 of 100; any failure, including a
     * missing volume control, is silently ignored.
     */
    public static void playMusic() {
        Player player = musicPlayer;
        if (player != null) {
            try {
                player.setLoopCount(-1);
                player.start();
                volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                volumeControl.setLevel(50);
            } catch (Exception e) {
            }

        }
    }

    /**
     * A null player, or an error from stop, is silently ignored.
     */
    private static void stopMusic() {
        Player player = musicPlayer;
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Plays a short tone for the sound effect id while music and effects are on. Failures are
     * swallowed like in playMusic.
     */
    public static void playSound(int id) {
        if (!soundOn || !GameScene.sfxOn) {
            return;
        }
        try {
            // Tone pitch rises 4 notes per id, so id 3 plays note 72, for 150 ms at volume 50.
            Manager.playTone(60 + id * 4, 150, 50);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the MIDI resource from the classpath and realizes it without starting; on any failure
     * it returns null or an unrealized player, and the music calls then do nothing or swallow the
     * error.
     */
    private static Player createMusicPlayer(String path, int flag) {
        Player player = null;
        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path));
            player = Manager.createPlayer(stream, "audio/midi");
            player.realize();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return player;
    }

    /**
     * Keeps soundOn and the player in step.
     */
    private static void setSoundEnabled(boolean enabled) {
        if (enabled) {
            soundOn = true;
            playMusic();
        } else {
            soundOn = false;
            stopMusic();
        }

    }

    /**
     * When the app loses the screen, music stops and a battle in progress is paused.
     */
    public final void hideNotify() {
        if (soundOn) {
            stopMusic();
        }

        if (screenState == 8 && GameScene.isBattlePhase()) {
            GameScene.pauseBattle();
        }
    }

    public final void showNotify() {
        // Music stays off on the pause menu and on the back-to-menu dialog; elsewhere it resumes
        // if sound is on. Key state is cleared so a press made during the interruption is not
        // acted on.
        if (screenState != 9 && (screenState != 11 || this.dialogType != 2) && soundOn) {
            playMusic();
        }
        clearKeyState();
    }

    private static void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        resetClip(graphics);
        graphics.fillRect(0, 0, 320, 240);
    }

    /**
     * The whole canvas is taken to be 320 by 240 here and in the other fixed layouts.
     */
    public static final void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
    }

    /**
     * Returns null when the resource cannot be read, so callers and later draws receive null;
     * exceptions other than IOException propagate.
     */
    public static final Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return img;
    }

    /**
     * 绘制加载动画
     */
    private void drawLoadingAnimation(Graphics graphics, int x, int y) {
        if (this.loadingSprite == null) {
            this.loadingSprite = Animation.load("/things/chilun.ct");
            this.loadingFrames = Animation.loadFrames(this.loadingSprite, "/things/chilun.pkg", "f");
        }

        // Wraps the gear frame once the counter passes sequence 0's length.
        if (this.loadingFrameIndex >= this.loadingSprite.sequences[0].length) {
            this.loadingFrameIndex = 0;
        }

        Animation.draw(graphics, this.loadingFrames, this.loadingSprite, this.loadingSprite.sequences[0][this.loadingFrameIndex], x, y, false, false);
    }

    /**
     * Horizontal overlap counts touching edges. Vertically, the second box's top must lie between
     * y1 and y1 + h1 + 24, whatever its height; with y1 = 100 and h1 = 20, y2 from 100 to 144
     * counts.
     */
    public static boolean collideRectLoose(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 + w1 >= x2 && y1 + h1 >= y2 - 24 && x2 + w2 >= x1 && y2 >= y1;
    }

    /**
     * Edges count as touching, so (0,0,10,10) and (10,0,10,10) intersect.
     */
    public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 + w1 >= x2 && y1 + h1 >= y2 && x2 + w2 >= x1 && y2 + h2 >= y1;
    }

    /**
     * 绘制竖直渐变的矩形，并加黑色边框
     */
    public static void drawGradientRect(Graphics g, int x, int y, int width, int height, int startColor, int endColor) {

        int startR = (startColor >> 16) & 0xFF;
        int startG = (startColor >> 8) & 0xFF;
        int startB = startColor & 0xFF;
        int endR = (endColor >> 16) & 0xFF;
        int endG = (endColor >> 8) & 0xFF;
        int endB = endColor & 0xFF;
        int deltaR = startR - endR;
        int deltaG = startG - endG;
        int deltaB = startB - endB;
        g.setClip(x, y, width, height);
        for (int i = y; i < y + height; i++) {
            // Linear step per row; with start red 200, end 0 and height 100, row 50 gets 200 -
            // 200*50/100 = 100, and the last row gets 2, not exactly the end colour. Negative
            // results are clamped to 0.
            int currentR = startR - deltaR * (i - y) / height;
            int currentG = startG - deltaG * (i - y) / height;
            int currentB = startB - deltaB * (i - y) / height;
            g.setColor((currentR < 0) ? 0 : currentR, (currentG < 0) ? 0
                    : currentG, (currentB < 0) ? 0 : currentB);
            g.drawLine(x, i, x + width, i);
        }
        resetClip(g);
        g.setColor(0);
        // The black border is drawn after the clip is reset, one pixel inside the right and bottom
        // edges.
        g.drawRect(x, y, width - 1, height - 1);
    }

    // 每个分量加 3，到白色时返回 -1
    private static int brightenColor(int color, int step) {
        int red = color >> 16 & 255;
        int green = color >> 8 & 255;
        int blue = color & 255;
        red += 3;
        green += 3;
        blue += 3;
        if (red > 255) {
            red = 255;
        }

        if (green > 255) {
            green = 255;
        }

        if (blue > 255) {
            blue = 255;
        }

        // Packs the channels with alpha 0xFF, so pure white becomes -1; starting from black, that
        // happens after exactly 85 calls, because 85 * 3 = 255.
        color = 0xff000000 | red << 16 | green << 8 | blue;
        if (color == -1) {
            return -1;
        }
        return color;
    }

    public static final int getTextWidth(String text) {
        return font.stringWidth(text);
    }

    public static final int getFontHeight() {
        return font.getHeight();
    }

    /**
     * The small digit strip is loaded when the class is first used; digit d is the 5 by 7 cell at
     * x = 5*d.
     */
    private static Image digitImage1 = loadImage("/num1.io");
    private static int smallDigitWidth = 5;
    private static int smallDigitHeight = 7;
    private static int[] digitBuffer;
    private static int digitTotalWidth;

    public static int drawSmallNumber(Graphics graphics, int x, int y, int value, boolean leftAligned) {
        // The sign is dropped through Math.abs.
        digitTotalWidth = (digitBuffer = splitDigits(Math.abs(value))).length * smallDigitWidth;
        if (leftAligned) {
            // Each digit clips a 5 px window and slides the strip left by digit*5. For example, 42
            // at x 10: '4' clips at 10 with the strip at -10, and '2' clips at 15 with the strip
            // at 5. The width returned is 10.
            for (int i = 0; i < digitBuffer.length; ++i) {
                graphics.setClip(x + i * smallDigitWidth, y, smallDigitWidth, smallDigitHeight);
                graphics.drawImage(digitImage1, x + i * smallDigitWidth - digitBuffer[i] * smallDigitWidth, y, 0);
            }
        } else {
            // Right-aligned output ends at x.
            int startX = x - digitTotalWidth;
            for (int i = 0; i < digitBuffer.length; ++i) {
                graphics.setClip(startX + i * smallDigitWidth, y, smallDigitWidth, smallDigitHeight);
                graphics.drawImage(digitImage1, startX + i * smallDigitWidth - digitBuffer[i] * smallDigitWidth, y, 0);
            }
        }

        resetClip(graphics);
        return smallDigitWidth * digitBuffer.length;
    }

    private static Image digitImage2 = loadImage("/num2.io");
    private static Image digitImageAlt = loadImage("/num22.io");
    private static int mediumDigitWidth = 6;
    private static int mediumDigitHeight = 11;
    private static int[] mediumDigits;
    private static int mediumDigitStartX;
    private static int mediumDigitTotalWidth;

    // 右对齐到 x=139，不足六位的前面补零
    public static void drawMediumNumber(Graphics graphics, int x, int y, int number) {
        mediumDigitTotalWidth = (mediumDigits = splitDigits(Math.abs(number))).length * mediumDigitWidth;
        mediumDigitStartX = 139 - 6 * mediumDigitWidth;
        int startX = 139 - mediumDigitTotalWidth;
        mediumDigitCount = 6 - mediumDigits.length;
        for (int i = 0; i < mediumDigitCount; ++i) {
            graphics.setClip(mediumDigitStartX + i * mediumDigitWidth, 228, mediumDigitWidth, mediumDigitHeight);
            graphics.drawImage(digitImage2, mediumDigitStartX + i * mediumDigitWidth, 228, 0);
        }

        for (int i = 0; i < mediumDigits.length; ++i) {
            graphics.setClip(startX + i * mediumDigitWidth, 228, mediumDigitWidth, mediumDigitHeight);
            graphics.drawImage(digitImage2, startX + i * mediumDigitWidth - mediumDigits[i] * mediumDigitWidth, 228, 0);
        }

        resetClip(graphics);
    }

    private static String numberText;
    private static StringBuffer numberBuilder;
    private static int groupCounter;

    // 每三位插入一个分隔点
    public static void drawNumberText(Graphics graphics, int x, int y, int number, boolean useAlt) {
        numberText = String.valueOf(number);
        numberBuilder = new StringBuffer();
        groupCounter = 0;
        Image digitImage;
        if (useAlt) {
            digitImage = digitImageAlt;
        } else {
            digitImage = digitImage2;
        }

        // Copies the digits, then walks from the right inserting '.' before every third digit:
        // "1234567" gives "1234.567" and then "1.234.567".
        for (int i = 0; i < numberText.length(); ++i) {
            numberBuilder.append(numberText.charAt(i));
        }

        for (int i = numberBuilder.length() - 1; i > 0; --i) {
            if (++groupCounter % 3 == 0) {
                numberBuilder.insert(i, '.');
            }
        }

        numberText = numberBuilder.toString();

        for (int i = 0; i < numberText.length(); ++i) {
            currentChar = numberText.charAt(i);
            // Each character's position in "0123456789:." selects its 6 px cell in the strip, so
            // '.' uses cell 11.
            currentCharIndex = indexOfChar(digitChars, currentChar);
            graphics.setClip(x + i * mediumDigitWidth, y, mediumDigitWidth, mediumDigitHeight);
            graphics.drawImage(digitImage, x + i * mediumDigitWidth - currentCharIndex * mediumDigitWidth, y, 0);
        }

        resetClip(graphics);
    }

    private static char currentChar;
    private static int currentCharIndex;
    private static String digitChars = "0123456789:.";

    /**
     * Returns the first index of ch in text, or -1 when it does not occur.
     */
    private static int indexOfChar(String text, char ch) {
        for (int i = 0; i < text.length(); ++i) {
            if (ch == text.charAt(i)) {
                return i;
            }
        }

        return -1;
    }

    // 一位数时前面补一个零
    public static int drawMediumNumberAligned(Graphics graphics, int x, int y, int number, boolean leftAligned) {
        mediumDigitTotalWidth = (mediumDigits = splitDigits(Math.abs(number))).length * mediumDigitWidth;
        if (leftAligned) {
            // A single digit is led by the strip's first cell as a zero pad; the returned width
            // counts only the real digits, so it is 6 even though 12 px are drawn.
            if (mediumDigits.length == 1) {
                graphics.setClip(x, y, mediumDigitWidth, mediumDigitHeight);
                graphics.drawImage(digitImage2, x, y, 0);
                graphics.setClip(x + mediumDigitWidth, y, mediumDigitWidth, mediumDigitHeight);
                graphics.drawImage(digitImage2, x + mediumDigitWidth - mediumDigits[0] * mediumDigitWidth, y, 0);
            } else {
                for (int i = 0; i < mediumDigits.length; ++i) {
                    graphics.setClip(x + i * mediumDigitWidth, y, mediumDigitWidth, mediumDigitHeight);
                    graphics.drawImage(digitImage2, x + i * mediumDigitWidth - mediumDigits[i] * mediumDigitWidth, y, 0);
                }
            }
        } else {
            // Right-aligned at x: 7 at x 50 puts the pad at 38 and the digit at 44.
            int startX = x - mediumDigitTotalWidth;
            if (mediumDigits.length == 1) {
                int padX = startX - mediumDigitWidth;
                graphics.setClip(padX, y, mediumDigitWidth, mediumDigitHeight);
                graphics.drawImage(digitImage2, padX, y, 0);
                graphics.setClip(padX + mediumDigitWidth, y, mediumDigitWidth, mediumDigitHeight);
                graphics.drawImage(digitImage2, padX + mediumDigitWidth - mediumDigits[0] * mediumDigitWidth, y, 0);
            } else {
                for (int i = 0; i < mediumDigits.length; ++i) {
                    graphics.setClip(startX + i * mediumDigitWidth, y, mediumDigitWidth, mediumDigitHeight);
                    graphics.drawImage(digitImage2, startX + i * mediumDigitWidth - mediumDigits[i] * mediumDigitWidth, y, 0);
                }
            }
        }

        resetClip(graphics);
        return mediumDigitWidth * mediumDigits.length;
    }

    /**
     * Draws at fixed coordinates, 65 and 228, whatever x and y are given. Cell 10 of the strip,
     * the ':' cell in drawNumberText's order, is drawn at 65; the left value is right-aligned to
     * end there and the right value starts 6 px after. For example, 3 and 7 appear as 03:07.
     */
    public static void drawDoubleNumber(Graphics graphics, int x, int y, int leftValue, int rightValue) {
        y = 228;
        x = 65;
        graphics.setClip(x, y, mediumDigitWidth, mediumDigitHeight);
        graphics.drawImage(digitImage2, x - mediumDigitWidth * 10, y, 0);
        resetClip(graphics);
        drawMediumNumberAligned(graphics, 65, 228, leftValue, false);
        drawMediumNumberAligned(graphics, 65 + mediumDigitWidth, 228, rightValue, true);
    }

    private static int digitPower;
    private static int numberTemp;
    private static int[] digitsResult;
    private static int mediumDigitCount;

    // 拆出十进制各位数字，高位在前
    private static int[] splitDigits(int value) {
        if (value < 10) {
            return new int[]{value};
        }

        digitPower = 1;
        numberTemp = value;
        while (numberTemp / 10 > 0) {
            numberTemp /= 10;
            ++digitPower;
        }

        digitsResult = new int[mediumDigitCount = digitPower];
        for (int i = 0; i < digitsResult.length; ++i) {
            int exponent = digitsResult.length - 1 - i;
            digitPower = 1;
            for (int n = 0; n < exponent; ++n) {
                digitPower *= 10;
            }

            digitsResult[i] = value / digitPower % 10;
        }

        return digitsResult;
    }

    private static Random randomSource;

    public static int randomInt(int min, int max) {
        if (randomSource == null) {
            randomSource = new Random();
        }

        // Returns 0 to max inclusive from the absolute value of nextInt() % (max + 1); max 100
        // gives 101 possible values.
        return 0 + Math.abs(randomSource.nextInt() % (max + 1));
    }

    public static final boolean rollChance(int chance) {
        // chance is a percentage over 101 outcomes: 0 still succeeds one time in 101, and 100
        // always succeeds.
        return randomInt(0, 100) <= chance;
    }

    // 按像素宽度自动换行
    public static String[] wrapText(String text, int width) {
        int lineWidth = 0;
        int lineStart = 0;
        int pos = 0;
        int length = text.length();
        // The initial capacity is an estimate of the line count; the Vector grows by 4 as needed.
        Vector lines = new Vector(font.stringWidth(text) / width, 4);

        while (pos < length) {
            char ch;
            // Adds characters until a newline or until the next character would exceed width.
            for (; pos < length && (ch = text.charAt(pos)) != '\n'; ++pos) {
                int charWidth = font.charWidth(ch);
                if (lineWidth + charWidth > width) {
                    break;
                }

                lineWidth += charWidth;
            }

            // A break on a newline or a space drops that character; any other breaking character
            // starts the next line. With width room for three equal characters, "ab cd" gives "ab
            // " and "cd", while "abc d" gives "abc" and "d".
            boolean carryChar = false;
            if (pos < length) {
                switch (text.charAt(pos)) {
                    case '\n':
                    case ' ':
                        break;
                    default:
                        carryChar = true;
                        break;
                }
            }

            // A newline right after a break yields an empty line; empty text yields an empty
            // array.
            lines.addElement(pos > lineStart ? text.substring(lineStart, pos) : "");
            pos++;
            lineStart = pos;
            // 断在字符中间时，该字符留到下一行
            if (carryChar) {
                lineStart--;
                pos--;
            }

            lineWidth = 0;
        }

        String[] result = new String[lines.size()];

        for (int i = 0; i < lines.size(); ++i) {
            result[i] = lines.elementAt(i).toString();
        }

        return result;
    }

    public static void drawScrollableText(Graphics g, String[] lines, int x, int y, int width, int height) {
        // The visible line count is the height divided by the font height; maxScroll, kept in a
        // static field, is recomputed on every draw from the text shown.
        int maxVisibleLines = height / font.getHeight();
        int linesToDraw = maxVisibleLines > lines.length ? lines.length : maxVisibleLines;
        maxScroll = lines.length > maxVisibleLines ? lines.length - maxVisibleLines : 0;
        g.setColor(16777215);

        for (int i = 0; i < linesToDraw; ++i) {
            // Lines are read from scrollOffset, so callers reset it to 0 whenever they swap in
            // shorter text.
            g.drawString(lines[i + scrollOffset], x, y + i * font.getHeight(), 0);
        }

        int scrollBarX = x + width + 5;
        int scrollBarY = y;
        // The thumb is the height split into maxScroll + 1 steps; for example, height 160 with a
        // 16 px font shows 10 of 14 lines, so maxScroll is 4, the thumb is 32 px, and offset 2
        // puts it at y + 64.
        int scrollThumbHeight = height / (maxScroll + 1);
        int scrollThumbTrackHeight = scrollThumbHeight * (maxScroll + 1);
        int scrollThumbX = scrollBarX;
        int scrollThumbY = scrollBarY + scrollOffset * scrollThumbHeight;
        // No bar is drawn when everything fits.
        if (maxScroll == 0) {
            return;
        }

        // The scroll-bar end image is drawn above the track and flipped vertically below it.
        g.drawImage(scrollBarImage, scrollBarX - 1, scrollBarY - 6, 0);
        drawImageClipped(g, scrollBarImage, scrollBarX - 1, scrollBarY + scrollThumbTrackHeight + 1, DirectGraphics.FLIP_VERTICAL);
        g.setColor(9803157);
        g.fillRect(scrollBarX, scrollBarY, 4, scrollThumbTrackHeight - 1);
        g.setColor(4815243);
        g.fillRect(scrollThumbX, scrollThumbY, 4, scrollThumbHeight - 1);
        g.setColor(0);
        g.drawRect(scrollBarX, scrollBarY, 4, scrollThumbTrackHeight - 1);
    }

    // 前两行居中显示
    private static void drawHelpScrollText(Graphics g, String[] lines, int x, int y, int width, int height) {
        int maxVisibleLines = 200 / font.getHeight();
        int linesToDraw = maxVisibleLines > lines.length ? lines.length : maxVisibleLines;
        maxScroll = lines.length > maxVisibleLines ? lines.length - maxVisibleLines : 0;
        g.setColor(16777215);

        for (int i = 0; i < linesToDraw; ++i) {
            int lineIndex = i + scrollOffset;
            if (lineIndex < 2) {
                g.drawString(lines[lineIndex], 160, 36 + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(lines[lineIndex], 29, 36 + i * font.getHeight(), 0);
            }
        }

        int scrollThumbHeight = 200 / (maxScroll + 1);
        int scrollThumbTrackHeight = scrollThumbHeight * (maxScroll + 1);
        int scrollThumbY = 36 + scrollOffset * scrollThumbHeight;
        if (maxScroll == 0) {
            return;
        }

        g.drawImage(scrollBarImage, 295, 30, 0);
        drawImageClipped(g, scrollBarImage, 295, scrollThumbTrackHeight + 36 + 1, DirectGraphics.FLIP_VERTICAL);
        g.setColor(9803157);
        g.fillRect(296, 36, 4, scrollThumbTrackHeight - 1);
        g.setColor(4815243);
        g.fillRect(296, scrollThumbY, 4, scrollThumbHeight - 1);
        g.setColor(0);
        g.drawRect(296, 36, 4, scrollThumbTrackHeight - 1);
    }

    /**
     * Shared by both scroll draws and by scrollUp/scrollDown, so only one scrolling text can be on
     * screen at a time.
     */
    private static int maxScroll;
    private static int scrollOffset;

    /**
     * Draws the lines in the current colour, one font height apart, clipped to the box.
     */
    public static void drawLines(Graphics g, String[] lines, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        // Only lines that fit whole are drawn; height 50 with a 16 px font gives 3 lines.
        for (int i = 0; i < lines.length && (i + 1) * font.getHeight() <= height; ++i) {
            g.drawString(lines[i], x, y + i * font.getHeight(), 0);
        }
        resetClip(g);
    }

    /**
     * Limited by the maxScroll from the most recent scroll draw.
     */
    private static void scrollDown() {
        if (scrollOffset < maxScroll) {
            ++scrollOffset;
        }

    }

    private static void scrollUp() {
        if (scrollOffset > 0) {
            --scrollOffset;
        }

    }

    /**
     * Large 26 by 22 digits; cell 10 is drawn at (56, 32) as the separator, and the two values are
     * placed on either side of it.
     */
    private static int timerDigitWidth = 26;
    private static int timerDigitHeight = 22;
    private static Image timerImage = loadImage("/num3.io");

    public static void drawTimer(Graphics g, int x, int y, int leftValue, int rightValue) {
        g.setClip(56, 32, timerDigitWidth, timerDigitHeight);
        g.drawImage(timerImage, 56 - timerDigitWidth * 10, 32, 0);
        resetClip(g);
        Tools.drawDigits(g, timerImage, leftValue, 56, 32, false, (byte) 11);
        resetClip(g);
        Tools.drawDigits(g, timerImage, rightValue, 56 + timerDigitWidth, 32, true, (byte) 11);
        resetClip(g);
    }

    /**
     * The cleared flag is set only for a level below levelCount; the counter is incremented in
     * every case.
     */
    public static void markLevelCleared(int level) {
        if (level < levelCount) {
            levelCleared[level] = true;
        }

        ++levelStars[level];
    }

    /**
     * Opening with create set to false throws when the store does not exist, which gives false.
     */
    private static boolean hasLevelSave() {
        try {
            RecordStore store = RecordStore.openRecordStore(levelStoreName, false);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean attributeSaveExists() {
        try {
            RecordStore store = RecordStore.openRecordStore(attributeStoreName, false);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Restores upgrades and money to their starting values without touching the record stores.
     */
    public static void resetUpgradesAndGold() {
        try {
            TextScroller.resetAttributes();
            GameScene.gold = Enemy.stats[0][3];
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes both stores and resets progress in memory. The new arrays already hold false and 0,
     * and money returns to Enemy.stats[0][3].
     */
    private static void resetSaveData() {
        try {
            // The level store is deleted first; if that throws, for example because no such store
            // exists, nothing after it runs.
            RecordStore.deleteRecordStore(levelStoreName);
            if (hasAttributeSave) {
                RecordStore.deleteRecordStore(attributeStoreName);
                TextScroller.resetAttributes();
                hasAttributeSave = false;
            }

            hasSave = false;
            levelCleared = new boolean[levelCount];

            for (byte i = 1; i < levelCount; ++i) {
                levelCleared[i] = false;
            }

            levelStars = new byte[levelCount];

            for (byte i = 1; i < levelCount; ++i) {
                levelStars[i] = 0;
            }

            GameScene.gold = Enemy.stats[0][3];
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static boolean saveLevelData() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            RecordStore store = RecordStore.openRecordStore(levelStoreName, true);
            // Record layout: an int for money, then one byte per levelStars entry, then one
            // boolean per level; with 19 levels that is 4 + 19 + 19 = 42 bytes.
            out.writeInt(GameScene.gold);

            for (int i = 0; i < levelStars.length; ++i) {
                out.writeByte(levelStars[i]);
            }

            for (int i = 0; i < levelCleared.length; ++i) {
                out.writeBoolean(levelCleared[i]);
            }

            if (!hasSave) {
                hasSave = true;
            }

            byte[] data = bytes.toByteArray();
            // Record IDs start at 1, so the first save adds record 1 and later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean loadLevelData() {
        try {
            RecordStore store = RecordStore.openRecordStore(levelStoreName, false);
            // Reads into the existing arrays, so their lengths must match those saved. On an error
            // the values read so far stay in place and the method returns false.
            ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream in = new DataInputStream(bytes);
            GameScene.gold = in.readInt();

            for (int i = 0; i < levelStars.length; ++i) {
                levelStars[i] = in.readByte();
            }

            for (int i = 0; i < levelCleared.length; ++i) {
                levelCleared[i] = in.readBoolean();
            }

            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Record 1 holds one int per TextScroller.upgradeLevels entry, in array order.
     */
    public static boolean saveAttributes() {
        // Returns false and writes nothing while GameScene.firstLevel is set.
        if (GameScene.firstLevel) {
            return false;
        }

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            RecordStore store = RecordStore.openRecordStore(attributeStoreName, true);

            for (int i = 0; i < TextScroller.upgradeLevels.length; ++i) {
                out.writeInt(TextScroller.upgradeLevels[i]);
            }

            if (!hasAttributeSave) {
                hasAttributeSave = true;
            }

            // With 5 upgrade entries, for example, the record is 20 bytes.
            byte[] data = bytes.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads as many ints as TextScroller.upgradeLevels currently holds.
     */
    private static boolean loadAttributes() {
        try {
            RecordStore store = RecordStore.openRecordStore(attributeStoreName, false);
            ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream in = new DataInputStream(bytes);

            // If the saved record is shorter than the array, readInt throws and the method returns
            // false, leaving the earlier entries already updated.
            for (int i = 0; i < TextScroller.upgradeLevels.length; ++i) {
                TextScroller.upgradeLevels[i] = in.readInt();
            }

            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
