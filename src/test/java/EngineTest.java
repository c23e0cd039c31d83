/*
 * Checks two engine rules in the running race MIDlet. The first covers Engine.fillShade's clip and
 * alpha handling and drawRgbWithOffset's row stepping on a 4x4 image. The second covers how
 * Records.submitScore ranks scores.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// the engine's rules: translucent fill, score ranks
public class EngineTest {
    @BeforeClass
    public static void start() {
        Emulator.start("RaceMidlet");
    }

    @Test
    public void shadeKeepsToTheClipAndSkipsClearColour() {
        Image image = Image.createImage(4, 4);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 4, 4);
        g.translate(1, 0);
        g.setClip(0, 0, 2, 2);
        Engine.fillShade(g, -1, -1, 8, 8, 0xFFFFFF, 255);
        Engine.fillShade(g, 0, 0, 4, 4, 0xFF0000, 0);
        int[] rgb = new int[16];
        image.getRGB(rgb, 0, 4, 0, 0, 4, 4);
        for (int i = 0; i < 16; i++) {
            // After translate(1, 0), the 2x2 clip covers image columns 1 and 2 of rows 0 and 1.
            // With i = row * 4 + column, that is i < 8 with column 1 or 2. The full-alpha white
            // fill must reach only those pixels, and the alpha-0 red fill must change nothing.
            boolean inside = i < 8 && (i & 3) >= 1 && (i & 3) <= 2;
            assertEquals("pixel " + i, inside ? 0xFFFFFF : 0, rgb[i] & 0xFFFFFF);
        }
        // the helper draws each row of the array from its offset and scan length
        g.translate(-1, 0);
        g.setClip(0, 0, 4, 4);
        int[] rows = {0, 0xFF0000FF, 0xFF00FF00, 0xFFFF0000};
        // With offset 1 and scan length 2, image row 0 takes rows[1] (blue) and row 1 takes
        // rows[3] (red). Row 0 is image pixel 0 and row 1 is pixel 4.
        GameLoopCanvas.drawRgbWithOffset(g, rows, 1, 2, 0, 0, 1, 2, false);
        image.getRGB(rgb, 0, 4, 0, 0, 4, 4);
        assertEquals(0x0000FF, rgb[0] & 0xFFFFFF);
        assertEquals(0xFF0000, rgb[4] & 0xFFFFFF);
    }

    @Test
    public void scoresRankHighestFirst() {
        // Ranks count from 0 within one first argument and mode. 500 starts the table, 900 takes
        // rank 0, 600 falls behind 900 at rank 1, and first argument 2 has its own table.
        assertEquals(0, Records.submitScore(3, 500, Records.modeHard));
        assertEquals(0, Records.submitScore(3, 900, Records.modeHard));
        assertEquals(1, Records.submitScore(3, 600, Records.modeHard));
        assertEquals(0, Records.submitScore(2, 100, Records.modeHard));
        for (int i = 0; i < 3; i++) {
            Records.submitScore(3, 700, Records.modeHard);
        }
        // With 900, three 700s and 600 all above it, 550 returns -1, so the table holds at most
        // five scores.
        assertEquals(-1, Records.submitScore(3, 550, Records.modeHard));
    }
}
