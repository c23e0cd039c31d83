/*
 * Checks the level data and the track code that reads it. Every level file is loaded, its borders
 * and tips are checked, and its road is searched from the start. The off-track flag and the camera
 * clamping are driven by direct calls, and an effect layer is run until its slot frees. The class
 * waits for the game to pass loading, and each test pauses the view.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// the track's rules: level files, regions, off-track, camera bounds, one-shot effects
public class TrackTest {
    /**
     * pause flag put back after each test
     */
    private boolean wasPaused;

    @BeforeClass
    public static void start() {
        Emulator.start("RaceMidlet");
        // the game must be past its loading, which fills the same statics
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Engine.currentState == 118 || Engine.currentState == 103;
            }
        }, 15000));
    }

    // keeps the race still while a test moves the map and the camera
    @Before
    public void pause() {
        wasPaused = GameView.paused;
        GameView.paused = true;
        Emulator.sleep(100);
    }

    @After
    public void restore() {
        // reloads the level being played, because the tests load other levels into the same shared
        // statics
        LevelLoader.load(LevelData.levelFiles[GameView.level]);
        GameView.paused = wasPaused;
    }

    private static boolean onRoad(int type) {
        // the same road types RaceTest accepts under the opponent car
        return type == 25 || type >= 27 && type <= 34 || type >= 12 && type <= 14;
    }

    @Test
    public void eachLevelIsALoopOfRoadInsideWallsWithCheckpointsAndTips() {
        for (int level = 0; level < LevelData.levelFiles.length; level++) {
            LevelLoader.load(LevelData.levelFiles[level]);
            byte[] tiles = TileMap.tiles;
            int columns = TileMap.columns;
            // the tile array is row-major and `columns` wide
            int rows = tiles.length / columns;
            assertEquals(columns * TileMap.tileWidth, TileMap.pixelWidth);
            int tips = 0;
            for (int i = 0; i < tiles.length; i++) {
                int col = i % columns, row = i / columns;
                // every border tile must be 35, which is not road, so the search below never steps
                // past the array's edges
                if (col == 0 || row == 0 || col == columns - 1 || row == rows - 1) {
                    assertEquals(35, tiles[i]);
                }
                // types 12 to 14 count both as road and as tips
                if (tiles[i] >= 15 && tiles[i] <= 24 || tiles[i] >= 12 && tiles[i] <= 14) {
                    tips++;
                }
            }
            assertTrue(tips >= 3);
            // every checkpoint is reached along the road from the start
            boolean[] reached = new boolean[tiles.length];
            // breadth-first search from the start tile; each tile is marked as it is queued, so it
            // enters at most once and a queue of tiles.length entries is enough
            int[] queue = new int[tiles.length];
            int head = 0, tail = 0;
            int start = TileMap.tileIndexAt(Player.startX, Player.startY);
            assertTrue(onRoad(tiles[start]));
            reached[queue[tail++] = start] = true;
            while (head < tail) {
                int i = queue[head++];
                // left, right, up and down in a row-major array are -1, +1, -columns and +columns
                int[] next = {i - 1, i + 1, i - columns, i + columns};
                for (int n = 0; n < 4; n++) {
                    if (!reached[next[n]] && onRoad(tiles[next[n]])) {
                        reached[queue[tail++] = next[n]] = true;
                    }
                }
            }
            // right after loading, only the start region is marked visited
            int startRegion = TileMap.currentRegion;
            assertTrue(TileMap.visitedRegions[startRegion]);
            for (int r = 0; r < TileMap.regionMarker.length; r++) {
                if (r != startRegion) {
                    int cell = TileMap.regionMarker[r];
                    // every other region's marker cell must be reachable by road from the start,
                    // unvisited and worth a positive bonus
                    assertTrue(reached[cell]);
                    assertFalse(TileMap.visitedRegions[r]);
                    assertTrue(TileMap.regionBonus[r] > 0);
                    // the same region formula as RaceTest, here from a cell index: column over
                    // region width plus row over region height times regions per row
                    assertEquals(r, cell % columns / LevelLoader.regionTileWidth + cell / columns / LevelLoader.regionTileHeight * LevelLoader.regionsPerRow);
                }
            }
        }
    }

    @Test
    public void offTrackFollowsTheTileUnderTheCar() {
        LevelLoader.load(LevelData.levelFiles[0]);
        // with the car at the start point the flag must stay false
        TileMap.update(0, Player.startX, Player.startY, 0);
        assertFalse(TileMap.offTrack);
        // one tile in from the top left corner is grass
        TileMap.update(0, (short) (TileMap.tileWidth + 1), (short) (TileMap.tileHeight + 1), 0);
        assertTrue(TileMap.offTrack);
    }

    @Test
    public void cameraStaysInsideItsBoundsAndLooksAhead() {
        // the real bounds are saved first and written back at the end, since Camera's fields are
        // static and shared with the game
        int[] bounds = {Camera.minX, Camera.minY, Camera.maxX, Camera.maxY};
        Camera.following = true;
        Camera.minX = Camera.minY = 100;
        Camera.maxX = Camera.maxY = 500;
        Camera.step = 750;
        Player.velocityX = Player.velocityY = 0;
        // a target left of and below the box is clamped: x 10 becomes minX 100 and y 900 becomes
        // maxY 500
        Camera.centerOn((short) 10, (short) 900);
        assertEquals(100, Camera.x);
        assertEquals(500, Camera.y);
        Camera.centerOn((short) 300, (short) 300);
        assertEquals(300, Camera.x);
        // with the player moving right, the camera must lead past the target
        Player.velocityX = 3000;
        Camera.centerOn((short) 300, (short) 300);
        assertTrue(Camera.x > 300);
        Player.velocityX = 0;
        Camera.minX = bounds[0];
        Camera.minY = bounds[1];
        Camera.maxX = bounds[2];
        Camera.maxY = bounds[3];
    }

    @Test
    public void oneShotEffectsEndAndFreeTheirSlot() {
        SpriteSet set = ResourceLoader.loadSpriteSet(3081);
        EffectLayer layer = new EffectLayer(set, 1);
        layer.spawn(World.checkpointAnimation, 1, 0, 0, 0, 2, null);
        // reads the private waits array by reflection; slot 0 is 0 while the effect plays and must
        // reach -1, its freed value, within 200 updates
        int[] waits = (int[]) Emulator.field(layer, "waits");
        assertEquals(0, waits[0]);
        for (int i = 0; i < 200 && waits[0] == 0; i++) {
            layer.update();
        }
        assertEquals(-1, waits[0]);
    }
}
