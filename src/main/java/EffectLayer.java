import javax.microedition.lcdui.Graphics;

// one-shot animations at map positions
public final class EffectLayer {
    private Sprite[] sprites;
    private int[] xs;
    private int[] ys;
    // ms before each starts; -1 where the slot is free
    private int[] waits;
    /**
     * Slots form a ring: spawning more effects than slots overwrites the oldest, even one still
     * playing.
     */
    private int next;

    EffectLayer(SpriteSet set, int size) {
        sprites = new Sprite[size];
        xs = new int[size];
        ys = new int[size];
        waits = new int[size];
        for (int i = 0; i < size; i++) {
            sprites[i] = new Sprite(set);
            waits[i] = -1;
        }
    }

    // count plays of the animation, each delay ms after the one before; the race draws
    // a whole layer at once and follows no sprite (layer and follow are unused)
    final void spawn(int animation, int count, int delay, int x, int y, int layer, Sprite follow) {
        for (int i = 0; i < count; i++) {
            Sprite sprite = sprites[next];
            sprite.setAnimation(animation);
            Engine.resetAnimation(sprite);
            xs[next] = x;
            ys[next] = y;
            // The first play starts at once, e.g. count 3 with delay 100 waits 0, 100 and 200 ms.
            waits[next] = i * delay;
            next = (next + 1) % sprites.length;
        }
    }

    final void update() {
        int ms = Engine.canvas.getFrameTime();
        for (int i = 0; i < sprites.length; i++) {
            // The countdown stops at 0 rather than going negative, since -1 marks a free slot.
            if (waits[i] > 0) {
                waits[i] = Math.max(0, waits[i] - ms);
            } else if (waits[i] == 0) {
                // A sprite back in state 0 frees its slot.
                if (sprites[i].getState() == 0) {
                    waits[i] = -1;
                } else {
                    sprites[i].update(ms);
                }
            }
        }
    }

    final void paint(Graphics graphics) {
        for (int i = 0; i < sprites.length; i++) {
            // Only started effects are drawn; waiting and free slots are skipped.
            if (waits[i] == 0) {
                sprites[i].draw(graphics, Camera.toScreenX(xs[i]), Camera.toScreenY(ys[i]), 0);
            }
        }
    }
}
