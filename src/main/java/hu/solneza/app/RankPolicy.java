package hu.solneza.app;

/** Ranks from 140 through 190 are not allowed. */
public final class RankPolicy {
    private RankPolicy() {
    }

    public static boolean allowed(int rank) {
        // Both bounds are rejected: 140 and 190 are not allowed.
        return rank < 140 || rank > 190;
    }
}
