/*
 * Runs one race screen: setup split into numbered steps, then input, simulation and drawing on
 * every frame. loadingStep and startingStep each do one slice of setup per call. Some steps
 * decrement Engine.loadStep until a load reports success or 2000 of Engine.stateTime have passed,
 * and the final step switches the canvas state. processInput turns keys into Player forces, a
 * special move or a pause. advance moves the car, updates world objects, shows intro pages and
 * tips, and drives the ending through advanceEnding. paint layers the world, fade, shake, flash,
 * HUD, ticker and pause menu, using view geometry and effect timers held in the static fields.
 */
import javax.microedition.lcdui.Graphics;

public final class GameView {
	/**
	 * viewX and viewY hold half of viewWidth and viewHeight; they serve as the view centre, the
	 * lower camera bounds and the offset from camera to view corner.
	 */
	static short viewWidth;
	static short viewX;
	static short viewHeight;
	static short viewY;
	static short topOffset;
	/**
	 * Visible tile counts, each rounded up by one extra tile to cover a partly shown tile at the
	 * edge.
	 */
	static short tileCols;
	static short tileRows;
	static Glyph[] fontGlyphs;
	static short hudFontHeight;
	/**
	 * 0 while racing; advance passes transitionMode == 1 to advanceEnding as a win, and the debug
	 * lose key sets 2.
	 */
	static short transitionMode;
	static byte level;
	static byte playerMode;
	static boolean paused;
	/**
	 * Set by the ending steps; while true, advance stops calling World.update and
	 * PlayerSprites.update.
	 */
	private static boolean resetPending;
	/**
	 * Counts the intro message pages already shown for this race, so each page is shown once and
	 * one-off intros fire only at 0.
	 */
	private static byte pageIndex;
	static boolean skipPrompt;
	static boolean gameOverFlag;
	static short waitTimer;
	private static short dialogWidth;
	private static short dialogHeight;
	private static short dialogX;
	private static short dialogY;
	private static short shakeTime;
	private static short shakeAmount;
	private static short shakeOffsetX;
	private static short shakeOffsetY;
	/**
	 * Countdown for the white flash; flashOn flips on every advance call while it is positive.
	 */
	private static short flashTimer;
	private static boolean flashOn;
	/**
	 * Grows toward 2000 once fading is set, and paint turns it into a shade alpha.
	 */
	private static short fadeTimer;
	private static boolean fading;
	/**
	 * Current step of the advanceEnding state machine.
	 */
	static short endStep;
	static short scoreRank;
	/**
	 * Makes the paused shade draw once right after pausing instead of stacking on every paused
	 * frame.
	 */
	private static boolean pendingDialog;
	private static short savedLeftSoftkey;
	private static short savedRightSoftkey;
	/**
	 * String ids for the special move name, indexed by Player.car; the static block fills both
	 * arrays with four entries.
	 */
	private static short[] specialNames;
	private static short[] superSpecialNames;
	/**
	 * True at the start of level 0 only; any direction key clears it, otherwise a hint shows after
	 * 5000 of race time.
	 */
	static boolean idleFlag;
	static boolean modeUnlocked;
	public static boolean debugEnabled = false;

