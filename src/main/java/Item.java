// a pick-up lying on a map cell
public final class Item
{
    public int kind;     // item kind (5-8 weapons, 9 shield, 10-11 collectables)
    public int x;        // cell x
    public int y;        // cell y
    public int frame;    // animation frame

    /**
     * frame starts at 0; Level.load randomises it after construction so items do not animate in
     * step.
     */
    public Item(final int kind, final int x, final int y) {
        this.kind = kind;
        this.x = x;
        this.y = y;
    }
}
