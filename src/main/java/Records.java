// what the race keeps in the record store: progress, modes, flags and scores
public final class Records {
    static final byte modeNormal = 1;
    static final byte modeHard = 2;
    static final byte modeExpert = 3;

    // [0][0] the level to play, [1][0] the score so far
    static int[][] progress = new int[2][1];
    // [0][0] the highest mode reached, [1][0] the mode to play
    static byte[][] modes = new byte[2][1];
    static int[] flags = new int[8];
    // best five scores of each kind (2 or 3) and mode, highest first
    static int[] scores = new int[40];

    static boolean getFlag(int group, int bit) {
        // group is 0-7 and bit is 0-31 of that int.
        return (flags[group] & 1 << bit) != 0;
    }

    static void setFlag(int group, int bit, boolean value) {
        flags[group] = value ? flags[group] | 1 << bit : flags[group] & ~(1 << bit);
    }

    // puts the score in its table and returns its rank (0 is the best), -1 when it is too low
    static int submitScore(int kind, int score, int mode) {
        // There are 8 tables of 5. Example: kind 3, mode 2 gives (4 | 2) * 5 = 30; even kinds use
        // 0-19 and odd kinds 20-39.
        int table = ((kind & 1) << 2 | mode & 3) * 5;
        for (int rank = 0; rank < 5; rank++) {
            // A tie ranks below the entry already there, since the test is strict.
            if (score > scores[table + rank]) {
                // Lower entries move down one place, and the fifth one drops out.
                System.arraycopy(scores, table + rank, scores, table + rank + 1, 4 - rank);
                scores[table + rank] = score;
                return rank;
            }
        }
        return -1;
    }

    static {
        progress[0][0] = LevelData.startLevel;
        modes[0][0] = modeNormal;
        modes[1][0] = modeNormal;
    }
}