	/**
	 * Decrementing Engine.loadStep in steps 8, 19 and 21 holds the sequence at that step, so it
	 * reruns until its loader returns true or the time limit is reached.
	 */
	public static void loadingStep(int step) {
		switch (step) {
		case 0:
			TileMap.load();
			return;
		case 1:
			Menu.load();
			return;
		case 2:
			Session.start();
			// Every opponent slot gets the same configuration, picked by level from the two-player
			// or one-player table.
			if (isTwoPlayer()) {
				for (int idx = 0; idx < Race.opponents.length; ++idx)
					Race.configureOpponent(idx, LevelData.twoPlayerOpponents[level]);
			} else {
				for (int idx = 0; idx < Race.opponents.length; ++idx)
					Race.configureOpponent(idx, LevelData.onePlayerOpponents[level]);
			}

			return;

		case 3:
			LevelLoader.load(LevelData.levelFiles[level]);
			return;
		case 4:
			fontGlyphs = ResourceLoader.loadGlyphs(3090);

			topOffset = GameScreen.topFrameHeight;

			viewWidth = Engine.screenWidth;
			// Example: a 176 pixel wide screen gives viewX 88.
			viewX = (short) (viewWidth >> 1);
			viewHeight = (short) (Engine.screenHeight - GameScreen.topFrameHeight - GameScreen.bottomFrameHeight);
			viewY = (short) (viewHeight >> 1);
			// Example: viewWidth 176 with 16 pixel tiles gives 176 / 16 + 1 = 12 columns.
			tileCols = (short) (viewWidth / TileMap.tileWidth + 1);
			tileRows = (short) (viewHeight / TileMap.tileHeight + 1);

			Ticker.textY = topOffset - 2;
			Ticker.height = Engine.headerHeight - 4;
			Ticker.visible = false;
			return;

		// Steps 5 to 7 call the loader without checking its result; step 8 repeats until it
		// reports completion.
		case 5:
		case 6:
		case 7:
			PlayerSprites.load();
			return;
		case 8:
			if (!PlayerSprites.load()) {
				Engine.loadStep--;
			}
			return;

		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
			// Any controlMode other than 0 or 1 keeps whatever speed constants Player already
			// holds before the scaling below.
			if (Engine.controlMode == 1) {
				Player.minSpeed = 0;
				Player.maxSpeed = 230;
				Player.friction = 112;
				Player.acceleration = 400;
			} else if (Engine.controlMode == 0) {
				Player.minSpeed = 32;
				Player.maxSpeed = 230;
				Player.friction = 80;
				Player.acceleration = 208;
			}
			// Speeds scale by tileWidth; friction and acceleration scale by tileWidth / 64.
			// Example with tileWidth 16 in mode 1: maxSpeed 3680, friction 28, acceleration 100.
			Player.minSpeed *= TileMap.tileWidth;
			Player.maxSpeed *= TileMap.tileWidth;
			Player.friction = Player.friction * TileMap.tileWidth >> 6;
			Player.acceleration = Player.acceleration * TileMap.tileWidth >> 6;

			if (Engine.controlMode == 0) {
				// Example with tileWidth 16 in mode 0: acceleration 52, friction 20, so 10 * 32 >>
				// 3 = 40. Mode 1 shifts a further 7 bits, and its 720 >> 3 = 90 becomes 0.
				Player.stopThreshold = 10 * (Player.acceleration - Player.friction) >> 3;
			} else if (Engine.controlMode == 1) {
				Player.stopThreshold = 10 * (Player.acceleration - Player.friction) >> 3 >> 7;
			}

			Player.velocityX = 0;

			Player.velocityY = 0;

			Player.frictionX = 0;
			Player.frictionY = 0;

			Player.endAnimation = false;

		// Cases 9 to 17 have no return, so after resetting the player physics each of them also
		// runs World.load.
		case 18:
			World.load();
			return;
		case 19:
			if (!World.load()) {
				Engine.loadStep--;
			}
			return;

		case 20:
			ResourceLoader.collectGarbage();
			// positions are fixed point with 6 fractional bits
			Player.posX = Player.startX << 6;
			Player.posY = Player.startY << 6;

			Camera.following = true;

			// An existing Camera.step above the new limit is clamped down to 750.
			Camera.maxStep = 750;
			if (Camera.step > Camera.maxStep) {
				Camera.step = Camera.maxStep;
			}

			Camera.minX = viewX;
			Camera.minY = viewY;
			// The upper bound keeps the view's far edge inside the map, and the extra pixel of an
			// odd view size is subtracted. Math.max keeps max at least min on maps narrower than
			// the view. Example: map 320, view 176 gives 320 - 88 - 0 = 232.
			Camera.maxX = Math.max(viewX, TileMap.pixelWidth - viewX - viewWidth % 2);
			Camera.maxY = Math.max(viewY, TileMap.pixelHeight - viewY - viewHeight % 2);

			// The camera starts on the player's pixel position, clamped into the bounds, before
			// centerOn is applied.
			Camera.x = (short) (Player.posX >> 6);
			Camera.y = (short) (Player.posY >> 6);

			if (Camera.x > Camera.maxX) {
				Camera.x = Camera.maxX;
			}
			if (Camera.x < Camera.minX) {
				Camera.x = Camera.minX;
			}
			if (Camera.y > Camera.maxY) {
				Camera.y = Camera.maxY;
			}
			if (Camera.y < Camera.minY) {
				Camera.y = Camera.minY;
			}

			Camera.centerOn((short) (Player.posX >> 6), (short) (Player.posY >> 6));
			return;
		case 21:
			// Keeps the loading screen up for at least 2000 of stateTime.
			if (Engine.stateTime < 2000) {
				Engine.loadStep--;
			}
			return;
		case 22:
			Engine.canvas.setMaxFrameTime(250);
			// skipPrompt is consumed here, so it diverts only one load to state 145 instead of
			// ending the session and going to state 118.
			if (skipPrompt) {
				skipPrompt = false;
				Engine.canvas.setState((short) 145);
				return;
			}
			Session.end();
			Engine.canvas.setState((short) 118);
			return;
		}
	}

	/**
	 * Second stepped sequence; steps 2 and 4 use the camera and player position that loadingStep
	 * established.
	 */
	public static void startingStep(int step) {
		switch (step) {
		case 0:
			Menu.cache = null;
			return;
		case 1:
			Session.init();
			return;
		case 2:
			World.background = LevelLoader.createBackground();

			// The camera is the view centre, so subtracting half the view gives the top-left
			// corner the background scrolls to.
			short dx = (short) (Camera.x - viewX);
			short dy = (short) (Camera.y - viewY);

			World.background.scrollTo(dx, dy);
			MessageBox.init();
			return;
		case 3:
			GameScreen.loadResources();
			return;
		case 4:
			World.update(0, (short) (Player.posX >> 6), (short) (Player.posY >> 6));

			GameScreen.update(0);

			Ticker.update((short) 0);
			return;
		case 5:
			Engine.showLoading(false);
			return;
		case 6:
			// The pause dialog is the screen width less 6 pixels, as tall as MessageBox.boxHeight,
			// and centred on the screen.
			dialogWidth = (short) (Engine.screenWidth - 6);
			dialogHeight = MessageBox.boxHeight;
			dialogX = (short) (Engine.centerX - (dialogWidth >> 1));

			dialogY = (short) (Engine.centerY - (dialogHeight >> 1));

			Minimap.reset();

			// Clears all per-race view state so that a restarted race does not inherit pause,
			// fade, flash, ending or intro progress.
			transitionMode = 0;

			Race.reset();

			Player.selectCar(Player.defaultCar, false);

			paused = false;
			pendingDialog = false;

			Race.clockRunning = true;

			endStep = 0;

			flashTimer = 0;
			flashOn = false;

			resetPending = false;
			fading = false;
			fadeTimer = 0;

			pageIndex = 0;

			idleFlag = (level == 0);

			gameOverFlag = false;

			modeUnlocked = false;

			ResourceLoader.collectGarbage();
			return;
		case 7:
			// Holds this step for at least 2000 of stateTime before the state switch in step 8.
			if (Engine.stateTime < 2000) {
				Engine.loadStep--;
			}
			return;
		case 8:
			Engine.canvas.setMaxFrameTime(250);
			Engine.canvas.setState((short) 103);
			return;
		}
	}

