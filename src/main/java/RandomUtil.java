// static random number helpers
public final class RandomUtil
{
    private static MersenneTwister rng;  // random generator instance

    static {
        RandomUtil.rng = new MersenneTwister();
    }

    // returns a random int between min and max (inclusive)
    public static int randomRange(final int min, final int max) {
        if (min == max) {
            return min;
        }
        // Passes the count of values: min 2, max 5 gives 4.
        return min + RandomUtil.rng.nextInt(max + 1 - min);
    }
}
