/*
 * Checks the resource formats and drawing code against the resources of the running emulator:
 * glyph tables, sprite sets and their frames, sprite animation timing and the scrolling ticker.
 * The midlet is started once for the class. The animation tests build their own two-step SpriteSet
 * so their timings are known, while the other tests load glyphs and sets by numeric id.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// rules of the resource formats and of drawing: fonts, HUD layout, frames, animations, ticker
public class ResourcesTest {
    @BeforeClass
    public static void start() {
        Emulator.start("RaceMidlet");
    }

    @Test
    public void fontCodesAddUpToSortedAscii() {
        // each glyph's code is stored as a step added to a running total, (high << 8) plus the low
        // part read as unsigned, and the total must equal 32 + i, so the codes run in order with
        // one glyph per code
        Glyph[] font = ResourceLoader.loadGlyphs(3090);
        assertEquals(255, font[3].metric);
        assertEquals(font[33].getHeight(0), font[0].metric);
        int code = 0;
        for (int i = 0; i < font.length; i++) {
            code += (font[i].codeHigh << 8) + (font[i].codeLow & 0xFF);
            assertEquals(32 + i, code);
        }
        // ending at 126 means the last i is 94, so the font has exactly 95 glyphs
        assertEquals(126, code);
    }

    @Test
    public void hudFitsTheScreen() {
        Glyph[] glyphs = ResourceLoader.loadGlyphs(3095);
        SpriteSet set = ResourceLoader.loadSpriteSet(3079);
        assertTrue(glyphs.length >= 49);
        assertEquals(4, set.steps.length);
        // frame 0 stacked with the height of glyph 14 must stay under 240 pixels
        assertTrue(set.getFrame(0).height + glyphs[14].getHeight(0) < 240);
        for (int i = 0; i <= 17; i++) {
            Frame frame = set.getFrame(i);
            // frame parts come in threes whose first value is a glyph index, which must exist in
            // the font the HUD is drawn with
            for (int p = 0; p < frame.parts.length; p += 3) {
                assertTrue(frame.parts[p] < glyphs.length);
            }
        }
        int[] point = new int[2];
        // anchor 0 of frame 7 is written into point, and its x must lie strictly inside the
        // frame's width
        set.getFrame(7).getAnchor(0, point, 1);
        assertTrue(point[0] > 0 && point[0] < set.getFrame(7).width);
    }

    @Test
    public void frameDrawsItsGlyphsFromItsOrigin() {
        SpriteSet set = ResourceLoader.loadSpriteSet(3079);
        set.setGlyphs(ResourceLoader.loadGlyphs(3095));
        Image image = Image.createImage(320, 40);
        // drawn at x 160 in a 320 by 40 image, frame 0 must reach both the left edge and x 319 at
        // row 19 in one colour and leave row 30 untouched
        set.getFrame(0).draw(image.getGraphics(), 160, 0, 0);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // alpha masked off; a new mutable image starts white, so any other colour means the frame
        // drew there
        int hud = rgb[0] & 0xFFFFFF;
        assertTrue(hud != 0xFFFFFF);
        image.getRGB(rgb, 0, 1, 319, 19, 1, 1);
        assertEquals(hud, rgb[0] & 0xFFFFFF);
        image.getRGB(rgb, 0, 1, 0, 30, 1, 1);
        assertEquals(0xFFFFFF, rgb[0] & 0xFFFFFF);
    }

    private static SpriteSet twoSteps(boolean loops) {
        SpriteSet set = new SpriteSet();
        set.loops = new boolean[] {loops};
        // one animation of two steps, read as state and time in ms: state 0 for 100 ms, then state
        // 1 for 100 ms
        set.steps = new short[][] {{0, 100, 1, 100}};
        return set;
    }

    @Test
    public void oneShotEndsAndRestarts() {
        Sprite sprite = new Sprite(twoSteps(false));
        sprite.setAnimation(0);
        // 150 ms is past the first 100 ms step, giving state 1; another 100 ms makes 250, past the
        // 200 ms total, so the one-shot ends at 0
        sprite.update(150);
        assertEquals(1, sprite.getState());
        sprite.update(100);
        assertEquals(0, sprite.getState());
        Engine.resetAnimation(sprite);
        assertEquals(1, sprite.getState());
    }

    @Test
    public void loopRunsOnButSequencePlaysOnce() {
        Sprite sprite = new Sprite(twoSteps(true));
        sprite.setAnimation(0);
        // a looping animation is still running after 1000 ms, five times its 200 ms length
        sprite.update(1000);
        assertEquals(1, sprite.getState());
        // a sequence set after the loop plays once: 250 ms still shows state 1, and another 100 ms
        // ends it at 0
        sprite.setSequence(new byte[] {1, 0, 1});
        sprite.update(250);
        assertEquals(1, sprite.getState());
        sprite.update(100);
        assertEquals(0, sprite.getState());
    }

    @Test
    public void tickerScrollsOffTheLeft() {
        // the offset starts at the screen width in 64ths, the same fixed-point scale as the car
        // positions
        Ticker.show("Turbo");
        assertEquals(Engine.screenWidth << 6, Ticker.offset);
        Ticker.update((short) 100);
        assertTrue(Ticker.visible);
        assertTrue(Ticker.offset < Engine.screenWidth << 6);
        // 100 more updates of 100 ms, 10 s in all, must carry the text off the left so it is
        // hidden
        for (int i = 0; i < 100; i++) {
            Ticker.update((short) 100);
        }
        assertFalse(Ticker.visible);
    }
}
