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
}
