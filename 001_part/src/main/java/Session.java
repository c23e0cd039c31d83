// the race's per-session state: GameState and Match
public final class Session {
    static void start() {
    }

    static void end() {
    }

    static void init() {
    }
}
