// the map's background, scrolled with the camera
public final class Background {
    final void scrollTo(short x, short y) {
    }
}
