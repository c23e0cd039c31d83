/*
 * Keeps a fixed pool of animated sprites that are emitted one at a time at world positions,
 * jittered by a random offset and throttled by a cooldown. spawn advances the live sprites and,
 * when triggered, activates the next pool slot in round-robin order. paint draws only active slots
 * through the camera transform. Each slot gets an animation id at construction and on reset, taken
 * either at random or in rotation from the supplied list.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteSpawner {
    private Sprite[] sprites;
    private int[] xPositions;
    private int[] yPositions;
    private boolean[] active;
    private int[] animations;
    private int cooldown;
    private int interval;
    private int spread;
    private int nextIndex;
    private int animationCursor;
    private boolean randomPick;

    /**
     * The id list is copied into a private array, and count fixes the pool size and so how many
     * sprites can be visible at once.
     */
    public SpriteSpawner(SpriteSet spriteSet, int[] animationIds, int count, int interval, int spread, boolean randomPick) {
        this.interval = interval;
        this.spread = spread;
        animationCursor = 0;
        this.randomPick = randomPick;
        sprites = new Sprite[count];
        xPositions = new int[count];
        yPositions = new int[count];
        active = new boolean[count];
        animations = new int[animationIds.length];
        for (int idx = 0; idx < animationIds.length; idx++) {
            animations[idx] = animationIds[idx];
        }
        for (int idx = 0; idx < count; idx++) {
            sprites[idx] = new Sprite(spriteSet);
            sprites[idx].setAnimation(nextAnimation());
        }
    }

    public final void reset() {
        cooldown = 0;
        nextIndex = 0;
        animationCursor = 0;
        // The cursor is reset first, so in rotation mode the slots get the same ids the
        // constructor gave them.
        for (int idx = 0; idx < sprites.length; idx++) {
            sprites[idx].setAnimation(nextAnimation());
            active[idx] = false;
        }
    }

    public final void paint(Graphics g) {
        for (int idx = 0; idx < sprites.length; idx++) {
            if (active[idx]) {
                sprites[idx].draw(g, Camera.toScreenX(xPositions[idx]), Camera.toScreenY(yPositions[idx]), 0);
            }
        }
    }

    public final void spawn(int delta, int x, int y, boolean trigger) {
        for (int idx = 0; idx < sprites.length; idx++) {
            if (active[idx]) {
                // A sprite whose state reads 0 is freed here instead of being updated, and sprites
                // are advanced before any new spawn, so a fresh sprite is first updated on the
                // next call.
                if (sprites[idx].getState() == 0) {
                    active[idx] = false;
                } else {
                    sprites[idx].update(delta);
                }
            }
        }
        // Leftover negative cooldown is discarded on firing: with interval 100 and delta 30, later
        // calls see 70, 40, 10 and then -20, and that fourth call fires again.
        if (cooldown > 0) {
            cooldown -= delta;
        }
        if (trigger && cooldown <= 0) {
            cooldown = interval;
            int dx = 0;
            int dy = 0;
            if (spread > 0) {
                int range = spread << 1;
                // With spread 3 the range is 6, so a draw of 0 gives offset 3 and a draw of 5
                // gives -2.
                dx = spread - RandomUtil.randomRange(0, range - 1);
                dy = spread - RandomUtil.randomRange(0, range - 1);
            }
            // The slot is reused even if its sprite is still active, so once the pool wraps the
            // oldest sprite is restarted.
            active[nextIndex] = true;
            xPositions[nextIndex] = dx + x;
            yPositions[nextIndex] = dy + y;
            Engine.resetAnimation(sprites[nextIndex]);
            nextIndex++;
            if (nextIndex >= sprites.length) {
                nextIndex = 0;
            }
        }
    }

    /**
     * Needs at least one id. With one id it always returns that id; otherwise it returns a random
     * element or the next one in rotation, and the rotation cursor is shared by all slots.
     */
    private int nextAnimation() {
        int animation;
        if (animations.length > 1) {
            if (randomPick) {
                animation = animations[RandomUtil.randomRange(0, animations.length - 1)];
            } else {
                animation = animations[animationCursor];
                animationCursor++;
                if (animationCursor >= animations.length) {
                    animationCursor = 0;
                }
            }
        } else {
            animation = animations[0];
        }
        return animation;
    }
}
