// the race: opponents, clock, score, special power and the end of the race
public final class Race {
    static Car[] opponents;
    static boolean clockRunning;
    static int elapsedTime;
    static int bonusTime;
    static int totalScore;
    static boolean specialReady;
    static int queuedEffects;
    static int activeEffects;
    static int effectTimer;
    static int effectDuration;

    static void configureOpponent(int index, byte opponent) {
    }

    static void reset() {
    }

    static void tick(int ms) {
    }

    static void update(int ms) {
    }

    static String formatTime(int ms) {
        return "";
    }

    static int score() {
        return 0;
    }

    static int gradeText() {
        return 0;
    }

    static int specialPower() {
        return 0;
    }

    static void clearSpecial() {
    }

    static void stopEffects() {
    }
}
