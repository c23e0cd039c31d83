/*
 * Plays the race MIDlet's jobs in one shared run, with tests in name order that each continue from
 * where the previous one stopped: loading, driving, HUD, checkpoints, messages, the special,
 * winning, losing, records, and finally quitting. Helpers poll Engine.currentState and MessageBox
 * and hold keys while dismissing any message that appears. They move the car by writing Player's
 * position while GameView is paused. Several tests write game statics directly, such as health,
 * meter, elapsed time and level, to reach a case quickly.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the race's ten jobs as a player meets them, in one run of the program (tests run in name order)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceJobsTest {
    private static final int FIRE = Emulator.FIRE;

    @BeforeClass
    public static void start() {
        Emulator.start("RaceMidlet");
    }

    private static void until(String what, Emulator.Condition condition) {
        assertTrue(what, Emulator.waitFor(condition, 15000));
    }

    private static void reach(final int state) {
        until("state " + state, new Emulator.Condition() {
            public boolean holds() {
                return Engine.currentState == state;
            }
        });
    }

    // select, once the message has been up long enough to take it
    private static void select() {
        Emulator.sleep(350);
        Emulator.press(FIRE, 0);
    }

    private static String shown() {
        // Reads MessageBox's private static block and then the block's text; returns null when no
        // message is up.
        return MessageBox.visible ? (String) Emulator.field(Emulator.field(MessageBox.class, "block"), "text") : null;
    }

    // holds the key until the condition holds (select dismisses the messages on the way)
    private static boolean hold(int key, Emulator.Condition condition) {
        Emulator.display().keyPressed(key);
        long end = System.currentTimeMillis() + 10000;
        // The key stays down for the whole loop, so the car keeps driving while messages are
        // dismissed. After ten seconds the helper gives up and returns the condition for the
        // caller to assert.
        while (!condition.holds() && System.currentTimeMillis() < end) {
            if (MessageBox.visible) {
                select();
            }
            Emulator.sleep(10);
        }
        Emulator.display().keyReleased(key);
        return condition.holds();
    }

    // the car stands at (x, y) in map pixels; optionally every region visited
    private static void place(int x, int y, boolean allVisited) {
        // Pausing and waiting 100 ms keeps a running frame from overwriting the new position.
        // Positions are stored shifted left six bits, so pixel 100 becomes 6400.
        GameView.paused = true;
        Emulator.sleep(100);
        Player.posX = x << 6;
        Player.posY = y << 6;
        Player.velocityX = Player.velocityY = 0;
        // The loop starts at 1, so this helper never marks region 0.
        for (int i = 1; allVisited && i < TileMap.visitedRegions.length; i++) {
            TileMap.visitedRegions[i] = true;
        }
        GameView.paused = false;
        Emulator.sleep(100);
    }

    // select through the messages until the state; returns the messages
    private static Vector selectUntil(int state) {
        Vector texts = new Vector();
        // Polls every 50 ms for up to 20 s, recording each visible message before dismissing it.
        // If the loop timed out, reach fails the test and names the state.
        for (long end = System.currentTimeMillis() + 20000; Engine.currentState != state && System.currentTimeMillis() < end; Emulator.sleep(50)) {
            if (MessageBox.visible) {
                texts.addElement(shown());
                select();
            }
        }
        reach(state);
        return texts;
    }

    private static Emulator.Condition moved(final int[] from) {
        return new Emulator.Condition() {
            public boolean holds() {
                // Compares in the same shifted units: more than 40 pixels means more than 40 << 6
                // = 2560.
                return Player.posX - from[0] > 40 << 6;
            }
        };
    }

    @Test
    public void j01StartLoadsThenPromptsThenStartsTheRace() {
        // Just after boot the engine is in state 1 and loading. At state 118 the map, actors and
        // sprites exist, prompt 4 is up and the clock is stopped. Fire then leads through 145 to
        // 103 with the clock running.
        assertEquals(1, Engine.currentState);
        assertTrue(Engine.loading);
        reach(118);
        assertTrue(TileMap.tiles != null && World.actors != null && PlayerSprites.actionSprite != null);
        assertEquals(4, Prompt.message);
        assertFalse(Race.clockRunning);
        Emulator.press(FIRE, 0);
        reach(145);
        reach(103);
        assertFalse(Engine.loading);
        assertTrue(Race.clockRunning && World.background != null && GameScreen.topPanel != null);
    }

    @Test
    public void j02ArrowsDriveBounceOffWallsAndMarkOffRoad() {
        int[] from = {Player.posX};
        // The sum of the first opponent's coordinates is kept to show that the opponent moves
        // while the player drives.
        int opponent = Race.opponents[0].x + Race.opponents[0].y;
        assertTrue(hold(Emulator.RIGHT, moved(from)));
        assertTrue(Player.velocityX >= Player.minSpeed && Player.velocityX <= Player.maxSpeed);
        assertEquals(2, Player.driveDirection);
        // The camera stays within its bounds and within 60 pixels of the car's x, converted back
        // to pixels.
        assertTrue(Camera.x >= Camera.minX && Camera.x <= Camera.maxX && Math.abs(Camera.x - (Player.posX >> 6)) < 60);
        assertTrue(opponent != Race.opponents[0].x + Race.opponents[0].y);
        final boolean[] offRoad = new boolean[1];
        // Holding UP until the car moves down again while still within the top two tile rows shows
        // it bounced. offRoad remembers whether the overlay appeared at any poll along the way.
        assertTrue("bounce", hold(Emulator.UP, new Emulator.Condition() {
            public boolean holds() {
                offRoad[0] |= GameState.overlayShown;
                return Player.velocityY > 0 && Player.posY >> 6 < TileMap.tileHeight << 1;
            }
        }));
        assertTrue(offRoad[0]);
        assertTrue(Player.posY >> 6 >= TileMap.tileHeight);
        // Bit 0 of the minimap mark for the car's current tile records the off-road visit.
        assertEquals(1, Minimap.marks[TileMap.tileIndexAt(Player.posX >> 6, Player.posY >> 6)] & 1);
    }

    @Test
    public void j03HudMovesWithPlay() {
        place(Player.startX, Player.startY, false);
        String status = GameState.getStatusText(0);
        int stageTime = GameState.stageTime[0];
        assertTrue(hold(Emulator.RIGHT, moved(new int[] {Player.posX})));
        assertTrue(GameState.gaugeValue > 0 && GameState.getMeterLevel() > 0 && GameState.comboPoints >> 6 > 0);
        assertTrue(GameState.stageTime[0] > stageTime && !status.equals(GameState.getStatusText(0)));
        // Driving up must start a bonus timer that carries points before the score is checked.
        assertTrue(hold(Emulator.UP, new Emulator.Condition() {
            public boolean holds() {
                return GameState.bonusTimer > 0 && GameState.bonusPoints >> 6 > 0;
            }
        }));
        assertTrue(GameState.getScore() > 0);
        final Sprite critical = (Sprite) Emulator.field(GameScreen.class, "layerFour");
        final Object tick = Emulator.field(critical, "tick");
        // Setting health to 10 must make the private layerFour sprite's tick change. Health is set
        // back to 100 for the later tests.
        GameState.health[0] = 10;
        until("critical-health animation", new Emulator.Condition() {
            public boolean holds() {
                if (MessageBox.visible) {
                    select();
                }
                return !tick.equals(Emulator.field(critical, "tick"));
            }
        });
        GameState.health[0] = 100;
    }

    @Test
    public void j04FirstVisitToARegionAddsTimeAndMarksIt() {
        place(18 * TileMap.tileWidth, Player.startY, false);
        // The checkpoint tip flag is cleared so this first visit shows the tip again.
        TileMap.tipCheckpointShown = false;
        Emulator.display().keyPressed(Emulator.RIGHT);
        until("region", new Emulator.Condition() {
            public boolean holds() {
                return TileMap.visitedRegions[1];
            }
        });
        Emulator.display().keyReleased(Emulator.RIGHT);
        // The first visit to region 1 adds that region's bonus time, labels the bottom panel, sets
        // bit 1 of the region's minimap mark, and sets flag 12 of group 4.
        assertEquals(TileMap.regionBonus[1], Race.bonusTime);
        assertEquals("Checkpoint +0:10.0", Emulator.field(GameScreen.bottomPanel, "text"));
        assertEquals(2, Minimap.marks[TileMap.regionMarker[1]] & 2);
        assertEquals(0, ((int[]) Emulator.field(World.effects, "waits"))[0]);
        assertEquals("Drive through checkpoints for bonus time.", shown());
        assertTrue(Records.getFlag(4, 12));
        select();
        until("x2", new Emulator.Condition() {
            public boolean holds() {
                return "x2".equals(Emulator.field(GameScreen.topPanel, "text"));
            }
        });
    }

    // the message chain starts again for this mode and level (as a new race would)
    private static String firstMessage(byte mode, int level, boolean idle) {
        // While paused, the private pageIndex is reset to 0 by reflection so the message chain
        // starts over. The idle case also sets elapsed time to 5000 instead of 0.
        GameView.paused = true;
        Emulator.sleep(100);
        GameView.playerMode = mode;
        GameView.level = (byte) level;
        GameView.idleFlag = idle;
        Race.elapsedTime = idle ? 5000 : 0;
        try {
            java.lang.reflect.Field page = GameView.class.getDeclaredField("pageIndex");
            page.setAccessible(true);
            page.setByte(null, (byte) 0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        GameView.paused = false;
        until("message", new Emulator.Condition() {
            public boolean holds() {
                return MessageBox.visible;
            }
        });
        return shown();
    }

    // normal mode's tile tips: flag bit in group 4, string id
    private static final int[][] TIPS = {{1, 153}, {2, 154}, {15, 152}, {7, 81}};

    // the level starts again as after a loss, in normal mode with none of its tips shown yet: the messages select dismisses
    private static Vector startMessages(int level) {
        GameView.paused = true;
        Emulator.sleep(100);
        for (int i = 0; i < TIPS.length; i++) {
            Records.setFlag(4, TIPS[i][0], false);
        }
        GameView.level = (byte) level;
        GameView.playerMode = Records.modeNormal;
        // Clears the tip flags, then sets state 160, from which the game must come back to 103.
        // Every message shown is collected by dismissing it until none is left.
        Engine.canvas.setState((short) 160);
        reach(103);
        until("message", new Emulator.Condition() {
            public boolean holds() {
                return MessageBox.visible;
            }
        });
        Vector texts = new Vector();
        while (MessageBox.visible) {
            texts.addElement(shown());
            select();
        }
        return texts;
    }

    @Test
    public void j05MessagesShowInTurnAndSelectDismissesThem() {
        // Hard mode, mode 0, and normal mode with the idle flag each open level 0 with their own
        // first message.
        assertEquals("Hard mode: less time, faster rivals.", firstMessage(Records.modeHard, 0, false));
        select();
        assertFalse(MessageBox.visible);
        assertEquals("Drive to the finish line before the time runs out.", firstMessage((byte) 0, 0, false));
        select();
        GameView.level = 0;
        assertEquals("Hold the arrow keys to drive.", firstMessage(Records.modeNormal, 0, true));
        select();
        assertFalse(MessageBox.visible);
        Vector texts = startMessages(1);
        assertEquals("Level 2: watch the corners.", texts.firstElement());
        assertTrue(texts.toString(), texts.contains("Tip: sand slows you down."));
        // several tips fall due in the first frame of level 1: each one marked is shown
        texts = startMessages(0);
        int marked = 0;
        for (int i = 0; i < TIPS.length; i++) {
            if (Records.getFlag(4, TIPS[i][0])) {
                marked++;
                assertTrue(texts.toString(), texts.contains(Engine.canvas.getString(TIPS[i][1])));
            }
        }
        // At least two tip flags are set after the first frame, and each marked tip's text is
        // among the messages.
        assertTrue(texts.toString(), marked > 1);
    }

    @Test
    public void j06LeftSoftKeyPlaysTheSpecialWhenReady() {
        place(Player.startX, Player.startY, false);
        // The meter is set to 127 in shifted units. Once the special is ready, key -6 starts it,
        // shows Spin, sets driveState 1 and empties the meter. The special must end in driveState
        // 0 with a boost running.
        GameState.meter = 127 << 6;
        assertTrue(hold(Emulator.RIGHT, new Emulator.Condition() {
            public boolean holds() {
                return Race.specialReady;
            }
        }));
        Emulator.press(-6, 0);
        assertEquals("Spin", Ticker.text);
        assertTrue(Ticker.visible && Player.driveState == 1);
        assertEquals(0, GameState.getMeterLevel());
        until("the special ends in a boost", new Emulator.Condition() {
            public boolean holds() {
                return Player.driveState == 0 && GameState.boostTimer > 0;
            }
        });
    }

    @Test
    public void j08WinShowsTheFinishAndResultSavesAndPromptsTheNextLevel() {
        // Starting 40 pixels left of the start with every region visited, driving right must reach
        // transitionMode 1.
        place(Player.startX - 40, Player.startY, true);
        assertTrue(hold(Emulator.RIGHT, new Emulator.Condition() {
            public boolean holds() {
                return GameView.transitionMode == 1;
            }
        }));
        until("finish animation", new Emulator.Condition() {
            public boolean holds() {
                return PlayerSprites.finishing;
            }
        });
        // Messages are dismissed until state 109. The last message must be the result line with
        // the time and a grade from A to D.
        Vector texts = selectUntil(109);
        assertTrue(texts.toString(), ((String) texts.lastElement()).matches("Finished in \\d:\\d\\d\\.\\d\\. Grade: [ABCD]"));
        assertEquals(138, Prompt.message);
        assertEquals(1, Records.progress[0][0]);
        assertTrue(Records.progress[1][0] > 0);
        // The result is saved: progress slot 0 is 1, and record 0 holds 1 at index 3.
        assertEquals(1, GameLoopCanvas.readRecordStore(0)[3]);
        Emulator.press(FIRE, 0);
        reach(118);
        assertEquals(1, GameView.level);
        Emulator.press(FIRE, 0);
        reach(103);
        // the last level
        GameView.level = LevelData.lastLevel;
        Records.progress[0][0] = LevelData.lastLevel;
        place(Player.startX, Player.startY, true);
        texts = selectUntil(159);
        assertTrue(texts.toString(), texts.contains("All levels complete."));
        assertEquals("New mode unlocked!", texts.lastElement());
        assertEquals(136, Prompt.message);
        assertEquals(Records.modeHard, Records.modes[1][0]);
        Emulator.press(FIRE, 0);
        reach(118);
        assertEquals(Records.modeHard, GameView.playerMode);
        assertEquals(LevelData.startLevel, GameView.level);
        Emulator.press(FIRE, 0);
        reach(103);
    }

    @Test
    public void j09LossShowsTheMessageThenTheSameLevelAgain() {
        // Dismisses any messages left over from j08 until the race runs.
        selectUntil(103);
        assertTrue(hold(Emulator.RIGHT, new Emulator.Condition() {
            public boolean holds() {
                return !MessageBox.visible && !GameView.idleFlag;
            }
        }));
        // Elapsed time is forced to 3600000 to lose the race. Other messages are dismissed until
        // the loss text shows.
        Race.elapsedTime = 3600000;
        until("loss message", new Emulator.Condition() {
            public boolean holds() {
                if (MessageBox.visible && !"Time is up! Try again.".equals(shown())) {
                    select();
                }
                return "Time is up! Try again.".equals(shown());
            }
        });
        select();
        reach(1);
        reach(145);
        reach(103);
        // After the loss the engine passes through states 1, 145 and 103, then restarts the start
        // level with time reset and no transition pending.
        assertEquals(LevelData.startLevel, GameView.level);
        assertTrue(Race.elapsedTime < 3600000 && GameView.transitionMode == 0);
    }

    @Test
    public void j10RecordsSurviveARestart() throws Exception {
        // Copies the records, zeroes them in memory, and calls Engine's private readRecords by
        // reflection. The values saved by earlier tests must come back equal, and reloading the
        // tile map restores tipCheckpointShown from them.
        int[] flags = (int[]) Records.flags.clone();
        int[] scores = (int[]) Records.scores.clone();
        Records.progress[0][0] = Records.progress[1][0] = 0;
        Records.modes[0][0] = Records.modes[1][0] = 0;
        java.util.Arrays.fill(Records.flags, 0);
        java.util.Arrays.fill(Records.scores, 0);
        java.lang.reflect.Method read = Engine.class.getDeclaredMethod("readRecords", new Class[0]);
        read.setAccessible(true);
        read.invoke(null, new Object[0]);
        assertEquals(Records.modeHard, Records.modes[1][0]);
        assertTrue(Records.progress[1][0] > 0 && flags[4] != 0);
        assertArrayEquals(flags, Records.flags);
        assertArrayEquals(scores, Records.scores);
        TileMap.load();
        assertTrue(TileMap.tipCheckpointShown);
    }

    // runs last: quitting ends the program
    @Test
    public void j11RightSoftKeyPausesResumesAndQuits() {
        selectUntil(103);
        // Key -7 pauses the game and stops the clock, so elapsed time stays fixed for 300 ms; fire
        // resumes. Pressing -7 again, then DOWN and fire, leaves GameLoopCanvas in state 4.
        Emulator.press(-7, 0);
        assertTrue(GameView.paused && !Race.clockRunning);
        assertEquals(2, Engine.rightSoftkey);
        int time = Race.elapsedTime;
        Emulator.sleep(300);
        assertEquals(time, Race.elapsedTime);
        Emulator.press(FIRE, 0);
        assertTrue(!GameView.paused && Race.clockRunning);
        Emulator.press(-7, 0);
        Emulator.press(Emulator.DOWN, 0);
        Emulator.press(FIRE, 0);
        assertEquals(4, ((Number) Emulator.field(GameLoopCanvas.class, "state")).intValue());
    }
}
