/**
 * Controls the player on the tile level. update runs once per tick: it moves the player half a
 * tile per step while state is 2, counts down a death in state 6, reads the static GameCanvas key
 * flags and fires bullets through the level. Steering passes from chooseDirection to tryStep,
 * which checks the four corners of the next position with getCellType and sets state 2; when the
 * way is blocked, chooseDirection tries sliding around the corner. Pickups, shield and damage
 * change ammo, weapon and health. Separate static fields and methods hold a single racing car and
 * test map tiles for it.
 */
public final class Player extends Entity {
    public int skin;
    public int weaponIndex;
    /**
     * Ammo per weapon slot; slot 0 starts at -1 and is never checked for running out, so it stays
     * usable.
     */
    public int[] ammo = {0, 0, 0, 0, 0};
    public int visibility = Config.transitionSteps;
    /**
     * Cycles 0-19, one step per unpaused tick.
     */
    public int frameCounter;
    public int shield;

    /**
     * While pauseTimer is above zero, update skips whole ticks; cooldownTimer counts blocked
     * steering attempts after a successful step before corner sliding is tried.
     */
    private int pauseTimer;
    private int cooldownTimer;

    public Player(Level level) {
        super(level);
        this.skin = 0;
        this.ammo[0] = -1;
        this.weaponIndex = 0;
        this.frameCounter = 0;
        this.shield = 0;
        this.pauseTimer = 0;
        this.cooldownTimer = 0;
        this.animFrame = 0;
    }

    public final boolean update() {
        int tileSize = Config.tileSize;
        // A paused tick does nothing else, not even key handling or the fire cooldown.
        if (this.pauseTimer > 0) {
            this.pauseTimer--;
            return true;
        }
        this.frameCounter++;
        if (this.frameCounter == 20)
            this.frameCounter = 0;

        // States handled here: 0 idle, 1 ready to step again, 2 moving, 6 dying.
        if (this.state != 0) {
            if (this.state == 2) {
                int speed = Config.playerStep;
                this.position.x += speed * Config.directions[this.direction][0];
                this.position.y += speed * Config.directions[this.direction][1];

                // The moving box can overlap up to 2x2 cells, so pickups are checked under all
                // four corners.
                this.collectPickups(this.position.x / tileSize, this.position.y / tileSize);
                this.collectPickups((this.position.x + tileSize - 1) / tileSize, this.position.y / tileSize);
                this.collectPickups(this.position.x / tileSize, (this.position.y + tileSize - 1) / tileSize);
                this.collectPickups((this.position.x + tileSize - 1) / tileSize, (this.position.y + tileSize - 1) / tileSize);

                this.stateTimer++;
                // After playerMoveTicks ticks the player has moved playerStep * playerMoveTicks,
                // half a tile (4 * 4 = 16 at 32-pixel tiles); it then turns to the last requested
                // direction.
                if (this.stateTimer == Config.playerMoveTicks) {
                    this.state = 1;
                    this.direction = this.nextDirection;
                    this.stateTimer = 0;
                }
                this.animFrame++;
                if (this.animFrame > 1)
                    this.animFrame = 0;

            } else if (this.state == 6) {
                // applyDamage sets stateTimer to 10, so a dying player stays for 10 ticks, then is
                // deactivated and update returns false.
                this.stateTimer--;
                if (this.stateTimer <= 0) {
                    this.active = false;
                    return false;
                }
                return true;
            }
        }

        // Keys map to directions 0 up, 1 right, 2 down and 3 left; when several keys are held,
        // each is tried in turn and the last one stays in nextDirection.
        if (GameCanvas.leftPressed)
            this.chooseDirection(3);
        if (GameCanvas.rightPressed)
            this.chooseDirection(1);
        if (GameCanvas.upPressed)
            this.chooseDirection(0);
        if (GameCanvas.downPressed)
            this.chooseDirection(2);

        if (GameCanvas.firePressed && this.cooldown == 0) {
            // The bullet starts at the player's centre, pushed half a tile toward the facing side.
            this.level.addBullet(this.weaponIndex, this.position.x + tileSize / 2 + Config.directions[this.direction][0] * tileSize / 2, this.position.y + tileSize / 2 + Config.directions[this.direction][1] * tileSize / 2, this.direction, this.team);
            this.ammo[this.weaponIndex]--;

            // An emptied weapon is dropped: the scan down from slot 4 stops at the first slot with
            // non-zero ammo, at the latest slot 0, whose count is negative.
            if (this.weaponIndex != 0 && this.ammo[this.weaponIndex] <= 0) {
                this.ammo[this.weaponIndex] = 0;
                this.weaponIndex = 4;
                while (this.ammo[this.weaponIndex] == 0)
                    this.weaponIndex--;
            }

            // The delay is looked up after any weapon switch, so it is the new weapon's delay.
            this.cooldown = Config.weaponFireDelay[this.weaponIndex];
        }

        // Still being in state 1 after key handling means no step started this tick, so the player
        // goes idle.
        if (this.state == 1) {
            this.state = 0;
        }

        // cooldown counts down once per tick and is held at 0.
        this.cooldown--;
        if (this.cooldown <= 0)
            this.cooldown = 0;

        return true;
    }

