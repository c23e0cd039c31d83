/*
 * Boots the AssaultMidlet once in an emulator, waits for image loading to reach 100, then drives
 * Level directly by calling update one tick at a time while key flags are set through GameCanvas.
 * Each test loads a shipped map from Config.levelMaps and lets the entry transition pass. It then
 * places the player or edits creatures, items, shield and health, and checks movement, damage,
 * pickups, shots and each level objective. Key flags are cleared before every test so no held key
 * carries over.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules a battle rests on, through Level as the battle scene drives it, on the shipped maps.
public class AssaultRulesTest {
    private Level level;
    private Player player;

    @BeforeClass
    public static void boot() {
        Emulator.start("AssaultMidlet");
        // If loading does not reach 100 within the 10000 limit, this assertion fails and with it
        // every test in the class.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return ImageLoader.loadProgress >= 100; }
        }, 10000));
    }

    @Before
    public void noKeys() {
        GameCanvas.setKeyFlags(0);
    }

    private void load(int map) throws Exception {
        level = new Level();
        level.load(Config.levelMaps[map]);
        player = level.player;
        // The transition ticks run first, and their result is ignored, so a test starts acting on
        // a level that is already playing.
        run(Config.transitionSteps);
    }

    // runs ticks, returning the last result: 1 next level, 2 restart
    private int run(int ticks) {
        int result = 0;
        // The loop stops at the first nonzero result: if run(20) gets 2 on tick 5, only 5 ticks
        // run and 2 comes back; with no outcome it returns 0.
        for (int i = 0; i < ticks && result == 0; i++) {
            result = level.update();
        }
        return result;
    }

    private void placePlayer(int x, int y, int direction) {
        player.destination = new Point(x, y);
        // Destination is in tiles and position in pixels, so both must be set together for the
        // player to stand exactly on tile (x, y).
        player.position = new Point(x * Config.tileSize, y * Config.tileSize);
        player.direction = direction;
        player.state = 0;
    }

    private void removeTanks() {
        // Null slots are skipped, and tanks are only deactivated, so the array keeps its length.
        for (int i = 0; i < level.creatures.length; i++) {
            if (level.creatures[i] != null) {
                level.creatures[i].active = false;
            }
        }
    }

    @Test
    public void movementStepsTileByTileAndStopsAtWallsAndObjects() throws Exception {
        load(2);
        removeTanks();
        placePlayer(1, 1, 3);
        GameCanvas.setKeyFlags(4); // left, into the border wall
        run(10);
        // After ten ticks pushing into the border, x is still column 1 times tileSize.
        assertEquals(Config.tileSize, player.position.x);
        GameCanvas.setKeyFlags(32); // right: turns, then moves half a tile a step
        run(2 + Config.playerMoveTicks);
        assertEquals(1, player.direction);
        // Two ticks to turn plus playerMoveTicks moves half a tile: with a tileSize of 16, x goes
        // from 16 to 24.
        assertEquals(Config.tileSize + Config.tileSize / 2, player.position.x);
        placePlayer(6, 5, 2); // the object at (6,6) blocks the way down
        GameCanvas.setKeyFlags(64);
        run(10);
        assertEquals(5 * Config.tileSize, player.position.y);
    }

    @Test
    public void shieldTakesDamageBeforeHealthAndDeathRestartsTheLevel() throws Exception {
        load(0);
        player.shield = 60;
        player.applyDamage(0);
        // With shield left, the hit comes off the shield and health stays at its starting value.
        assertEquals(60 - Config.bulletDamage[0], player.shield);
        assertEquals(Config.playerHealth[0], player.health);
        player.shield = 0;
        player.health = Config.bulletDamage[0];
        player.applyDamage(0);
        assertEquals(0, player.health);
        assertEquals(6, player.state);
        assertEquals(2, run(20));
    }

    @Test
    public void pickUpsGiveWeaponsAmmoAndShield() throws Exception {
        load(1);
        placePlayer(5, 1, 1);
        GameCanvas.setKeyFlags(32); // onto the blaster at (6,1)
        run(2 + Config.playerMoveTicks * 2);
        assertEquals(2, player.weaponIndex);
        assertEquals(Config.pickupAmount[1], player.ammo[2]);
        assertEquals(5, level.itemCount);
        GameCanvas.setKeyFlags(256);
        player.ammo[2] = 1; // the last shot falls back to the highest weapon with ammo, the fifth slot's
        player.ammo[4] = 1;
        run(1);
        assertEquals(4, player.weaponIndex);
        run(Config.weaponFireDelay[4] + 1); // then to the cannon
        assertEquals(0, player.weaponIndex);
        placePlayer(11, 6, 1);
        GameCanvas.setKeyFlags(32); // onto the shield at (12,6)
        run(2 + Config.playerMoveTicks * 2);
        assertEquals(Config.pickupAmount[4], player.shield);
    }

    @Test
    public void shotsHurtAndDestroyTanks() throws Exception {
        load(0);
        final Tank tank = level.creatures[0];
        tank.health = Config.bulletDamage[0] + 1;
        // The bullet starts 2 pixels inside the tank's left edge at mid-height; only the shooter's
        // team decides whether it hurts.
        level.addBullet(0, tank.position.x + 2, tank.position.y + Config.tileSize / 2, 1, player.team);
        run(3);
        assertEquals(1, tank.health);
        level.addBullet(0, tank.position.x + 2, tank.position.y + Config.tileSize / 2, 1, tank.team);
        run(3);
        assertEquals(1, tank.health); // no friendly fire
        level.addBullet(0, tank.position.x + 2, tank.position.y + Config.tileSize / 2, 1, player.team);
        run(3);
        assertEquals(6, tank.state);
        assertFalse(tank.active);
    }

    @Test
    public void eachObjectiveEndsItsLevel() throws Exception {
        load(0); // no tanks left
        assertEquals(0, run(5));
        removeTanks();
        assertEquals(1, run(20));
        load(1); // all items collected
        level.items[0] = null;
        level.itemCount = 0;
        assertEquals(1, run(20));
        load(2); // no buildings left; objects (type 2) may stay
        for (int i = 0; i < level.enemies.length; i++) {
            if (level.enemies[i].kind != 2) {
                level.enemies[i].active = false;
            }
        }
        assertEquals(1, run(20));
        load(3); // no flagged tanks left; the other may stay
        assertEquals(0, run(5));
        for (int i = 0; i < level.creatures.length; i++) {
            // Flagged tanks are switched off and the others kept, so the objective counts only
            // flagged ones.
            level.creatures[i].active = !level.creatures[i].flagged;
        }
        assertEquals(1, run(20));
    }

    @Test
    public void goalLevelsEndOnlyOnTheGoal() throws Exception {
        load(4);
        removeTanks();
        assertEquals(0, run(20));
        // Only once the player stands on (12,1) does the level report 1.
        placePlayer(12, 1, 0);
        assertEquals(1, run(20));
    }
}
