// what the race keeps in the record store: progress, modes, flags and scores
public final class Records {
    static final byte modeNormal = 1;
    static final byte modeHard = 2;
    static final byte modeExpert = 3;

    static int[][] progress = new int[2][1];
    static byte[][] modes = new byte[2][1];
    static int[] flags = new int[8];

    static boolean getFlag(int group, int bit) {
        return (flags[group] & 1 << bit) != 0;
    }

    static void setFlag(int group, int bit, boolean value) {
        flags[group] = value ? flags[group] | 1 << bit : flags[group] & ~(1 << bit);
    }

    static int submitScore(int kind, int score, int mode) {
        return 0;
    }
}
