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
    // world set 3081 animations: 0 opponent car, 1 checkpoint, 2 skid mark, 3 splash
    static int checkpointAnimation = 1;
    private static SpriteSet set;
    private static Sprite[] actorSprites;
    private static int trailTimer;

    // the first call loads the world set, the next makes the layers and the cars' sprites
    static boolean load() {
        if (set == null) {
            set = ResourceLoader.loadSpriteSet(3081);
            set.setGlyphs(ResourceLoader.loadGlyphs(3085));
            return false;
        }
        // All layers draw from the one world set.
        particles = new EffectLayer(set, 1);
        sparks = new EffectLayer(set, 1);
        splashes = new EffectLayer(set, 4);
        skidMarks = new EffectLayer(set, 12);
        tracks = new EffectLayer(set, 1);
        debris = new EffectLayer(set, 1);
        floaters = new EffectLayer(set, 1);
        effects = new EffectLayer(set, 2);
        // This shares the opponents array, so sprite i always follows opponent i. The sprite count
        // is fixed here.
        actors = Race.opponents;
        actorSprites = new Sprite[actors.length];
        for (int i = 0; i < actors.length; i++) {
            actorSprites[i] = new Sprite(set);
        }
        return true;
    }

    // x, y: the car in map pixels
    static void update(int ms, short x, short y) {
        // The camera step grows with elapsed time but never passes maxStep.
        Camera.step = Math.min(Camera.step + ms, Camera.maxStep);
        Camera.centerOn(x, y);
        background.scrollTo((short) (Camera.x - GameView.viewX), (short) (Camera.y - GameView.viewY));
        for (int i = 0; i < actorSprites.length; i++) {
            // The animation is set only when the car's animation differs.
            if (actorSprites[i].animation != actors[i].animation) {
                actorSprites[i].setAnimation(actors[i].animation);
            }
            actorSprites[i].update(ms);
        }
        // a moving car leaves skid marks off the road and splashes through hazards
        if ((trailTimer -= ms) <= 0 && (Player.velocityX != 0 || Player.velocityY != 0)) {
            trailTimer = 150;
            int type = TileMap.tiles[TileMap.tileIndexAt(x, y)];
            // Hazard tiles are on the road, so they are tested before offTrack. offTrack holds
            // whatever TileMap.update last computed.
            if (type >= 12 && type <= 14) {
                splashes.spawn(3, 1, 0, x, y, 0, null);
            } else if (TileMap.offTrack) {
                skidMarks.spawn(2, 1, 0, x, y, 0, null);
            }
        }
    }

    // under the player's car
    static void paint(Graphics graphics) {
        // Ground layers are drawn before the cars, so cars cover marks and splashes.
        background.paint(graphics);
        skidMarks.paint(graphics);
        tracks.paint(graphics);
        splashes.paint(graphics);
        debris.paint(graphics);
        for (int i = 0; i < actors.length; i++) {
            actorSprites[i].draw(graphics, Camera.toScreenX(actors[i].x), Camera.toScreenY(actors[i].y), 0);
        }
    }

    // over the player's car
    static void paintOverlay(Graphics graphics) {
        particles.paint(graphics);
        sparks.paint(graphics);
        floaters.paint(graphics);
        effects.paint(graphics);
    }
}
