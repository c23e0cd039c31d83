/*
 * Drives the race from JUnit against a running emulator by calling its statics directly. The class
 * setup starts the midlet once and waits for engine state 103. Each test pauses the view and
 * rebuilds a fresh race. It then steps Race.update, Race.tick or the sprites in fixed millisecond
 * steps and checks the shared statics in GameView, GameState, Player and the opponents. Afterwards
 * the race is rebuilt again and the old pause flag is put back.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// the race's rules: how it ends, damage, the opponents' driving, special and finish sequences, the boost
public class RaceTest {
    /**
     * pause flag as found before the test, put back afterwards so later tests and the game see it
     * unchanged
     */
    private boolean wasPaused;
    /**
     * copy of the visited regions as they stood when the test began, so every fresh race starts
     * from the same set
     */
    private boolean[] visited;

    /**
     * polls the engine's current state for up to 15000 ms and returns false if it never matches in
     * that time
     */
    private static boolean reaches(final int state) {
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Engine.currentState == state;
            }
        }, 15000);
    }

    @BeforeClass
    public static void start() {
        Emulator.start("RaceMidlet");
        // only when the engine is not already at 103 and gets to 118 is a 100 ms fire press sent
        if (Engine.currentState != 103 && reaches(118)) {
            Emulator.press(Emulator.FIRE, 100);
        }
        // the whole class fails if 103 is not reached within 15 seconds, since every test relies
        // on it
        assertTrue(reaches(103));
    }

    // the game stands still while a test drives the race by hand; each test starts a fresh race
    @Before
    public void pause() {
        wasPaused = GameView.paused;
        GameView.paused = true;
        // gives the running game time to see the pause before any static is touched
        Emulator.sleep(100);
        // a clone, because the tests overwrite the entries of the live array
        visited = (boolean[]) TileMap.visitedRegions.clone();
        fresh();
    }

    private void fresh() {
        // keeps the same array object and only copies the saved entries back into it
        System.arraycopy(visited, 0, TileMap.visitedRegions, 0, visited.length);
        GameView.transitionMode = 0;
        GameView.gameOverFlag = false;
        GameView.playerMode = Records.modeNormal;
        Session.init();
        Race.reset();
        // positions are held shifted left by 6, the same scale the tests undo with posX >> 6
        Player.posX = Player.startX << 6;
        Player.posY = Player.startY << 6;
        Player.velocityX = Player.velocityY = 0;
        TileMap.offTrack = false;
    }

    @After
    public void restore() {
        fresh();
        GameView.paused = wasPaused;
    }

    @Test
    public void theRaceIsWonBackAtTheStartAfterEveryRegionAndLostOnTimeOrHealth() {
        // with no regions visited, a step at the start point does not end the race
        Race.update(50);
        assertEquals(0, GameView.transitionMode);
        for (int i = 0; i < TileMap.visitedRegions.length; i++) {
            TileMap.visitedRegions[i] = true;
        }
        // 200 << 6 moves the car 200 units away from the start, so all regions done is still not a
        // win away from it
        Player.posX += 200 << 6;
        Race.update(50);
        assertEquals(0, GameView.transitionMode);
        // back on the start with every region visited, the race ends in mode 1 with the stage
        // index at the stage count
        Player.posX = Player.startX << 6;
        Race.update(50);
        assertEquals(1, GameView.transitionMode);
        assertEquals(GameState.getStageCount(), GameState.stageIndex[0]);

        fresh();
        // 10 * 60000 is ten minutes in ms; running out of time gives mode 2 without the game-over
        // flag, while health 0 below gives mode 2 with it
        Race.elapsedTime = 10 * 60000;
        Race.update(50);
        assertEquals(2, GameView.transitionMode);
        assertFalse(GameView.gameOverFlag);
        assertEquals(164, Race.gradeText());

        fresh();
        GameState.health[0] = 0;
        Race.update(50);
        assertEquals(2, GameView.transitionMode);
        assertTrue(GameView.gameOverFlag);
        // 65300 ms is 1 minute, 5 seconds and 300 ms, shown with seconds padded to two digits and
        // a single tenths digit
        assertEquals("1:05.3", Race.formatTime(65300));
    }

    @Test
    public void aBounceOffAWallAtSpeedHurtsAndWrecksTheCarInExpertMode() {
        // one step at full speed followed by one at half speed backwards counts as a hit and
        // leaves 90 health
        Player.velocityX = Player.maxSpeed;
        Race.update(20);
        // unary minus binds before the shift, and >> rounds a negative value down, e.g. a maxSpeed
        // of 5 gives -5 >> 1 = -3
        Player.velocityX = -Player.maxSpeed >> 1;
        Race.update(20);
        assertEquals(90, GameState.getHealth(0));
        Player.velocityX = 0;
        Race.update(20);
        Player.velocityX = Player.maxSpeed >> 1;
        Race.update(20);
        assertEquals("turning back by hand (through 0) is no hit", 90, GameState.getHealth(0));
        // in expert mode the same half-speed reversal takes health straight to 0
        GameView.playerMode = Records.modeExpert;
        Player.velocityX = -Player.maxSpeed >> 1;
        Race.update(20);
        assertEquals(0, GameState.getHealth(0));
    }

    @Test
    public void anOpponentDrivesTheWholeLoopOnTheRoad() {
        // a standalone Car rather than one of Race.opponents, placed at the player's start; the
        // only value the loop changes between its updates is Race.elapsedTime, in 50 ms steps over
        // two minutes
        Car car = new Car();
        car.x = Player.startX;
        car.y = Player.startY;
        boolean[] regions = new boolean[TileMap.visitedRegions.length];
        for (Race.elapsedTime = 0; Race.elapsedTime < 120000; Race.elapsedTime += 50) {
            car.update();
            int type = TileMap.tiles[TileMap.tileIndexAt(car.x, car.y)];
            // the tile under the car after every step must be one of the road types
            // TrackTest.onRoad also accepts
            assertTrue(type == 25 || type >= 27 && type <= 34 || type >= 12 && type <= 14);
            // region = region column + region row times regions per row, divided left to right in
            // integers; e.g. 16-pixel tiles, 8-tile regions and 4 per row put (300, 200) in tile
            // 18, 12, so region 2 + 1 * 4 = 6
            regions[car.x / TileMap.tileWidth / LevelLoader.regionTileWidth + car.y / TileMap.tileHeight / LevelLoader.regionTileHeight * LevelLoader.regionsPerRow] = true;
        }
        // every region must have been entered at least once during the two minutes
        for (int i = 0; i < regions.length; i++) {
            assertTrue("region " + i, regions[i]);
        }
    }

    @Test
    public void aNewRaceStartsTheOpponentsHeadingRightWithNothingLeftToDrive() {
        // 20 s of 45 ms steps so opponent 0 has turned or moved before the reset is checked
        for (Race.elapsedTime = 0; Race.elapsedTime < 20000; Race.elapsedTime += 45) {
            Race.opponents[0].update();
        }
        assertTrue(Race.opponents[0].direction != 1 || Race.opponents[0].travel != 0);
        Race.reset();
        assertEquals(1, Race.opponents[0].direction);
        assertEquals(0, Race.opponents[0].travel);
    }

    @Test
    public void aFullMeterGivesASpecialWhoseBoostFollowsTheMove() {
        // maxSpeed before any boost; the special must leave it unchanged until the move's
        // animation has ended
        int top = Player.maxSpeed;
        Player.velocityX = top;
        // holds top speed for at most 8200 ms of 50 ms steps and stops as soon as the special is
        // ready
        for (int t = 0; t < 8200 && !Race.specialReady; t += 50) {
            Player.velocityX = top;
            Race.update(50);
        }
        assertTrue(Race.specialReady);
        assertEquals(128, GameState.getMeterLevel());
        // the special move is set up by hand: drive state 1, the car's special sequence on the
        // action sprite, and the power read from Race before the meter is cleared
        Player.driveState = 1;
        PlayerSprites.animating = false;
        PlayerSprites.actionSprite.setSequence(PlayerSprites.specialSequences[Player.car]);
        Player.specialPower = Race.specialPower();
        Race.clearSpecial();
        assertEquals(0, GameState.getMeterLevel());
        // while the move is still playing, a tick must not raise maxSpeed
        Race.tick(50);
        assertEquals(top, Player.maxSpeed);
        // plays the sprites in 50 ms steps, for at most 5 s, until the drive state is back at 0
        for (int t = 0; t < 5000 && Player.driveState != 0; t += 50) {
            PlayerSprites.update(50, (short) (Player.posX >> 6), (short) (Player.posY >> 6));
        }
        assertEquals(0, Player.driveState);
        assertTrue(PlayerSprites.animating);
        // only once the move has ended does a tick start the boost, raising both the timer and
        // maxSpeed
        Race.tick(50);
        assertTrue(GameState.boostTimer > 0 && Player.maxSpeed > top);
        // a single tick of the whole effect duration must end the boost and bring the speed back
        // to top
        Race.tick(Race.effectDuration);
        assertEquals(0, GameState.boostTimer);
        assertEquals(top, Player.maxSpeed);
    }

    @Test
    public void theFinishSequenceEndsTheEndAnimation() {
        // finish set up by hand: drive state 5, the finishing flag, and sequence (car << 1) + 1,
        // e.g. car 2 uses index 5
        Player.driveState = 5;
        PlayerSprites.animating = false;
        PlayerSprites.finishing = true;
        PlayerSprites.finishSprite.setSequence(PlayerSprites.sequences[(Player.car << 1) + 1]);
        Player.endAnimation = true;
        // updates at the car's position scaled back from fixed point until endAnimation clears,
        // which must also return the drive state to 0
        for (int t = 0; t < 5000 && Player.endAnimation; t += 50) {
            PlayerSprites.update(50, (short) (Player.posX >> 6), (short) (Player.posY >> 6));
        }
        assertFalse(Player.endAnimation);
        assertEquals(0, Player.driveState);
    }
}
