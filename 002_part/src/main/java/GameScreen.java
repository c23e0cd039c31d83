import com.hellomoto.fullscreen.game.GAMECANVAS;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GAMECANVAS implements Runnable
{
    public static GameScreen instance;         // current game instance
    private static MenuScreen menuScene;       // menu screen instance
    private static GameCanvas battleScene;     // battle screen instance
    private boolean running;                   // game loop running flag
    public static int screenHeight;            // current screen height
    public static int screenWidth;             // current screen width
    private static int state;                  // current game state (0=menu 1=battle)
    private static boolean unusedFlag = false;

    private boolean fireHeld = false;          // fire key held flag for auto-fire

    public static boolean detailChanged = false;    // set when returning to the menu from battle
    private static int detailLevel = 0;             // cached detail level to detect changes

    // constructor - initialize canvas and screen dimensions
    public GameScreen() {
        super(false);
        setFullScreenMode(true);
        GameScreen.instance = this;
        final int width = getWidth();
        final int height = getHeight();
        Config.baseWidth = GameScreen.screenWidth = width;
        Config.baseHeight = GameScreen.screenHeight = height;
        Config.canvasReady = true;
        GameScreen.state = 0;
    }

    // switch to battle mode (restarts level, reloads tiles if detail changed)
    public static void enterBattle() throws IOException {
        if (!GameScreen.detailChanged) {
            GameScreen.battleScene.restartLevel();
        }
        else {
            if (GameScreen.detailLevel != AssaultMidlet.getValue("detail", 0)) {
                GameScreen.battleScene.restartLevel();
                battleScene.level.loadTileImages();
            }
            GameScreen.detailChanged = false;
        }
        GameScreen.state = 1;
    }

    // return to main menu from battle
    public static void returnToMenu() {
        MenuScreen.selectedItem = 1;
        MenuScreen.targetItem = 1;
        GameScreen.menuScene.inputDelay = 5;
        GameScreen.state = 0;
        GameScreen.detailChanged = true;
        GameScreen.detailLevel = AssaultMidlet.getValue("detail", 0);
    }

    // initialize both game scenes
    public static void initScenes() throws IOException {
        (GameScreen.menuScene = new MenuScreen()).init();
        GameScreen.battleScene = new GameCanvas();
    }

    // main game loop - update and render the current scene
    public final void run() {
        final Graphics graphics = this.getGraphics();
        this.getGraphics();
        final int frameTimeMs = Config.frameTimeMs;
        while (this.running) {
            final long now = System.currentTimeMillis();
            GameScreen.screenWidth = Config.baseWidth;
            GameScreen.screenHeight = Config.baseHeight;
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            try {
                switch (GameScreen.state) {
                    case 0: {
                        GameScreen.menuScene.handleInput(this.getKeyStates());
                        GameScreen.menuScene.update();
                        GameScreen.menuScene.paint(graphics);
                        break;
                    }
                    case 1: {
                        if (this.fireHeld) {
                            GameCanvas.setKeyFlags(256);
                        }
                        else {
                            GameCanvas.setKeyFlags(this.getKeyStates());
                        }
                        if (!GameScreen.battleScene.update()) {
                            break;
                        }
                        GameScreen.battleScene.render(graphics);
                        break;
                    }
                }
            } catch (Exception e) {}
            flushGraphics();
            long sleep = frameTimeMs - (int) (System.currentTimeMillis() - now);
            if (sleep <= 0L) {
                sleep = 1L;
            }
            try {
                Thread.sleep(sleep);
                if (!isShown()) {
                    while (!isShown()) {
                        Thread.sleep(sleep);
                    }
                }
            }
            catch (InterruptedException ex2) {}
        }
    }

    // start game loop thread
    public final void start() {
        this.running = true;
        final Thread thread = new Thread(this);
        thread.start();
    }

    // stop game loop
    public final void stop() {
        this.running = false;
    }

    // keyboard handler - menu, pause and diagonal fire keys while in battle mode
    protected final void KEYPRESSED(int keyCode) {
        super.KEYPRESSED(keyCode);
        if (GameScreen.state == 1) {
            if (keyCode == 42) {
                returnToMenu();
            }
            if (keyCode == 35) {
                if (GameScreen.battleScene.cooldown < 1) {
                    final GameCanvas battleScene = GameScreen.battleScene;
                    battleScene.paused = !battleScene.paused;
                    GameScreen.battleScene.cooldown = 5;
                }
            }
            else if (keyCode == 49 || keyCode == 51 || keyCode == 55 || keyCode == 57) {
                this.fireHeld = true;
            }
        }
    }

    // keyboard release handler - stop auto-fire when fire key released
    protected final void KEYRELEASED(int keyCode) {
        super.KEYRELEASED(keyCode);
        if (GameScreen.state == 1) {
            this.fireHeld = false;
        }
    }

    // draw an image clipped against target screen bounds (no scaling, clip only)
    public static void drawClipped(Graphics screen, Image image, int srcX, int srcY, int srcW, int srcH, int destX, int destY) {
        if (image == null || srcW < 1 || srcH < 1) return;
        final ClipRect clipRect = new ClipRect();
        final int imgW = image.getWidth();
        final int imgH = image.getHeight();
        final int screenW = GameScreen.screenWidth;
        final int screenH = GameScreen.screenHeight;

        if (srcX + srcW > imgW) {
            srcW = imgW - srcX;
            if (srcW <= 0) return;
        }
        if (srcY + srcH > imgH) {
            srcH = imgH - srcY;
            if (srcH <= 0) return;
        }

        if (destX < 0) {
            srcX -= destX;
            srcW += destX;
            if (srcW <= 0) return;
            destX = 0;
        }
        if (destY < 0) {
            srcY -= destY;
            srcH += destY;
            if (srcH <= 0) return;
            destY = 0;
        }

        if (destX + srcW > screenW) {
            srcW = screenW - destX;
            if (srcW <= 0) return;
        }
        if (destY + srcH > screenH) {
            srcH = screenH - destY;
            if (srcH <= 0) return;
        }

        clipRect.destX = destX;
        clipRect.destY = destY;
        clipRect.srcX = srcX;
        clipRect.srcY = srcY;
        clipRect.width = srcW;
        clipRect.height = srcH;

        screen.drawRegion(image, clipRect.srcX, clipRect.srcY, clipRect.width, clipRect.height, 0, clipRect.destX, clipRect.destY, 20);
    }

    // draw one frame of an appearing or vanishing image: the middle rows, in proportion to progress / Config.reloadTime
    public static void drawTransition(Graphics screen, int destX, int destY, Image image, int srcX, int srcY, int srcW, int srcH, int progress) {
        final int shown = srcH * progress / Config.reloadTime;
        final int top = (srcH - shown) / 2;
        drawClipped(screen, image, srcX, srcY + top, srcW, shown, destX, destY + top);
    }

    // draw image with clipping, destination given first (wraps drawClipped)
    public static void drawClippedAnchored(Graphics screen, int destX, int destY, Image image, int srcX, int srcY, int srcW, int srcH) {
        drawClipped(screen, image, srcX, srcY, srcW, srcH, destX, destY);
    }

    // draw image with clipping; the transform argument is ignored
    public static void drawClippedFlipped(Graphics screen, int destX, int destY, Image image, int srcX, int srcY, int srcW, int srcH, int flipTransform) {
        drawClipped(screen, image, srcX, srcY, srcW, srcH, destX, destY);
    }
}
