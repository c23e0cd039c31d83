/**
 * Generates pseudo-random ints from a 624-word Mersenne Twister state. The constructor fills the
 * state; next regenerates all 624 words whenever they are used up and tempers one word per call;
 * nextInt maps 31 of those bits into 0..n-1 without modulo bias.
 */
public final class MersenneTwister {
    private int[] mt;
    private int mti;
    private int[] mag01;

    public MersenneTwister() {
        this.seed(4357);
    }

    private void seed(long z) {
        this.mt = new int[624];
        this.mt[0] = 4357;
        this.mti = 1;
        while (mti < 624) {
            // Each word is the previous one times 69069; int overflow keeps the low 32 bits.
            this.mt[this.mti] = 69069 * this.mt[this.mti - 1];
            this.mti++;
        }

        this.mag01 = new int[2];
        this.mag01[0] = 0x0;
        this.mag01[1] = 0x9908b0df;
    }

    public final int nextInt(int n) {
        if (n <= 0)
            throw new IllegalArgumentException("n must be positive");

        // For a power of two, multiplying by n and shifting right by 31 keeps the top bits of the
        // 31-bit sample: n = 8 yields its top 3 bits.
        if ((n & -n) == n) // i.e., n is a power of 2
            return (int) ((n * (long) next(31)) >> 31);
        int bits, val;
        do {
            bits = next(31);
            val = bits % n;
        } while (bits - val + (n - 1) < 0);
        return val;
    }

    private int next(int bits) {
        int y;
        // When the whole state is used, it is regenerated in place: the first 227 (624 - 397)
        // words read ahead, the rest wrap back, and the last word pairs with word 0.
        if (this.mti >= 624) {
            int kk;
            for (kk = 0; kk < 227; kk++) {
                y = (this.mt[kk] & 0x80000000) | (this.mt[kk + 1] & 0x7fffffff);
                this.mt[kk] = this.mt[kk + 397] ^ (y >>> 1) ^ this.mag01[y & 0x1];
            }
            for (; kk < 623; kk++) {
                y = (this.mt[kk] & 0x80000000) | (this.mt[kk + 1] & 0x7fffffff);
                this.mt[kk] = this.mt[kk - 227] ^ (y >>> 1) ^ this.mag01[y & 0x1];
            }
            y = (this.mt[623] & 0x80000000) | (this.mt[0] & 0x7fffffff);
            this.mt[623] = this.mt[396] ^ (y >>> 1) ^ this.mag01[y & 0x1];
            this.mti = 0;
        }

        y = this.mt[this.mti++];
        y ^= y >>> 11;                          // TEMPERING_SHIFT_U(y)
        y ^= (y << 7) & 0x9d2c5680;             // TEMPERING_SHIFT_S(y)
        y ^= (y << 15) & 0xefc60000;            // TEMPERING_SHIFT_T(y)
        y ^= (y >>> 18);                        // TEMPERING_SHIFT_L(y)

        // With bits = 31 this returns the top 31 bits, which are never negative.
        return (y >>> (32 - bits));
    }
}
