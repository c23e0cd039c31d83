/**
 * Base of the tank-map units: position in pixels, destination in cells.
 */
public abstract class Entity
{
    public Point position;               // pixel position (top-left corner)
    public Point destination;            // target cell coordinates
    public int direction;                       // current facing direction (0-3)
    public int nextDirection;                       // queued next direction
    public int state;                       // behavior state (0=idle 2=moving 6=counting down to removal)
    public int stateTimer;                       // tick counter for current state
    public int animFrame;                       // animation frame index
    public int cooldown;                       // shot cooldown timer
    public int health;                       // current health points
    public boolean attacking;                      // target in line: scan along the facing and fire
    public int team;                       // team ID
    public boolean active;                      // alive and active flag
    public int cellType;                       // cached cell type for collision queries
    protected Level level;                      // reference to owner level

    /**
     * A new entity starts inactive, facing up, with 200 health.
     */
    public Entity(final Level level) {
        this.level = level;
        this.direction = 0;
        this.state = 0;
        this.nextDirection = this.direction;
        this.animFrame = 0;
        this.health = 200;
        this.cooldown = 0;
        this.attacking = false;
        this.team = 0;
        this.cellType = 0;
        this.active = false;
    }

    // determines what type of entity occupies the given pixel position
    public final int getCellType(final int x, final int y) {
        // Pixels to cells, e.g. with 16-pixel tiles (40, 70) is cell (2, 4).
        final int cx = x / Config.tileSize;
        final int cy = y / Config.tileSize;
        // The first match wins, in this order: wall 1, creature 3, hostile player 4, item -1,
        // enemy 2. A cell holding both an item and an enemy reports -1.
        if (this.level.tileAt(cx, cy) == 1) {
            return this.cellType = 1;
        }
        for (int j = 0; j < this.level.creatures.length; ++j) {
            if (this.level.creatures[j] != null && this.level.creatures[j].occupiesCell(cx, cy)) {
                return this.cellType = 3;
            }
        }
        // The player only counts when active and on another team.
        if (this.level.player.active && this.level.player.team != this.team && this.level.player.occupiesCell(cx, cy)) {
            return this.cellType = 4;
        }
        for (int i = 0; i < this.level.items.length; ++i) {
            if (this.level.items[i] != null && this.level.items[i].x == cx && this.level.items[i].y == cy) {
                return this.cellType = -1;
            }
        }
        for (int k = 0; k < this.level.enemies.length; ++k) {
            // Enemies of kind 12 are never reported.
            if (this.level.enemies[k] != null && this.level.enemies[k].kind != 12 && this.level.enemies[k].posX == cx && this.level.enemies[k].posY == cy) {
                return this.cellType = 2;
            }
        }
        return 0;
    }

    // checks if a screen coordinate falls within this entity's bounding box
    public final boolean isWithin(final int px, final int py) {
        // The box is one tile square from the top-left corner, with right and bottom edges
        // excluded, e.g. x 32 covers 32-47.
        return px >= this.position.x && px < this.position.x + Config.tileSize && py >= this.position.y && py < this.position.y + Config.tileSize;
    }
}
