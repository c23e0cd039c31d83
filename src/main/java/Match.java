// the player whose turn it is
public final class Match {
    /**
     * Static, so there is one value for the whole program.
     */
    static byte currentPlayer;
}
