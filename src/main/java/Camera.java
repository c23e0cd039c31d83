// the view's centre on the map; it follows the car within its bounds
public final class Camera {
    static int x;
    static int y;
    static int minX;
    static int minY;
    static int maxX;
    static int maxY;
    // the view looks ahead of the car by half its travel over step ms (at most maxStep)
    static int step;
    static int maxStep;
    static boolean following;

    static void centerOn(short targetX, short targetY) {
        // While not following, the camera keeps its last position.
        if (following) {
            // velocities are in 1/65536 pixel per ms
            x = Math.max(minX, Math.min(maxX, targetX + (Player.velocityX * step >> 17)));
            y = Math.max(minY, Math.min(maxY, targetY + (Player.velocityY * step >> 17)));
        }
    }

    static int toScreenX(int mapX) {
        return mapX - x + GameView.viewX;
    }

    static int toScreenY(int mapY) {
        return mapY - y + GameView.viewY;
    }
}
