// reads a level file into TileMap through Engine's decode callbacks
public final class LevelLoader {
    static short regionTileWidth;
    static short regionTileHeight;
    static short regionsPerRow;

    static void load(int resourceId) {
        Engine.canvas.decodeTiles(resourceId);
    }

    static Background createBackground() {
        return null;
    }

    static void decodeStart(int tilesPerRow, int signedOffset, int tileWidth, int tileHeight) {
    }

    static void decodeCell(int cellGroup, int tile) {
    }

    static void decodeEnd(int mapWidth, int mapHeight) {
    }

    static void decodeRegion(int regionType, int x, int y) {
    }

    static void decodePixel(int column, int row, int tile) {
    }
}
