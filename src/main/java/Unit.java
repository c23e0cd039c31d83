public final class Unit {
    public int tileX;
    public int tileY;
    public int speed;
    public int range;
    public int cooldown;
    public int health;
    public boolean active;
    public Level level;

    Unit(int tx, int ty, int spd, int rng, int hp, Level level) {
        this.level = level;
        this.cooldown = 0;
        this.tileX = tx;
        this.active = true;
        this.tileY = ty;
        this.speed = spd;
        this.range = rng;
        this.health = hp;
    }
}
