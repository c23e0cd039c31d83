/*
 * Drives one game session: setKeyFlags turns a key bitmask into static flags, update advances the
 * current Level each tick and decides when to load another map, and render draws either a
 * full-screen splash or the scrolled level with a HUD bar. Progress lives in the static
 * currentLevel and is saved as one byte in the "lastLevel" record store, so restartLevel can
 * resume from the saved map. loadLevel, reached through restartLevel or update, creates the level
 * and the HUD images that render and update read. A splash shown after each load holds play until
 * fire is pressed.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas {
    // Input state static flags
    public static boolean upPressed = false;
    public static boolean downPressed = false;
    public static boolean leftPressed = false;
    public static boolean rightPressed = false;
    public static boolean firePressed = false;

    // Resources
    private Image tankLifeImage;
    private Image digitsImage;
    private Image weaponImage;
    private Image splashImage;

    public Level level; // main level instance

    // State flags
    private int animFrame = 0;
    /**
     * While true, update skips the animation and level.update, but cooldown and elapsedTicks still
     * advance.
     */
    public boolean paused = false;
    /**
     * Decremented once per update until it reaches zero.
     */
    public int cooldown = 0;

    /**
     * Index into Config.levelMaps, static so it outlives any one instance; loadLevel increments it
     * before use, so callers set it one below the wanted map.
     */
    private static int currentLevel = 0;
    private boolean loadRequested = false; // triggers a level load
    /**
     * Ticks since the last successful map load; wraps to 0 after 36000.
     */
    private int elapsedTicks = 0;
    /**
     * True while splashImage fills the screen; render then draws only the splash, and update waits
     * for fire.
     */
    private boolean mapLoaded = false;
    /**
     * Set when the final splash is shown, so dismissing it leaves for the menu instead of resuming
     * play.
     */
    private boolean endingPending = false;

    // Sets key state flags from a key bitmask
    public static boolean setKeyFlags(int keyStates) {
        // reset all
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        firePressed = false;

        if ((keyStates & javax.microedition.lcdui.game.GameCanvas.UP_PRESSED) != 0) upPressed = true;
        if ((keyStates & javax.microedition.lcdui.game.GameCanvas.DOWN_PRESSED) != 0) downPressed = true;
        if ((keyStates & javax.microedition.lcdui.game.GameCanvas.LEFT_PRESSED) != 0) leftPressed = true;
        if ((keyStates & javax.microedition.lcdui.game.GameCanvas.RIGHT_PRESSED) != 0) rightPressed = true;
        if ((keyStates & javax.microedition.lcdui.game.GameCanvas.FIRE_PRESSED) != 0) firePressed = true;

        return true;
    }

    /**
     * Advances one tick and returns false when the session stops: the final splash is dismissed,
     * the last map is passed, or a map load fails. A level result of 1 requests the next map and 2
     * requests a replay of the current one.
     */
    public final boolean update() {
        // while a splash image is shown, wait for the bit-256 key
        if (mapLoaded) {
            // Fire only clears the splash; after a normal level splash the same call goes on to
            // run this tick of the level.
            if (firePressed) {
                mapLoaded = false;
                if (endingPending) {
                    endingPending = false;
                    GameScreen.returnToMenu();
                    GameScreen.battleSuspended = false;
                    return false;
                }
            } else {
                // Returning here keeps the level frozen and elapsedTicks unchanged while the
                // splash is up.
                return true;
            }
        }

        if (!paused) {
            animFrame++;
            if (animFrame >= 15) {
                animFrame = 0;
            }

            // level update and status
            int result = level.update();
            if (result == 1) {
                loadRequested = true;
            } else if (result == 2) {
                // step back so the next load replays the current level
                currentLevel--;
                // Example: on map 3, currentLevel drops to 2 and loadLevel's increment brings it
                // back to 3.
                loadRequested = true;
            }
        }

        if (cooldown > 0) {
            cooldown--;
        }

        elapsedTicks++;
        if (elapsedTicks > 36000) {
            elapsedTicks = 0;
        }

        // A load happens only once more than 10 ticks have passed since the previous load;
        // otherwise the request is cleared without loading, and level.update has to report it
        // again on a later tick.
        if (elapsedTicks > 10 && loadRequested) {
            loadRequested = false;
            return loadLevel();
        } else {
            loadRequested = false;
            return true;
        }
    }

    /**
     * Moves to the next map. Reaching Config.fireDelay resets progress to 0, saves that, shows
     * /final.png and returns false with endingPending set, so the next fire press goes to the
     * menu; otherwise the new index is saved before loading so a restart resumes on this map.
     */
    private boolean loadLevel() {
        endingPending = false;

        currentLevel++;
        if (currentLevel >= Config.fireDelay) {
            currentLevel = 0;
            saveLastLevel(0);

            try {
                splashImage = Image.createImage("/final.png");
                mapLoaded = true;
            } catch (IOException e) {
                splashImage = null;
                mapLoaded = false;
            }
            endingPending = true;
            return false;
        } else {
            try {
                saveLastLevel(currentLevel);
                String filename = Config.levelMaps[currentLevel];

                level = new Level();
                level.load(filename);

                // A missing splash image is tolerated, but a failure to create any HUD image falls
                // to the outer catch and returns false.
                try {
                    splashImage = Image.createImage(filename + ".png");
                    mapLoaded = true;
                } catch (IOException e) {
                    splashImage = null;
                    mapLoaded = false;
                }

                // Load game resources
                tankLifeImage = Image.createImage("/tank_life.png");
                digitsImage = Image.createImage("/digits.png");
                weaponImage = Image.createImage("/tank_wpn.png");

                // Restarts the 10-tick guard used in update.
                elapsedTicks = 0;
                return true;
            } catch (IOException e) {
                System.out.println("Failed to load map.");
                return false;
            }
        }
    }

    /**
     * Returns the saved map index, or 0 when the store has no record or any step throws.
     */
    public static int readLastLevel() {
        RecordStore rs = null;
        int level = 0;
        try {
            rs = RecordStore.openRecordStore("lastLevel", true);
            int count = rs.getNumRecords();
            if (count > 0) {
                // record ID is 1
                byte[] data = rs.getRecord(1);
                // Read back as a signed byte; saveLastLevel caps values at 127 so larger indices
                // do not wrap negative.
                level = data[0]; // single byte storage
            }
        } catch (Exception e) {
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return level;
    }

    /**
     * Stores the value as record 1 of "lastLevel", creating the store on first use; exceptions are
     * swallowed so saving never interrupts play.
     */
    public static void saveLastLevel(int level) {
        RecordStore rs = null;
        try {
            // Ensure value fits into signed byte
            if (level > 127) level = 127;

            rs = RecordStore.openRecordStore("lastLevel", true);

            // Single byte to store level
            byte[] data = new byte[1];
            data[0] = (byte) level;

            int count = rs.getNumRecords();
            if (count > 0) {
                // update existing record (ID = 1)
                rs.setRecord(1, data, 0, 1);
            } else {
                // first run: add record
                rs.addRecord(data, 0, 1);
            }
        } catch (Exception e) {
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public final void restartLevel() {
        // Subtracting 1 offsets loadLevel's increment: a saved 3 becomes 2 here and 3 after
        // loading.
        currentLevel = GameCanvas.readLastLevel() - 1;
        loadLevel();
    }

    // main rendering logic, including UI and level drawing
    public final void render(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, Config.baseWidth, Config.baseHeight);

        if (mapLoaded) {
            int centerX = Config.baseWidth / 2;
            int centerY = Config.baseHeight / 2;
            graphics.drawImage(splashImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
            return;
        } else {
            int offsetX = 0;
            int offsetY = 0;
            // Maps are 14 tiles square; scrolling is applied only on an axis where that size
            // exceeds the screen.
            int mapSize = 14 * Config.tileSize;

            // Example with baseWidth 176 and tileSize 16: mapSize is 224, so player x 100 gives
            // offsetX 88 - 100 = -12, while player x 150 leaves 74 < 88 and sets offsetX to -48,
            // pinning the map's right edge to the screen's.
            if (mapSize > Config.baseWidth) {
                // player near left edge
                if (level.player.position.x < Config.baseWidth / 2) {
                    offsetX = 0;
                }
                // player near right edge
                else if (mapSize - level.player.position.x < Config.baseWidth / 2) {
                    offsetX = Config.baseWidth - mapSize;
                }
                // normal centering
                else {
                    offsetX = (Config.baseWidth / 2) - level.player.position.x;
                }
            }
            if (mapSize > Config.baseHeight) {
                // player near top edge
                if (level.player.position.y < Config.baseHeight / 2) {
                    offsetY = 0;
                }
                // player near bottom edge
                else if (mapSize - level.player.position.y < Config.baseHeight / 2) {
                    offsetY = Config.baseHeight - mapSize;
                }
                // normal centering
                else {
                    offsetY = (Config.baseHeight / 2) - level.player.position.y;
                }
            }

            // The offsets are stored in Config as well as passed to level.render, so they remain
            // available after this call.
            Config.viewOffsetX = offsetX;
            Config.viewOffsetY = offsetY;
            level.render(graphics, offsetX, offsetY);

            // === HUD drawing ===
            int hudY = Config.baseHeight - 16;
            graphics.fillRect(0, hudY, Config.baseWidth, 16);

            hudY += 1;
            // Health is shown as a percentage of Config.pickupAmount[4]; for example 45 of 60
            // gives 75.
            float maxHealth = Config.pickupAmount[4];
            int healthPercent = (int)((level.player.health / maxHealth) * 100.0);

            // life icon
            GameScreen.drawClipped(graphics, tankLifeImage, 0, 0, 20, 15, 0, hudY);
            // Digit cells are 10 pixels wide with digit d at source x 10*d; 100 or more is drawn
            // as a fixed 1, 0, 0, and 57 draws cell 5 then cell 7.
            if (healthPercent > 99) {
                GameScreen.drawClipped(graphics, digitsImage, 10, 0, 10, 15, 20, hudY);
                GameScreen.drawClipped(graphics, digitsImage, 0, 0, 10, 15, 30, hudY);
                GameScreen.drawClipped(graphics, digitsImage, 0, 0, 10, 15, 40, hudY);
            }
            else if (healthPercent > 9) {
                GameScreen.drawClipped(graphics, digitsImage, 10 * (healthPercent / 10), 0, 10, 15, 20, hudY);
                GameScreen.drawClipped(graphics, digitsImage, 10 * (healthPercent % 10), 0, 10, 15, 30, hudY);
            }
            else if (healthPercent > -1) {
                GameScreen.drawClipped(graphics, digitsImage, healthPercent * 10, 0, 10, 15, 20, hudY);
            }

            // second gauge icon and percentage
            GameScreen.drawClipped(graphics, tankLifeImage, 20, 0, 20, 15, 60, hudY);
            // The second gauge is shield measured against Config.playerHealth for the player's
            // skin.
            float maxShield = Config.playerHealth[level.player.skin];
            int shieldPercent = (int)((level.player.shield / maxShield) * 100.0);
            if (shieldPercent > 99) {
                GameScreen.drawClipped(graphics, digitsImage, 10, 0, 10, 15, 80, hudY);
                GameScreen.drawClipped(graphics, digitsImage, 0, 0, 10, 15, 90, hudY);
                GameScreen.drawClipped(graphics, digitsImage, 0, 0, 10, 15, 100, hudY);
            }
            else if (shieldPercent > 9) {
                GameScreen.drawClipped(graphics, digitsImage, 10 * (shieldPercent / 10), 0, 10, 15, 80, hudY);
                GameScreen.drawClipped(graphics, digitsImage, 10 * (shieldPercent % 10), 0, 10, 15, 90, hudY);
            }
            else if (shieldPercent > -1) {
                GameScreen.drawClipped(graphics, digitsImage, shieldPercent * 10, 0, 10, 15, 80, hudY);
            }

            // current weapon icon
            GameScreen.drawClipped(graphics, weaponImage, 0, level.player.weaponIndex * 15, 25, 15, 110, hudY);

            // ammo count
            if (level.player.weaponIndex > 0) {
                int ammoCount = level.player.ammo[level.player.weaponIndex];
                if (ammoCount > 9) {
                    GameScreen.drawClipped(graphics, digitsImage, 10 * (ammoCount / 10), 0, 10, 15, 140, hudY);
                    GameScreen.drawClipped(graphics, digitsImage, 10 * (ammoCount % 10), 0, 10, 15, 150, hudY);
                }
                else if (ammoCount > -1) {
                    GameScreen.drawClipped(graphics, digitsImage, ammoCount * 10, 0, 10, 15, 140, hudY);
                }
            }
        }
    }
}
