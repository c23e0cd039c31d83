/**
 * Drives an enemy tank on the level grid, one call to `update` per tick, returning false once the
 * tank should be removed. `destination` is the cell the tank occupies or is entering, while
 * `position` moves in pixels. `state` 0 picks a move, 2 slides toward the cell and 6 counts down
 * to removal. `findShotDirection` scans the four grid lines from `destination` for the player,
 * with `checkCell` deciding what blocks sight. `tryMove` starts or queues movement after
 * `getCellType` finds the next cell free. While `attacking`, `update` walks the facing line and
 * fires through `level.addBullet` when its cooldown runs out.
 */
public final class Tank extends Entity
{
    public int kind;                 // tank type
    public boolean dormant;              // wait until a target is in line before acting
    public boolean stationary;              // stationary aiming mode (turns toward target, never moves)
    /**
     * Read by `checkCell`: when true, objects of kind 2 stop a line of sight as kinds 33 and above
     * do.
     */
    public boolean objectsBlockSight = false;              // type-2 objects also block line of sight
    public boolean flagged;
    public boolean cloaking;                      // ramp visibility up while attacking, down otherwise
    public int animTick;                        // counter wrapping at 15
    public int maxVisibility;                        // cap on visibility rampup
    public int visibility;                    // current visibility (transition step)

    public Tank(final Level level) {
        super(level);
        this.stationary = false;
        this.dormant = false;
        this.cloaking = false;
        this.flagged = false;
        this.animTick = 0;
        this.maxVisibility = Config.transitionSteps;
        // Starts fully visible, so a cloaking tank fades only after its first ticks spent not
        // attacking.
        this.visibility = this.maxVisibility;
    }

    // per-tick update: move, aim and fire at the player
    public final boolean update() {
        ++this.animTick;
        if (this.animTick == 15) {
            this.animTick = 0;
        }
        // Visibility moves by 1 per tick, between 1 and `maxVisibility`; going from 1 back to 7
        // takes 6 attacking ticks.
        if (this.cloaking) {
            if (this.attacking) {
                ++this.visibility;
                if (this.visibility >= this.maxVisibility) {
                    this.visibility = this.maxVisibility;
                }
            }
            else {
                --this.visibility;
                if (this.visibility <= 1) {
                    this.visibility = 1;
                }
            }
        }
        // A dormant tank does nothing, not even a removal countdown, until the player appears in
        // one of its four lines. From then on it stays awake.
        if (this.dormant) {
            if (this.findShotDirection() == -1) {
                return true;
            }
            this.dormant = false;
        }
        // Stationary tanks, and kinds 31 and above, turn to face the player each tick. While no
        // player is in line, their cooldown is re-rolled to 10 to 15 ticks.
        if (this.stationary || this.kind >= 31) {
            final int shotDirection;
            if ((shotDirection = this.findShotDirection()) != -1) {
                this.direction = shotDirection;
                this.nextDirection = shotDirection;
                this.attacking = true;
            }
            else {
                this.cooldown = RandomUtil.randomRange(10, 15);
            }
        }
        if (this.state == 0) {
            final int previousDirection = this.direction;
            final int shotDirection;
            if ((shotDirection = this.findShotDirection()) != -1) {
                // `tryMove` returns 0 when the next cell toward the player is occupied or when
                // already moving, and in that case the tank starts attacking.
                if (this.tryMove(shotDirection) == 0) {
                    this.attacking = true;
                }
            }
            else if (this.tryMove(RandomUtil.randomRange(0, 3)) == 0) {
                this.tryMove(previousDirection);
            }
        }
        else if (this.state == 2) {
            // `stateTimer` counts pixels travelled. With tileSize 16 and moveSpeed 2 a cell takes
            // 8 ticks, and the equality test needs the step to divide tileSize exactly.
            final int step = Config.moveSpeed;
            this.position.x += step * Config.directions[this.direction][0];
            this.position.y += step * Config.directions[this.direction][1];
            this.stateTimer += step;
            if (this.stateTimer == Config.tileSize) {
                this.state = 0;
                this.stateTimer = 0;
                final int shotDirection;
                if ((shotDirection = this.findShotDirection()) != -1) {
                    this.nextDirection = shotDirection;
                    this.attacking = true;
                    // Adds 5 to 12 ticks each time the tank arrives in a cell with the player in
                    // line, delaying its next shot.
                    this.cooldown += RandomUtil.randomRange(5, 12);
                }
                else {
                    this.attacking = false;
                }
                // A direction queued while sliding is applied here; otherwise the tank tries to
                // continue straight.
                if (this.nextDirection == this.direction) {
                    this.tryMove(this.direction);
                }
                else if (this.nextDirection != -1) {
                    this.tryMove(this.nextDirection);
                }
            }
            // Alternates between frames 0 and 1 only while sliding.
            ++this.animFrame;
            if (this.animFrame > 1) {
                this.animFrame = 0;
            }
        }
        else if (this.state == 6) {
            this.attacking = false;
            // The caller removes the tank when this returns false, once `stateTimer` reaches 0.
            if (--this.stateTimer <= 0) {
                return false;
            }
        }
        // The scan starts on the tank's own cell. It ends with `playerInLine` 1 at the player, and
        // 0 at a wall tile or at a tank of another team.
        if (this.attacking) {
            // walk along the facing direction until a wall, an other-team tank or the player is met
            int x = this.destination.x;
            int y = this.destination.y;
            int playerInLine;
        scan:
            while (true) {
                if (this.level.tileAt(x, y) != 1) {
                    if (this.level.player.active && this.level.player.occupiesCell(x, y)) {
                        playerInLine = 1;
                        break;
                    }
                    int j = 0;
                    while (true) {
                        if (j >= this.level.creatures.length) {
                            x += Config.directions[this.direction][0];
                            y += Config.directions[this.direction][1];
                            continue scan;
                        }
                        final Tank tank;
                        if ((tank = this.level.creatures[j]) != null && this.team != tank.team && tank.occupiesCell(x, y)) {
                            break;
                        }
                        ++j;
                    }
                }
                playerInLine = 0;
                break;
            }
            if (playerInLine != 0) {
                --this.cooldown;
                if (this.cooldown <= 0) {
                    // Weapon index is kind - 14. Kind 14 gets weapon 0, delay 10 and cooldown 10
                    // to 15. Kind 18 gets weapon 3, delay 3, halved to 1, so its cooldown is 1 to
                    // 6 ticks.
                    final int fireDelay = Config.weaponFireDelay[Config.tankWeapon[this.kind - 14]];
                    if (this.kind == 18) {
                        this.cooldown = RandomUtil.randomRange(fireDelay / 2, fireDelay / 2 + 5);
                    }
                    else {
                        this.cooldown = RandomUtil.randomRange(fireDelay, fireDelay + 5);
                    }
                    final int tileSize = Config.tileSize;
                    if (this.kind == 18) {
                        // The bullet starts at the tank centre plus half a tile in the facing
                        // direction. At position (32, 48) facing right this is (48, 56); kind 18
                        // also jitters each coordinate by -1 to 1.
                        this.level.addBullet(Config.tankWeapon[this.kind - 14], this.position.x + tileSize / 2 + Config.directions[this.direction][0] * tileSize / 2 + RandomUtil.randomRange(-1, 1), this.position.y + tileSize / 2 + Config.directions[this.direction][1] * tileSize / 2 + RandomUtil.randomRange(-1, 1), this.direction, this.team);
                    }
                    else {
                        this.level.addBullet(Config.tankWeapon[this.kind - 14], this.position.x + tileSize / 2 + Config.directions[this.direction][0] * tileSize / 2, this.position.y + tileSize / 2 + Config.directions[this.direction][1] * tileSize / 2, this.direction, this.team);
                    }
                }
            }
        }
        return true;
    }

