// the race's scores and gauges that the HUD draws
public final class GameState {
    // points of the last banked combo or special (x64), shown while bonusTimer runs
    static int bonusPoints;
    static int bonusTimer;
    // ms left of the special's boost
    static int boostTimer;
    // points of the combo in progress (x64)
    static int comboPoints;
    // the speed gauge
    static int gaugeValue;
    static int gaugeMax;
    // the special meter is filling (on the road at speed)
    static boolean meterActive;
    // the car is off the road
    static boolean overlayShown;
    // per stage: par time in ms; per player: stage reached and ms spent in it
    static int[] stageDuration;
    static int[] stageIndex;
    static int[] stageTime;
    // race state that Race changes: per player health 0-100, points, special meter (x64, full at 128), combo multiplier
    static int[] health;
    static int score;
    static int meter;
    static int multiplier;

    static int getActivePlayer() {
        return Match.currentPlayer;
    }

    // the time used, 128 when it has run out
    static int getFillLevel() {
        // Uses long so the ×128 cannot overflow int. 45000 ms used of 90000 gives 64, and the
        // result never exceeds 128.
        return (int) Math.min(128, (long) Race.elapsedTime * 128 / timeLimit());
    }

    static int getHealth(int player) {
        return health[player];
    }

    static int getMeterLevel() {
        // The meter is full at 8192, which is 128 × 64.
        return meter >> 6;
    }

    static int getMultiplier() {
        return multiplier;
    }

    static int getScore() {
        return score;
    }

    static int getStageCount() {
        return stageDuration.length;
    }

    // the time left in the race modes, the time driven in the other
    static String getStatusText(int player) {
        // Clamped so an overrun shows zero, not a negative time.
        return Race.formatTime(GameView.isTwoPlayer() ? Math.max(0, timeLimit() - Race.elapsedTime) : Race.elapsedTime);
    }

    // the sum of the stages' par times: half as much again in the other mode, 3/4 of it in the hard modes;
    // the race modes add the checkpoints' bonus time
    private static int timeLimit() {
        int par = 0;
        for (int i = 0; i < stageDuration.length; i++) {
            par += stageDuration[i];
        }
        // For par 100000 ms: mode 0 gives 150000, the normal mode 100000, and the others 75000,
        // before the bonus time. The minimum of 1 keeps getFillLevel from dividing by zero.
        return Math.max(1, par * (GameView.playerMode == 0 ? 6 : GameView.playerMode == Records.modeNormal ? 4 : 3) / 4 + Race.bonusTime);
    }
}
