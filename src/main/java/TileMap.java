// the race map's tiles and regions, and the tips already shown
// tile types: 25 road, 27-34 road edges, 12-14 road with a hazard (all on the track);
// 0-3 grass, 15-24 off-road features, 35 wall (not passable), -2 an empty cell
public final class TileMap {
    static byte[] tiles;
    static short tileWidth;
    static short tileHeight;
    static short columns;
    static int pixelWidth;
    static int pixelHeight;
    static boolean offTrack;
    static int currentRegion;
    static int previousRegion;
    static boolean[] visitedRegions;
    static boolean[] markedRegions;
    static int[] regionBonus;
    static int[] regionMarker;

    static boolean tipCheckpointShown;
    static boolean tipLowTilesShown;
    static boolean tipTiles20to24Shown;
    static boolean tipTile17Shown;
    static boolean tipTile15Shown;
    static boolean tipTiles12to14Shown;
    static boolean tipTile17BasicShown;
    static boolean tipTile16Shown;
    static boolean tipTile19Shown;
    static boolean tipTile18Shown;

    /**
     * Each tip's shown state is read from Records group 4 under its own index. The indexes do not
     * follow field order.
     */
    static void load() {
        tipCheckpointShown = Records.getFlag(4, 12);
        tipLowTilesShown = Records.getFlag(4, 1);
        tipTiles20to24Shown = Records.getFlag(4, 2);
        tipTile17Shown = Records.getFlag(4, 15);
        tipTile15Shown = Records.getFlag(4, 5);
        tipTiles12to14Shown = Records.getFlag(4, 4);
        tipTile17BasicShown = Records.getFlag(4, 0);
        tipTile16Shown = Records.getFlag(4, 8);
        tipTile19Shown = Records.getFlag(4, 9);
        tipTile18Shown = Records.getFlag(4, 7);
    }

    /**
     * Row-major index from pixel coordinates. With 16x16 tiles and 20 columns, (40, 35) gives row
     * 2, column 2, index 42. The coordinates must lie inside the map: an x past the last column
     * lands in the next row.
     */
    static int tileIndexAt(int x, int y) {
        return y / tileHeight * columns + x / tileWidth;
    }

    // the car at map pixel (x, y): whether it has left the road there
    static void update(int ms, short x, short y, int direction) {
        int type = tiles[tileIndexAt(x, y)];
        // Any type outside 25, 27-34 and 12-14 counts as off the road, including walls and empty
        // cells.
        offTrack = type != 25 && (type < 27 || type > 34) && (type < 12 || type > 14);
    }
}
