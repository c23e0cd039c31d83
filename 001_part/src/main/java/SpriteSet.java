// the frames and animations of a set of sprites, drawn with its glyphs
public final class SpriteSet {
    final void setGlyphs(Glyph[] glyphs) {
    }

    final Frame getFrame(int index) {
        return null;
    }
}
