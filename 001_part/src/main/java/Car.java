// an opponent's car
public final class Car {
    final void update() {
    }
}
