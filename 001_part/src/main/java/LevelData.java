// the levels: files, opponents and the texts shown before and after each
public final class LevelData {
    static int[] levelFiles;
    static byte[] onePlayerOpponents;
    static byte[] twoPlayerOpponents;
    static short[][] introTexts;
    static byte[][] introTypes;
    static short[] outroTexts;
    static byte[] outroTypes;
    static byte startLevel;
    static byte lastLevel;
}
