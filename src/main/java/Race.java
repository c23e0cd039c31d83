// the race: opponents, clock, score, special power and the end of the race
public final class Race {
    // the opponents' cars (World.actors is the same array)
    static Car[] opponents = {new Car(), new Car()};
    static boolean clockRunning;
    static int elapsedTime;
    // time added by the checkpoints in the race modes
    static int bonusTime;
    static int totalScore;
    // the special meter is full: the special move (key 27) can start
    static boolean specialReady;
    // specials waiting for their boost, boosts running, ms left of the running one and its length
    static int queuedEffects;
    static int activeEffects;
    static int effectTimer;
    static int effectDuration;

    // the physics set that GameView chose, kept while off-road and boosts change it
    private static int baseMaxSpeed;
    private static int baseFriction;
    // velocities at the end of the last update: a sign flip at speed is a bounce off a wall
    private static int lastVelocityX;
    private static int lastVelocityY;
    // ms before another crash with an opponent counts
    private static int crashTimer;
    // Player.driveDirection (0 N, 1 NE ... 7 NW) by the signs of the velocity, (y + 1) * 3 + x + 1
    private static final byte[] HEADINGS = {7, 0, 1, 6, 0, 2, 5, 4, 3};

    // skill 0-3 of opponent idx; the hard modes add one
    static void configureOpponent(int index, byte opponent) {
        opponents[index].skill = (byte) (opponent + (GameView.playerMode > Records.modeNormal ? 1 : 0));
    }

    // a new race: the clock, the car's state and the opponents beside the start, heading right
    static void reset() {
        elapsedTime = 0;
        bonusTime = 0;
        specialReady = false;
        crashTimer = 0;
        lastVelocityX = lastVelocityY = 0;
        // These must be read before stopEffects below, which sets Player.maxSpeed back to
        // baseMaxSpeed.
        baseMaxSpeed = Player.maxSpeed;
        baseFriction = Player.friction;
        stopEffects();
        Player.driveState = 0;
        Player.endAnimation = false;
        PlayerSprites.animating = true;
        PlayerSprites.finishing = false;
        PlayerSprites.effectsActive = true;
        PlayerSprites.dustEffect.reset();
        PlayerSprites.sparkEffect.reset();
        PlayerSprites.smokeEffect.reset();
        for (int i = 0; i < opponents.length; i++) {
            opponents[i].x = Player.startX;
            // Even indexes go below the start and odd ones above, one tile further per pair: i 0
            // is +1 tile, i 1 is -1 tile, i 2 is +2 tiles.
            opponents[i].y = Player.startY + ((i & 1) == 0 ? TileMap.tileHeight : -TileMap.tileHeight) * (1 + (i >> 1));
            opponents[i].direction = 1;
            opponents[i].travel = 0;
        }
    }

    // each frame, message boxes or not: the special's boost and the bonus figure's time
    static void tick(int ms) {
        GameState.bonusTimer = Math.max(0, GameState.bonusTimer - ms);
        // The boost waits until driveState is 0, so a queued special starts only after its move
        // ends.
        if (activeEffects == 0 && queuedEffects > 0 && Player.driveState == 0) {
            // the special move has ended: its boost starts, stronger with the car's power
            queuedEffects--;
            activeEffects = 1;
            // Example: specialPower 32 gives 1500 + 512 = 2012 ms and scales speeds by 96/64,
            // which is 1.5.
            effectTimer = effectDuration = 1500 + Player.specialPower * 16;
            // The product is taken before the shift, since * binds tighter than >>.
            Player.maxSpeed = baseMaxSpeed * (64 + Player.specialPower) >> 6;
            Player.velocityX = Player.velocityX * (64 + Player.specialPower) >> 6;
            Player.velocityY = Player.velocityY * (64 + Player.specialPower) >> 6;
        }
        // effectTimer only falls while a boost runs; the && skips the decrement otherwise.
        if (activeEffects > 0 && (effectTimer -= ms) <= 0) {
            stopEffects();
        }
        GameState.boostTimer = Math.max(0, effectTimer);
    }

