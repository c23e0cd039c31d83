// the frames and animations of a set of sprites, drawn with its glyphs
public final class SpriteSet {
    Glyph[] glyphs;
    Frame[] frames;
    // per animation: whether it repeats, and its steps as (frame, ms) pairs
    boolean[] loops;
    short[][] steps;

    final void setGlyphs(Glyph[] glyphs) {
        this.glyphs = glyphs;
    }

    /**
     * index is a frame number, as stored first in each step pair.
     */
    final Frame getFrame(int index) {
        return frames[index];
    }
}
