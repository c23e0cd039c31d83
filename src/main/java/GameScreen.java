/*
 * Runs the game loop on its own thread and draws the heads-up display. `start` launches `run`,
 * which each frame either feeds key states to the menu scene or to the battle scene according to
 * the static `state`, then flushes and sleeps out the rest of `Config.frameTimeMs`. `enterBattle`
 * and `returnToMenu` flip that state, and `battleSuspended` plus `detailLevel` decide whether a
 * battle resumes or restarts. The HUD part shares static frames and layout values: `loadResources`
 * fills them, `reloadLevel` computes text positions, `update` advances blink timers and `render`
 * reads all of them. The `drawClipped` family trims a source region to the image and screen before
 * calling `drawRegion`.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends javax.microedition.lcdui.game.GameCanvas implements Runnable
{
    public static GameScreen instance;         // current game instance
    private static MenuScreen menuScene;       // menu screen instance
    private static GameCanvas battleScene;     // battle screen instance
    private boolean running;                   // game loop running flag
    public static int screenHeight;            // current screen height
    public static int screenWidth;             // current screen width
    /**
     * Read by `run` every frame; `enterBattle` sets it to 1 and `returnToMenu` sets it back to 0.
     */
    private static int state;                  // current game state (0=menu 1=battle)
    private static boolean unusedFlag = false;

    private boolean fireHeld = false;          // fire key held flag for auto-fire

    /**
     * When true, `enterBattle` keeps the running level instead of restarting it, unless the detail
     * setting has changed since.
     */
    public static boolean battleSuspended = false;    // set when returning to the menu from battle
    /**
     * Recorded by `returnToMenu` and compared by `enterBattle` against the current "detail" value.
     */
    private static int detailLevel = 0;             // cached detail level to detect changes

    // constructor - initialize canvas and screen dimensions
    public GameScreen() {
        super(false);
        setFullScreenMode(true);
        GameScreen.instance = this;
        final int width = getWidth();
        final int height = getHeight();
        // The size goes into `Config` because `run` copies it back from there into `screenWidth`
        // and `screenHeight` at the start of every frame.
        Config.baseWidth = GameScreen.screenWidth = width;
        Config.baseHeight = GameScreen.screenHeight = height;
        Config.canvasReady = true;
        GameScreen.state = 0;
    }

    // switch to battle mode (restarts level, reloads tiles if detail changed)
    public static void enterBattle() throws IOException {
        // A first entry always restarts the level. A resume restarts it and reloads tile images
        // only when the detail value differs from the one saved when leaving battle.
        if (!GameScreen.battleSuspended) {
            GameScreen.battleScene.restartLevel();
        }
        else {
            if (GameScreen.detailLevel != AssaultMidlet.getValue("detail", 0)) {
                GameScreen.battleScene.restartLevel();
                battleScene.level.loadTileImages();
            }
            GameScreen.battleSuspended = false;
        }
        GameScreen.state = 1;
    }

    // return to main menu from battle
    public static void returnToMenu() {
        MenuScreen.selectedItem = 1;
        MenuScreen.targetItem = 1;
        GameScreen.menuScene.inputDelay = 5;
        GameScreen.state = 0;
        // Together with the saved detail level, this lets the next `enterBattle` resume the same
        // battle rather than start over.
        GameScreen.battleSuspended = true;
        GameScreen.detailLevel = AssaultMidlet.getValue("detail", 0);
    }

    // initialize both game scenes
    public static void initScenes() throws IOException {
        // `run` and `enterBattle` dereference both scenes, so this has to be called before either
        // of them.
        GameScreen.menuScene = new MenuScreen();
        GameScreen.menuScene.init();
        GameScreen.battleScene = new GameCanvas();
    }

    // main game loop - update and render the current scene
    public final void run() {
        final Graphics graphics = this.getGraphics();
        // Read once, so a later change to `Config.frameTimeMs` has no effect on a loop that is
        // already running.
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
                        // While a diagonal key is held, the battle scene receives only
                        // `FIRE_PRESSED` in place of the real key states, so other keys pressed at
                        // that moment are not passed on.
                        if (this.fireHeld) {
                            GameCanvas.setKeyFlags(FIRE_PRESSED);
                        }
                        else {
                            GameCanvas.setKeyFlags(this.getKeyStates());
                        }
                        // A false result skips rendering for this frame, but `flushGraphics` below
                        // still runs.
                        if (!GameScreen.battleScene.update()) {
                            break;
                        }
                        GameScreen.battleScene.render(graphics);
                        break;
                    }
                }
            } catch (Exception e) {}
            flushGraphics();
            // Sleeps out the rest of the frame budget. With 60 ms and 45 ms of work it sleeps 15
            // ms; with 70 ms of work the negative result is raised to 1 ms.
            long sleep = frameTimeMs - (int) (System.currentTimeMillis() - now);
            if (sleep <= 0L) {
                sleep = 1L;
            }
            try {
                Thread.sleep(sleep);
                // While the canvas is hidden, the loop only sleeps and polls `isShown`, so no
                // scene is updated or painted.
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
        // Only clears the flag; the loop thread leaves after finishing its current iteration and
        // sleep.
        this.running = false;
    }

    // keyboard handler - menu, pause and diagonal fire keys while in battle mode
    protected final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        if (GameScreen.state == 1) {
            // This is not an else-if, so the pound check below still runs for the same key code.
            if (keyCode == KEY_STAR) {
                returnToMenu();
            }
            if (keyCode == KEY_POUND) {
                // Pause toggles only when the battle scene's cooldown is below 1. Setting it to 5
                // blocks further toggles until it drops below 1 again.
                if (GameScreen.battleScene.cooldown < 1) {
                    GameScreen.battleScene.paused = !GameScreen.battleScene.paused;
                    GameScreen.battleScene.cooldown = 5;
                }
            }
            else if (keyCode == KEY_NUM1 || keyCode == KEY_NUM3 || keyCode == KEY_NUM7 || keyCode == KEY_NUM9) {
                // A diagonal key sets `fireHeld`, and `run` then passes `FIRE_PRESSED` each frame
                // until a key is released.
                this.fireHeld = true;
            }
        }
    }

    // keyboard release handler - stop auto-fire when fire key released
    protected final void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        if (GameScreen.state == 1) {
            // Any key release clears auto-fire, including the release of a key that did not set
            // it.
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

        // First trims the region to the image, returning when the source start already lies past
        // the image edge.
        if (srcX + srcW > imgW) {
            srcW = imgW - srcX;
            if (srcW <= 0) return;
        }
        if (srcY + srcH > imgH) {
            srcH = imgH - srcY;
            if (srcH <= 0) return;
        }

        // A negative destination moves the source start by the same amount. With destX -5, srcX 10
        // and srcW 16, this gives srcX 15, srcW 11 and destX 0.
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

        // Then trims to the screen. With screenWidth 320, destX 310 and srcW 16, srcW becomes 10.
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

        // Transform 0 draws the region unmirrored and unrotated.
        screen.drawRegion(image, clipRect.srcX, clipRect.srcY, clipRect.width, clipRect.height, 0, clipRect.destX, clipRect.destY, Graphics.TOP | Graphics.LEFT);
    }

    // draw one frame of an appearing or vanishing image: the middle rows, in proportion to progress / Config.transitionSteps
    public static void drawTransition(Graphics screen, int destX, int destY, Image image, int srcX, int srcY, int srcW, int srcH, int progress) {
        // With srcH 16, progress 3 and 7 steps: shown = 6 and top = 5, so rows 5 to 10 are drawn
        // at destY + 5. Progress 7 draws all 16 rows and 0 draws nothing.
        final int shown = srcH * progress / Config.transitionSteps;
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

	static Glyph[] sprites;

	private static Glyph[] hudGlyphs;

	private static SpriteSet hudSprites;

	static Sprite layerOne;

	static Sprite layerTwo;

	private static Sprite layerThree;

	private static Sprite layerFour;

	private static Frame background;
	private static Frame healthBar;
	private static Frame floor;
	private static Frame skyline;
	private static Frame ringOne;
	private static Frame ringTwo;
	private static Frame overlay;
	private static Frame frame;
	private static Frame warning;
	private static Frame panel;
	private static Frame gauge;
	private static Frame pulse;
	private static Frame shadow;
	private static Frame effect;

	static short topFrameHeight;
	static short bottomFrameHeight;

	private static int[] clipBounds = new int[4];
	private static int[] scratch = new int[5];
	private static byte firstPoint = 0;
	private static byte secondPoint = 1;

	private static short scoreX;
	private static short scoreY;
	private static short blinkTimer;
	private static short flashTimer;
	private static boolean showTime;
	private static short timeX;

	private static short warnTimer;

	private static boolean warnVisible;
	private static short barX;
	private static short iconX;
	private static short iconY;
	private static short iconWidth;
	private static short iconHeight;
	private static int segmentWidth;
	private static short progressX;
	private static short meterX;
	private static short meterY;
	private static short meterWidth;
	private static short meterMax;

	static short comboY; // set in reloadLevel

	private static short hudY;

	static Panel topPanel;

	static Panel bottomPanel;

	static short panelTextY;

	/**
	 * Horizontal offset of the status frame; `reloadLevel` also adds it to the anchor x values of
	 * the score and time text.
	 */
	private static int statusX = 87;

	/**
	 * Must run before `update` and `render`, which use these sprites and frames without null
	 * checks. The meter and ring frames differ between one- and two-player modes.
	 */
	static void loadResources() {
		sprites = ResourceLoader.loadGlyphs(3091);
		hudGlyphs = ResourceLoader.loadGlyphs(3095);
		hudSprites = ResourceLoader.loadSpriteSet(3079);
		hudSprites.setGlyphs(hudGlyphs);
		layerOne = new Sprite(hudSprites);
		layerOne.setAnimation(0);
		layerTwo = new Sprite(hudSprites);
		layerTwo.setAnimation(1);
		layerThree = new Sprite(hudSprites);
		layerThree.setAnimation(2);
		layerFour = new Sprite(hudSprites);
		layerFour.setAnimation(3);
		background = hudSprites.getFrame(1);
		healthBar = hudSprites.getFrame(2);
		floor = hudSprites.getFrame(6);
		skyline = hudSprites.getFrame(10);
		if (GameView.isTwoPlayer()) {
			panel = hudSprites.getFrame(13);
			ringOne = hudSprites.getFrame(14);
			ringTwo = hudSprites.getFrame(16);
		} else {
			panel = hudSprites.getFrame(11);
			ringOne = hudSprites.getFrame(12);
			ringTwo = hudSprites.getFrame(15);
		}
		overlay = hudSprites.getFrame(17);
		frame = hudSprites.getFrame(0);
		warning = hudSprites.getFrame(7);
		gauge = hudSprites.getFrame(3);
		pulse = hudSprites.getFrame(5);
		shadow = hudSprites.getFrame(8);
		effect = hudSprites.getFrame(9);
		topPanel = new Panel((byte) 3, 1, 1, 180, 30, 1100);
		bottomPanel = new Panel((byte) 3, 1, 1, 140, 30, 800);
		// The glyph width minus 2, scaled by 64 and split evenly per stage. For width 102 and 4
		// stages: (100 << 6) / 4 = 1600, which is 25 pixels per stage in 1/64 units; `render`
		// shifts by 6 to get pixels.
		segmentWidth = ((hudGlyphs[1].getWidth(0) - 2 << 6) / GameState.getStageCount());
		// For centerX 160: barX = 3 * 80 = 240 and progressX = 80.
		barX = (short) (3 * (Engine.centerX >> 1));
		progressX = (short) (Engine.centerX >> 1);
		// The gauge frame's offset and size form the clip rectangle that `render` uses for the bar
		// and its fill.
		iconX = (short) (barX + gauge.getOffsetX(0));
		iconY = (short) gauge.getOffsetY(0);
		iconWidth = gauge.width;
		iconHeight = gauge.height;
		meterY = (short) panel.getOffsetY(0);
		meterMax = panel.height;
		meterX = (short) panel.getOffsetX(0);
		meterWidth = panel.width;
		warnVisible = true;
		showTime = true;
	}

	/**
	 * Loads its own copies of the HUD glyphs and sprite set only to read anchors and heights, and
	 * sets both fields to null at the end.
	 */
	static void reloadLevel() {
		hudGlyphs = ResourceLoader.loadGlyphs(3095);
		hudSprites = ResourceLoader.loadSpriteSet(3079);
		hudSprites.setGlyphs(hudGlyphs);
		// Anchor points 0 and 1 of frame 7, shifted right by `statusX`, give the x positions of
		// the score and time text; both share `scoreY`.
		hudSprites.getFrame(7).getAnchor(0, scratch, firstPoint);
		scoreX = (short) (scratch[0] + statusX);
		scoreY = (short) (Engine.hudTop + scratch[1]);
		hudSprites.getFrame(7).getAnchor(0, scratch, secondPoint);
		timeX = (short) (scratch[0] + statusX);
		// (64 * hudTop) >> 7 is half of hudTop, so hudTop 200 gives 100.
		panelTextY = (short) (64 * Engine.hudTop >> 7);
		topFrameHeight = hudSprites.getFrame(0).height;
		bottomFrameHeight = (short) hudGlyphs[14].getHeight(0);
		// Font glyphs are swapped in only long enough to measure the height of font 3, then the
		// previous set is restored.
		Glyph[] savedFontGlyphs = GameView.fontGlyphs;
		GameView.fontGlyphs = ResourceLoader.loadGlyphs(3090);
		Engine.canvas.setFont(Engine.getFont((byte) 3));
		short fontHeight = GameView.hudFontHeight = (short) Engine.canvas.getFontHeight();
		GameView.fontGlyphs = savedFontGlyphs;
		// Text lines are stacked above the status frame. With hudTop 200, frame height 30 and font
		// height 12: hudY = 200 - 30 - 5 - 12 = 153, and comboY = 153 - 12 - 3 = 138.
		hudY = (short) (Engine.hudTop - hudSprites.getFrame(7).height - 5 - fontHeight);
		comboY = (short) (hudY - fontHeight - 3);
		hudGlyphs = null;
		hudSprites = null;
	}

	static void releaseResources() {
		sprites = null;
		hudGlyphs = null;
		hudSprites = null;
		layerOne = null;
		layerTwo = null;
		layerThree = null;
		layerFour = null;
		background = null;
		healthBar = null;
		floor = null;
		ringOne = null;
		ringTwo = null;
		overlay = null;
		frame = null;
		gauge = null;
		pulse = null;
		warning = null;
		shadow = null;
		panel = null;
		effect = null;
		topPanel = null;
		bottomPanel = null;
	}

	/**
	 * In two-player mode, while the fill level is between 110 and 127, the gauge blinks, flipping
	 * each time the accumulated delta exceeds 150. Otherwise it stays visible.
	 */
	static void update(final int delta) {
		topPanel.update(delta);
		bottomPanel.update(delta);
		if (GameState.boostTimer > 0) {
			layerThree.update(delta);
		}
		if (isCritical()) {
			layerFour.update(delta);
		}
		if (GameView.isTwoPlayer() && GameState.getFillLevel() > 109 && GameState.getFillLevel() < 128) {
			// The timer resets to 0 rather than subtracting 150, so any overshoot past 150 is
			// dropped.
			if ((warnTimer += delta) > 150) {
				warnTimer = 0;
				warnVisible = !warnVisible;
			}
		} else {
			warnVisible = true;
		}
		if (flashTimer > 0) {
			if ((blinkTimer += delta) > 100) {
				blinkTimer = 0;
				// Each time the time text turns visible again, one blink is used up;
				// `triggerFlash`'s 7 gives seven blinks, after which the text stays shown.
				if (showTime = !showTime) {
					--flashTimer;
				}
			}
		} else {
			showTime = true;
		}
	}

	static void render(final Graphics graphics) {
		// The incoming clip is saved so that each `setClipRegion` narrowing below can be undone.
		clipBounds[0] = graphics.getClipX();
		clipBounds[1] = graphics.getClipY();
		clipBounds[2] = graphics.getClipWidth();
		clipBounds[3] = graphics.getClipHeight();
		frame.draw(graphics, Engine.centerX, 0, 0);
		floor.draw(graphics, 0, Engine.hudTop, 0);
		if (isCritical()) {
			layerFour.draw(graphics, statusX, Engine.hudTop, 0);
		} else if (GameState.getHealth(GameState.getActivePlayer()) <= 0) {
			shadow.draw(graphics, statusX, Engine.hudTop, 0);
		} else {
			warning.draw(graphics, statusX, Engine.hudTop, 0);
		}
		effect.draw(graphics, Engine.rightX, Engine.hudTop, 0);
		if (GameView.isTwoPlayer()) {
			skyline.draw(graphics, 0, Engine.hudTop, 0);
		}
		// With gaugeValue 30, gaugeMax 60 and iconWidth 40, fillWidth is 20. A gaugeMax of 0
		// leaves the fill empty and avoids dividing by zero.
		short fillWidth = 0;
		if (GameState.gaugeMax > 0) {
			fillWidth = (short) (GameState.gaugeValue * iconWidth / GameState.gaugeMax);
		}
		// The empty bar is drawn within the full icon rectangle, then the fill is drawn clipped to
		// `fillWidth` pixels from the left.
		Engine.canvas.setClipRegion(graphics, iconX, iconY, iconWidth, iconHeight);
		healthBar.draw(graphics, barX, 0, 0);
		Engine.canvas.setClipRegion(graphics, iconX, iconY, fillWidth, iconHeight);
		if (warnVisible) {
			if (GameState.boostTimer > 0) {
				layerThree.draw(graphics, barX, 0, 0);
			} else {
				gauge.draw(graphics, barX, 0, 0);
			}
		}
		Engine.canvas.setClipRegion(graphics, clipBounds[0], clipBounds[1], clipBounds[2], clipBounds[3]);
		hudGlyphs[48].draw(graphics, barX, 0, 0);
		background.draw(graphics, progressX, 0, 0);
		// progress through the current stage, in 1/128 units
		int ratio;
		// Past the last stage the marker stops at the start of segment `stageIndex`, with no
		// progress within it.
		if (GameState.stageIndex[Match.currentPlayer] >= GameState.getStageCount()) {
			ratio = 0;
		} else {
			// With stageTime 500 and a duration of 1000, ratio = (500 << 7) / 1000 = 64, which is
			// half a stage.
			ratio = (GameState.stageTime[Match.currentPlayer] << 7) / GameState.stageDuration[GameState.stageIndex[Match.currentPlayer]];
		}
		// With segmentWidth 1600, stage 1 and ratio 64: (1600 + (64 * 1600 >> 7)) >> 6 = 2400 >> 6
		// = 37, so the marker sits 37 pixels right of progressX.
		final short pulseX = (short) (progressX + (segmentWidth * GameState.stageIndex[Match.currentPlayer] + (ratio * segmentWidth >> 7) >> 6));
		pulse.draw(graphics, pulseX, 0, 0);
		if (GameState.overlayShown) {
			overlay.draw(graphics, 0, Engine.hudTop, 0);
		}
		int meterLevel;
		// A level below 128 draws a partial fill rising from the bottom. Level 64 with meterMax 40
		// gives a height of 20 starting 20 pixels down; 128 or more shows the full ring frame.
		if ((meterLevel = GameState.getMeterLevel()) < 128) {
			short fillHeight = (short) (meterLevel * meterMax >> 7);
			short fillY = (short) (Engine.hudTop + meterY + (meterMax - fillHeight));
			Engine.canvas.setClipRegion(graphics, meterX, fillY, meterWidth, fillHeight);
			if (GameState.meterActive) {
				ringOne.draw(graphics, 0, Engine.hudTop, 0);
			} else {
				panel.draw(graphics, 0, Engine.hudTop, 0);
			}
			Engine.canvas.setClipRegion(graphics, clipBounds[0], clipBounds[1], clipBounds[2], clipBounds[3]);
		} else {
			ringTwo.draw(graphics, 0, Engine.hudTop, 0);
		}
		if ((GameView.transitionMode == 0) && GameState.getMultiplier() >= 2) {
			topPanel.paint(graphics);
		}
		bottomPanel.paint(graphics);
		short bonusY = 0;
		short comboTextY = 0;
		// Points are kept in 1/64 units, hence the shifts by 6. When both bonus and combo are
		// shown, the bonus takes hudY and the combo moves up to comboY.
		if (GameState.bonusTimer > 0 && GameState.bonusPoints >> 6 > 0) {
			bonusY = hudY;
			if (GameState.comboPoints >> 6 > 0) {
				comboTextY = comboY;
			}
		} else if (GameState.comboPoints >> 6 > 0) {
			comboTextY = hudY;
		}
		if (GameState.bonusTimer > 0 && GameState.bonusPoints >> 6 > 0) {
			Engine.canvas.setFont(Engine.getFont((byte) 3));
			graphics.setColor(Engine.colorFor((byte) 3));
			Engine.canvas.drawString(graphics, String.valueOf(GameState.bonusPoints >> 6), Engine.centerX, bonusY, Graphics.TOP | Graphics.HCENTER);
		}
		if (GameState.comboPoints >> 6 > 0) {
			Engine.canvas.setFont(Engine.getFont((byte) 3));
			graphics.setColor(Engine.colorFor((byte) 3));
			StringBuffer buffer = new StringBuffer(Engine.canvas.getString(238));
			// The shown combo is the whole combo points times the multiplier; 3 points at
			// multiplier 2 show 6.
			TextBlock.replaceAll(buffer, "{COMBO}", String.valueOf((GameState.comboPoints >> 6) * GameState.getMultiplier()));
			Engine.canvas.drawString(graphics, buffer.toString(), Engine.centerX, comboTextY, Graphics.TOP | Graphics.HCENTER);
		}
		Engine.canvas.setFont(Engine.getFont((byte) 4));
		graphics.setColor(Engine.colorFor((byte) 4));
		Engine.canvas.drawString(graphics, String.valueOf(GameState.getScore()), scoreX, scoreY, Graphics.BASELINE | Graphics.HCENTER);
		if (showTime) {
			Engine.canvas.setFont(Engine.getFont((byte) 4));
			graphics.setColor(Engine.colorFor((byte) 4));
			Engine.canvas.drawString(graphics, GameState.getStatusText(GameState.getActivePlayer()), timeX, scoreY, Graphics.BASELINE | Graphics.HCENTER);
		}
		graphics.setColor(0);
		graphics.fillRect(
				warning.width + floor.width - 1,
				240 - warning.height + 2,
				320 - floor.width - (warning.width + floor.width),
				warning.height);
	}

	/**
	 * Gives seven blinks of the time text, counted down in `update`.
	 */
	static void triggerFlash() {
		flashTimer = 7;
	}

	/**
	 * Critical means health from 1 to 14. Zero or less is not critical, and `render` then draws
	 * the shadow frame instead.
	 */
	private static boolean isCritical() {
		if (GameState.getHealth(GameState.getActivePlayer()) > 0) {
			if (GameState.getHealth(GameState.getActivePlayer()) < 15) {
				return true;
			}
		}

		return false;
	}

}
