/*
 * Loads every game image on a background thread into public static arrays that other code indexes
 * directly. `startLoading` resets `loadProgress` and starts the thread, and `run` raises the value
 * through fixed checkpoints from 5 up to 100 as each group of files is read, so a caller can poll
 * it. The arrays are replaced at the start of `run`, so while loading they are only partly filled.
 * An `IOException` stops loading at that file, prints a message and exits the MIDlet.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader implements Runnable
{
    public static Image[] enemyTankImages;      // enemy tank images
    public static Image[] buildingImages;       // building/structure images
    public static Image[] weaponImages;         // weapon/powerup icon images
    public static Image[] playerTankImages;     // player tank images
    public static Image[] effectImages;         // visual effect images (explosions, smoke)

    /**
     * These indices choose slots in `effectImages`; the array is created with 12 slots, so every
     * index here must stay below 12.
     */
    public static int weaponFxIndex = 0;        // index of weapon fire effect in effectImages
    static int disruptorFxIndex = 1;            // index of disruptor weapon effect
    static int ripperFxIndex = 2;               // index of ripper weapon effect
    public static int particleFxIndex = 3;
    public static int particleFx2Index = 4;
    public static int explosionSmallIndex = 5;  // index of expl01 in effectImages
    public static int explosionMediumIndex = 6; // index of expl02 in effectImages
    public static int explosionLargeIndex = 7;  // index of expl03 in effectImages
    public static int explosionBigIndex = 8;    // index of expl05 in effectImages
    public static int shieldFxIndex = 9;        // index of shield effect in effectImages
    public static int smokeFxIndex = 10;        // index of missile smoke effect
    private static int flameFxIndex = 11;       // index of missile flame effect

    private Thread loaderThread;                // background loading thread
    /**
     * Reaches 100 only after every `createImage` call has succeeded; after a failure it stays at
     * the last checkpoint reached.
     */
    public static int loadProgress = 0;         // loading progress percentage (0-100)

    // start background loading of all game resources
    public final void startLoading() {
        // Reset before the thread starts so that a poller does not read 100 left over from an
        // earlier load.
        ImageLoader.loadProgress = 0;
        this.loaderThread = new Thread(this);
        this.loaderThread.start();
    }

    public final void run() {
        try {
            // The 19 enemy slots line up with the 19 entries of `Config.tankHealth` and
            // `Config.tankWeapon`.
            ImageLoader.enemyTankImages  = new Image[19];
            ImageLoader.buildingImages   = new Image[3];
            ImageLoader.weaponImages     = new Image[7];
            // Five player slots, matching the five entries of `Config.playerHealth`; only slot 0
            // is loaded here.
            ImageLoader.playerTankImages = new Image[5];
            ImageLoader.effectImages     = new Image[12];
            ImageLoader.loadProgress = 5;

            // load enemy tank images
            ImageLoader.enemyTankImages[0] = Image.createImage(Config.resourcePrefix + "/enemy_tank01.png");
            ImageLoader.enemyTankImages[1] = Image.createImage(Config.resourcePrefix + "/enemy_tank02.png");
            ImageLoader.enemyTankImages[2] = Image.createImage(Config.resourcePrefix + "/enemy_tank03.png");
            ImageLoader.enemyTankImages[3] = Image.createImage(Config.resourcePrefix + "/enemy_tank04.png");
            ImageLoader.enemyTankImages[4] = Image.createImage(Config.resourcePrefix + "/enemy_tank05.png");
            ImageLoader.enemyTankImages[5] = Image.createImage(Config.resourcePrefix + "/enemy_tank06.png");
            ImageLoader.enemyTankImages[6] = Image.createImage(Config.resourcePrefix + "/enemy_tank07.png");
            ImageLoader.enemyTankImages[7] = Image.createImage(Config.resourcePrefix + "/enemy_tank08.png");
            ImageLoader.enemyTankImages[8] = Image.createImage(Config.resourcePrefix + "/enemy_tank09.png");
            ImageLoader.enemyTankImages[9] = Image.createImage(Config.resourcePrefix + "/enemy_tank10.png");
            // Progress advances at group boundaries, with one extra step halfway through the enemy
            // tanks, rather than per file.
            ImageLoader.loadProgress = 20;
            ImageLoader.enemyTankImages[10] = Image.createImage(Config.resourcePrefix + "/enemy_tank11.png");
            ImageLoader.enemyTankImages[11] = Image.createImage(Config.resourcePrefix + "/enemy_tank12.png");
            ImageLoader.enemyTankImages[12] = Image.createImage(Config.resourcePrefix + "/enemy_tank13.png");
            ImageLoader.enemyTankImages[13] = Image.createImage(Config.resourcePrefix + "/enemy_tank14.png");
            ImageLoader.enemyTankImages[14] = Image.createImage(Config.resourcePrefix + "/enemy_tank15.png");
            ImageLoader.enemyTankImages[15] = Image.createImage(Config.resourcePrefix + "/enemy_tank16.png");
            ImageLoader.enemyTankImages[16] = Image.createImage(Config.resourcePrefix + "/enemy_tank17.png");
            ImageLoader.enemyTankImages[17] = Image.createImage(Config.resourcePrefix + "/enemy_tank18.png");
            ImageLoader.enemyTankImages[18] = Image.createImage(Config.resourcePrefix + "/enemy_tank19.png");
            ImageLoader.loadProgress = 35;

            // load building images
            ImageLoader.buildingImages[0] = Image.createImage(Config.resourcePrefix + "/enemy_building01.png");
            ImageLoader.buildingImages[2] = Image.createImage(Config.resourcePrefix + "/portal.png");
            ImageLoader.loadProgress = 40;

            // load weapon icon images
            ImageLoader.weaponImages[0] = Image.createImage(Config.resourcePrefix + "/cannon.png");
            ImageLoader.weaponImages[1] = Image.createImage(Config.resourcePrefix + "/missile.png");
            ImageLoader.weaponImages[2] = Image.createImage(Config.resourcePrefix + "/blaster.png");
            ImageLoader.weaponImages[3] = Image.createImage(Config.resourcePrefix + "/disruptor.png");
            ImageLoader.weaponImages[4] = Image.createImage(Config.resourcePrefix + "/shield.png");
            ImageLoader.weaponImages[5] = Image.createImage(Config.resourcePrefix + "/infocube.png");
            ImageLoader.weaponImages[6] = Image.createImage(Config.resourcePrefix + "/crystal.png");
            ImageLoader.loadProgress = 60;

            // load player tank image
            ImageLoader.playerTankImages[0] = Image.createImage(Config.resourcePrefix + "/player_tank01.png");
            ImageLoader.loadProgress = 80;

            // load effect images
            ImageLoader.effectImages[ImageLoader.weaponFxIndex] = Image.createImage(Config.resourcePrefix + "/weapon_fx.png");
            ImageLoader.effectImages[ImageLoader.disruptorFxIndex] = Image.createImage(Config.resourcePrefix + "/weapon_fx_disruptor.png");
            ImageLoader.effectImages[ImageLoader.ripperFxIndex] = Image.createImage(Config.resourcePrefix + "/weapon_fx_ripper.png");
            ImageLoader.effectImages[ImageLoader.particleFxIndex] = Image.createImage(Config.resourcePrefix + "/expl_particle01.png");
            ImageLoader.effectImages[ImageLoader.particleFx2Index] = Image.createImage(Config.resourcePrefix + "/expl_particle01.png");
            ImageLoader.effectImages[ImageLoader.explosionSmallIndex] = Image.createImage(Config.resourcePrefix + "/expl01.png");
            ImageLoader.effectImages[ImageLoader.explosionMediumIndex] = Image.createImage(Config.resourcePrefix + "/expl02.png");
            ImageLoader.effectImages[ImageLoader.explosionLargeIndex] = Image.createImage(Config.resourcePrefix + "/expl03.png");
            ImageLoader.effectImages[ImageLoader.explosionBigIndex] = Image.createImage(Config.resourcePrefix + "/expl05.png");
            ImageLoader.effectImages[ImageLoader.shieldFxIndex] = Image.createImage(Config.resourcePrefix + "/shield_fx.png");
            ImageLoader.effectImages[ImageLoader.smokeFxIndex] = Image.createImage(Config.resourcePrefix + "/missile_smoke.png");
            ImageLoader.effectImages[ImageLoader.flameFxIndex] = Image.createImage(Config.resourcePrefix + "/missile_flame.png");
            ImageLoader.loadProgress = 100;
        }
        catch (IOException ioe) {
            System.out.println("Failed to load resources.");
            // The application exits rather than running with missing images.
            AssaultMidlet.exitAssaultMidlet();
        }
    }
}
