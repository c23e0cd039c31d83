/*
 * Engine drives the race: its constructor measures the screen, sets the HUD layout, the font, the
 * strings and the saved records, then enters the loading state. Each frame, tick moves the state
 * machine through loading, starting, racing and the prompts, and render paints whatever the
 * current state shows. The other classes reach the canvas and the shared layout through these
 * statics. The decode callbacks hand each tile-map event to LevelLoader, and the records go to
 * record store 0 in a fixed 202-byte layout.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// the race's canvas: screen layout, text styles, soft keys and the state machine
public final class Engine extends GameLoopCanvas {
    // the loading state: GameView.loadingStep step by step
    private static final short LOADING = 1;
    // string ids of the soft-key labels and the prompts
    private static final short SELECT = 1;
    private static final short LOADING_TEXT = 3;
    private static final short READY = 4;

    /**
     * Set by the constructor; the static helpers that use it (soft keys, prompts, loading) need an
     * Engine built first.
     */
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
    /**
     * The step passed to GameView's loading and starting sequences; setState resets it to 0.
     */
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

    private static TextBlock promptText = new TextBlock();
    /**
     * The message id last wrapped into promptText; it starts at -1 so that the first message is
     * wrapped.
     */
    private static short promptWrapped = -1;

    public Engine(MIDlet midlet) {
        super(midlet);
        canvas = this;
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        centerX = (short) (screenWidth >> 1);
        centerY = (short) (screenHeight >> 1);
        // the HUD's right-hand frame mirrors its left one, 87 pixels from the edge
        rightX = (short) (screenWidth - 87);
        Glyph[] hud = ResourceLoader.loadGlyphs(3095);
        // The screen height less the height of glyph 14 in set 3095.
        hudTop = (short) (screenHeight - hud[14].getHeight(0));
        loadFont(0);
        // The header and footer are the font's height plus a 4-pixel margin, so this line must
        // come after loadFont(0).
        headerHeight = footerHeight = (short) (getFontHeight() + 4);
        // the HUD's layout: the view between its top and bottom frames (GameView step 4)
        GameScreen.reloadLevel();
        // indices into GameLoopCanvas.keyCodes: UP -1, LEFT -3, RIGHT -4, DOWN -2
        keyUp = 1;
        keyLeft = 2;
        keyRight = 5;
        keyDown = 6;
        loadStringTable(3072);
        // Reading the records must come before startLevel, which takes its level and mode from
        // them; with no usable record, Records keeps its own values.
        readRecords();
        startLevel();
    }

    public final void render(Graphics graphics) {
        // The prompt states paint the prompt screen, and 103 always paints the view. Any other
        // state paints the view unless loading is set, in which case it paints the loading text.
        switch (currentState) {
        case 118:
        case 109:
        case 159:
            paintPrompt(graphics);
            return;
        case 103:
            GameView.paint(graphics);
            return;
        }
        if (!loading) {
            GameView.paint(graphics);
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        setFont(0);
        graphics.setColor(colorFor((byte) 0));
        // Anchor 17 is HCENTER (1) | TOP (16).
        drawString(graphics, getString(LOADING_TEXT), centerX, centerY, 17);
    }

    public final void tick() {
        stateTime += getFrameTime();
        switch (currentState) {
        case LOADING:
            // loadStep is read and then incremented, so the first call gets step 0.
            GameView.loadingStep(loadStep++);
            break;
        case 145:
            GameView.startingStep(loadStep++);
            break;
        case 103:
            GameView.processInput();
            GameView.advance((short) getFrameTime());
            break;
        case 160:
            // the race was lost: load the same level again and start it without the prompt
            GameView.skipPrompt = true;
            enterLoading();
            break;
        default:
            // the prompts: select continues
            if (isKeyJustPressed((byte) 8) || isKeyJustPressed((byte) 27)) {
                if (currentState == 118) {
                    setState((short) 145);
                } else {
                    startLevel();
                }
            }
        }
        // Comes last, so every key check in this tick sees the same key state.
        swapKeyState();
    }

    final void setState(short s) {
        currentState = s;
        // Resetting loadStep and stateTime makes each state's step sequence and timer start at 0.
        loadStep = 0;
        stateTime = 0;
        if (s == 118) {
            Prompt.setMessage(READY);
        }
        // The prompt states show SELECT on the left soft key; the other states show no labels.
        setSoftkeys(s == 118 || s == 109 || s == 159 ? SELECT : 0, (short) 0);
    }

    // style 3 is the bitmap font in GameView.fontGlyphs, the others the phone's font
    final void setFont(int font) {
        // The bitmap font needs more than three glyphs; otherwise style 3 falls back to
        // loadFont(3).
        if (font == 3 && GameView.fontGlyphs != null && GameView.fontGlyphs.length > 3) {
            setGlyphs(GameView.fontGlyphs);
        } else {
            loadFont(font);
        }
    }

    // the key is held
    final boolean isPressed(byte key) {
        return isKeyHeld(key);
    }

    final void saveProgress() {
        writeRecords();
    }

    static int getFont(byte style) {
        return style;
    }

    static int colorFor(byte style) {
        // Style 3 is the highlight colour (Menu uses it for the selected item); every other style
        // is white.
        return style == 3 ? 0xFFCC00 : 0xFFFFFF;
    }

    static void setSoftkeys(short left, short right) {
        leftSoftkey = left;
        rightSoftkey = right;
    }

    static void paintSoftkeys(Graphics graphics) {
        canvas.setFont(0);
        graphics.setColor(colorFor((byte) 0));
        if (leftSoftkey != 0) {
            // Anchor 36 is BOTTOM | LEFT and anchor 40 is BOTTOM | RIGHT, each 2 pixels in from
            // the corner.
            canvas.drawString(graphics, canvas.getString(leftSoftkey), 2, screenHeight - 2, 36);
        }
        if (rightSoftkey != 0) {
            canvas.drawString(graphics, canvas.getString(rightSoftkey), screenWidth - 2, screenHeight - 2, 40);
        }
    }

    static void fillShade(Graphics graphics, int x, int y, int width, int height, int color, int alpha) {
        // Alpha goes in the top byte: colour 0x000040 with alpha 200 gives 0xC8000040.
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
        writeRecords();
    }

    static void resetAnimation(Sprite sprite) {
        // Rewinds the sprite to frame 0 and tick 0, so a reused sprite plays from its start.
        sprite.setFrame(0);
        sprite.setTick(0);
    }

    public final void onDecodeStart(int tilesPerRow, int signedOffset, int tileWidth, int tileHeight) {
        // decodeTiles, started by LevelLoader.load, reports through these four callbacks, and each
        // one passes its values straight to LevelLoader.
        LevelLoader.decodeStart(tilesPerRow, signedOffset, tileWidth, tileHeight);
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

    // the level and mode the records hold, from the loading screen
    private static void startLevel() {
        // These are the first int and the second byte of the record layout below.
        GameView.level = (byte) Records.progress[0][0];
        GameView.playerMode = Records.modes[1][0];
        enterLoading();
    }

    private static void enterLoading() {
        showLoading(true);
        canvas.setState(LOADING);
    }

    private static void paintPrompt(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        canvas.setFont(0);
        if (promptWrapped != Prompt.message) {
            promptWrapped = Prompt.message;
            promptText.wrap(canvas.getString(Prompt.message), screenWidth - 16, (byte) 0);
        }
        promptText.paint(graphics, 8, centerY - (promptText.getLineCount() * promptText.getHeight() >> 1), 1);
        paintSoftkeys(graphics);
    }

    // record layout: int level, int score, byte highest mode, byte mode, 8 int flag groups, 40 int scores
    private static void writeRecords() {
        // The layout takes 4 + 4 + 1 + 1 + 8 × 4 + 40 × 4 = 202 bytes, the size readRecords
        // requires.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(Records.progress[0][0]);
            out.writeInt(Records.progress[1][0]);
            out.writeByte(Records.modes[0][0]);
            out.writeByte(Records.modes[1][0]);
            for (int i = 0; i < 8; i++) {
                out.writeInt(Records.flags[i]);
            }
            for (int i = 0; i < 40; i++) {
                out.writeInt(Records.scores[i]);
            }
        } catch (Exception e) {
        }
        // If writing fails partway, the bytes written so far are still stored.
        writeRecordStore(0, bytes.toByteArray());
    }

    private static void readRecords() {
        byte[] data = readRecordStore(0);
        // A missing record or one shorter than 202 bytes leaves Records unchanged.
        if (data == null || data.length < 202) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            Records.progress[0][0] = in.readInt();
            Records.progress[1][0] = in.readInt();
            Records.modes[0][0] = in.readByte();
            Records.modes[1][0] = in.readByte();
            for (int i = 0; i < 8; i++) {
                Records.flags[i] = in.readInt();
            }
            for (int i = 0; i < 40; i++) {
                Records.scores[i] = in.readInt();
            }
        } catch (Exception e) {
        }
    }
}
