// the view's centre on the map; it follows the car within its bounds
public final class Camera {
    static int x;
    static int y;
    static int minX;
    static int minY;
    static int maxX;
    static int maxY;
    static int step;
    static int maxStep;
    static boolean following;

    static void centerOn(short targetX, short targetY) {
    }

    static int toScreenX(int mapX) {
        return mapX - x + GameView.viewX;
    }

    static int toScreenY(int mapY) {
        return mapY - y + GameView.viewY;
    }
}
