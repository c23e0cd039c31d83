import javax.microedition.lcdui.Graphics;

public final class GameScreen {
	static Glyph[] sprites;

	private static Glyph[] levelData;

	private static SpriteSet loader;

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

	static short viewX;
	static short viewY;

	private static int[] clipBounds = new int[4];
	private static int[] scratch = new int[5];
	private static byte modeA = 0;
	private static byte modeB = 1;

	private static short scoreX;
	private static short scoreY;
	private static short blinkTimer;
	private static short flashTimer;
	private static boolean showScore;
	private static short comboX;

	private static short warnTimer;

	private static boolean warnVisible;
	private static short barX;
	private static short iconX;
	private static short iconY;
	private static short iconWidth;
	private static short iconHeight;
	private static int segmentWidth;
	private static short barY;
	private static short meterX;
	private static short meterY;
	private static short meterWidth;
	private static short meterMax;

	static short comboY; // set in reloadLevel

	private static short hudY;

	static Panel topPanel;

	static Panel bottomPanel;

	static short shakeOffset;

	private static int horizonY = 87;

	static void loadResources() {
		sprites = ResourceLoader.loadGlyphs(3091);
		levelData = ResourceLoader.loadGlyphs(3095);
		loader = ResourceLoader.loadSpriteSet(3079);
		loader.setGlyphs(levelData);
		layerOne = new Sprite(loader);
		layerOne.setAnimation(0);
		layerTwo = new Sprite(loader);
		layerTwo.setAnimation(1);
		layerThree = new Sprite(loader);
		layerThree.setAnimation(2);
		layerFour = new Sprite(loader);
		layerFour.setAnimation(3);
		background = loader.getFrame(1);
		healthBar = loader.getFrame(2);
		floor = loader.getFrame(6);
		skyline = loader.getFrame(10);
		if (GameView.isTwoPlayer()) {
			panel = loader.getFrame(13);
			ringOne = loader.getFrame(14);
			ringTwo = loader.getFrame(16);
		} else {
			panel = loader.getFrame(11);
			ringOne = loader.getFrame(12);
			ringTwo = loader.getFrame(15);
		}
		overlay = loader.getFrame(17);
		frame = loader.getFrame(0);
		warning = loader.getFrame(7);
		gauge = loader.getFrame(3);
		pulse = loader.getFrame(5);
		shadow = loader.getFrame(8);
		effect = loader.getFrame(9);
		topPanel = new Panel((byte) 3, 1, 1, 180, 30, 1100);
		bottomPanel = new Panel((byte) 3, 1, 1, 140, 30, 800);
		segmentWidth = ((levelData[1].getWidth(0) - 2 << 6) / GameState
				.getStageCount());
		barX = (short) (3 * (Screen
				.centerX >> 1));
		barY = (short) (Screen.centerX >> 1);
		iconX = (short) (barX + gauge.getOffsetX(0));
		iconY = (short) gauge.getOffsetY(0);
		iconWidth = (short) gauge.width;
		iconHeight = (short) gauge.height;
		meterY = (short) panel.getOffsetY(0);
		meterMax = (short) panel.height;
		meterX = (short) panel.getOffsetX(0);
		meterWidth = (short) panel.width;
		warnVisible = true;
		showScore = true;
	}

	static void reloadLevel() {
		levelData = ResourceLoader.loadGlyphs(3095);
		loader = ResourceLoader.loadSpriteSet(3079);
		loader.setGlyphs(levelData);
		loader.getFrame(7).getAnchor(0, scratch, 0);
		scoreX = (short) (scratch[0] + horizonY);
		scoreY = (short) (Screen.hudTop + scratch[1]);
		loader.getFrame(7).getAnchor(0, scratch, modeB);
		comboX = (short) (scratch[0] + horizonY);
		shakeOffset = (short) (64 * Screen
				.hudTop >> 7);
		viewX = (short) loader.getFrame(0).height;
		viewY = (short) levelData[14].getHeight(0);
		Glyph[] savedEntries = GameView.entries;
		GameView.entries = ResourceLoader.loadGlyphs(3090);
		Screen.renderer.setFont(Screen
				.fontFor((byte) 3));
		short fontHeight = GameView.scrollX = (short) ((GameLoopCanvas) Screen.renderer)
				.getFontHeight();
		GameView.entries = savedEntries;
		short screenHeight = Screen
				.hudTop;
		comboY = (short) ((hudY = (short) (screenHeight
				- loader.getFrame(7).height - 5 - fontHeight))
				- fontHeight - 3);
		levelData = null;
		loader = null;
	}

