// static game configuration
public final class Config
{
    public static boolean enabled = true;
    public static int tileSize = 16;              // base tile dimension in pixels
    public static int frameTimeMs = 60;    // target frame time in milliseconds
    public static String resourcePrefix = "/32";      // resource directory prefix
    public static int baseWidth = 320;           // canvas width in pixels
    public static int baseHeight = 240;           // canvas height in pixels
    /**
     * Indexed by `Entity.direction`. A tank facing 1 with moveSpeed 2 adds 2 to x and 0 to y each
     * tick.
     */
    public static int[][] directions = {
        { 0, -1 },
        { 1, 0 },
        { 0, 1 },
        { -1, 0 }
    };  // direction vectors: [0]=up [1]=right [2]=down [3]=left
    public static int[] bulletDamage = {
        50, 100, 200, 40, 400, 200, 45, 250, 70
    };
    /**
     * Indexed by weapon number. `Tank.update` sets a cooldown between the delay and the delay plus
     * 5 ticks; weapon 3 gives 3 to 8.
     */
    public static int[] weaponFireDelay = {
        10, 10, 20, 3, 15, 15, 5, 15, 4
    };
    public static int[] pickupAmount = {
        15, 5, 50, 3, 300, 1, 1
    };
    public static int[] playerHealth = { 300, 400, 500, 650, 800 };
    public static int[] tankHealth = {
        100, 150, 200, 250, 400, 120, 250, 500, 200, 300,
        600, 300, 350, 700, 250, 450, 800, 200, 300
    };
    /**
     * Indexed by tank kind minus 14, so its 19 entries cover kinds 14 to 32; kind 14 uses weapon
     * 0.
     */
    public static int[] tankWeapon = {
        0, 1, 2, 3, 3, 6, 1, 7, 1, 3,
        5, 8, 5, 6, 5, 3, 4, 1, 2
    };
    /**
     * Computed once when the class is initialised; changing `enabled` later does not update it.
     */
    public static int fireDelay = enabled ? 15 : 5;

    public static String[] levelMaps = {
        "/maps0/level00.map", "/maps0/level01.map", "/maps0/level02.map",
        "/maps0/level03.map", "/maps0/level04.map", "/maps0/level05.map",
        "/maps0/level06.map", "/maps0/level07.map", "/maps0/level08.map",
        "/maps0/level09.map", "/maps0/level10.map", "/maps0/level11.map",
        "/maps0/level12.map", "/maps0/level13.map", "/maps0/level14.map"
    };

    public static int playerStep = 2;
    public static int playerMoveTicks = 4;
    /**
     * `Tank` ends a move when `stateTimer` equals `tileSize`; with 16 and 2 a cell takes 8 ticks.
     */
    public static int moveSpeed = 2;           // tank movement step in pixels per tick
    public static int startLevel = 0;
    /**
     * Divisor in `GameScreen.drawTransition` and the cap on a tank's visibility.
     */
    public static int transitionSteps = 7;
    public static int fireCooldown = 8;
    public static int viewOffsetX = 0;
    public static int viewOffsetY = 0;
    public static boolean canvasReady = false;
}
