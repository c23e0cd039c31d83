import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    float x;
    float y;
    float z;
    int frame = 0;
    int kind;
    Image image = null;

    public Sprite() {
    }

    // constructor - full initialization
    public Sprite(final float x, final float y, final float z, final int frame, final int kind, final Image image) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.frame = frame;
        this.kind = kind;
        this.image = image;
    }

    // race part: an animation played from a SpriteSet
    int animation;
    private SpriteSet spriteSet;

    public Sprite(final SpriteSet spriteSet) {
        this.spriteSet = spriteSet;
    }

    public final void setAnimation(final int animation) {
        this.animation = animation;
    }

    public final void update(final int ms) {
    }

    public final void draw(final Graphics graphics, final int x, final int y, final int anchor) {
    }

    public final int getState() {
        return 0;
    }

    public final void setFrame(final int frame) {
    }

    public final void setTick(final int tick) {
    }

    public final void setSequence(final byte[] sequence) {
    }
}
