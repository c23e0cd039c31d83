import javax.microedition.lcdui.Graphics;

// what the race map shows besides the player: background, opponents' cars and effects
public final class World {
    static Background background;
    static Car[] actors;
    static EffectLayer particles;
    static EffectLayer sparks;
    static EffectLayer splashes;
    static EffectLayer skidMarks;
    static EffectLayer tracks;
    static EffectLayer debris;
    static EffectLayer floaters;
    static EffectLayer effects;
    static int checkpointAnimation;

    static boolean load() {
        return false;
    }

    static void update(int ms, short x, short y) {
    }

    static void paint(Graphics graphics) {
    }

    static void paintOverlay(Graphics graphics) {
    }
}