    // each frame while no message shows: the clock, damage, points, stages and the end of the race
    static void update(int ms) {
        int player = Match.currentPlayer;
        // While a transition runs nothing advances, so the clock stops once the race is won or
        // lost.
        if (GameView.transitionMode != 0) {
            return;
        }
        if (clockRunning) {
            elapsedTime += ms;
        }
        int speed = Math.abs(Player.velocityX) + Math.abs(Player.velocityY);
        // Speed is |vx| + |vy|. The gauge is capped at the base top speed because a boost can
        // exceed it.
        GameState.gaugeValue = Math.min(speed, baseMaxSpeed);
        GameState.gaugeMax = baseMaxSpeed;
        // the car heads where it moves; an axis under half the other does not count
        if (speed > 0) {
            int vx = Player.velocityX, vy = Player.velocityY;
            int sx = Math.abs(vx) * 2 < Math.abs(vy) ? 0 : vx > 0 ? 1 : vx < 0 ? -1 : 0;
            int sy = Math.abs(vy) * 2 < Math.abs(vx) ? 0 : vy > 0 ? 1 : vy < 0 ? -1 : 0;
            // Example: vx 100, vy 30. 30 * 2 < 100, so sy is 0 and sx is 1, giving index 5 and
            // heading 2.
            Player.driveDirection = HEADINGS[(sy + 1) * 3 + sx + 1];
        }
        // posX and posY are in 1/64 units. x and y are in the units that the tile map, the
        // opponents and the start use.
        int x = Player.posX >> 6;
        int y = Player.posY >> 6;
        int type = TileMap.tiles[TileMap.tileIndexAt(x, y)];
        // off the road the car is slower, on ice (types 12-14) it slides
        if (activeEffects == 0) {
            // The half speed off-road does not apply while a boost runs, so a boost keeps its own
            // top speed.
            Player.maxSpeed = TileMap.offTrack ? baseMaxSpeed >> 1 : baseMaxSpeed;
        }
        Player.friction = type >= 12 && type <= 14 ? baseFriction >> 2 : baseFriction;
        GameState.overlayShown = TileMap.offTrack;

        // damage: a bounce off a wall at speed, a crash into an opponent; one hit ends expert mode
        int damage = 0;
        // A bounce is a sign flip on an axis whose previous speed was over a quarter of the base
        // top speed.
        if (Player.velocityX * lastVelocityX < 0 && Math.abs(lastVelocityX) > baseMaxSpeed >> 2
                || Player.velocityY * lastVelocityY < 0 && Math.abs(lastVelocityY) > baseMaxSpeed >> 2) {
            damage = 10;
        }
        // crashTimer keeps falling between crashes. A crash sets it to 1000, so a second opponent
        // in the same frame does not count.
        crashTimer -= ms;
        for (int i = 0; i < opponents.length; i++) {
            if (crashTimer <= 0 && Math.abs(opponents[i].x - x) < 12 && Math.abs(opponents[i].y - y) < 12) {
                crashTimer = 1000;
                // Crash damage replaces bounce damage rather than adding to it.
                damage = 15;
                Player.velocityX = -Player.velocityX;
                Player.velocityY = -Player.velocityY;
            }
        }
        if (damage > 0) {
            // Expert mode takes 100 per hit. Health never goes below 0.
            GameState.health[player] = Math.max(0, GameState.health[player] - (GameView.playerMode == Records.modeExpert ? 100 : damage));
            GameView.setShake((short) 300, (short) 2);
            // Any hit banks the combo and sets the multiplier back to 1.
            bankCombo();
        }
        // These are stored after the crash reversal, so that reversal is not seen as a wall bounce
        // next frame.
        lastVelocityX = Player.velocityX;
        lastVelocityY = Player.velocityY;

        // on the road at half speed or more: the combo grows a point per 64 ms, and the special meter fills in 8 s
        GameState.meterActive = !TileMap.offTrack && speed >= baseMaxSpeed >> 1 && Player.driveState == 0;
        if (GameState.meterActive) {
            GameState.comboPoints += ms;
            GameState.meter = Math.min(128 << 6, GameState.meter + ms);
            specialReady = GameState.meter >= 128 << 6;
        } else if (TileMap.offTrack) {
            bankCombo();
        }

        // a stage ends in each newly reached region, the last one back at the start: each raises the multiplier
        int reached = -1;
        for (int i = 0; i < TileMap.visitedRegions.length; i++) {
            if (TileMap.visitedRegions[i]) {
                reached++;
            }
        }
        if (reached > GameState.stageIndex[player]) {
            GameState.stageIndex[player] = reached;
            GameState.stageTime[player] = 0;
            // The multiplier is capped at 4.
            GameState.multiplier = Math.min(4, GameState.multiplier + 1);
            GameScreen.topPanel.showText("x" + GameState.multiplier, Engine.centerX, GameScreen.topFrameHeight + 20, 0, 0, (byte) 1, 0, 0, true);
        }
        // The stage time is capped at the stage's duration. The index reaches the stage count only
        // at the win, and after that transitionMode stops updates before this line.
        GameState.stageTime[player] = Math.min(GameState.stageTime[player] + ms, GameState.stageDuration[GameState.stageIndex[player]]);

        // The start counts when the car is within two tiles of it on both axes.
        if (reached == GameState.getStageCount() - 1 && Math.abs(x - Player.startX) < TileMap.tileWidth << 1
                && Math.abs(y - Player.startY) < TileMap.tileHeight << 1) {
            // every region reached and back over the start line: won
            GameState.stageIndex[player] = reached + 1;
            bankCombo();
            GameView.transitionMode = 1;
        } else if (GameState.health[player] <= 0) {
            GameView.gameOverFlag = true;
            GameView.transitionMode = 2;
        } else if (GameState.getFillLevel() >= 128) {
            // the time has run out
            GameView.transitionMode = 2;
        }
    }