	static void releaseFontGlyphs() {
		fontGlyphs = null;
	}

	/**
	 * While paused, the world layer is redrawn only on a full redraw, so the last race frame stays
	 * under the shade and menu.
	 */
	static void paint(Graphics graphics) {
		if (!paused || Engine.canvas.isFullRedraw()) {
			// World drawing uses view coordinates: the origin moves below the top frame and
			// drawing is clipped to the view.
			graphics.translate(0, topOffset);
			graphics.setClip(0, 0, viewWidth, viewHeight);

			// The shake offset covers only the world, fade and sprites, and is undone before the
			// flash and HUD.
			if (shakeTime > 0) {
				graphics.translate(shakeOffsetX, shakeOffsetY);
			}

			World.paint(graphics);

			if (fading) {
				// The alpha rises linearly from 0 to 200. Example: fadeTimer 1000 gives 12800 *
				// 1000 / 2000 = 6400, and 6400 >> 6 = 100.
				short alpha = (short) (12800 * fadeTimer / 2000 >> 6);
				Engine.fillShade(graphics, 0, 0, Engine.screenWidth, Engine.screenHeight, 0, alpha);
			}

			PlayerSprites.paint(graphics);
			World.paintOverlay(graphics);

			if (shakeTime > 0) {
				graphics.translate(-shakeOffsetX, -shakeOffsetY);
			}

			if (flashOn) {

				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0, 0, viewWidth, viewHeight);
			}

			// Restores screen coordinates and a full-screen clip for the frame, HUD and ticker.
			graphics.translate(0, -topOffset);
			graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
			GameScreen.render(graphics);

			if (transitionMode == 0 && Ticker.visible) {

				graphics.setColor(0);
				graphics.fillRect(0, topOffset, viewWidth, Ticker.height);

				Engine.canvas.setFont(Engine.getFont((byte) 0));

				// Ticker.offset is fixed point with 6 fractional bits, so it is shifted to whole
				// pixels.
				Engine.canvas.drawString(graphics, Ticker.text, Ticker.offset >> 6, Ticker.textY, Graphics.TOP | Graphics.LEFT);
			}

			MessageBox.paint(graphics);
		}

