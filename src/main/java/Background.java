import javax.microedition.lcdui.Graphics;

// the map's background, scrolled with the camera
public final class Background {
    private Glyph[] tileGlyphs;
    // the map pixel at the view's top left corner
    private int left;
    private int top;

    Background(Glyph[] tileGlyphs) {
        this.tileGlyphs = tileGlyphs;
    }

    final void scrollTo(short x, short y) {
        left = x;
        top = y;
    }

    // draws the tiles the view shows
    final void paint(Graphics graphics) {
        int w = TileMap.tileWidth;
        int h = TileMap.tileHeight;
        // The row count comes from the tile count, e.g. 600 tiles in 20 columns give 30 rows.
        int rows = TileMap.tiles.length / TileMap.columns;
        // Both loops start at the first tile overlapping the view, e.g. top 40 with 16-pixel tiles
        // starts at row 2, drawn at y -8.
        for (int row = Math.max(0, top / h); row < rows && row * h < top + GameView.viewHeight; row++) {
            for (int col = Math.max(0, left / w); col < TileMap.columns && col * w < left + GameView.viewWidth; col++) {
                int type = TileMap.tiles[row * TileMap.columns + col];
                // Tile types with no glyph draw nothing.
                if (type >= 0 && type < tileGlyphs.length) {
                    tileGlyphs[type].draw(graphics, col * w - left, row * h - top, 0);
                }
            }
        }
    }
}
