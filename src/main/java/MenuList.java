// the items of the pause menu and the one selected
public final class MenuList {
    short selected;

    /**
     * Stores the item as given; no range check is made here.
     */
    final void select(short item) {
        selected = item;
    }
}
