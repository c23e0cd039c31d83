// the map of the tiles driven over and the checkpoints reached
public final class Minimap {
    static void reset() {
    }

    static void markTile(short step, short tileIndex) {
    }

    static void markCheckpoint(int cell) {
    }
}
