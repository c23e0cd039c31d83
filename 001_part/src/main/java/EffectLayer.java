// one-shot animations at map positions
public final class EffectLayer {
    final void spawn(int animation, int count, int delay, int x, int y, int layer, Sprite follow) {
    }

    final void update() {
    }
}
