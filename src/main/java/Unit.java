/**
 * Holds one unit's kind, position, facing, animation frame, owner and level; the constructor
 * creates it active on frame 0.
 */
public final class Unit {
    public int kind;
    public int x;
    public int y;
    public int direction;
    public int frame;
    public int owner;
    public boolean active;
    public Level level;

    Unit(int kind, int x, int y, int direction, int owner, Level level) {
        this.level = level;
        this.frame = 0;
        this.kind = kind;
        this.active = true;
        this.x = x;
        this.y = y;
        this.direction = direction;
        this.owner = owner;
    }
}