    /**
     * A cell blocks corner sliding when its tile is 1 or an enemy stands on it.
     */
    private boolean isBlocked(int tx, int ty) {
        if (this.level.tileAt(tx, ty) == 1)
            return true;
        for (int i = 0; i < this.level.enemies.length; i++) {
            if (this.level.enemies[i] != null && this.level.enemies[i].posX == tx && this.level.enemies[i].posY == ty)
                return true;
        }
        return false;
    }

    private int tryStep(int dir) {
        int tileSize = Config.tileSize;
        // From idle, a press in a new direction only turns the player and counts as success; a
        // press in the same direction moves on to state 1 and tries to step.
        if (this.state == 0) {
            if (this.direction != dir) {
                this.direction = dir;
                this.pauseTimer = 0;
                return 1;
            }
            this.state = 1;
        }
        if (this.state == 1) {
            this.direction = dir;
            int nx = this.position.x + tileSize / 2 * Config.directions[this.direction][0];
            int ny = this.position.y + tileSize / 2 * Config.directions[this.direction][1];
            // All four corners of the box, shifted half a tile, must have a cell type of 0 or
            // less. For example, at 32-pixel tiles a box at (64, 32) stepping along x by +1 checks
            // (80, 32), (111, 32), (80, 63) and (111, 63).
            if (this.getCellType(nx, ny) <= 0 &&
                    this.getCellType(nx + tileSize - 1, ny) <= 0 &&
                    this.getCellType(nx, ny + tileSize - 1) <= 0 &&
                    this.getCellType(nx + tileSize - 1, ny + tileSize - 1) <= 0) {
                // destination is the cell that holds the new box's top-left corner.
                this.destination.x = nx / tileSize;
                this.destination.y = ny / tileSize;

                this.state = 2;
                this.stateTimer = 0;
                return 1;
            }
        }
        return 0;
    }

    private int chooseDirection(int dir) {
        int tileSize = Config.tileSize;
        int main = dir;
        this.nextDirection = dir;

        if (this.tryStep(dir) == 1) {
            // A successful step arms an 8-attempt wait before corner sliding is allowed on later
            // blocked presses.
            this.cooldownTimer = 8;
            return 1;
        }

        // Each blocked attempt uses one count; sliding is tried once the count reaches 0.
        if (this.cooldownTimer > 0) {
            this.cooldownTimer--;
            if (this.cooldownTimer > 0)
                return 0;
        }

        // Corner sliding is considered only when the inherited cellType is 1 or 2.
        if (this.cellType != 1 && this.cellType != 2)
            return 0;

        // cx and cy are the centre of the cell one tile ahead.
        int cx = this.position.x + tileSize / 2 + tileSize * Config.directions[dir][0];
        int cy = this.position.y + tileSize / 2 + tileSize * Config.directions[dir][1];

        // left is dir + 1 and right is dir - 1, both wrapping within 0-3.
        int tmp = dir + 1;
        if (tmp > 3) tmp = 0;
        dir = tmp;
        tmp = main - 1;
        if (tmp < 0) tmp = 3;
        int right = tmp;
        int left = dir;

        // Each side probe takes the cell under a point half a tile minus one to that side of the
        // centre ahead.
        tmp = cx + (tileSize / 2 - 1) * Config.directions[left][0];
        int sideY = cy + (tileSize / 2 - 1) * Config.directions[left][1];
        int l1 = tmp / tileSize;
        int l2 = sideY / tileSize;
        tmp = cx + (tileSize / 2 - 1) * Config.directions[right][0];
        sideY = cy + (tileSize / 2 - 1) * Config.directions[right][1];
        int r1 = tmp / tileSize;
        int r2 = sideY / tileSize;
        if (!this.isBlocked(l1, l2)) {
            int distance = 0;
            // The distance is measured along the side axis, from cx or cy to the centre of the
            // probed cell.
            if (Config.directions[left][0] != 0) {
                distance = tileSize / 2 + l1 * tileSize;
                distance = cx > distance ? cx - distance : distance - cx;
            } else {
                distance = tileSize / 2 + l2 * tileSize;
                distance = cy > distance ? cy - distance : distance - cy;
            }
            // Slide only when that offset is under three quarters of a tile: the limit is 24 at
            // 32-pixel tiles, so a cell whose centre is 8 pixels off is accepted.
            if (distance < tileSize - tileSize / 4) {
                return this.tryStep(left);
            }
        }

        // The other side is tried only if the first side was blocked or too far off.
        if (!this.isBlocked(r1, r2)) {
            int distance = 0;
            if (Config.directions[right][0] != 0) {
                distance = tileSize / 2 + r1 * tileSize;
                distance = cx > distance ? cx - distance : distance - cx;
            } else {
                distance = tileSize / 2 + r2 * tileSize;
                distance = cy > distance ? cy - distance : distance - cy;
            }
            if (distance < tileSize - tileSize / 4) {
                return this.tryStep(right);
            }
        }

        return 0;
    }