		if (paused) {
			// After the first paused frame the shade is redrawn only on a full redraw, keeping its
			// darkness constant.
			if (pendingDialog || Engine.canvas.isFullRedraw()) {
				pendingDialog = false;
				Engine.fillShade(graphics, 0, 0, Engine.screenWidth, Engine.screenHeight, 0, 200);
			}

			paintFooter(graphics);
			MessageBox.paintBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
			Menu.paint(graphics, Engine.centerY);
		}
	}

	static void paintFooter(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, Engine.screenHeight - Engine.footerHeight, Engine.screenWidth, Engine.footerHeight);

		MessageBox.paintKeys(graphics);
		Engine.paintSoftkeys(graphics);
	}

	/**
	 * Input goes to the pause menu, then to an open message box, and otherwise sets the car's
	 * forces.
	 */
	static void processInput() {
		if (paused) {
			Menu.handleInput();
			return;
		}

		if (MessageBox.visible) {
			MessageBox.handleInput();
		} else {
			// Forces are rebuilt from zero each call, so holding opposite keys cancels out to 0 on
			// that axis.
			Player.forceX = 0;

			Player.forceY = 0;
			if (Engine.canvas.isPressed(Engine.keyLeft)) {

				Player.forceX -= Player.acceleration;
				idleFlag = false;
			}
			if (Engine.canvas.isPressed(Engine.keyRight)) {

				Player.forceX += Player.acceleration;
				idleFlag = false;
			}
			if (Engine.canvas.isPressed(Engine.keyUp)) {

				Player.forceY -= Player.acceleration;
				idleFlag = false;
			}
			if (Engine.canvas.isPressed(Engine.keyDown)) {

				Player.forceY += Player.acceleration;
				idleFlag = false;
			}

			// The special move needs key 27 on this frame, a ready special and driveState 0; it
			// then sets driveState 1, which stops the movement integration in advance.
			if (Engine.canvas.isKeyJustPressed((byte) 27) && Race.specialReady &&
			Player.driveState == 0) {

				short nameId = isTwoPlayer() ? specialNames[Player.car] : superSpecialNames[Player.car];
				Ticker.show(Engine.canvas.getString(nameId));
				Player.driveState = 1;

				PlayerSprites.animating = false;
				// In two-player mode the action sprite restarts from frame 0 on the odd sequence
				// (car * 2 + 1), and the three effects are reset; otherwise only the special
				// sequence is set.
				if (isTwoPlayer()) {

					PlayerSprites.actionSprite.setFrame(0);

					PlayerSprites.actionSprite.setTick(0);

					PlayerSprites.actionSprite.animation = PlayerSprites.carAnimations[Player.car];

					PlayerSprites.actionSprite.setSequence(PlayerSprites.sequences[(Player.car << 1) + 1]);

					PlayerSprites.dustEffect.reset();

					PlayerSprites.sparkEffect.reset();

					PlayerSprites.smokeEffect.reset();

					PlayerSprites.effectsActive = false;
				} else {

					PlayerSprites.actionSprite.animation = PlayerSprites.carAnimations[Player.car];

					PlayerSprites.actionSprite.setSequence(PlayerSprites.specialSequences[Player.car]);
				}

				// The power is read before Race.clearSpecial runs, so the value from before the
				// clear is kept.
				Player.specialPower = Race.specialPower();

				Race.clearSpecial();

				Race.specialReady = false;

				Engine.canvas.requestRepaint();
			}
		}
		// The pause keys are checked even while a message box takes input, but not while already
		// paused, since that case returned earlier.
		if (Engine.canvas.isKeyJustPressed((byte) 29) || Engine.canvas.isKeyJustPressed((byte) 15) || Engine.canvas.isKeyJustPressed((byte) 4)) {

			setPaused(true);
		}
	}

	/**
	 * Pausing saves the music and softkeys that resuming restores, so a resume must follow a pause
	 * to get meaningful values.
	 */
	static void setPaused(boolean paused) {
		GameView.paused = paused;

		if (paused) {
			Engine.savedMusic = Engine.currentMusic;

			savedLeftSoftkey = Engine.leftSoftkey;
			savedRightSoftkey = Engine.rightSoftkey;
			Menu.open();
			Menu.list.select((short) 8);
			Menu.layout();
			Menu.setMode((short) 5);
			Race.clockRunning = false;
			Engine.stopMusic();
			pendingDialog = true;
			Engine.canvas.requestRepaint();
		} else {
			Engine.setSoftkeys(savedLeftSoftkey, savedRightSoftkey);
			Race.clockRunning = true;

			Engine.playMusic(Engine.currentMusic = Engine.savedMusic);
			Engine.canvas.requestRepaint();
		}
	}

	/**
	 * step is the time elapsed since the last call; all timers in this class count in the same
	 * units.
	 */
	static void advance(short step) {
		if (paused) {
			Menu.update(step);
			return;
		}

		// The race clock and fade run even while a message box is open; everything inside the
		// following block waits until no box is visible.
		Race.tick(step);

		if (fading) {
			fadeTimer = (short) Math.min(fadeTimer + step, 2000);
		}

		MessageBox.update(step);

		if (!MessageBox.visible) {

			if (transitionMode != 0) {

				advanceEnding(transitionMode == 1);
			}

			// In normal mode on levels above 0, one intro page is shown per call while no box is
			// visible, until pageIndex reaches that level's page count.
			if (playerMode == Records.modeNormal && level != 0 && pageIndex < LevelData.introTexts[level - 1].length) {

				MessageBox.show(LevelData.introTypes[level - 1][pageIndex], Engine.canvas.getString(LevelData.introTexts[level - 1][pageIndex]));

				pageIndex++;
			} else if ((playerMode == Records.modeHard || playerMode == Records.modeExpert) && pageIndex == 0 && level == LevelData.startLevel) {

				int textId = 0;
				if (playerMode == Records.modeHard) {

					textId = 158;
				} else if (playerMode == Records.modeExpert) {

					textId = 159;
				}
				MessageBox.show(1, Engine.canvas.getString(textId));

				pageIndex++;
			} else if (playerMode == 0 && level == 0 && pageIndex == 0) {

				MessageBox.show(1, Engine.canvas.getString(149));

				pageIndex++;
			} else if (idleFlag && Race.elapsedTime >= 5000) {

				idleFlag = false;

				MessageBox.show(1, Engine.canvas.getString(165));
			}

			// Pixel position before this frame's movement; the tile, minimap and world updates
			// below use it.
			short prevX = (short) (Player.posX >> 6);
			short prevY = (short) (Player.posY >> 6);

			Race.update(step);

			if (Player.driveState == 0 && transitionMode == 0) {

				// integrate the movement in sub-steps of at most 10 time units
				short remaining = step;
				// Example: step 25 gives chunks of 10, 10 and 5, and remaining goes 15, 5, -5.
				while (remaining > 0) {

					short chunk = (remaining > 10) ? 10 : remaining;

					remaining = (short) (remaining - 10);

					int moveX = Player.forceX;
					int moveY = Player.forceY;
					int prevVelX = Player.velocityX;
					int prevVelY = Player.velocityY;

					// Friction set in the previous chunk is applied now. Example: chunk 10, force
					// 52, friction -20 adds 10 * 32 >> 3 = 40.
					Player.velocityX += chunk * (moveX + Player.frictionX) >> 3;

					Player.velocityY += chunk * (moveY + Player.frictionY) >> 3;

					// Speed is measured as |vx| + |vy|. Above the cap only the larger axis is
					// rescaled in 64ths. Example: vx 3000, vy 1000, max 3680 gives 3000 / 62 * 57
					// = 2736.
					int sum = Math.abs(Player.velocityX) + Math.abs(Player.velocityY);
					if (sum > Player.maxSpeed) {

						if (Math.abs(Player.velocityX) > Math.abs(Player.velocityY)) {

							Player.velocityX = Player.velocityX / (sum >> 6) * (Player.maxSpeed >> 6);
						} else {

							Player.velocityY = Player.velocityY / (sum >> 6) * (Player.maxSpeed >> 6);
						}
					} else if ((sum >> 6) < (Player.minSpeed >> 6)) {

						if (moveX > 0) {

							if (moveY > 0) {

								Player.velocityX = Player.minSpeed >> 1;

								Player.velocityY = Player.minSpeed >> 1;
							} else if (moveY < 0) {

								Player.velocityX = Player.minSpeed >> 1;

								Player.velocityY = -(Player.minSpeed >> 1);
							} else if (moveY == 0) {

								Player.velocityX = Player.minSpeed;
							}
						} else if (moveX < 0) {

							if (moveY > 0) {

								Player.velocityX = -(Player.minSpeed >> 1);

								Player.velocityY = Player.minSpeed >> 1;
							} else if (moveY < 0) {

								Player.velocityX = -(Player.minSpeed >> 1);

								Player.velocityY = -(Player.minSpeed >> 1);
							} else if (moveY == 0) {

								Player.velocityX = -Player.minSpeed;
							}
						} else if (moveX == 0) {

							if (moveY > 0) {

								Player.velocityY = Player.minSpeed;
							} else if (moveY < 0) {

								Player.velocityY = -Player.minSpeed;
							} else if (moveY == 0) {

								Player.velocityX = prevVelX;

								Player.velocityY = prevVelY;
							}
						}
					}

					// Friction for the next chunk opposes each axis's velocity; any axis slower
					// than stopThreshold stops dead instead.
					Player.frictionX = 0;
					Player.frictionY = 0;
					if (Player.velocityX >= 0) {

						if (Player.velocityX < Player.stopThreshold) {

							Player.velocityX = 0;
						} else {

							Player.frictionX = -Player.friction;
						}
					} else if (Player.velocityX > -Player.stopThreshold) {

						Player.velocityX = 0;
					} else {

						Player.frictionX = Player.friction;
					}

					if (Player.velocityY >= 0) {

						if (Player.velocityY < Player.stopThreshold) {

							Player.velocityY = 0;
						} else {

							Player.frictionY = -Player.friction;
						}
					} else if (Player.velocityY > -Player.stopThreshold) {

						Player.velocityY = 0;
					} else {

						Player.frictionY = Player.friction;
					}

					// Positions carry 6 fractional bits, so the shift by 10 covers those 6 bits
					// plus a further 4. Example: velocity 3680, chunk 10 gives 35, about half a
					// pixel.
					int dx = chunk * Player.velocityX >> 10;

					int dy = chunk * Player.velocityY >> 10;

					// bounce back off blocked tiles
					if (!Player.isPassable(TileMap.tileIndexAt(Player.posX + dx >> 6, Player.posY >> 6))) {

						// The X axis is tested first at the old Y; a blocked move reverses and
						// halves X velocity, keeps it at least minSpeed, and drops the X force
						// until the next input.
						Player.velocityX = -(Player.velocityX >> 1);
						int bounce = Math.max(Math.abs(Player.velocityX), Player.minSpeed);

						if (Player.velocityX < 0) {

							Player.velocityX = -bounce;
						} else {

							Player.velocityX = bounce;
						}

						Player.forceX = 0;
					} else {

						Player.posX += dx;
					}

					// Testing Y at the already updated X lets the car slide along a wall instead
					// of stopping on both axes.
					if (!Player.isPassable(TileMap.tileIndexAt(Player.posX >> 6, Player.posY + dy >> 6))) {

						Player.velocityY = -(Player.velocityY >> 1);
						int bounce = Math.max(Math.abs(Player.velocityY), Player.minSpeed);

						if (Player.velocityY < 0) {

							Player.velocityY = -bounce;
						} else {

							Player.velocityY = bounce;
						}

						Player.forceY = 0;
					} else {

						Player.posY += dy;
					}
				}
			}

			// Captured before the actor updates so that the tile checks below use this frame's
			// driving state.
			boolean moving = transitionMode == 0 && Player.driveState == 0;

			for (int idx = 0; idx < World.actors.length; ++idx) {

				World.actors[idx].update();
			}
			World.particles.update();
			World.sparks.update();
			World.splashes.update();
			World.skidMarks.update();
			World.tracks.update();
			World.debris.update();
			World.floaters.update();

			if (moving) {

				// A tile code outside the listed set under the previous position sets offTrack;
				// nothing in this method clears it.
				int tileIndex = TileMap.tileIndexAt(prevX, prevY);

				if (TileMap.tiles[tileIndex] != 25 && TileMap.tiles[tileIndex] != 12 && TileMap.tiles[tileIndex] != 14 && TileMap.tiles[tileIndex] != 13 && TileMap.tiles[tileIndex] != 27 &&
						TileMap.tiles[tileIndex] != 28 && TileMap.tiles[tileIndex] != 29 && TileMap.tiles[tileIndex] != 30 && TileMap.tiles[tileIndex] != 31 && TileMap.tiles[tileIndex] != 32 &&
						TileMap.tiles[tileIndex] != 33 && TileMap.tiles[tileIndex] != 34) {

					TileMap.offTrack = true;
				}

				if (TileMap.tiles[tileIndex] != -2) {

					Minimap.markTile(step, (short) tileIndex);
				}

				TileMap.update(step, prevX, prevY, Player.driveDirection);

				// The old region is saved before recomputing, so the marked-region check below
				// looks at the region just left.
				TileMap.previousRegion = TileMap.currentRegion;

				short curX = (short) (Player.posX >> 6);
				short curY = (short) (Player.posY >> 6);

				int tileCol = curX / TileMap.tileWidth;

				int tileRow = curY / TileMap.tileHeight;

				// Regions are numbered row by row. Example: tile column 13, row 7, regions 8 by 6
				// tiles, 3 per row gives 1 + 1 * 3 = 4.
				TileMap.currentRegion = tileCol / LevelLoader.regionTileWidth + tileRow / LevelLoader.regionTileHeight * LevelLoader.regionsPerRow;

				// Only a first visit counts. In two-player mode it adds bonus time, shows it in
				// the bottom panel, and spawns a checkpoint effect at the marker tile's pixel
				// corner (marker % columns, marker / columns).
				if (!TileMap.visitedRegions[TileMap.currentRegion]) {

					TileMap.visitedRegions[TileMap.currentRegion] = true;
					if (isTwoPlayer()) {

						Race.bonusTime += TileMap.regionBonus[TileMap.currentRegion];

						StringBuffer buffer = new StringBuffer(Engine.canvas.getString(297));

						TextBlock.replaceAll(buffer, "{TIME}", Race.formatTime(TileMap.regionBonus[TileMap.currentRegion]));

						GameScreen.bottomPanel.showText(buffer.toString(), Engine.centerX, GameScreen.panelTextY, 0, 0, (byte) 1, 0, 1800, true);

						World.effects.spawn(World.checkpointAnimation, 1, 0, TileMap.regionMarker[TileMap.currentRegion] %

								TileMap.columns * TileMap.tileWidth, TileMap.regionMarker[TileMap.currentRegion] /

								TileMap.columns * TileMap.tileHeight, 2, null);

						Minimap.markCheckpoint(TileMap.regionMarker[TileMap.currentRegion]);
					}

					// Each tip is shown once, and its flag is stored through Records.setFlag so it
					// persists.
					if (!TileMap.tipCheckpointShown && level == 0 && isTwoPlayer()) {

						MessageBox.show(1, Engine.canvas.getString(167));

						TileMap.tipCheckpointShown = true;

						Records.setFlag(4, 12, TileMap.tipCheckpointShown);
					}

					if (TileMap.markedRegions[TileMap.previousRegion] && (
							playerMode == Records.modeHard || playerMode == Records.modeExpert)) {

						MessageBox.show(1, Engine.canvas.getString(298));
					}
				}

				// Tile index at the view's top-left corner; adding col and row steps walks the
				// visible tiles.
				int baseIdx = TileMap.tileIndexAt(
						(short) (Player.posX >> 6) - viewX, (short) (Player.posY >> 6) - viewY);

				// look for tiles that have a tip in the middle part of the view
				for (int col = 4 * tileCols >> 4; col < tileCols - (4 * tileCols >> 4); col++) {

					for (int row = 4 * tileRows >> 4; row < tileRows - (4 * tileRows >> 4); row++) {

						int ti = baseIdx + col + TileMap.columns * row;
						// Indices outside the tile array are skipped.
						if (ti >= 0 && ti < TileMap.tiles.length) {

							// Within each mode only the first unshown matching tip in the chain
							// fires for a tile; the tile 18 tip below applies in every mode.
							if (playerMode == Records.modeNormal) {

								if (!TileMap.tipLowTilesShown && (TileMap.tiles[ti] == 3 || TileMap.tiles[ti] == 0 || TileMap.tiles[ti] == 1 || TileMap.tiles[ti] == 2)) {

									MessageBox.show(1, Engine.canvas.getString(153));

									TileMap.tipLowTilesShown = true;

									Records.setFlag(4, 1, TileMap.tipLowTilesShown);
								} else if (!TileMap.tipTiles20to24Shown && (TileMap.tiles[ti] == 24 || TileMap.tiles[ti] == 23 || TileMap.tiles[ti] == 22 || TileMap.tiles[ti] == 20 || TileMap.tiles[ti] == 21)) {

									MessageBox.show(1, Engine.canvas.getString(154));

									TileMap.tipTiles20to24Shown = true;

									Records.setFlag(4, 2, TileMap.tipTiles20to24Shown);
								} else if (!TileMap.tipTile17Shown && TileMap.tiles[ti] == 17) {

									MessageBox.show(1, Engine.canvas.getString(152));

									TileMap.tipTile17Shown = true;

									Records.setFlag(4, 15, TileMap.tipTile17Shown);
								}
							} else if (playerMode == Records.modeHard || playerMode == Records.modeExpert) {

								if (!TileMap.tipTile15Shown && TileMap.tiles[ti] == 15) {

									MessageBox.show(1, Engine.canvas.getString(157));

									TileMap.tipTile15Shown = true;

									Records.setFlag(4, 5, TileMap.tipTile15Shown);
								} else if (!TileMap.tipTiles12to14Shown &&
										(TileMap.tiles[ti] == 14 || TileMap.tiles[ti] == 13 || TileMap.tiles[ti] == 12)) {

									MessageBox.show(1, Engine.canvas.getString(156));

									TileMap.tipTiles12to14Shown = true;

									Records.setFlag(4, 4, TileMap.tipTiles12to14Shown);
								}
							} else if (playerMode == 0) {

								if (!TileMap.tipTile17BasicShown && TileMap.tiles[ti] == 17) {

									MessageBox.show(1, Engine.canvas.getString(151));

									TileMap.tipTile17BasicShown = true;

									Records.setFlag(4, 0, TileMap.tipTile17BasicShown);
								} else if (!TileMap.tipTile16Shown && TileMap.tiles[ti] == 16) {

									MessageBox.show(1, Engine.canvas.getString(150));

									TileMap.tipTile16Shown = true;

									Records.setFlag(4, 8, TileMap.tipTile16Shown);
								} else if (!TileMap.tipTile19Shown && TileMap.tiles[ti] == 19) {

									MessageBox.show(1, Engine.canvas.getString(88));

									TileMap.tipTile19Shown = true;

									Records.setFlag(4, 9, TileMap.tipTile19Shown);
								}
							}

							if (!TileMap.tipTile18Shown && TileMap.tiles[ti] == 18) {

								MessageBox.show(1, Engine.canvas.getString(81));

								TileMap.tipTile18Shown = true;

								Records.setFlag(4, 7, TileMap.tipTile18Shown);
							}
						}
					}
				}
			}
			// Once an ending sets resetPending, the world and player sprites stop updating.
			if (!resetPending) {

				World.update(step, prevX, prevY);

				PlayerSprites.update(step, prevX, prevY);
			}

			GameScreen.update(step);

			Ticker.update(step);

			// The sign of each offset follows bits of the remaining time: Y flips every 128 units,
			// X every 64. Example: shakeTime 200 gives both offsets -amount.
			if (shakeTime > 0) {

				shakeTime = (short) (shakeTime - step);
				shakeOffsetY = (short) (((shakeTime >> 7 & 0x1) == 0)
						? (int) shakeAmount
						: (-shakeAmount));

				shakeOffsetX = (short) (((shakeTime >> 6 & 0x1) == 0)
						? (int) shakeAmount
						: (-shakeAmount));
			}

			// The flash toggles on every call for about 300 time units, then is forced off.
			if (flashTimer > 0) {

				flashTimer = (short) (flashTimer - step);

				flashOn = !flashOn;
			} else {

				flashOn = false;
			}

			// The debug keys jump straight into the win or lose ending, and both flags are cleared
			// on each call.
			if (debugEnabled) {

				if (GameLoopCanvas.debugWinKeyPressed) {

					transitionMode = 1;

					endStep = 0;

					advanceEnding(true);
				}
				if (GameLoopCanvas.debugLoseKeyPressed) {

					transitionMode = 2;

					endStep = 0;

					gameOverFlag = true;

					advanceEnding(false);
				}

				GameLoopCanvas.debugWinKeyPressed = false;
				GameLoopCanvas.debugLoseKeyPressed = false;
			}
		}
	}

	/**
	 * Called from advance only when no message box is visible. A win runs steps 0, 7, 8, 1, 2,
	 * then 3, 4 or 5; a loss runs 0, then 6 once its box closes.
	 */
	private static void advanceEnding(boolean won) {
		// Race effects still pending or running when the ending starts are stopped first.
		if ((Race.queuedEffects > 0 || Race.activeEffects > 0) && Race.effectTimer > 0) {

			Race.stopEffects();
		}

		// The fade starts once, at the first ending call.
		if (!fading) {

			fading = true;

			fadeTimer = 0;
		}

		if (won) {

			// Step 0 starts the finish animation and waits in step 7 until Player.endAnimation
			// clears.
			switch (endStep) {
			case 0:
				Engine.playMusic(1);

				Player.driveState = 5;

				PlayerSprites.animating = false;

				PlayerSprites.finishing = true;

				PlayerSprites.finishSprite.animation = PlayerSprites.carAnimations[Player.car];

				PlayerSprites.finishSprite.setSequence(PlayerSprites.sequences[(Player.car << 1) + 1]);

				Player.endAnimation = true;

				endStep = 7;
				return;

			case 1:
				endStep = 2;

				// The box type and text depend on the player mode; {TIME} and {GRADE} are filled
				// in before showing.
				int type = isTwoPlayer() ? 11 : 12;

				StringBuffer buffer = isTwoPlayer() ? new StringBuffer(Engine.canvas.getString(144))
						: new StringBuffer(Engine.canvas.getString(147));

				TextBlock.replaceAll(buffer, "{TIME}", Race.formatTime(Race.elapsedTime));

				TextBlock.replaceAll(buffer, "{GRADE}", Engine.canvas.getString(Race.gradeText()));

				MessageBox.show(type, buffer.toString());
				return;

			case 2:
				// Chooses the next step: the last level goes to 3 or 4, others go to 5, and level
				// 0 sets a mode-specific flag.
				if (level == LevelData.lastLevel) {
					if (isTwoPlayer()) {

						endStep = 3;
					} else {

						endStep = 4;
					}
				} else {

					endStep = 5;
					if (level == 0) {

						Records.setFlag(4, isTwoPlayer() ? 0 : 1, true);
					}
				}
				Records.progress[1][0] += Race.score();

				Race.totalScore = Records.progress[1][0];
				// Once progress reaches the last level, the score is submitted. Completing the
				// unlocked mode in that same mode unlocks the next mode and resets progress to
				// startLevel; otherwise progress moves on one level.
				if (Records.progress[0][0] >= LevelData.lastLevel) {

					scoreRank = (short) Records.submitScore(isTwoPlayer() ? 2 : 3, Records.progress[1][0], Records.modes[1][0]);

					Engine.updateHighscores();
					if ((
							Records.modes[0][0] == Records.modeNormal && playerMode == Records.modeNormal) || (Records.modes[0][0] == Records.modeHard && playerMode == Records.modeHard)) {
						if (Records.modes[0][0] == Records.modeNormal &&
								playerMode == Records.modeNormal) {

							Records.modes[0][0] = Records.modeHard;

							Records.modes[1][0] = Records.modeHard;
						} else if (Records.modes[0][0] == Records.modeHard &&
								playerMode == Records.modeHard) {

							Records.modes[0][0] = Records.modeExpert;

							Records.modes[1][0] = Records.modeExpert;
						}

						MessageBox.show(1, Engine.canvas.getString(160));

						modeUnlocked = true;

						Records.progress[0][0] = LevelData.startLevel;
					}
				} else {

					Records.progress[0][0]++;
					if (playerMode == Records.modeNormal && level == 0 && !Records.getFlag(7, 0)) {

						Records.setFlag(7, 0, true);
					} else if (playerMode == 0 && level == 0 && !Records.getFlag(7, 1)) {

						Records.setFlag(7, 1, true);
					}
				}
				// Progress is saved after every completed level.
				Engine.canvas.saveProgress();
				return;

			case 3:
			case 4:
				Menu.close();

				Prompt.setMessage((short) 136);

				Engine.canvas.setState((short) 159);
				return;

			// Does not change endStep; the state switch to 109 ends this screen.
			case 5:
				if (Engine.quickContinue) {

					Prompt.setMessage((short) 131);
				} else {

					waitTimer = 0;

					Prompt.setMessage((short) 138);
				}

				Engine.canvas.setState((short) 109);
				break;
			case 7:
				if (!Player.endAnimation) {

					endStep = 8;
					return;
				}
				break;
			case 8:
				// Waits until no race effect is still active with a duration.
				if (Race.activeEffects != 0 && Race.effectDuration != 0) {
					break;
				}

				resetPending = true;

				endStep = 1;
				// In normal mode above level 0 the outro box comes first, and step 1 runs once it
				// closes; otherwise step 1 runs at once through the recursive call.
				if (playerMode == Records.modeNormal && level > 0) {

					MessageBox.show(LevelData.outroTypes[level - 1], Engine.canvas.getString(LevelData.outroTexts[level - 1]));
					return;
				}

				advanceEnding(won);
				return;
			}
		} else {

			switch (endStep) {
			case 0:
				// The loss message depends on gameOverFlag and player mode, and step 6 switches
				// state only after that box is dismissed.
				Engine.playMusic(2);

				resetPending = true;

				endStep = 6;

				Race.activeEffects = 0;
				if (gameOverFlag) {
					if (isTwoPlayer()) {

						MessageBox.show(12, Engine.canvas.getString(146));
					} else {

						MessageBox.show(11, Engine.canvas.getString(146));
					}
				} else if (isTwoPlayer()) {

					MessageBox.show(12, Engine.canvas.getString(145));
				} else {

					MessageBox.show(11, Engine.canvas.getString(148));
				}
				break;

			case 6:
				Engine.canvas.setState((short) 160);
				break;
			}
		}
	}

	/**
	 * time counts down in advance and amount is the offset in pixels; a new call replaces any
	 * running shake.
	 */
	public static void setShake(short time, short amount) {
		shakeTime = time;
		shakeAmount = amount;
	}

	/**
	 * Restarts the flash for 300 time units; advance toggles it on and off.
	 */
	public static void startFlash() {
		flashTimer = 300;
	}

	/**
	 * Any nonzero playerMode counts as two-player.
	 */
	public static boolean isTwoPlayer() {
		return playerMode != 0;
	}

	static {

		// Each array holds one string id for each of four car indices.
		specialNames = new short[] { 57, 56, 55, 58 };

		superSpecialNames = new short[] { 61, 60, 59, 62 };
	}
}
