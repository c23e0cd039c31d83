import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    float x;
    float y;
    float speed;
    int timer = 0;
    int angle;
    Image image = null;

    public Sprite() {
    }

    // constructor - full initialization
    public Sprite(final float x, final float y, final float speed, final int timer, final int angle, final Image image) {
        this.x = x;
        this.y = y;
        this.speed = speed;
        this.timer = timer;
        this.angle = angle;
        this.image = image;
    }

    // race part: an animation played from a SpriteSet
    int animation;
    private SpriteSet spriteSet;
    private int step;
    private int tick;
    private byte[] sequence;
    private boolean ended;

    /**
     * Only this constructor sets a SpriteSet, which update and draw need.
     */
    public Sprite(final SpriteSet spriteSet) {
        this.spriteSet = spriteSet;
    }

    public final void setAnimation(final int animation) {
        this.animation = animation;
        sequence = null;
        setFrame(0);
        tick = 0;
    }

    // the step of the animation shown now: from the sequence when one plays
    private int current() {
        // Sequence entries are step numbers of the animation, not frame numbers.
        return sequence != null ? sequence[step] : step;
    }

    public final void update(final int ms) {
        if (ended) {
            return;
        }
        final short[] steps = spriteSet.steps[animation];
        // steps holds (frame, ms) pairs, so its length halved is the step count.
        final int count = sequence != null ? sequence.length : steps.length >> 1;
        tick += ms;
        int duration;
        // A long ms can pass several steps in one call. Each step's ms must be at least 1, or this
        // loop never ends.
        while (tick >= (duration = steps[(current() << 1) + 1])) {
            if (step + 1 < count) {
                step++;
            } else if (sequence == null && spriteSet.loops[animation]) {
                step = 0;
            } else {
                // one-shot: hold the last step
                ended = true;
                return;
            }
            tick -= duration;
        }
    }

    public final void draw(final Graphics graphics, final int x, final int y, final int anchor) {
        // The first short of the current step's pair is the frame to draw.
        spriteSet.frames[spriteSet.steps[animation][current() << 1]].draw(graphics, x, y, anchor);
    }

    // 0 once a one-shot animation or a sequence has ended, else 1
    public final int getState() {
        return ended ? 0 : 1;
    }

    public final void setFrame(final int frame) {
        // frame is a step number, not a frame index. Clearing ended restarts updates; the tick is
        // left as it is.
        step = frame;
        ended = false;
    }

    public final void setTick(final int tick) {
        this.tick = tick;
    }

    // plays these steps of the animation once, in this order
    public final void setSequence(final byte[] sequence) {
        this.sequence = sequence;
        setFrame(0);
        tick = 0;
    }
}
