// the levels: files, opponents and the texts shown before and after each
public final class LevelData {
    // level n reads levelFiles[n]; texts are indexed by level - 1
    static int[] levelFiles = {3100, 3101, 3102};
    /**
     * One entry per level, in the same order as levelFiles.
     */
    static byte[] onePlayerOpponents = {0, 1, 2};
    static byte[] twoPlayerOpponents = {1, 2, 3};
    static short[][] introTexts = {{172}, {173}};
    static byte[][] introTypes = {{1}, {1}};
    static short[] outroTexts = {176, 177};
    static byte[] outroTypes = {1, 1};
    static byte startLevel = 0;
    /**
     * This is the index of the final level, matching the three files.
     */
    static byte lastLevel = 2;
}
