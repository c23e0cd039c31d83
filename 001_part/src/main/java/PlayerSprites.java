import javax.microedition.lcdui.Graphics;

// the player's car on screen: its sprites and the dust, sparks and smoke it leaves
public final class PlayerSprites {
    static Sprite actionSprite;
    static Sprite finishSprite;
    static int[] carAnimations;
    static byte[][] sequences;
    static byte[][] specialSequences;
    static SpriteSpawner dustEffect;
    static SpriteSpawner sparkEffect;
    static SpriteSpawner smokeEffect;
    static boolean animating;
    static boolean finishing;
    static boolean effectsActive;

    static boolean load() {
        return false;
    }

    static void update(int ms, short x, short y) {
    }

    static void paint(Graphics graphics) {
    }
}
