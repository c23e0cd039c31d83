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
}
