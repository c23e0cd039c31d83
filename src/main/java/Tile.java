// one map cell: type (0=floor 1=wall 2=object) and image variant
public final class Tile
{
    /**
     * Both fields start at 0, a floor cell with the first variant, until set.
     */
    public int type;
    public int variant;
}
