import javax.microedition.lcdui.Graphics;

// the player's car on screen: its sprites and the dust, sparks and smoke it leaves
// car set 3080 (glyphs 3084): animations 0-3 the cars (steps 0-7 face N, NE, E, SE, S, SW, W, NW; 8-9 in the air),
// 4 dust, 5 spark, 6 smoke
public final class PlayerSprites {
    // the car while it drives or does its special; the car at the finish
    static Sprite actionSprite;
    static Sprite finishSprite;
    static int[] carAnimations = {0, 1, 2, 3};
    // per car: [car << 1] the step facing each Player.driveDirection, [(car << 1) + 1] a spin
    static byte[][] sequences;
    // per car: its special move (spin, jump, nitro, slide)
    static byte[][] specialSequences = {{0, 2, 4, 6, 0, 2, 4, 6}, {8, 9, 9, 9, 8}, {0, 8, 0, 8, 0}, {1, 2, 1, 0, 7, 6, 7, 0}};
    // dust off the road, sparks when the car is hurt, smoke while it boosts
    static SpriteSpawner dustEffect;
    static SpriteSpawner sparkEffect;
    static SpriteSpawner smokeEffect;
    // the car faces where it drives; the finish sequence plays; the spawners may spawn
    static boolean animating;
    static boolean finishing;
    static boolean effectsActive;

    private static SpriteSet set;
    private static int loadStep;
    private static int lastHealth;

    // one part per call (steps 5 to 7): the set, its glyphs, the sprites; true when done
    static boolean load() {
        // The post-increment runs one case per call. Case 2 falls through, so the third call
        // returns true, and so does every later call without reloading.
        switch (loadStep++) {
        case 0:
            set = ResourceLoader.loadSpriteSet(3080);
            return false;
        case 1:
            set.setGlyphs(ResourceLoader.loadGlyphs(3084));
            return false;
        case 2:
            byte[] facing = {0, 1, 2, 3, 4, 5, 6, 7};
            byte[] spin = {0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7};
            // All cars share the same two arrays, so a change to one entry changes it for every
            // car.
            sequences = new byte[][] {facing, spin, facing, spin, facing, spin, facing, spin};
            actionSprite = new Sprite(set);
            finishSprite = new Sprite(set);
            dustEffect = new SpriteSpawner(set, new int[] {4}, 4, 120, 3, false);
            sparkEffect = new SpriteSpawner(set, new int[] {5}, 3, 80, 4, false);
            smokeEffect = new SpriteSpawner(set, new int[] {6}, 4, 100, 2, false);
        }
        return true;
    }

    // x, y: the car in map pixels
    static void update(int ms, short x, short y) {
        if (animating) {
            // driveDirection indexes an 8-step facing row, so it must be 0-7.
            actionSprite.setFrame(sequences[Player.car << 1][Player.driveDirection]);
        } else if (Player.driveState == 1) {
            actionSprite.update(ms);
            if (actionSprite.getState() == 0) {
                // the special has ended: back to driving
                Player.driveState = 0;
                Player.endAnimation = false;
                animating = true;
                effectsActive = true;
                actionSprite.setAnimation(carAnimations[Player.car]);
            }
        }
        if (finishing) {
            finishSprite.update(ms);
            if (finishSprite.getState() == 0) {
                finishing = false;
                Player.driveState = 0;
                Player.endAnimation = false;
            }
        }
        int health = GameState.getHealth(Match.currentPlayer);
        boolean moving = Player.velocityX != 0 || Player.velocityY != 0;
        dustEffect.spawn(ms, x, y, effectsActive && moving && TileMap.offTrack);
        // Sparks spawn on frames where health dropped since the last frame.
        sparkEffect.spawn(ms, x, y, effectsActive && health < lastHealth);
        smokeEffect.spawn(ms, x, y, effectsActive && GameState.boostTimer > 0);
        lastHealth = health;
    }

    static void paint(Graphics graphics) {
        // >> 6 drops the 6 fraction bits, so posX 640 becomes map pixel 10.
        int x = Camera.toScreenX(Player.posX >> 6);
        int y = Camera.toScreenY(Player.posY >> 6);
        // Dust is painted under the car, and sparks and smoke over it.
        dustEffect.paint(graphics);
        (GameView.transitionMode == 1 ? finishSprite : actionSprite).draw(graphics, x, y, 0);
        sparkEffect.paint(graphics);
        smokeEffect.paint(graphics);
    }
}
