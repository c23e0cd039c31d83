// source and destination of one clipped image region
public final class ClipRect
{
    /**
     * width and height are shared by source and destination; no scaling.
     */
    public int destX;
    public int destY;
    public int srcX;
    public int srcY;
    public int width;
    public int height;
}
