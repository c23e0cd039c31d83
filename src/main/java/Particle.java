import javax.microedition.lcdui.Image;

// an animated one-shot effect drawn from a strip of frames
public final class Particle
{
    public Image image;
    public int delay;        // ticks before the animation starts
    public int frameCount;   // frames in the animation
    public int frame;        // current frame
    public int row;          // current row of the image
    public int size;         // frame width and height
    public int x;
    public int y;
    public int rate;         // frames per row
    public int kind;

    /**
     * kind is not set by this constructor and stays 0. size serves as both the width and the
     * height of a frame.
     */
    public Particle(final Image image, final int delay, final int frameCount, final int frame, final int row, final int size, final int x, final int y, final int rate) {
        this.image = image;
        this.delay = delay;
        this.frameCount = frameCount;
        this.frame = frame;
        this.row = row;
        this.size = size;
        this.x = x;
        this.y = y;
        this.rate = rate;
    }
}
