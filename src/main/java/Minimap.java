// the map of the tiles driven over and the checkpoints reached
public final class Minimap {
    // per map cell: bit 0 driven over, bit 1 a checkpoint reached
    static byte[] marks;

    static void reset() {
        // One mark byte per tile, so this must run after TileMap.tiles is set.
        marks = new byte[TileMap.tiles.length];
    }

    static void markTile(short step, short tileIndex) {
        marks[tileIndex] |= 1;
    }

    static void markCheckpoint(int cell) {
        marks[cell] |= 2;
    }
}
