/*
 * Plays one Assault session in the emulator as JUnit tests that share one running game. The class
 * boots the MIDlet once, and the tests run in name order, each starting from the screen the
 * previous one left. Helpers read private game fields by reflection, step the menu cursor, wait up
 * to ten seconds for conditions, and walk through a level's splash screen. Later tests depend on
 * state that earlier ones set up, such as the saved last level and the current Level object, so
 * they cannot be run alone or reordered.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A player's session of Assault in the emulator, one test a job, in the order a player meets them.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AssaultTest {
    /**
     * The character codes of '*' and '#' are sent as key codes, just as the emulator receives
     * them.
     */
    private static final int STAR = '*', POUND = '#';

    @BeforeClass
    public static void boot() {
        // Emulator.start launches the headless runner only on its first call. Every call then
        // waits for a current MIDlet that has a screen set.
        Emulator.start("AssaultMidlet");
    }

    private static int screenState() {
        // state is static, so the class itself is the reflection target. The tests expect 0 after
        // leaving to the menu and 1 during a battle.
        return ((Integer) Emulator.field(GameScreen.class, "state")).intValue();
    }

    private static GameCanvas battle() {
        return (GameCanvas) Emulator.field(GameScreen.class, "battleScene");
    }

    private static boolean splashShown() {
        // The battle scene's mapLoaded flag serves as the splash marker: enterLevel waits for it
        // to be true before pressing fire and false afterwards.
        return ((Boolean) Emulator.field(battle(), "mapLoaded")).booleanValue();
    }

    private static void waitUntil(Emulator.Condition condition) {
        // Fails the current test instead of hanging when the condition never holds.
        assertTrue(Emulator.waitFor(condition, 10000));
    }

    private static void select(int item) {
        // Steps the cursor one item per press toward the target, with at most eight presses. For
        // example, from item 0 to item 2 it presses DOWN twice. Fire is then pressed on whatever
        // item is selected.
        for (int i = 0; i < 8 && MenuScreen.selectedItem != item; i++) {
            Emulator.press(MenuScreen.selectedItem < item ? Emulator.DOWN : Emulator.UP, 0);
            // The pause lets the menu register each move before selectedItem is compared again.
            Emulator.sleep(500);
        }
        Emulator.sleep(400);
        Emulator.press(Emulator.FIRE, 0);
    }

    // the level's splash shows and waits for fire, then the tank appears
    private static void enterLevel(int number) {
        waitUntil(new Emulator.Condition() {
            public boolean holds() { return screenState() == 1 && splashShown(); }
        });
        // The saved level number must already match the level being entered while its splash is
        // up.
        assertEquals(number, GameCanvas.readLastLevel());
        Emulator.sleep(300);
        // After a pause the splash must still be showing, which proves it waits for fire rather
        // than timing out.
        assertTrue(splashShown());
        Emulator.press(Emulator.FIRE, 0);
        waitUntil(new Emulator.Condition() {
            // The level counts as entered only once the splash is gone and the player's visibility
            // has reached the full Config.transitionSteps count.
            public boolean holds() { return !splashShown() && battle().level.player.visibility == Config.transitionSteps; }
        });
    }

    private static void clearLevel() {
        // Marks every non-null tank inactive, leaving the game to end the level itself. a6 and a9
        // rely on this.
        final Tank[] tanks = battle().level.creatures;
        for (int i = 0; i < tanks.length; i++) {
            if (tanks[i] != null) {
                tanks[i].active = false;
            }
        }
    }

    @Test
    public void a1StartShowsMenuAndLoads() {
        assertTrue(Emulator.display().getCurrent() instanceof GameScreen);
        // The MIDlet opens on a GameScreen in state 0, then image loading must reach 100 percent.
        assertEquals(0, screenState());
        waitUntil(new Emulator.Condition() {
            public boolean holds() { return ImageLoader.loadProgress >= 100; }
        });
    }

    @Test
    public void a2MenuMovesAndCyclesDisplayMode() {
        select(2);
        Emulator.sleep(300);
        // One selection of item 2 leaves display mode 1 with a 240x320 base. Three more fire
        // presses on the same item leave mode 0 with a 320x240 base.
        assertEquals(1, AssaultMidlet.getValue("display", -1));
        assertEquals(240, Config.baseWidth);
        assertEquals(320, Config.baseHeight);
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.FIRE, 0);
            Emulator.sleep(150);
        }
        assertEquals(0, AssaultMidlet.getValue("display", -1));
        assertEquals(320, Config.baseWidth);
        assertEquals(240, Config.baseHeight);
    }

    @Test
    public void a3NewGameStartsLevelOne() {
        select(0);
        enterLevel(0);
    }

    @Test
    public void a4ContinueResumesTheBattle() {
        // The Level object is kept so the test can check that Continue resumes that same object
        // rather than building a new one.
        final Level level = battle().level;
        Emulator.press(STAR, 0);
        Emulator.sleep(300);
        assertEquals(0, screenState());
        select(1);
        Emulator.sleep(300);
        assertEquals(1, screenState());
        assertSame(level, battle().level);
    }

    @Test
    public void a5BattleMovesTurnsFiresScrollsAndTanksAttack() {
        final Player player = battle().level.player;
        final Tank tank = battle().level.creatures[0];
        final int startX = player.position.x, tankX = tank.position.x, tankY = tank.position.y;
        // RIGHT is held for 2.5 s, then the test waits for player.state to leave 2 before reading
        // the position.
        Emulator.press(Emulator.RIGHT, 2500);
        waitUntil(new Emulator.Condition() {
            public boolean holds() { return player.state != 2; }
        });
        assertTrue(player.position.x > startX);
        // The player stops on a half-tile boundary, so x must be a multiple of tileSize / 2; the
        // view has also scrolled to a negative offset.
        assertEquals(0, player.position.x % (Config.tileSize / 2));
        assertTrue(Config.viewOffsetX < 0);
        // the missile lying on the way was picked up
        assertEquals(1, player.weaponIndex);
        Emulator.press(Emulator.DOWN, 0);
        Emulator.sleep(200);
        assertEquals(2, player.direction);
        final int ammo = player.ammo[1];
        // Each shot with weapon 1 costs exactly one unit of its ammo.
        Emulator.press(Emulator.FIRE, 0);
        Emulator.sleep(200);
        assertEquals(ammo - 1, player.ammo[1]);
        assertTrue(tank.position.x != tankX || tank.position.y != tankY);
        waitUntil(new Emulator.Condition() {
            // The tanks must eventually hurt the player below the starting health
            // Config.playerHealth[0].
            public boolean holds() { return player.health < Config.playerHealth[0]; }
        });
    }

    @Test
    public void a6LevelEndLoadsAndSavesTheNext() {
        clearLevel();
        // Clearing the level must bring up level 1's splash with 1 already saved as the last
        // level.
        enterLevel(1);
    }

    @Test
    public void a7PauseBackToMenuAndNumberKeysFire() {
        final Level level = battle().level;
        // '#' toggles pause; while paused, holding RIGHT for 600 ms must leave x unchanged.
        Emulator.press(POUND, 0);
        Emulator.sleep(100);
        assertTrue(battle().paused);
        final int x = level.player.position.x;
        Emulator.press(Emulator.RIGHT, 600);
        assertEquals(x, level.player.position.x);
        Emulator.sleep(400);
        Emulator.press(POUND, 0);
        Emulator.sleep(100);
        assertFalse(battle().paused);
        final int shots = level.player.ammo[0];
        // Holding the number key 3 for 100 ms must use up weapon 0's ammo.
        Emulator.press('3', 100);
        assertTrue(level.player.ammo[0] < shots);
        Emulator.press(STAR, 0);
        Emulator.sleep(100);
        assertEquals(0, screenState());
    }

    @Test
    public void a8NewGameOverASavedLevelAsksFirst() {
        // With a level saved by a6, New game leaves the menu at state 0. One UP press and fire
        // then confirm the new game, which starts again at level 0.
        select(0);
        Emulator.sleep(300);
        assertEquals(0, screenState());
        Emulator.press(Emulator.UP, 0);
        Emulator.sleep(500);
        Emulator.press(Emulator.FIRE, 0);
        enterLevel(0);
    }

    @Test
    public void a9LastLevelShowsTheFinalImage() {
        Emulator.field(GameCanvas.class, "currentLevel");
        // Saves 14 as the last level and restarts the battle. Fire dismisses the new splash, and
        // clearing the level finishes the final level.
        GameCanvas.saveLastLevel(14);
        battle().restartLevel();
        Emulator.press(Emulator.FIRE, 0);
        Emulator.sleep(300);
        clearLevel();
        waitUntil(new Emulator.Condition() {
            // The finish shows the splash with endingPending set and resets the saved level to 0;
            // one fire then returns to the menu.
            public boolean holds() { return splashShown() && (Boolean) Emulator.field(battle(), "endingPending"); }
        });
        assertEquals(0, GameCanvas.readLastLevel());
        Emulator.press(Emulator.FIRE, 0);
        Emulator.sleep(300);
        assertEquals(0, screenState());
    }

    @Test
    public void b1ExitLeavesTheProgram() {
        // The running MIDlet is kept so the wait can see that the emulator stops reporting it as
        // current after item 3, Exit.
        final javax.microedition.midlet.MIDlet game = Emulator.midlet();
        select(3);
        waitUntil(new Emulator.Condition() {
            public boolean holds() { return Emulator.midlet() != game; }
        });
        assertFalse(((Boolean) Emulator.field(GameScreen.instance, "running")).booleanValue());
    }
}
