import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// the race's canvas: screen layout, text styles, soft keys and the state machine
public final class Engine extends GameLoopCanvas {
    static Engine canvas;

    static short screenWidth;
    static short screenHeight;
    static short centerX;
    static short centerY;
    static short headerHeight;
    static short footerHeight;
    static short hudTop;
    static short rightX;

    static int controlMode;
    static int loadStep;
    static int stateTime;
    static short currentState;
    static boolean loading;

    static byte keyLeft;
    static byte keyRight;
    static byte keyUp;
    static byte keyDown;

    static short leftSoftkey;
    static short rightSoftkey;

    static boolean quickContinue;

    // stand-in for the phone's music player: the program has no music, these only keep which tune is on
    static int currentMusic;
    static int savedMusic;

    public Engine(MIDlet midlet) {
        super(midlet);
        canvas = this;
    }

    public final void render(Graphics graphics) {
    }

    public final void tick() {
    }

    final void setState(short s) {
        currentState = s;
        loadStep = 0;
        stateTime = 0;
    }

    final void setFont(int font) {
    }

    final boolean isPressed(byte key) {
        return isKeyDown(key);
    }

    final void saveProgress() {
    }

    static int getFont(byte style) {
        return 0;
    }

    static int colorFor(byte style) {
        return 0;
    }

    static void setSoftkeys(short left, short right) {
        leftSoftkey = left;
        rightSoftkey = right;
    }

    static void paintSoftkeys(Graphics graphics) {
    }

    static void fillShade(Graphics graphics, int x, int y, int width, int height, int color, int alpha) {
        fillRect(graphics, x, y, width, height, alpha << 24 | color & 0xFFFFFF);
    }

    static void showLoading(boolean show) {
        loading = show;
    }

    static void playMusic(int tune) {
        currentMusic = tune;
    }

    static void stopMusic() {
        currentMusic = 0;
    }

    static void updateHighscores() {
    }

    static void resetAnimation(Sprite sprite) {
        sprite.setFrame(0);
        sprite.setTick(0);
    }

    public final void onDecodeStart(int tilesPerRow, int signedOffset, int tileWidth, int tileHeight) {
        LevelLoader.decodeStart(tilesPerRow, signedOffset, tileWidth, tileHeight);
    }

    public final void onDecodeCell(int cellGroup, int tile) {
        LevelLoader.decodeCell(cellGroup, tile);
    }

    public final void onDecodeEnd(int mapWidth, int mapHeight) {
        LevelLoader.decodeEnd(mapWidth, mapHeight);
    }

    public final void onDecodeRegion(int regionType, int x, int y) {
        LevelLoader.decodeRegion(regionType, x, y);
    }

    public final void onDecodePixel(int column, int row, int tile) {
        LevelLoader.decodePixel(column, row, tile);
    }
}
