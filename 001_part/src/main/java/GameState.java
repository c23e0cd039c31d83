// the race's scores and gauges that the HUD draws
public final class GameState {
    static int bonusPoints;
    static int bonusTimer;
    static int boostTimer;
    static int comboPoints;
    static int gaugeValue;
    static int gaugeMax;
    static boolean meterActive;
    static boolean overlayShown;
    static int[] stageDuration;
    static int[] stageIndex;
    static int[] stageTime;

    static int getActivePlayer() {
        return Match.currentPlayer;
    }

    static int getFillLevel() {
        return 0;
    }

    static int getHealth(int player) {
        return 0;
    }

    static int getMeterLevel() {
        return 0;
    }

    static int getMultiplier() {
        return 0;
    }

    static int getScore() {
        return 0;
    }

    static int getStageCount() {
        return stageDuration.length;
    }

    static String getStatusText(int player) {
        return "";
    }
}
