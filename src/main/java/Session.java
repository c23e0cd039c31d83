// the race's per-session state: GameState and Match
public final class Session {
    // a new session (before the level loads): one player
    static void start() {
        Match.currentPlayer = 0;
        // The arrays hold one player; Match.currentPlayer 0 indexes them.
        GameState.stageIndex = new int[1];
        GameState.stageTime = new int[1];
        GameState.health = new int[1];
    }

    // the level is loaded and waits for the player: the clock stands
    static void end() {
        Race.clockRunning = false;
    }

    // each race: one stage per region of the map (reach each region, then back to the start),
    // par time per stage half the map's width plus height at top speed
    static void init() {
        int stages = TileMap.visitedRegions.length;
        GameState.stageDuration = new int[stages];
        for (int i = 0; i < stages; i++) {
            // + binds tighter than <<. Example: a 640 by 480 map with tileWidth 16 gives (1120 <<
            // 15) / 3680 = 9972 ms. This stays within int while width plus height is under 65536.
            GameState.stageDuration[i] = (TileMap.pixelWidth + TileMap.pixelHeight << 15) / (230 * TileMap.tileWidth);
        }
        GameState.stageIndex[Match.currentPlayer] = 0;
        GameState.stageTime[Match.currentPlayer] = 0;
        GameState.health[Match.currentPlayer] = 100;
        GameState.score = 0;
        GameState.meter = 0;
        GameState.multiplier = 1;
        GameState.bonusPoints = 0;
        GameState.bonusTimer = 0;
        GameState.boostTimer = 0;
        GameState.comboPoints = 0;
        GameState.gaugeValue = 0;
        GameState.gaugeMax = 0;
        GameState.meterActive = false;
        GameState.overlayShown = false;
    }
}