    // m:ss.t
    static String formatTime(int ms) {
        int s = ms / 1000;
        // Example: 75250 ms gives "1:15.2"; 61050 ms gives "1:01.0".
        return s / 60 + (s % 60 < 10 ? ":0" : ":") + s % 60 + "." + ms % 1000 / 100;
    }

    // the race's points plus one per 100 ms under the par time
    static int score() {
        // Example: a par of 60000 and a time of 50000 add 100 points.
        return GameState.score + Math.max(0, par() - elapsedTime) / 100;
    }

    // string id of the grade: A within 7/8 of the par time, B within par, C within 5/4, else D
    static int gradeText() {
        int par = par();
        // Example: with a par of 80000, A is up to 70000, B up to 80000, C up to 100000, and
        // anything slower is D.
        return elapsedTime * 8 <= par * 7 ? 161 : elapsedTime <= par ? 162 : elapsedTime * 4 <= par * 5 ? 163 : 164;
    }

    // the boost of the car's special, in 1/64 of the top speed added
    static int specialPower() {
        // Car 0 gives 16 (a quarter of the top speed), car 1 gives 32 (a half).
        return 16 + (Player.car << 4);
    }

    // the special is spent: the meter empties, its boost waits for the move to end, its points show
    static void clearSpecial() {
        GameState.meter = 0;
        queuedEffects++;
        GameState.score += Player.specialPower;
        // bonusPoints is kept in 1/64 points, as bankCombo keeps it.
        GameState.bonusPoints = Player.specialPower << 6;
        GameState.bonusTimer = 1500;
    }

    /**
     * Queued specials are dropped too. Only the top speed is restored; friction and velocity are
     * left as they are.
     */
    static void stopEffects() {
        queuedEffects = 0;
        activeEffects = 0;
        effectTimer = 0;
        effectDuration = 0;
        GameState.boostTimer = 0;
        Player.maxSpeed = baseMaxSpeed;
    }

    private static int par() {
        // Session.init gives every stage the same duration, so stage 0 stands for all of them.
        return GameState.stageDuration[0] * GameState.getStageCount();
    }

    // the combo ends: its points times the multiplier go to the score and show as the bonus figure
    private static void bankCombo() {
        // Under 64 ms of combo nothing is banked, but the multiplier still goes back to 1.
        if (GameState.comboPoints >> 6 > 0) {
            // Example: comboPoints 640 (10 points) at multiplier 3 adds 30 to the score and sets
            // bonusPoints to 1920.
            GameState.bonusPoints = (GameState.comboPoints >> 6) * GameState.multiplier << 6;
            GameState.score += GameState.bonusPoints >> 6;
            GameState.bonusTimer = 1500;
        }
        GameState.comboPoints = 0;
        GameState.multiplier = 1;
    }
}
