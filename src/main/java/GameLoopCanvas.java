/*
 * Runs a game on its own thread on top of GameCanvas. The constructor starts run() and blocks
 * until that thread sets the shared static state to 1. run() then waits for showNotify to raise
 * the state, builds a screen-sized back buffer, and loops over tick(), pendingTask.run() and a
 * repaint that paint() completes by calling render() into the back buffer and copying it to the
 * screen. Hide, show, URL and key callbacks only post pendingState, flags or pending key bytes,
 * and the loop consumes these between frames. Helpers beside the loop save bytes across records of
 * the record store named "0", load UTF-8 string tables, draw text with a glyph table or a system
 * font, and decode a bit-packed tile map through overridable onDecode hooks.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameLoopCanvas extends GameCanvas implements Runnable
{
    /**
     * Set by keyPressed when GameView.debugEnabled is true and the remapped key code equals
     * keyCodes[30]; nothing in this class clears it.
     */
    public static boolean debugWinKeyPressed = false;
    /**
     * Set by keyPressed under the same debug condition for keyCodes[31]; never cleared here.
     */
    public static boolean debugLoseKeyPressed = false;
    /**
     * Time of the previous loop pass, used only when frameTimingEnabled is true; it is initialised
     * when the class loads.
     */
    private static long lastFrameTime = System.currentTimeMillis();
    private static long frameDelta;
    /**
     * When positive, and frameTimingEnabled is true, a gap between loop passes longer than this
     * many milliseconds makes run() post a pause followed by a resume.
     */
    public static long pauseThresholdMillis = 0L;
    public static boolean frameTimingEnabled = false;
    private static FillRenderer fillRenderer;
    public static GameLoopCanvas instance;
    private static Thread gameThread;
    /**
     * Shared lifecycle stage: 0 is set by the constructor before the thread starts, 1 by run()
     * while it waits, 2 by showNotify, 3 once the back buffer exists, and 4 after destruction, at
     * which point every state-changing path returns early.
     */
    private static volatile byte state;
    private long lastPaintTime;
    private MIDlet midlet;
    /**
     * Optional task that is run after each tick, paused on hide, resume and URL requests, and
     * stopped on destruction; every use first checks it for null.
     */
    PendingTask pendingTask;
    /**
     * Holds repaintRequested while a pause is in progress; run() restores it two seconds after a
     * resume.
     */
    boolean savedRepaintRequested;
    boolean repaintRequestSaved;
    /**
     * Makes signal() one-shot, because nothing in this class resets it.
     */
    private boolean signaled;
    public boolean repaintRequested;
    /**
     * Raw UTF-8 bytes and cumulative offsets exist only while loadStringTable builds stringCache,
     * and both are dropped afterwards.
     */
    private byte[] stringData;
    private char[] stringOffsets;
    private String[] stringCache;
    private byte[] fontHints;
    /**
     * Searched by binary search on charCode. The metric fields of entries 0, 1 and 2 are read as
     * line height, baseline offset and advance for characters that have no glyph.
     */
    private Glyph[] glyphs;
    private char[] charBuffer;
    private Font font;
    /**
     * Bit reader state for decodeTiles: the current source byte and how many of its low bits are
     * still unread.
     */
    private DataInputStream bitStream;
    private int bitBuffer;
    private int bitsLeft;
    /**
     * Maps key slot 1 to 63 to a device key code. Slot 0 and unassigned slots stay 0, and they
     * never match because updateKeyState ignores key code 0.
     */
    private static final int[] keyCodes;
    /**
     * One byte per key slot: the low 6 bits count presses, 0x40 marks held and 0x80 marks
     * released. keyState is the frame's snapshot, and pendingKeyState collects events until
     * swapKeyState exchanges them.
     */
    private byte[] keyState;
    private byte[] pendingKeyState;
    private boolean currentFramePressed;
    private boolean previousFramePressed;
    /**
     * Key codes whose presses do not set currentFramePressed, unless the code also matches a slot
     * in keyCodes.
     */
    private static int[] ignoredKeyCodes;
    /**
     * frameTime is the duration of the last frame in milliseconds as run() paces it. It is clamped
     * to maxFrameTime and raised to targetFrameTime when shorter.
     */
    private int frameTime;
    private int targetFrameTime;
    private int maxFrameTime;
    private boolean resetTiming;
    /**
     * Logical drawing area, and the offset that centres it on the screen; paint() uses these to
     * draw borders and translate when the screen size differs.
     */
    private int canvasWidth;
    private int canvasHeight;
    private int offsetX;
    private int offsetY;
    /**
     * A pause (1) or resume (2) request posted by changeState for run() to handle, or -1 when
     * nothing is pending.
     */
    private volatile int pendingState;
    /**
     * Snapshot of repaintNeeded taken for each frame, so render() can tell whether it must redraw
     * everything.
     */
    private volatile boolean fullRedraw;
    private volatile boolean repaintNeeded;
    private Image backBuffer;
    private Graphics backGraphics;
    /**
     * Handshake between run() and paint(): run() sets it before repainting, and paint() clears it
     * after copying the back buffer, which ends run()'s wait.
     */
    private volatile boolean painting;
    /**
     * pauseRequestTime is when the last pause or resume was posted, and pauseStartTime is
     * refreshed while a resume is pending; run() measures its 750 ms and 2000 ms delays from
     * these.
     */
    private long pauseStartTime;
    private volatile long pauseRequestTime;
    /**
     * The last lifecycle event run() delivered, 1 for paused or 2 for resumed; it keeps
     * onStateChange(1) from firing twice in a row.
     */
    private int lastState;
    
    public abstract void render(final Graphics graphics);
    
    public abstract void tick();
    
    public final MIDlet getMidlet() {
        return this.midlet;
    }
    
    /**
     * Yields before long sleeps. An interruption ends the sleep early without error, so callers
     * that loop on a condition simply test it again.
     */
    static void sleep(final long millis) {
        if (millis >= 50L) {
            Thread.yield();
        }
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException ex) {}
    }
    
    /**
     * Concatenates every record, taken in id order from 1 to getNumRecords(), into one array. For
     * example, records of 786432 and 100 bytes give 786532 bytes. Returns null if the store does
     * not exist or any step throws, and the store is closed either way.
     */
    public static byte[] readRecordStore(final int slot) {
        byte[] data = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(String.valueOf(0), false);
            final int numRecords = store.getNumRecords();
            int totalSize = 0;
            // Assumes record ids run from 1 without gaps, which holds for stores written by
            // writeRecordStore because it recreates the store each time.
            for (int i = 1; i <= numRecords; ++i) {
                totalSize += store.getRecordSize(i);
            }
            data = new byte[totalSize];
            int offset = 0;
            for (int j = 1; j <= numRecords; ++j) {
                offset += store.getRecord(j, data, offset);
            }
        }
        catch (Throwable t) {
            data = null;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (Throwable t2) {}
        }
        return data;
    }
    
    /**
     * Replaces the whole store. An existing one is deleted first, so a null array just removes the
     * saved data, and an empty array leaves an empty store. Returns false if any step throws, in
     * which case the old data may already be gone.
     */
    public static boolean writeRecordStore(final int slot, final byte[] data) {
        boolean success = true;
        final String name = String.valueOf(0);
        RecordStore store = null;
        try {
            final String[] storeNames = RecordStore.listRecordStores();
            if (storeNames != null) {
                for (int i = 0; i < storeNames.length; ++i) {
                    if (name.equals(storeNames[i])) {
                        RecordStore.deleteRecordStore(name);
                        break;
                    }
                }
            }
            if (data != null) {
                store = RecordStore.openRecordStore(name, true);
                // data is split into records of at most 786432 bytes
                final int recordCount = (data.length + 786432 - 1) / 786432;
                int offset = 0;
                for (int j = 1; j <= recordCount; ++j) {
                    final int remaining = data.length - offset;
                    final int chunk = (remaining > 786432) ? 786432 : remaining;
                    store.addRecord(data, offset, chunk);
                    offset += chunk;
                }
            }
        }
        catch (Throwable t) {
            success = false;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (Throwable t2) {}
        }
        return success;
    }
    
    /**
     * Raises repaintRequested only on the first call; later calls do nothing because signaled
     * stays set.
     */
    final synchronized void signal() {
        if (!this.signaled) {
            this.signaled = true;
            this.repaintRequested = true;
        }
    }
    
    /**
     * After loadStringTable finishes, strings come straight from the cache. The slicing path below
     * is used only while the table is being built. A decoding failure yields null.
     */
    public final String getString(final int index) {
        if (this.stringCache != null) {
            return this.stringCache[index];
        }
        final int start = this.stringOffsets[index];
        int length = this.stringOffsets[index + 1] - start;
        if (this.stringOffsets[0] != '\0') {
            length -= 2;
        }
        String s = null;
        try {
            s = new String(this.stringData, start, length, "UTF-8");
        }
        catch (Exception ex) {}
        return s;
    }
    
    /**
     * Reads a resource holding a short string count, then a short byte length and the bytes for
     * each string. It decodes everything into stringCache and releases the raw arrays. An id of -1
     * just clears the table.
     */
    public final void loadStringTable(final int resourceId) {
        this.stringCache = null;
        this.stringData = null;
        this.stringOffsets = null;
        if (resourceId == -1) {
            return;
        }
        try {
            final DataInputStream stream = ResourceLoader.open(resourceId);
            this.stringOffsets = new char[stream.readShort() + 1];
            // The byte area is the resource size minus the two-byte count and the two-byte length
            // prefixes. For "ab" and "c": 9 bytes − 2 × 3 = 3 bytes of text.
            this.stringData = new byte[ResourceLoader.sizes[resourceId & 0x3FF] - (this.stringOffsets.length << 1)];
            int i = 0;
            char offset = '\0';
            while (i < this.stringOffsets.length - 1) {
                this.stringOffsets[i] = offset;
                final short length;
                if ((length = stream.readShort()) > 0) {
                    stream.readFully(this.stringData, offset, length);
                }
                offset += (char)length;
                ++i;
            }
            this.stringOffsets[i] = offset;
        }
        catch (Exception ex) {}
        // If reading failed after stringData was allocated, the cache is still built from whatever
        // offsets were filled.
        this.stringCache = null;
        if (this.stringData == null) {
            return;
        }
        final String[] strings = new String[this.stringOffsets.length - 1];
        for (int j = 0; j < strings.length; ++j) {
            strings[j] = this.getString(j);
        }
        this.stringCache = strings;
        this.stringData = null;
        this.stringOffsets = null;
    }
    
    /**
     * Creates the default renderer on first use; all later fills go through the same static
     * instance.
     */
    public static void fillRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
        if (GameLoopCanvas.fillRenderer == null) {
            GameLoopCanvas.fillRenderer = new DefaultFillRenderer();
        }
        GameLoopCanvas.fillRenderer.fill(graphics, x, y, width, height, color);
    }
    
    /**
     * Removes the graphics translation for the duration of the drawRGB call and adds it to x and
     * y, so pixels land where they would have with the translation. The translation is then put
     * back.
     */
    public static void drawRgbWithOffset(final Graphics graphics, final int[] rgb, final int offset, final int scanLength, int x, int y, final int width, final int height, final boolean processAlpha) {
        final int translateX = graphics.getTranslateX();
        final int translateY = graphics.getTranslateY();
        if (translateX != 0 || translateY != 0) {
            graphics.translate(-translateX, -translateY);
            x += translateX;
            y += translateY;
        }
        graphics.drawRGB(rgb, offset, scanLength, x, y, width, height, processAlpha);
        if (translateX != 0 || translateY != 0) {
            graphics.translate(translateX, translateY);
        }
    }
    
    /**
     * Accepts a table in which glyphs[3].metric equal to 255 marks stored character-code deltas.
     * Decoding resets that metric to 0, so passing the same array again does not decode it twice.
     * A non-null array needs at least four entries.
     */
    public final void setGlyphs(final Glyph[] glyphs) {
        this.glyphs = glyphs;
        if (this.glyphs != null && glyphs[3].metric == 255) {
            glyphs[3].metric = 0;
            // turn stored code deltas into absolute character codes
            short code = 0;
            for (int i = 0; i < glyphs.length; ++i) {
                final Glyph glyph = glyphs[i];
                // Running sum of the stored deltas. For example, deltas 32, 1 and 1 give character
                // codes 32, 33 and 34, and the sum wraps as a short.
                code = (short)(code + ((glyph.codeHigh << 8) + (glyph.codeLow & 0xFF)));
                // The two fields freed by the delta are refilled from charCode and extraCode, and
                // then charCode takes the absolute code.
                glyph.codeHigh = glyph.charCode;
                glyph.codeLow = glyph.extraCode;
                glyph.charCode = code;
            }
        }
    }
    
    /**
     * Switches text drawing to a system font by clearing glyphs. Bits 0x60, 0x07 and 0x18 of
     * fontHints[0] give the face, style and size; the default hint 8 asks for the system face,
     * plain style and small size.
     */
    public final void loadFont(final int fontId) {
        this.glyphs = null;
        if (this.fontHints == null) {
            this.fontHints = new byte[] { 8, 0, 16, 9, 1, 17 };
        }
        final byte hint = this.fontHints[0];
        this.font = Font.getFont(hint & 0x60, hint & 0x7, hint & 0x18);
        if (this.font == null) {
            final int face = hint & 0x60;
            // Fallback when the requested face gives no font: tries faces 0, 32 and 64 in turn,
            // skipping the one already tried, and keeps the first that succeeds.
            for (int i = 0; i <= 64; i += 32) {
                if (i != face) {
                    this.font = Font.getFont(i, hint & 0x7, hint & 0x18);
                    if (this.font != null) {
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Only grows the shared buffer, so its length can exceed the text currently stored in it.
     */
    private void ensureCharBuffer(final int size) {
        if (this.charBuffer == null || this.charBuffer.length < size) {
            this.charBuffer = new char[size];
        }
    }
    
    public final int measureString(final String s) {
        final int length = s.length();
        ensureCharBuffer(length);
        for (int i = 0; i < length; ++i) {
            this.charBuffer[i] = s.charAt(i);
        }
        return this.measureChars(this.charBuffer, 0, length);
    }
    
    public final int measureChar(final char c) {
        this.ensureCharBuffer(1);
        this.charBuffer[0] = c;
        return this.measureChars(this.charBuffer, 0, 1);
    }
    
    /**
     * With a glyph table, sums each character's advance and uses glyphs[2].metric for characters
     * without a glyph. For example, two found glyphs of advance 5 and one missing character with
     * metric 4 give 14. Otherwise the system font measures the text, and zero length returns 0
     * without calling it.
     */
    private int measureChars(final char[] chars, int offset, final int length) {
        if (this.glyphs != null) {
            final int end = offset + length;
            int width = 0;
            while (offset < end) {
                final Glyph glyph = this.findGlyph(chars[offset]);
                width += ((glyph == null) ? this.glyphs[2].metric : glyph.advance);
                ++offset;
            }
            return width;
        }
        if (length == 0) {
            return 0;
        }
        return this.font.charsWidth(chars, offset, length);
    }
    
    /**
     * Binary search, so the table must be sorted by ascending charCode, compared as unsigned char.
     * Returns null when no entry matches.
     */
    private Glyph findGlyph(final char c) {
        int low = 0;
        int high = this.glyphs.length - 1;
        while (low <= high) {
            final int mid = low + high >> 1;
            char code;
            if ((code = (char)this.glyphs[mid].charCode) < c) {
                low = mid + 1;
            }
            else {
                if (code <= c) {
                    return this.glyphs[mid];
                }
                high = mid - 1;
            }
        }
        return null;
    }
    
    public final int getFontHeight() {
        if (this.glyphs != null) {
            return this.glyphs[0].metric;
        }
        return this.font.getHeight();
    }
    
    public final void drawString(final Graphics graphics, final String s, final int x, final int y, final int anchor) {
        this.drawStringAt(graphics, s, 0, s.length(), x, y, anchor);
    }
    
    /**
     * Copies the substring into the shared buffer, converts the anchor to a top-left position, and
     * then draws either glyph by glyph or with the system font anchored top-left.
     */
    public final void drawStringAt(final Graphics graphics, final String s, final int offset, final int length, final int x, final int y, final int anchor) {
        this.ensureCharBuffer(length);
        int i = 0;
        while (i < length) {
            this.charBuffer[i] = s.charAt(offset + i);
            ++i;
        }
        final char[] array = this.charBuffer;
        int drawX = x;
        int drawY = y;
        // Baseline anchoring lifts the text by the baseline offset, and bottom anchoring lifts it
        // by the full line height. Any other vertical anchor is treated as top.
        if ((anchor & Graphics.BASELINE) != 0x0) {
            drawY -= ((this.glyphs != null) ? this.glyphs[1].metric : this.font.getBaselinePosition());
        }
        else if ((anchor & Graphics.BOTTOM) != 0x0) {
            drawY -= this.getFontHeight();
        }
        if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0x0) {
            // Shifting by the HCENTER bit halves the width for centred text and leaves it whole
            // for right-aligned text. For example, width 40 centred at x 100 starts at 80.
            drawX -= this.measureChars(array, 0, length) >> (anchor & Graphics.HCENTER);
        }
        if (this.glyphs != null) {
            for (int j = 0; j < length; ++j) {
                final Glyph glyph;
                if ((glyph = this.findGlyph(array[j])) != null) {
                    glyph.draw(graphics, drawX, drawY, 0);
                    drawX += glyph.advance;
                }
                else {
                    drawX += this.glyphs[2].metric;
                }
            }
        }
        else if (length != 0) {
            // Sets the font only when it differs from the current one.
            if (graphics.getFont() != this.font) {
                graphics.setFont(this.font);
            }
            graphics.drawChars(array, 0, length, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Draws a sub-rectangle of the image at top-left coordinates after cropping it to the current
     * clip on all four sides. Nothing is drawn when the cropped size is zero or less.
     */
    public static void drawClippedImage(final Image image, final int srcX, final int srcY, final int width, final int height, final Graphics graphics, final int x, final int y) {
        final int anchor = Graphics.TOP | Graphics.LEFT;
        int destX = x + (((anchor & Graphics.RIGHT) != 0x0) ? (-width) : (((anchor & Graphics.HCENTER) != 0x0) ? (-width / 2) : 0));
        int destY = y + (((anchor & Graphics.BOTTOM) != 0x0) ? (-height) : (((anchor & Graphics.VCENTER) != 0x0) ? (-height / 2) : 0));
        int regionX = srcX;
        int regionY = srcY;
        int regionWidth = width;
        int regionHeight = height;
        int overflow;
        // Cropping the left edge shifts the source start and the destination together. For
        // example, clip x 0 with destX −5 and width 20 gives regionX + 5, width 15 and destX 0.
        if (0 < (overflow = (graphics.getClipX() - destX))) {
            regionX += overflow;
            regionWidth -= overflow;
            destX += overflow;
        }
        if (0 < (overflow = destX + regionWidth - (graphics.getClipX() + graphics.getClipWidth()))) {
            regionWidth -= overflow;
        }
        if (0 < (overflow = (graphics.getClipY() - destY))) {
            regionY += overflow;
            regionHeight -= overflow;
            destY += overflow;
        }
        if (0 < (overflow = destY + regionHeight - (graphics.getClipY() + graphics.getClipHeight()))) {
            regionHeight -= overflow;
        }
        if (regionWidth > 0 && regionHeight > 0) {
            graphics.drawRegion(image, regionX, regionY, regionWidth, regionHeight, 0, destX, destY, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Reads a bit stream of up to three sections, each present only when its leading flag bit is
     * 1. The sections are a skipped 10-bit field, a tile set with its map, and lists of positioned
     * regions. The pieces are handed to the onDecode hooks in that order. Fields need not be
     * byte-aligned because readBits carries leftover bits between calls.
     */
    public final void decodeTiles(final int resourceId) {
        this.bitStream = ResourceLoader.open(resourceId);
        this.bitBuffer = (this.bitsLeft = 0);
        final int header = this.readBits(8);
        // the header's high bit marks 6 padding bits after each section
        final int padded = ((header << 24 < 0) ? 1 : 0) & 0x1;
        if (this.readFlag()) {
            this.readBits(10);
            if (padded != 0) {
                this.readBits(6);
            }
        }
        if (this.readFlag()) {
            this.readBits(8);
            final int tilesPerRow = this.readBits(12);
            // Shifting left 15 and then arithmetically right 15 sign-extends the 17-bit field into
            // a signed int.
            final int signedOffset = this.readBits(17) << 15 >> 15;
            final int tileWidth = this.readBits(10);
            final int tileHeight = this.readBits(10);
            final int cellGroup = this.readFlag() ? this.readBits(10) : -1;
            final int tileCount = this.readBits(12);
            this.onDecodeStart(tilesPerRow, signedOffset, tileWidth, tileHeight);
            // Entry 0 is left as 0, so a map cell whose value reads as 0 receives 0 rather than a
            // packed tile.
            final char[] tiles = new char[tileCount + 1];
            final int indexBits = this.readBits(4);
            int i = 0;
            while (i < tileCount) {
                final int index = this.readBits(indexBits) - 1;
                ++i;
                // Packs each 1-based tile index into a char holding column + 1 in the low 12 bits
                // and the row above them. For example, with 8 tiles per row, a read value of 11
                // gives index 10, column 2 and row 1, so the char is 0x1003.
                tiles[i] = (char)(index % tilesPerRow + 1 | index / tilesPerRow << 12);
            }
            int j = 0;
            while (j < tileCount) {
                ++j;
                this.onDecodeCell(cellGroup, tiles[j]);
            }
            if (padded != 0) {
                this.readBits(6);
            }
            final int mapWidth = this.readBits(12);
            final int mapHeight = this.readBits(12);
            this.onDecodeEnd(mapWidth, mapHeight);
            int tileIndexBits = 0;
            // Counts the bits needed to hold tileCount. For example, 5 needs 3 bits, and each map
            // cell is then read as 3 bits in row-major order.
            for (int k = tileCount; k > 0; k >>= 1) {
                ++tileIndexBits;
            }
            for (int row = 0; row < mapHeight; ++row) {
                for (int column = 0; column < mapWidth; ++column) {
                    this.onDecodePixel(column, row, tiles[this.readBits(tileIndexBits)]);
                }
            }
        }
        if (this.readFlag()) {
            final int regionStride = this.readBits(16);
            final int regionX = this.readBits(10);
            final int regionY = this.readBits(10);
            final int regionCount = this.readBits(10);
            final int deltaBits = this.readBits(5);
            for (int r = 0; r < regionCount; ++r) {
                final int regionType = this.readBits(10);
                final int[] positions = new int[this.readBits(12)];
                int position = 0;
                for (int p = 0; p < positions.length; ++p) {
                    // Positions are stored as deltas and summed here into absolute linear
                    // positions.
                    position = (positions[p] = position + this.readBits(deltaBits));
                }
                for (int p = 0; p < positions.length; ++p) {
                    // A linear position is split by the stride. For example, stride 20 and
                    // position 45 give x = regionX + 5 and y = regionY + 2.
                    this.onDecodeRegion(regionType, regionX + positions[p] % regionStride, regionY + positions[p] / regionStride);
                }
                if (padded != 0) {
                    this.readBits(6);
                }
            }
        }
        // Drops the stream reference after decoding. The bit buffer keeps any unread bits of the
        // last byte.
        this.bitStream = null;
    }
    
    // reads the given number of bits, most significant first
    public final int readBits(final int count) {
        int result = 0;
        int remaining = count;
        while (remaining > 0) {
            if (this.bitsLeft == 0) {
                try {
                    // A new byte is fetched only when the previous one is used up. At end of
                    // stream read() returns −1, so the following bits read as ones. If read
                    // throws, the previous byte is reused.
                    this.bitBuffer = this.bitStream.read();
                }
                catch (Exception ex) {}
                this.bitsLeft = 8;
            }
            final int take = Math.min(remaining, this.bitsLeft);
            this.bitsLeft -= take;
            remaining -= take;
            // Takes the highest unread bits of the current byte and places them just above the
            // bits still to come. For example, reading 6 bits with 3 left in the byte takes those
            // 3, then 3 more from the next byte.
            result |= (this.bitBuffer >> this.bitsLeft & ~(-1 << take)) << remaining;
        }
        return result;
    }
    
    public final boolean readFlag() {
        return this.readBits(1) == 1;
    }
    
    /**
     * Decoding hooks. They do nothing here, and subclasses override them to build their own tile
     * and map structures.
     */
    public void onDecodeStart(final int tilesPerRow, final int signedOffset, final int tileWidth, final int tileHeight) {
    }
    
    public void onDecodeCell(final int cellGroup, final int tile) {
    }
    
    public void onDecodeEnd(final int mapWidth, final int mapHeight) {
    }
    
    public void onDecodeRegion(final int regionType, final int x, final int y) {
    }
    
    public void onDecodePixel(final int column, final int row, final int tile) {
    }
    
    /**
     * Adds the code only if it is not already present, growing the array by one each time.
     */
    private static void addIgnoredKey(final int keyCode) {
        if (GameLoopCanvas.ignoredKeyCodes == null) {
            GameLoopCanvas.ignoredKeyCodes = new int[0];
        }
        boolean found = false;
        for (int i = 0; i < GameLoopCanvas.ignoredKeyCodes.length; ++i) {
            if (GameLoopCanvas.ignoredKeyCodes[i] == keyCode) {
                found = true;
                break;
            }
        }
        if (!found) {
            final int[] array = new int[GameLoopCanvas.ignoredKeyCodes.length + 1];
            System.arraycopy(GameLoopCanvas.ignoredKeyCodes, 0, array, 0, GameLoopCanvas.ignoredKeyCodes.length);
            array[GameLoopCanvas.ignoredKeyCodes.length] = keyCode;
            GameLoopCanvas.ignoredKeyCodes = array;
        }
    }
    
    /**
     * Makes the events collected since the last swap the current frame's keyState, and reuses the
     * old array for collecting. Only the held bit carries over into the new pending buffer. A key
     * pressed and released within one frame becomes 0x81 then 0xC1: it reads as just pressed and
     * held for this frame, and as not held in the next.
     */
    public final void swapKeyState() {
        final byte[] keyState = this.keyState;
        this.keyState = this.pendingKeyState;
        this.pendingKeyState = keyState;
        for (int i = 0; i < 64; ++i) {
            this.pendingKeyState[i] = (byte)(this.keyState[i] & 0x40);
            if ((this.keyState[i] & 0x3F) != 0x0) {
                this.keyState[i] |= 0x40;
            }
        }
        // wasAnyKeyPressed reports whether any press arrived during the interval that has just
        // been swapped in.
        this.previousFramePressed = this.currentFramePressed;
        this.currentFramePressed = false;
    }
    
    public final boolean isKeyJustPressed(final byte key) {
        return this.checkKeyBit(key, (byte)63);
    }
    
    public final boolean isKeyHeld(final byte key) {
        return this.checkKeyBit(key, (byte)64);
    }
    
    public final boolean wasAnyKeyPressed() {
        return this.previousFramePressed;
    }
    
    /**
     * Slot 0, negative slots and slots of 64 or more read as no bits, so such queries return
     * false.
     */
    private boolean checkKeyBit(final byte key, final byte mask) {
        int index = key;
        if (index == 0 || index >= 64 || index < 0) {
            index = -1;
        }
        else if (index < 0) {
            index = 63 - index;
        }
        byte bits = 0;
        if (index >= 0) {
            bits = this.keyState[index];
        }
        return (bits & mask) != 0x0;
    }
    
    /**
     * Letter codes 98 to 121 are remapped onto keypad codes before anything else. The debug
     * checks, the keyCodes[39] pause check, slot matching and GameCanvas all see the remapped
     * code.
     */
    protected void keyPressed(int keyCode) {
        // map letter keys onto the numeric keypad
        switch (keyCode) {
            case 98: {
                keyCode = Canvas.KEY_NUM8;
                break;
            }
            case 102: {
                keyCode = Canvas.KEY_NUM4;
                break;
            }
            case 103: {
                keyCode = Canvas.KEY_NUM5;
                break;
            }
            case 104: {
                keyCode = Canvas.KEY_NUM6;
                break;
            }
            case 106: {
                keyCode = Canvas.KEY_POUND;
                break;
            }
            case 109: {
                keyCode = Canvas.KEY_NUM0;
                break;
            }
            case 110: {
                keyCode = Canvas.KEY_NUM9;
                break;
            }
            case 114: {
                keyCode = Canvas.KEY_NUM1;
                break;
            }
            case 116: {
                keyCode = Canvas.KEY_NUM2;
                break;
            }
            case 117: {
                keyCode = Canvas.KEY_STAR;
                break;
            }
            case 118: {
                keyCode = Canvas.KEY_NUM7;
                break;
            }
            case 121: {
                keyCode = Canvas.KEY_NUM3;
                break;
            }
        }
        if (GameView.debugEnabled) {
            if (keyCode == GameLoopCanvas.keyCodes[30]) {
                GameLoopCanvas.debugWinKeyPressed = true;
            }
            if (keyCode == GameLoopCanvas.keyCodes[31]) {
                GameLoopCanvas.debugLoseKeyPressed = true;
            }
        }
        if (keyCode == GameLoopCanvas.keyCodes[39]) {
            this.changeState(1);
        }
        this.updateKeyState(keyCode, true);
        super.keyPressed(keyCode);
    }
    
    /**
     * Uses the same remapping as keyPressed, so a release clears the slot that the matching press
     * set.
     */
    protected void keyReleased(int keyCode) {
        // map letter keys onto the numeric keypad
        switch (keyCode) {
            case 98: {
                keyCode = Canvas.KEY_NUM8;
                break;
            }
            case 102: {
                keyCode = Canvas.KEY_NUM4;
                break;
            }
            case 103: {
                keyCode = Canvas.KEY_NUM5;
                break;
            }
            case 104: {
                keyCode = Canvas.KEY_NUM6;
                break;
            }
            case 106: {
                keyCode = Canvas.KEY_POUND;
                break;
            }
            case 109: {
                keyCode = Canvas.KEY_NUM0;
                break;
            }
            case 110: {
                keyCode = Canvas.KEY_NUM9;
                break;
            }
            case 114: {
                keyCode = Canvas.KEY_NUM1;
                break;
            }
            case 116: {
                keyCode = Canvas.KEY_NUM2;
                break;
            }
            case 117: {
                keyCode = Canvas.KEY_STAR;
                break;
            }
            case 118: {
                keyCode = Canvas.KEY_NUM7;
                break;
            }
            case 121: {
                keyCode = Canvas.KEY_NUM3;
                break;
            }
        }
        this.updateKeyState(keyCode, false);
        super.keyReleased(keyCode);
    }
    
    protected void keyRepeated(final int keyCode) {
        super.keyRepeated(keyCode);
    }
    
    /**
     * Records a press or release in pendingKeyState for each slot whose code matches. Key code 0
     * is ignored, which keeps unassigned slots from ever matching.
     */
    private void updateKeyState(final int keyCode, final boolean pressed) {
        if (keyCode == 0) {
            return;
        }
        if (pressed) {
            boolean ignored = false;
            if (GameLoopCanvas.ignoredKeyCodes != null) {
                for (int i = GameLoopCanvas.ignoredKeyCodes.length - 1; i >= 0; --i) {
                    if (keyCode == GameLoopCanvas.ignoredKeyCodes[i]) {
                        ignored = true;
                        break;
                    }
                }
            }
            // Any press not in ignoredKeyCodes counts as activity, even when it matches no slot.
            if (!ignored) {
                this.currentFramePressed = true;
            }
        }
        for (int j = 1; j < 64; ++j) {
            if (GameLoopCanvas.keyCodes[j] == keyCode) {
                // A press on a slot already held in the pending buffer, such as a repeated press
                // without a release, is skipped so it does not count twice.
                if (!pressed || (this.pendingKeyState[j] & 0x40) == 0x0) {
                    if (pressed) {
                        this.currentFramePressed = true;
                    }
                    // low 6 bits count presses, 0x40 marks held, 0x80 marks released
                    final byte count = (byte)(this.pendingKeyState[j] & 0x3F);
                    if (pressed) {
                        // The count saturates at 63. Press, release, press within one frame gives
                        // 0x41, then 0x81, then 0x42.
                        if (count < 63) {
                            this.pendingKeyState[j] = (byte)(count + 1 | 0x40);
                        }
                        else {
                            this.pendingKeyState[j] = (byte)(0x40 | count);
                        }
                    }
                    else if ((this.pendingKeyState[j] & 0x40) != 0x0) {
                        this.pendingKeyState[j] = (byte)(0x80 | count);
                    }
                }
            }
        }
    }
    
    /**
     * Upper bound on the measured frame time, so a long stall is reported as at most this many
     * milliseconds.
     */
    public final void setMaxFrameTime(final int maxFrameTime) {
        this.maxFrameTime = maxFrameTime;
    }
    
    public final void setTargetFrameTime(final int targetFrameTime) {
        this.targetFrameTime = 30;
    }
    
    public final int getFrameTime() {
        return this.frameTime;
    }
    
    /**
     * Paints only when run() has a frame waiting, so system-initiated paints outside the handshake
     * draw nothing. When the canvas is hidden or no Graphics is given, it flags a full redraw
     * instead.
     */
    public final void paint(final Graphics graphics) {
        if (!this.isShown() || graphics == null) {
            this.repaintNeeded = true;
            return;
        }
        if (!this.painting) {
            return;
        }
        final int width = this.getWidth();
        final int height = this.getHeight();
        final Graphics backGraphics = this.backGraphics;
        backGraphics.translate(backGraphics.getTranslateX(), backGraphics.getTranslateY());
        // Resets the clip, font, colour and stroke so render() always starts from the same
        // graphics state.
        backGraphics.setClip(0, 0, width, height);
        backGraphics.setFont(Font.getDefaultFont());
        backGraphics.setColor(0);
        backGraphics.setStrokeStyle(Graphics.SOLID);
        // Borders and translation are needed only when the screen size differs from the logical
        // canvas size.
        final boolean resized = width != this.canvasWidth || height != this.canvasHeight;
        if (resized) {
            if (this.fullRedraw) {
                // Half the extra height, rounded up. For example, a screen of 320 with a canvas of
                // 300 gives 10 rows, filled at the bottom, with offsetY rows filled at the top.
                final int borderHeight = height - this.canvasHeight + 1 >>> 1;
                backGraphics.setColor(-16777216);
                if (borderHeight > 0) {
                    if (this.offsetY > 0) {
                        backGraphics.fillRect(0, 0, width, this.offsetY);
                    }
                    backGraphics.fillRect(0, height - borderHeight, width, borderHeight);
                }
                final int borderWidth = width - this.canvasWidth + 1 >>> 1;
                if (borderWidth > 0) {
                    if (this.offsetX > 0) {
                        backGraphics.fillRect(0, this.offsetY, this.offsetX, this.canvasHeight);
                    }
                    backGraphics.fillRect(width - borderWidth, this.offsetY, borderWidth, this.canvasHeight);
                }
            }
            backGraphics.translate(this.offsetX, this.offsetY);
        }
        backGraphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
        // Saves the translation so that any translation left by render() is undone before the back
        // buffer is copied out.
        final int translateX = backGraphics.getTranslateX();
        final int translateY = backGraphics.getTranslateY();
        this.render(backGraphics);
        backGraphics.translate(translateX - backGraphics.getTranslateX(), translateY - backGraphics.getTranslateY());
        if (resized) {
            backGraphics.translate(-this.offsetX, -this.offsetY);
            backGraphics.setClip(0, 0, width, height);
        }
        graphics.setClip(0, 0, width, height);
        graphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Clearing this ends run()'s wait loop for the current frame.
        this.painting = false;
    }
    
    /**
     * When the canvas is offset on the screen, clamps the clip rectangle to the canvas area first.
     * For example, x −5 with width 20 becomes x 0 with width 15.
     */
    public final void setClipRegion(final Graphics graphics, int x, int y, int width, int height) {
        if ((this.offsetX | this.offsetY) != 0x0) {
            if (x < 0) {
                width += x;
                x = 0;
            }
            int overflow;
            if ((overflow = x + width - this.canvasWidth) > 0) {
                width -= overflow;
            }
            if (y < 0) {
                height += y;
                y = 0;
            }
            if ((overflow = y + height - this.canvasHeight) > 0) {
                height -= overflow;
            }
        }
        graphics.setClip(x, y, width, height);
    }
    
    public final int getScreenWidth() {
        return this.getWidth();
    }
    
    public final int getCanvasWidth() {
        return this.canvasWidth;
    }
    
    public final int getCanvasHeight() {
        return this.canvasHeight;
    }
    
    public final boolean isFullRedraw() {
        return this.fullRedraw;
    }
    
    public final void requestRepaint() {
        this.repaintNeeded = true;
    }
    
    /**
     * Event 3 destroys once: it sets state 4, drops the thread reference, stops the pending task
     * and notifies the MIDlet. Events 0, 1 and 2 force a full redraw, reset frame timing and clear
     * all key state. Other events do nothing here.
     */
    public void onStateChange(final int event) {
        if (event == 3) {
            if (GameLoopCanvas.state == 4) {
                return;
            }
            GameLoopCanvas.state = 4;
            GameLoopCanvas.gameThread = null;
            if (this.pendingTask != null) {
                this.pendingTask.stop();
            }
            this.midlet.notifyDestroyed();
        }
        if (event == 0 || event == 1 || event == 2) {
            this.repaintNeeded = true;
            this.resetTiming = true;
            for (int i = 1; i < 64; ++i) {
                // Keys held at the moment of the change become a bare release marker in the
                // pending buffer, so the game sees them as released after the next swap.
                if ((this.keyState[i] & 0x40) != 0x0) {
                    this.pendingKeyState[i] = Byte.MIN_VALUE;
                }
                else {
                    this.pendingKeyState[i] = 0;
                }
                this.keyState[i] = 0;
            }
            this.currentFramePressed = false;
            this.previousFramePressed = false;
        }
    }
    
    /**
     * Posts a pause request; run() acts on it on the game thread.
     */
    public final void hideNotify() {
        this.changeState(1);
    }
    
    /**
     * Posts a resume request and, during startup, raises state to 2, which lets run() leave its
     * initial wait.
     */
    public final void showNotify() {
        this.changeState(2);
        if (GameLoopCanvas.state < 2) {
            GameLoopCanvas.state = 2;
        }
    }
    
    /**
     * Routes lifecycle events. Nothing happens after destruction, and event 3 destroys at once.
     * Pause and resume events are queued for run() only while the loop is active (state 3) and are
     * dropped before that. Any other event goes straight to onStateChange.
     */
    public final void changeState(final int event) {
        if (GameLoopCanvas.state == 4) {
            return;
        }
        if (event == 3) {
            this.onStateChange(event);
        }
        else if (event == 1 || event == 2) {
            if (GameLoopCanvas.state == 3) {
                if (event == 1) {
                    if (this.pendingTask != null) {
                        this.pendingTask.pause();
                    }
                }
                else if (this.pendingTask != null) {
                    this.pendingTask.pause();
                }
                // The request time starts the 750 ms delay that run() waits before delivering a
                // resume.
                this.pendingState = event;
                this.pauseRequestTime = System.currentTimeMillis();
            }
        }
        else {
            this.onStateChange(event);
        }
    }
    
    public final boolean openUrl(final String url) {
        return this.tryRequestUrl(url);
    }
    
    /**
     * Returns false only if platformRequest throws. When platformRequest returns true, meaning the
     * MIDlet must exit before the request is handled, the canvas destroys itself.
     */
    private boolean tryRequestUrl(final String url) {
        boolean success = true;
        if (this.pendingTask != null) {
            this.pendingTask.pause();
        }
        try {
            if (this.midlet.platformRequest(url)) {
                this.changeState(3);
            }
        }
        catch (Throwable t) {
            success = false;
        }
        return success;
    }
    
    /**
     * Game thread body. It waits for the first showNotify, creates the back buffer at the screen
     * size of that moment, and then loops until state 4: pacing, pending pause or resume, tick,
     * task, and repaint.
     */
    public final void run() {
        GameLoopCanvas.state = 1;
        while (GameLoopCanvas.state == 1) {
            sleep(50L);
        }
        this.backBuffer = Image.createImage(this.getWidth(), this.getHeight());
        this.backGraphics = this.backBuffer.getGraphics();
        GameLoopCanvas.state = 3;
        this.onStateChange(0);
        while (GameLoopCanvas.state != 4) {
            if (GameLoopCanvas.frameTimingEnabled) {
                long now;
                // Busy-waits until at least 10 ms have passed since the previous pass. The
                // measured gap also drives the long-gap pause check below.
                do {
                    now = System.currentTimeMillis();
                    GameLoopCanvas.frameDelta = now - GameLoopCanvas.lastFrameTime;
                } while (GameLoopCanvas.frameDelta < 10L);
                GameLoopCanvas.lastFrameTime = now;
                if (GameLoopCanvas.pauseThresholdMillis > 0L && GameLoopCanvas.frameDelta > GameLoopCanvas.pauseThresholdMillis) {
                    this.changeState(1);
                    this.showNotify();
                }
            }
            // Delivers one onStateChange(1) per run of pause and resume requests, saving
            // repaintRequested, and clears a plain pause request.
            while (this.pendingState != -1) {
                if (this.lastState != 1) {
                    if (!this.repaintRequestSaved) {
                        this.repaintRequestSaved = true;
                        this.savedRepaintRequested = this.repaintRequested;
                        this.repaintRequested = false;
                    }
                    this.onStateChange(1);
                    this.lastState = 1;
                }
                if (this.pendingState == 1) {
                    this.pendingState = -1;
                }
                while (this.pendingState == 2 && !this.isShown()) {
                    sleep(50L);
                }
                // A resume is delivered only after 750 ms have passed since the request while the
                // canvas is shown. The loop re-checks every 250 ms, and pauseStartTime keeps
                // moving until delivery.
                while (this.pendingState == 2 && this.isShown()) {
                    this.pauseStartTime = System.currentTimeMillis();
                    if ((int)(System.currentTimeMillis() - this.pauseRequestTime) < 750) {
                        sleep(250L);
                    }
                    else {
                        if (this.pendingState != 2) {
                            continue;
                        }
                        this.pendingState = -1;
                        this.onStateChange(2);
                        this.lastState = 2;
                    }
                }
            }
            // Two seconds after a resume, restores the repaint request saved at pause and delivers
            // event 5.
            if (this.repaintRequestSaved && this.lastState == 2 && System.currentTimeMillis() - this.pauseStartTime > 2000L) {
                this.repaintRequestSaved = false;
                this.repaintRequested = this.savedRepaintRequested;
                this.onStateChange(5);
            }
            if (this.isShown()) {
                long currentTimeMillis = System.currentTimeMillis();
                if (this.resetTiming) {
                    this.resetTiming = false;
                    this.frameTime = this.targetFrameTime;
                }
                else {
                    int elapsed;
                    // Elapsed time is clamped to maxFrameTime, and a negative value from a clock
                    // jump is clamped the same way.
                    if ((elapsed = (int)(currentTimeMillis - this.lastPaintTime)) > this.maxFrameTime || elapsed < 0) {
                        elapsed = this.maxFrameTime;
                    }
                    this.frameTime = elapsed;
                    if (this.frameTime < this.targetFrameTime) {
                        int sleepTime;
                        // A frame shorter than the target sleeps the shortfall, but never less
                        // than 10 ms, and is booked as exactly the target. For example, target 30
                        // and elapsed 22 sleep 10 ms, set frameTime to 30 and advance
                        // lastPaintTime by 8.
                        if ((sleepTime = this.targetFrameTime - this.frameTime) < 10) {
                            sleepTime = 10;
                        }
                        final int shortfall = this.targetFrameTime - this.frameTime;
                        currentTimeMillis += shortfall;
                        this.frameTime += shortfall;
                        sleep(sleepTime);
                    }
                }
                this.lastPaintTime = currentTimeMillis;
                this.tick();
                // Either tick() or the task may destroy the canvas, so the loop returns
                // immediately in that case.
                if (GameLoopCanvas.state == 4) {
                    return;
                }
                if (this.pendingTask != null) {
                    this.pendingTask.run();
                }
                if (GameLoopCanvas.state == 4) {
                    return;
                }
                if (this.isShown()) {
                    this.fullRedraw = this.repaintNeeded;
                    this.repaintNeeded = false;
                    this.painting = true;
                    final long paintStart = System.currentTimeMillis();
                    // Repaints and waits for paint() to clear painting. It gives up after 250 ms,
                    // or when the canvas is hidden, and then requests a full redraw for the next
                    // frame.
                    do {
                        this.repaint();
                        this.serviceRepaints();
                        if (this.painting) {
                            if ((int)(System.currentTimeMillis() - paintStart) > 250 || !this.isShown()) {
                                this.repaintNeeded = true;
                                break;
                            }
                            Thread.yield();
                            if (!this.painting) {
                                break;
                            }
                            sleep(20L);
                        }
                    } while (this.painting);
                    this.painting = false;
                }
            }
            else {
                // While hidden, idles and resets timing so the pause is not counted as one long
                // frame.
                sleep(100L);
                this.resetTiming = true;
            }
            Thread.yield();
        }
        if (GameLoopCanvas.state == 4) {
            GameLoopCanvas.instance = null;
        }
    }
    
    /**
     * Starts the game thread and blocks until run() has set state 1, so the thread is running
     * before construction finishes. The logical canvas is then set to the current screen size.
     */
    public GameLoopCanvas(final MIDlet midlet) {
        super(false);
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.keyState = new byte[64];
        this.pendingKeyState = new byte[64];
        this.frameTime = 10;
        this.targetFrameTime = 10;
        this.maxFrameTime = 100;
        this.pendingState = -1;
        this.lastState = 2;
        this.setFullScreenMode(true);
        GameLoopCanvas.instance = this;
        this.midlet = midlet;
        GameLoopCanvas.state = 0;
        GameLoopCanvas.gameThread = new Thread(this);
        GameLoopCanvas.gameThread.start();
        while (GameLoopCanvas.state == 0) {
            sleep(50L);
        }
        this.repaintNeeded = true;
        final int width = this.getWidth();
        final int height = this.getHeight();
        this.canvasWidth = width;
        this.canvasHeight = height;
        // The centring offset is half the size difference, with negative differences nudged by one
        // so the shift rounds toward zero. For example, −5 becomes −4, and shifting right by one
        // gives −2.
        this.offsetX = width - this.canvasWidth;
        this.offsetY = height - this.canvasHeight;
        if (this.offsetX < 0) {
            ++this.offsetX;
        }
        if (this.offsetY < 0) {
            ++this.offsetY;
        }
        this.offsetX >>= 1;
        this.offsetY >>= 1;
    }
    
    static {
        // Assigns device key codes to slots. Slots 16 to 25 hold the keypad digits 0 to 9, and
        // slots not listed keep code 0.
        keyCodes = new int[64];
        GameLoopCanvas.keyCodes[1] = -1;
        GameLoopCanvas.keyCodes[2] = -3;
        GameLoopCanvas.keyCodes[3] = Canvas.KEY_POUND;
        GameLoopCanvas.keyCodes[4] = -8;
        GameLoopCanvas.keyCodes[5] = -4;
        GameLoopCanvas.keyCodes[6] = -2;
        GameLoopCanvas.keyCodes[8] = -5;
        GameLoopCanvas.keyCodes[9] = -10;
        GameLoopCanvas.keyCodes[10] = Canvas.KEY_STAR;
        addIgnoredKey(-36);
        addIgnoredKey(-37);
        GameLoopCanvas.keyCodes[15] = -11;
        for (int i = 0; i < 10; ++i) {
            GameLoopCanvas.keyCodes[16 + i] = Canvas.KEY_NUM0 + i;
        }
        GameLoopCanvas.keyCodes[27] = -6;
        GameLoopCanvas.keyCodes[28] = -9998;
        GameLoopCanvas.keyCodes[29] = -7;
        GameLoopCanvas.keyCodes[30] = 117;
        GameLoopCanvas.keyCodes[31] = 106;
        GameLoopCanvas.keyCodes[35] = -25;
        addIgnoredKey(-22);
    }
}