    public final void applyDamage(int kind) {
        // Any positive shield takes the whole hit; damage beyond the shield is lost and does not
        // reach health.
        if (this.shield > 0) {
            this.shield -= Config.bulletDamage[kind];

            if (this.shield < 0) {
                this.shield = 0;
            }

            return;
        }

        // Once health is 0, further hits are ignored.
        if (this.health > 0) {
            this.health -= Config.bulletDamage[kind];
            if (this.health <= 0) {
                this.health = 0;
                if (this.state != 6) {
                    this.state = 6;
                    this.stateTimer = 10;
                }

                // The explosion frame size is a third of the sheet's height, and the particle is
                // placed so that it is centred on the player's centre.
                int size = ImageLoader.effectImages[ImageLoader.explosionLargeIndex].getHeight() / 3;
                this.level.addTimedParticle(ImageLoader.effectImages[ImageLoader.explosionLargeIndex], 0, 19, 0, 0, size, this.position.x + Config.tileSize / 2 - size / 2, this.position.y + Config.tileSize / 2 - size / 2, 8);
                this.level.spawnSparks(this.position.x + Config.tileSize / 2, this.position.y + Config.tileSize / 2, ImageLoader.effectImages[ImageLoader.particleFxIndex]);
            }
        }
    }

    /**
     * The player's box covers one or two cells on each axis; the result is true when (tx, ty) is
     * one of them.
     */
    public final boolean occupiesCell(int tx, int ty) {
        int tileSize = Config.tileSize;
        int t1 = this.position.y / tileSize;
        int t2 = (this.position.y + tileSize - 1) / tileSize;
        if (ty == t1 || ty == t2) {
            int tmp = this.position.x / tileSize;
            t1 = (this.position.x + tileSize - 1) / tileSize;
            if (tx == tmp || tx == t1) {
                return true;
            }
        }
        return false;
    }

    private void collectPickups(int cellX, int cellY) {
        for (int i = 0; i < this.level.items.length; i++) {
            Item item;
            if ((item = this.level.items[i]) != null && cellX == item.x && cellY == item.y) {
                // Kinds 5-8 fill weapon slots 1-4 with pickupAmount[0..3], replacing any leftover
                // ammo, and switch to that weapon; kind 9 sets the shield to pickupAmount[4].
                if (item.kind >= 5 && item.kind <= 8) {
                    this.ammo[item.kind - 5 + 1] = Config.pickupAmount[item.kind - 5];
                    this.weaponIndex = item.kind - 5 + 1;
                } else if (item.kind == 9) {
                    this.shield = Config.pickupAmount[item.kind - 5];
                }
                // Every item on the cell is removed, including kinds that give nothing.
                this.level.items[i] = null;
                this.level.itemCount--;
            }
        }
    }

    // race part: the racing car, one per program (positions and speeds are fixed point, 6 fraction bits)
    static int posX;
    static int posY;
    static short startX;
    static short startY;
    static int velocityX;
    static int velocityY;
    static int forceX;
    static int forceY;
    static int frictionX;
    static int frictionY;
    static int acceleration;
    static int friction;
    static int minSpeed;
    static int maxSpeed;
    static int stopThreshold;
    static byte car;
    static byte defaultCar;
    static int specialPower;
    static boolean endAnimation;
    static byte driveState;      // 0 driving, 1 special, 5 finishing
    static byte driveDirection;

    // the car to drive (0-3, each with its own special)
    static void selectCar(final int index, final boolean persist) {
        car = (byte) index;
        PlayerSprites.actionSprite.setAnimation(PlayerSprites.carAnimations[car]);
        PlayerSprites.finishSprite.setAnimation(PlayerSprites.carAnimations[car]);
    }

    // inside the map on a tile of type 0-34: -2 (empty) and 35 (wall) stop the car
    static boolean isPassable(final int tileIndex) {
        // The bounds test runs first, so an index outside the tiles array gives false instead of
        // an exception.
        return tileIndex >= 0 && tileIndex < TileMap.tiles.length && TileMap.tiles[tileIndex] >= 0 && TileMap.tiles[tileIndex] < 35;
    }
}