	static void releaseResources() {
		sprites = null;
		levelData = null;
		loader = null;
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
			if ((warnTimer += delta) > 150) {
				warnTimer = 0;
				warnVisible = !warnVisible;
			}
		} else {
			warnVisible = true;
		}
		GameState.getActivePlayer();
		if (flashTimer > 0) {
			if ((blinkTimer += delta) > 100) {
				blinkTimer = 0;
				if (showScore = !showScore) {
					--flashTimer;
				}
			}
		} else {
			showScore = true;
		}
	}

	static void render(final Graphics graphics) {
		clipBounds[0] = graphics.getClipX();
		clipBounds[1] = graphics.getClipY();
		clipBounds[2] = graphics.getClipWidth();
		clipBounds[3] = graphics.getClipHeight();
		frame.draw(graphics, Screen
				.centerX, 0, 0);
		floor.draw(graphics, 0, Screen
				.hudTop, 0);
		if (isCritical()) {
			layerFour.draw(graphics, horizonY, Screen
					.hudTop, 0);
		} else if (GameState.getHealth(GameState.getActivePlayer()) <= 0) {
			shadow.draw(graphics, horizonY, Screen
					.hudTop, 0);
		} else {
			warning.draw(graphics, horizonY, Screen
					.hudTop, 0);
		}
		effect.draw(graphics, Screen
				.rightX, Screen.hudTop, 0);
		if (GameView.isTwoPlayer()) {
			skyline.draw(graphics, 0, Screen
					.hudTop, 0);
		}
		short fillWidth = 0;
		if (GameState.gaugeMax > 0) {
			fillWidth = (short) (GameState.gaugeValue * iconWidth / GameState.gaugeMax);
		}
		((GameLoopCanvas) Screen.renderer).setClipRegion(graphics, iconX, iconY, iconWidth, iconHeight);
		healthBar.draw(graphics, barX, 0, 0);
		((GameLoopCanvas) Screen.renderer).setClipRegion(graphics, iconX, iconY, fillWidth, iconHeight);
		if (warnVisible) {
			if (GameState.boostTimer > 0) {
				layerThree.draw(graphics, barX, 0, 0);
			} else {
				gauge.draw(graphics, barX, 0, 0);
			}
		}
		((GameLoopCanvas) Screen.renderer).setClipRegion(graphics, clipBounds[0], clipBounds[1], clipBounds[2], clipBounds[3]);
		levelData[48].draw(graphics, barX, 0, 0);
		background.draw(graphics, barY, 0, 0);
		// progress through the current stage, in 1/128 units
		int ratio;
		if (GameState.stageIndex[Match.currentPlayer] >= GameState.getStageCount()) {
			ratio = 0;
		} else {
			ratio = (GameState.stageTime[Match.currentPlayer] << 7) / GameState.stageDuration[GameState.stageIndex[Match.currentPlayer]];
		}
		final short pulseX = (short) (barY + (segmentWidth * GameState.stageIndex[Match.currentPlayer] + (ratio * segmentWidth >> 7) >> 6));
		pulse.draw(graphics, pulseX, 0, 0);
		if (GameState.overlayShown) {
			overlay.draw(graphics, 0, Screen
					.hudTop, 0);
		}
		int meterLevel;
		if ((meterLevel = GameState.getMeterLevel()) < 128) {
			short fillHeight = (short) (meterLevel * meterMax >> 7);
			short fillY = (short) (Screen
					.hudTop + meterY + (meterMax - fillHeight));
			((GameLoopCanvas) Screen.renderer).setClipRegion(graphics, meterX, fillY, meterWidth, fillHeight);
			if (GameState.meterActive) {
				ringOne.draw(graphics, 0, Screen
						.hudTop, 0);
			} else {
				panel.draw(graphics, 0, Screen
						.hudTop, 0);
			}
			((GameLoopCanvas) Screen.renderer).setClipRegion(graphics, clipBounds[0], clipBounds[1], clipBounds[2], clipBounds[3]);
		} else {
			ringTwo.draw(graphics, 0, Screen
					.hudTop, 0);
		}
		if ((GameView.transitionMode == 0) && GameState.getMultiplier() >= 2) {
			topPanel.paint(graphics);
		}
		bottomPanel.paint(graphics);
		short hitY = 0;
		short comboTextY = 0;
		if (GameState.bonusTimer > 0 && GameState.bonusPoints >> 6 > 0) {
			hitY = hudY;
			if (GameState.comboPoints >> 6 > 0) {
				comboTextY = comboY;
			}
		} else if (GameState.comboPoints >> 6 > 0) {
			comboTextY = hudY;
		}
		if (GameState.bonusTimer > 0 && GameState.bonusPoints >> 6 > 0) {
			Screen.renderer.setFont(Screen
					.fontFor((byte) 3));
			graphics.setColor(Screen
					.colorFor((byte) 3));
			((GameLoopCanvas) Screen.renderer).drawString(graphics, String.valueOf(GameState.bonusPoints >> 6), Screen
					.centerX, hitY, 17);
		}
		if (GameState.comboPoints >> 6 > 0) {
			Screen.renderer.setFont(Screen
					.fontFor((byte) 3));
			graphics.setColor(Screen
					.colorFor((byte) 3));
			StringBuffer buffer;
			TextBlock.replaceAll(buffer = new StringBuffer(((GameLoopCanvas) Screen.renderer).getString(238)), "{COMBO}", String.valueOf((GameState.comboPoints >> 6) * GameState.getMultiplier()));
			((GameLoopCanvas) Screen.renderer).drawString(graphics, buffer.toString(), Screen
					.centerX, comboTextY, 17);
		}
		Screen.renderer.setFont(Screen
				.fontFor((byte) 4));
		graphics.setColor(Screen
				.colorFor((byte) 4));
		((GameLoopCanvas) Screen.renderer).drawString(graphics, String.valueOf(GameState.getScore()), scoreX, scoreY, 65);
		if (showScore) {
			Screen.renderer.setFont(Screen
					.fontFor((byte) 4));
			graphics.setColor(Screen
					.colorFor((byte) 4));
			((GameLoopCanvas) Screen.renderer).drawString(graphics, GameState.getStatusText(GameState.getActivePlayer()), comboX, scoreY, 65);
		}
		Graphics gfx;
		(gfx = graphics).setColor(0);
		gfx.fillRect(
				+warning.width + floor.width - 1,
				+240 - warning.height + 2,
				320 - floor.width - (warning.width + floor.width),
				+warning.height);
	}

	static void triggerFlash() {
		flashTimer = 7;
	}

	private static boolean isCritical() {
		if (GameState.getHealth(GameState.getActivePlayer()) > 0) {
			if (GameState.getHealth(GameState.getActivePlayer()) < 15) {
				return true;
			}
		}

		return false;
	}

}
