// reads a level file into TileMap through Engine's decode callbacks
// the map is cut into 2 x 2 regions; the file's regions place the start (type 1023) and one
// checkpoint marker per region: type bit 9 marks the region, bits 0-8 are its bonus in 1/10 s
public final class LevelLoader {
    static short regionTileWidth;
    static short regionTileHeight;
    static short regionsPerRow;
    private static int sheetColumns;
    private static int typeOffset;

    static void load(int resourceId) {
        Engine.canvas.decodeTiles(resourceId);
    }

    static Background createBackground() {
        return new Background(ResourceLoader.loadGlyphs(3082));
    }

    static void decodeStart(int tilesPerRow, int signedOffset, int tileWidth, int tileHeight) {
        sheetColumns = tilesPerRow;
        typeOffset = signedOffset;
        TileMap.tileWidth = (short) tileWidth;
        TileMap.tileHeight = (short) tileHeight;
    }

    /**
     * Must follow decodeStart, since pixel sizes use the tile sizes set there.
     */
    static void decodeEnd(int mapWidth, int mapHeight) {
        TileMap.columns = (short) mapWidth;
        TileMap.pixelWidth = mapWidth * TileMap.tileWidth;
        TileMap.pixelHeight = mapHeight * TileMap.tileHeight;
        TileMap.tiles = new byte[mapWidth * mapHeight];
        // Regions halve the map, rounding up. A width of 15 gives 8 tiles, so x 0-7 is column 0
        // and x 8-14 is column 1.
        regionTileWidth = (short) (mapWidth + 1 >> 1);
        regionTileHeight = (short) (mapHeight + 1 >> 1);
        regionsPerRow = 2;
        TileMap.visitedRegions = new boolean[4];
        TileMap.markedRegions = new boolean[4];
        TileMap.regionBonus = new int[4];
        TileMap.regionMarker = new int[4];
        TileMap.currentRegion = TileMap.previousRegion = 0;
        TileMap.offTrack = false;
    }

    static void decodeRegion(int regionType, int x, int y) {
        // The region index runs 0-3, row by row.
        int region = x / regionTileWidth + y / regionTileHeight * regionsPerRow;
        if (regionType == 1023) {
            // the start: the race begins in this region, already visited
            Player.startX = (short) (x * TileMap.tileWidth + (TileMap.tileWidth >> 1));
            Player.startY = (short) (y * TileMap.tileHeight + (TileMap.tileHeight >> 1));
            TileMap.visitedRegions[region] = true;
            TileMap.currentRegion = TileMap.previousRegion = region;
        } else {
            // The marker is a tile index, row * columns + x.
            TileMap.regionMarker[region] = y * TileMap.columns + x;
            // Tenths of a second times 100 gives milliseconds; type 537 gives a marked region with
            // 2500.
            TileMap.regionBonus[region] = (regionType & 511) * 100;
            TileMap.markedRegions[region] = regionType > 511;
        }
    }

    // tile: the sheet cell (column + 1 | row << 12), 0 where the cell is empty
    static void decodePixel(int column, int row, int tile) {
        // Columns are stored 1-based. With tile 3 | 2 << 12, 8 sheet columns and offset 0 this
        // gives 2 + 16 = 18; empty cells become -2.
        TileMap.tiles[row * TileMap.columns + column] = (byte) (tile == 0 ? -2 : (tile & 0xFFF) - 1 + (tile >> 12) * sheetColumns + typeOffset);
    }
}
