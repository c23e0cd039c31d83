// a task the game loop runs each frame and pauses or stops with the program
public interface PendingTask {
    /**
     * Called once per frame by the game loop.
     */
    void run();

    void pause();

    void stop();
}
