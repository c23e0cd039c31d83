/*
 * Draws and drives the main menu. init chooses tile and screen settings from saved values, loads
 * the menu images and starts the ImageLoader, whose loadProgress gates both input and drawing of
 * the menu items. The owner calls handleInput with the key state, update once per tick to advance
 * timers and the sliding selector, and paint to draw either the menu or the new-game confirmation.
 * selectedItem and targetItem are static; while they differ, transitionFrames grows until the
 * selector lands on the target. Only confirming a new game from the dialog makes handleInput
 * return false.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MenuScreen {
    private Image logoImage;
    private Image menuBackground;
    private Image loadBarImage;
    private Image menuSheet;
    private Image selectorImage;
    private Image resultsImage;
    private Image yesNoImage;
    private Image copyrightImage;
    public static int selectedItem = 0; //selected menuItem
    public static int targetItem = 0; //menuItem after a key-press
    /**
     * Pixels the selector has slid toward its target, stepped by 5 in update up to 25; the menu
     * and the confirm dialog share it.
     */
    private int transitionFrames = 0;
    private int detailLevel = 0; //0 is normal, 1 is high
    private ImageLoader loader;
    private boolean confirming = false;
    /**
     * Screen-size choice 0-3, saved under "display": 0 uses the canvas's own size, and 1 to 3 are
     * fixed sizes.
     */
    private int displayMode = 0;
    /**
     * Ticks during which handleInput ignores keys; update counts it down, and opening the confirm
     * dialog sets it back to 5 so the same fire press does not answer it.
     */
    public int inputDelay = 5;
    /**
     * Confirm dialog state: confirmSelection is the highlighted row (0 starts a new game, 1 backs
     * out), and confirmTarget is the row it is sliding to.
     */
    private boolean showingConfirm = false;
    private int confirmSelection = 0;
    private int confirmTarget = 0;

    private Font font = null;
    private int titleWidth = 0;
    private String versionText = "DEMO VERSION";

    public MenuScreen() {
        // These are static, so each new menu resets any selection left by an earlier one to the
        // first item.
        this.selectedItem = 0;
        this.targetItem = 0;

        if (Config.enabled)
            this.versionText = "Copyright Example Studio, 2008";
    }

    public final void init() throws IOException {
        // -1 is the default returned when nothing is stored yet, which marks a first run.
        detailLevel = AssaultMidlet.getValue("detail", -1);
        displayMode = AssaultMidlet.getValue("display", -1);

        // First run: pick the full-canvas mode, or the 176x208 mode when the current Config base
        // size is under 160 in either dimension, then save the choice.
        if (displayMode == -1) {
            displayMode = 0;

            //for basic phones:
            if (Config.baseWidth < 160 || Config.baseHeight < 160)
                displayMode = 3;

            AssaultMidlet.setValue("display", displayMode);
        }

        //the detail level is always forced to 1
        detailLevel = 1;
        AssaultMidlet.setValue("detail", detailLevel);

        // Both branches take the base size from GameScreen, and the mode switch below overrides
        // it. Ticks per half-tile move are 32 / 2 / 4 = 4 here and 16 / 2 / 2 = 4 in the other
        // branch, so a move takes the same time at either detail level.
        if (detailLevel == 1) {
            Config.baseWidth = GameScreen.screenWidth;
            Config.baseHeight = GameScreen.screenHeight;
            Config.resourcePrefix = "/32";
            Config.tileSize = 32;
            Config.moveSpeed = 4;
            Config.playerStep = 4;
            Config.playerMoveTicks = Config.tileSize / 2 / Config.playerStep;
            Config.frameTimeMs = 65;
        } else {
            Config.baseWidth = GameScreen.screenWidth;
            Config.baseHeight = GameScreen.screenHeight;
            Config.resourcePrefix = "/16";
            Config.tileSize = 16;
            Config.moveSpeed = 2;
            Config.playerStep = 2;
            Config.playerMoveTicks = Config.tileSize / 2 / Config.playerStep;
            Config.frameTimeMs = 65;
        }

        // Same mode-to-size table as in handleInput; mode 0 reads the real canvas size from
        // GameScreen.instance, which must already exist.
        if (displayMode == 0) {
            Config.baseWidth = GameScreen.instance.getWidth();
            Config.baseHeight = GameScreen.instance.getHeight();
        } else if (displayMode == 1) {
            Config.baseWidth = 240;
            Config.baseHeight = 320;
        } else if (displayMode == 2) {
            Config.baseWidth = 176;
            Config.baseHeight = 220;
        } else if (displayMode == 3) {
            Config.baseWidth = 176;
            Config.baseHeight = 208;
        }

        // A missing image throws IOException out of init before the loader is started.
        logoImage = Image.createImage("/logo.png");
        menuBackground = Image.createImage("/menu_bk.png");
        menuSheet = Image.createImage("/menu.png");
        selectorImage = Image.createImage("/menu_selector.png");
        loadBarImage = Image.createImage("/loadbar.png");
        resultsImage = Image.createImage("/menu_res.png");
        yesNoImage = Image.createImage("/yesno.png");
        copyrightImage = Image.createImage("/copyright.png");

        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        titleWidth = font.stringWidth(versionText);
        if (titleWidth >= Config.baseWidth) {
            font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            titleWidth = font.stringWidth(versionText);
        }

        // Until ImageLoader.loadProgress reaches 100, paint shows the load bar and handleInput
        // ignores keys.
        this.loader = new ImageLoader();
        this.loader.startLoading();

    }

    public final boolean handleInput(int keyBuffer) {
        // Keys are taken only when the selector is at rest and loading has finished; otherwise the
        // call does nothing and returns true.
        if (transitionFrames == 0 && ImageLoader.loadProgress >= 100) {

            if (this.inputDelay > 0)
                return true;

            // The dialog takes over input: up and down move between its two rows, fire on row 0
            // clears the saved level and starts a battle, and fire on row 1 only closes the
            // dialog.
            if (this.showingConfirm) {
                if ((keyBuffer & GameCanvas.UP_PRESSED) != 0)
                    if (this.confirmSelection > 0)
                        this.confirmTarget = this.confirmSelection - 1;
                if ((keyBuffer & GameCanvas.DOWN_PRESSED) != 0)
                    if (this.confirmSelection < 1)
                        this.confirmTarget = this.confirmSelection + 1;
                if ((keyBuffer & GameCanvas.FIRE_PRESSED) != 0) {
                    showingConfirm = false;
                    if (confirmSelection == 0) {
                        try {
                            GameScreen.battleSuspended = false;
                            AssaultMidlet.setValue("lastLevel", 0);
                            GameScreen.enterBattle();
                        } catch (IOException e) {
                        }
                        return false;
                    }
                }
                return true;
            }

            // Items run 0-3 from top to bottom; up and down set only the target, and update moves
            // selectedItem there over five ticks.
            if ((keyBuffer & GameCanvas.UP_PRESSED) != 0)
                if (selectedItem > 0)
                    targetItem = selectedItem - 1;
            if ((keyBuffer & GameCanvas.DOWN_PRESSED) != 0)
                if (selectedItem < 3)
                    targetItem = selectedItem + 1;

            if ((keyBuffer & GameCanvas.FIRE_PRESSED) != 0) {
                if (selectedItem == 3)
                    AssaultMidlet.exitAssaultMidlet();
                else if (selectedItem == 0) {
                    try {
                        // With no saved level and no suspended battle, a new game starts at once;
                        // otherwise the dialog opens with row 1 highlighted, so a stray fire press
                        // backs out.
                        if (AssaultMidlet.getValue("lastLevel", 0) == 0 && !GameScreen.battleSuspended) {
                            GameScreen.battleSuspended = false;
                            AssaultMidlet.setValue("lastLevel", 0);
                            GameScreen.enterBattle();
                        } else {
                            confirmSelection = 1;
                            confirmTarget = 1;
                            showingConfirm = true;
                            inputDelay = 5;
                        }
                    } catch (IOException e) {
                    }
                } else if (selectedItem == 1) {
                    try {
                        // Item 1 enters battle without resetting lastLevel or battleSuspended.
                        GameScreen.enterBattle();
                    } catch (IOException e) {
                    }
                } else if (selectedItem == 2) {
                    // Cycles 0, 1, 2, 3 and back to 0, saves the mode, then applies the new size
                    // to both Config and GameScreen so the next paint uses it.
                    displayMode++;

                    if (displayMode > 3) {
                        displayMode = 0;
                    }

                    AssaultMidlet.setValue("display", displayMode);

                    if (displayMode == 0) {
                        Config.baseWidth = GameScreen.instance.getWidth();
                        Config.baseHeight = GameScreen.instance.getHeight();
                    } else if (displayMode == 1) {
                        Config.baseWidth = 240;
                        Config.baseHeight = 320;
                    } else if (displayMode == 2) {
                        Config.baseWidth = 176;
                        Config.baseHeight = 220;
                    } else if (displayMode == 3) {
                        Config.baseWidth = 176;
                        Config.baseHeight = 208;
                    }

                    GameScreen.screenWidth = Config.baseWidth;
                    GameScreen.screenHeight = Config.baseHeight;
                }
            }
            // A move was requested, so the slide restarts from 0.
            if (selectedItem != targetItem) {
                transitionFrames = 0;
            }
        }

        return true;
    }

    public final boolean update() {
        // update runs once per tick, so an inputDelay of 5 blocks input for five calls.
        if (this.inputDelay > 0)
            this.inputDelay--;

        if (selectedItem != targetItem) {
            // Each call adds 5, so a slide takes five calls to reach 25 pixels (one row); only
            // then does selectedItem change and transitionFrames return to 0, which lets input
            // back in.
            this.transitionFrames += 5;
            if (this.transitionFrames >= 25) {
                this.transitionFrames = 0;
                selectedItem = targetItem;
            }
        }

        // The same slide for the dialog rows, using the transitionFrames counter that the menu
        // also uses.
        if (this.confirmSelection != this.confirmTarget) {
            this.transitionFrames += 5;
            if (this.transitionFrames >= 25) {
                this.transitionFrames = 0;
                this.confirmSelection = this.confirmTarget;
            }
        }

        return true;
    }

    public final void paint(Graphics g) {
        //paint some background
        int x = Config.baseWidth;
        int y = Config.baseHeight;
        g.setColor(0x00, 0x00, 0x00);
        g.fillRect(0, 0, x, y);

        // The dialog replaces the whole menu. Its selector sits 25 pixels left of the dialog, with
        // rows 25 pixels apart starting 25 below the dialog's top edge, plus the slide offset.
        if (this.showingConfirm) {
            g.drawImage(yesNoImage, Config.baseWidth / 2, Config.baseHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(selectorImage, x / 2 - yesNoImage.getWidth() / 2 - 25, y / 2 - yesNoImage.getHeight() / 2 + 25 + this.confirmSelection * 25 +
                    (this.confirmTarget - this.confirmSelection) * this.transitionFrames, Graphics.TOP | Graphics.LEFT);

            return;
        }

        //show logo
        int textX = x / 2 - 75;
        g.drawImage(menuBackground, x - menuBackground.getWidth(), y / 2 - menuBackground.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.logoImage, textX, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.copyrightImage, x / 2 - copyrightImage.getWidth() / 2, y - copyrightImage.getHeight(), Graphics.TOP | Graphics.LEFT);


        //show pics
        if (ImageLoader.loadProgress >= 100) {
            // Only the left 100 pixels of the menu sheet are drawn, centred. The selector sits 75
            // pixels left of centre, 25 pixels down per item plus the slide; anchor 20 equals
            // Graphics.TOP | Graphics.LEFT.
            g.drawRegion(this.menuSheet, 0, 0, 100, this.menuSheet.getHeight(), 0, x / 2 - 50, y / 2 - this.menuSheet.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.selectorImage, x / 2 - 75, y / 2 - this.menuSheet.getHeight() / 2 +
                            MenuScreen.selectedItem * 25 + (MenuScreen.targetItem - MenuScreen.selectedItem) * this.transitionFrames,
                    20);
            // resultsImage holds 50x25 strips stacked by display mode; the strip for the current
            // mode is drawn two rows down and 25 pixels right of centre.
            g.drawRegion(this.resultsImage, 0, this.displayMode * 25, 50, 25, 0,
                    x / 2 + 50 - 25, y / 2 - this.menuSheet.getHeight() / 2 + 50, Graphics.TOP | Graphics.LEFT);

        }

        // Row 0 of loadBarImage is the 100-pixel frame and row 1 is the fill, cropped to
        // loadProgress pixels, so 40 percent draws 40 pixels of fill.
        if (ImageLoader.loadProgress < 100) {
            g.drawRegion(this.loadBarImage, 0, 0, 100, 10, 0,
                    x / 2 - 100 / 2, y / 2 - 4, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(this.loadBarImage, 0, 10, ImageLoader.loadProgress, 10, 0,
                    x / 2 - 100 / 2, y / 2 - 4, Graphics.TOP | Graphics.LEFT);
        }
    }
}