    // try to start moving in a direction
    private int tryMove(final int direction) {
        // Returning 1 makes the idle branch of `update` neither mark the tank as attacking nor
        // retry another direction.
        if (this.stationary) return 1; // stationary tanks never move
        // While sliding, a direction is only queued; the arrival branch in `update` applies it.
        if (this.state == 2) {
            this.nextDirection = direction;
        }
        else if (this.state == 0 && direction != -1) {
            this.direction = direction;
            this.nextDirection = direction;
            final int nextX = this.destination.x + Config.directions[this.direction][0];
            final int nextY = this.destination.y + Config.directions[this.direction][1];
            // `getCellType` takes pixel coordinates, so the cell is scaled by tileSize; only a 0
            // result (nothing there) lets the move start.
            if (this.getCellType(nextX * Config.tileSize, nextY * Config.tileSize) == 0) {
                this.destination.x = nextX;
                this.destination.y = nextY;
                this.state = 2;
                this.stateTimer = 0;
                return 1;
            }
        }
        return 0;
    }

    // scan along 4 cardinal directions for the player, return direction or -1
    private int findShotDirection() {
        // Scans right, left, up, then down, and the first line that reaches the player wins. Each
        // scan includes the tank's own cell and stops at a wall tile or a blocking object.
        final int x = this.destination.x;
        final int y = this.destination.y;
        for (int cx = x; this.level.tileAt(cx, y) != 1; ++cx) {
            final int cell;
            if ((cell = this.checkCell(cx, y)) == 2) {
                return 1;
            }
            if (cell == 1) {
                break;
            }
        }
        for (int cx = x; this.level.tileAt(cx, y) != 1; --cx) {
            final int cell;
            if ((cell = this.checkCell(cx, y)) == 2) {
                return 3;
            }
            if (cell == 1) {
                break;
            }
        }
        for (int cy = y; this.level.tileAt(x, cy) != 1; --cy) {
            final int cell;
            if ((cell = this.checkCell(x, cy)) == 2) {
                return 0;
            }
            if (cell == 1) {
                break;
            }
        }
        for (int cy = y; this.level.tileAt(x, cy) != 1; ++cy) {
            final int cell;
            if ((cell = this.checkCell(x, cy)) == 2) {
                return 2;
            }
            if (cell == 1) {
                break;
            }
        }
        return -1;
    }

    // 2 if the player is at the cell, 1 if a blocking object is, else 0
    private int checkCell(final int x, final int y) {
        if (this.level.player.active && this.level.player.occupiesCell(x, y)) {
            return 2;
        }
        for (int i = 0; i < this.level.enemies.length; ++i) {
            final Projectile projectile;
            // Kinds 33 and above always block sight; kind 2 blocks only when `objectsBlockSight`
            // is set.
            if ((projectile = this.level.enemies[i]) != null && ((projectile.kind >= 33 || projectile.kind == 2 && this.objectsBlockSight) && projectile.isAt(x, y))) {
                return 1;
            }
        }
        return 0;
    }

    // is this cell occupied? (current cell, or the cell being left while moving)
    public final boolean occupiesCell(final int x, final int y) {
        // While sliding, the cell being left also counts as occupied, so a moving tank holds two
        // cells.
        return (this.destination.x == x && this.destination.y == y) || (this.state == 2 && this.destination.x - Config.directions[this.direction][0] == x && this.destination.y - Config.directions[this.direction][1] == y);
    }
}
