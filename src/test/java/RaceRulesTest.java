import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// rules under the race's jobs: physics step, regions and tips, text, strings, records, keys
public class RaceRulesTest {
    // the game waits at the ready prompt, which leaves GameView alone: the tests run the race
    @BeforeClass
    public static void start() {
        Emulator.start("RaceMidlet");
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Engine.currentState == 118;
            }
        }, 15000));
        // Steps 0 to 6 are run by hand, in order, since GameView's own loop is left waiting.
        for (int step = 0; step <= 6; step++) {
            GameView.startingStep(step);
        }
    }

    @Before
    public void fresh() {
        GameView.level = 0;
        GameView.playerMode = Records.modeNormal;
        GameView.idleFlag = false;
        MessageBox.init();
        LevelLoader.load(LevelData.levelFiles[0]);
        Records.flags[4] = -1; // every tip shown: no message stops the car
        TileMap.load();
        Session.init();
        Race.reset();
        // Forces are cleared so nothing pushes the car from a previous test.
        Player.forceX = Player.forceY = 0;
    }

    // one frame with the car put at (x, y); a lap ended by moving the car by hand goes on
    private static void at(int x, int y, int ms) {
        Player.posX = x << 6;
        Player.posY = y << 6;
        // advance takes a short, so one frame can be at most 32767 ms.
        GameView.advance((short) ms);
        // A nonzero transitionMode means the lap ended. Restarting the session here lets the next
        // frame keep running.
        if (GameView.transitionMode != 0) {
            Session.init();
            GameView.transitionMode = 0;
        }
    }

    private static void drive(int ms) {
        // 50 ms frames: 3000 ms is 60 frames, with the car put back at the start each frame so it
        // never meets a wall.
        for (; ms > 0; ms -= 50) {
            at(Player.startX, Player.startY, 50);
        }
    }

    @Test
    public void eachControlSetAcceleratesToTopSpeedAndFrictionSlowsTheCarWhenReleased() {
        Emulator.display().keyPressed(Emulator.RIGHT);
        Emulator.sleep(100);
        // processInput reads the held key, so the force is set without a frame running.
        GameView.processInput(); // a held arrow pushes the car
        Emulator.display().keyReleased(Emulator.RIGHT);
        assertEquals(Player.acceleration, Player.forceX);
        for (int mode = 0; mode < 2; mode++) {
            Engine.controlMode = mode;
            // Step 9 is run again after the control set changes, before the race is reset.
            GameView.loadingStep(9);
            Race.reset();
            Player.forceX = Player.acceleration;
            at(Player.startX, Player.startY, 10);
            // set 0 starts at its least speed, set 1 from standstill
            assertEquals(mode == 0 ? Player.minSpeed : 10 * Player.acceleration >> 3, Player.velocityX);
            drive(3000);
            // Within 128 units, two pixels, of top speed.
            assertTrue(Player.velocityX <= Player.maxSpeed && Player.velocityX > Player.maxSpeed - 128);
            Player.forceX = 0;
            drive(3000);
            // released, set 0 rolls on at its least speed, set 1 stops
            assertEquals(mode == 0 ? Player.minSpeed >> 6 : 0, Player.velocityX >> 6);
        }
        // at the wall on the left the velocity turns back at half and the car stays
        int top = Player.velocityX = -Player.maxSpeed;
        // One tile width in from the left edge, against the wall.
        at(TileMap.tileWidth, Player.startY, 10);
        // A tolerance of 32 is half a pixel in 1/64 units.
        assertEquals(-top >> 1, Player.velocityX, 32);
        assertEquals(TileMap.tileWidth, Player.posX >> 6);
    }

    private static void atCell(int cell) {
        // The cell is split into column and row, and +8 puts the car 8 pixels inside the tile.
        // With 20 columns, cell 45 is column 5, row 2.
        at(cell % TileMap.columns * TileMap.tileWidth + 8, cell / TileMap.columns * TileMap.tileHeight + 8, 10);
    }

    // the car on each tile of types 0 to 24 of every level in each mode: the messages shown, each in turn
    private static Vector tour() {
        Vector shown = new Vector();
        byte[] modes = {Records.modeNormal, Records.modeHard, 0};
        for (int level = 0; level < LevelData.levelFiles.length; level++) {
            LevelLoader.load(LevelData.levelFiles[GameView.level = (byte) level]);
            for (int m = 0; m < modes.length; m++) {
                GameView.playerMode = modes[m];
                for (int i = 0; i < TileMap.tiles.length; i++) {
                    if (TileMap.tiles[i] >= 0 && TileMap.tiles[i] <= 24) {
                        // Elapsed time is reset on each tile so the race never runs out during the
                        // tour.
                        Race.elapsedTime = 0;
                        atCell(i);
                        // Every message of a chain is taken; next moves on to the following one.
                        for (; MessageBox.visible; MessageBox.next()) {
                            shown.addElement(Emulator.field(Emulator.field(MessageBox.class, "block"), "text"));
                        }
                    }
                }
            }
        }
        return shown;
    }

    @Test
    public void regionBonusOnFirstVisitInCareerModeOnlyAndEachTipOncePerModeKeptInTheRecords() {
        // Region 1 is entered twice, with the start in between; the bonus is added only once.
        atCell(TileMap.regionMarker[1]);
        at(Player.startX, Player.startY, 10);
        atCell(TileMap.regionMarker[1]);
        assertEquals(TileMap.regionBonus[1], Race.bonusTime);
        // In mode 0 the region is marked visited, but no bonus is added.
        GameView.playerMode = 0;
        atCell(TileMap.regionMarker[2]);
        assertTrue(TileMap.visitedRegions[2]);
        assertEquals(TileMap.regionBonus[1], Race.bonusTime);
        // tips
        Records.flags[4] = 0;
        TileMap.load();
        Vector shown = tour();
        int[] ids = {153, 154, 152, 157, 156, 151, 150, 88, 81};
        for (int i = 0; i < ids.length; i++) {
            String text = Engine.canvas.getString(ids[i]);
            // Each tip is shown exactly once across all levels and modes.
            assertTrue(text, shown.contains(text) && shown.indexOf(text) == shown.lastIndexOf(text));
        }
        // Loading with cleared flags and then with the saved ones shows TileMap.load takes the
        // tips from the flags, so the second tour shows nothing.
        int flags = Records.flags[4];
        Records.flags[4] = 0;
        TileMap.load();
        Records.flags[4] = flags;
        TileMap.load();
        assertEquals(0, tour().size());
    }

    // runs the steps on the game thread between two frames (its painting shares the canvas's text buffer)
    private static void onGameThread(final Runnable steps) {
        final boolean[] done = new boolean[1];
        // The task clears itself before running, so it runs on one frame only.
        Engine.canvas.pendingTask = new PendingTask() {
            public void run() {
                Engine.canvas.pendingTask = null;
                steps.run();
                done[0] = true;
            }

            public void pause() {
            }

            public void stop() {
            }
        };
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return done[0];
            }
        }, 5000));
    }

    @Test
    public void textWrapsWithinItsWidthAndReplaceAllFillsEveryKeyOfTheStringTable() {
        final String text = "Drive through the checkpoints for bonus time.";
        final StringBuffer lines = new StringBuffer();
        final StringBuffer ending = new StringBuffer();
        onGameThread(new Runnable() {
            public void run() {
                TextBlock block = new TextBlock();
                // The lines are wrapped to 80 pixels.
                block.wrap(text, 80, (byte) -1);
                for (int i = 0; i < block.getLineCount(); i++) {
                    String line = block.getLines()[i];
                    // Each line is measured with the canvas's font; any line wider than 80 pixels
                    // makes the comparison fail.
                    lines.append(i > 0 ? "\n" : "").append(Engine.canvas.measureString(line) <= 80 ? line : "(too wide)");
                }
                // a line break with one space after it ends the text
                block.wrap("Bonus time.\n ", 80, (byte) -1);
                ending.append(block.getLines()[0]);
            }
        });
        assertEquals("Bonus time.", ending.toString());
        assertTrue(lines.toString().indexOf('\n') > 0);
        // Breaks fall only at spaces, which are dropped, so joining with spaces gives the text
        // back.
        assertEquals(text, lines.toString().replace('\n', ' '));
        StringBuffer buffer = new StringBuffer("{T} and {T}");
        // Replacements are not rescanned, so a value that contains the key does not loop.
        TextBlock.replaceAll(buffer, "{T}", "x{T}");
        assertEquals("x{T} and x{T}", buffer.toString());
        // the string table: the keys the HUD fills, unused ids empty
        buffer = new StringBuffer(Engine.canvas.getString(238));
        TextBlock.replaceAll(buffer, "{COMBO}", "x3");
        assertEquals("Combo x3", buffer.toString());
        assertTrue(Engine.canvas.getString(297).indexOf("{TIME}") >= 0);
        assertEquals("", Engine.canvas.getString(155));
    }

    // key 16 (the digit 0) does nothing at the prompt
    @Test
    public void aKeyIsJustPressedOnTheFrameItGoesDownAndHeldUntilTheFrameAfterRelease() {
        final Engine canvas = Engine.canvas;
        final StringBuffer seen = new StringBuffer();
        onGameThread(new Runnable() {
            private void frame() {
                // swapKeyState marks the start of a frame.
                canvas.swapKeyState();
                seen.append(canvas.isKeyJustPressed((byte) 16) ? 'D' : '-').append(canvas.isKeyHeld((byte) 16) ? "P " : "- ");
            }

            // down, held (a second press does not count), released, a tap inside one frame, nothing
            public void run() {
                canvas.keyPressed(48);
                frame();
                canvas.keyPressed(48);
                frame();
                canvas.keyReleased(48);
                frame();
                canvas.keyPressed(48);
                canvas.keyReleased(48);
                frame();
                frame();
            }
        });
        // D is just pressed and P is held. A tap within one frame still counts in that frame, and
        // a release shows in the next.
        assertEquals("DP -P -- DP -- ", seen.toString());
    }
}
