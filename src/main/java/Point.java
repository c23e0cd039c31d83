public final class Point
{
    /**
     * Public mutable fields; new Point() starts at 0, 0.
     */
    public int x;     // x coordinate
    public int y;     // y coordinate
    
    // default constructor - zero position
    public Point() {
    }

    // constructor with coordinates
    public Point(final int x, final int y) {
        this.x = x;
        this.y = y;
    }
}
