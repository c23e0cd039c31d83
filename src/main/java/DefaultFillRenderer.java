import javax.microedition.lcdui.Graphics;

// fills with one ARGB row repeated down the rectangle
public final class DefaultFillRenderer implements FillRenderer {
    /**
     * Reused between calls. It only grows, and is refilled when too short or the colour changes.
     */
    private int[] row = new int[0];

    public final void fill(Graphics graphics, int x, int y, int width, int height, int argb) {
        // keep to the clip: some drawRGB implementations ignore it
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int right = Math.min(x + width, clipX + graphics.getClipWidth());
        int bottom = Math.min(y + height, clipY + graphics.getClipHeight());
        x = Math.max(x, clipX);
        y = Math.max(y, clipY);
        width = right - x;
        height = bottom - y;
        // Nothing to draw when clipped away or when alpha is 0.
        if (width <= 0 || height <= 0 || argb >>> 24 == 0) {
            return;
        }
        // row[0] is only read when row.length is at least width, which is at least 1 here.
        if (row.length < width || row[0] != argb) {
            row = new int[Math.max(width, row.length)];
            for (int i = 0; i < row.length; i++) {
                row[i] = argb;
            }
        }
        // scan length 0 draws the same row on every line
        GameLoopCanvas.drawRgbWithOffset(graphics, row, 0, 0, x, y, width, height, true);
    }
}
