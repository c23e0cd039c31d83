public final class Projectile {
    public int posX; // x position
    public int posY; // y position
    public int health;
    public int kind;
    public int variant;
    public int frame;
    public int size;
    public boolean active;
    public Level level; // owning level

    /**
     * Starts active at frame 0 with health 120 and size 15; the position stays 0, 0 until it is
     * set.
     */
    public Projectile(Level level) {
        this.level = level;
        this.health = 120;
        this.frame = 0;
        this.size = 15;
        this.active = true;
    }

    // checks whether this is at the given coords
    public final boolean isAt(int x, int y) {
        return x == posX && y == posY;
    }
}
