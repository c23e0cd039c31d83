public final class Projectile {
    public int posX; // x position
    public int posY; // y position
    public int lifetime;
    public int velocityX;
    public int velocityY;
    public int state;
    public int size;
    public boolean active;
    public Level level; // owning level

    public Projectile(Level level) {
        this.level = level;
        this.lifetime = 120;
        this.state = 0;
        this.size = 15;
        this.active = true;
    }

    // checks whether this is at the given coords
    public final boolean isAt(int x, int y) {
        return x == posX && y == posY;
    }
}
