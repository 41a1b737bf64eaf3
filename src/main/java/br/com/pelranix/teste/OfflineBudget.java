/*
 * Splits an offline time budget into remaining and a reserve slice of at most 10 seconds. Elapsed
 * time drains the reserve first and remaining second; an empty reserve is refilled from remaining
 * and checkpointed.
 */
package br.com.pelranix.teste;

public final class OfflineBudget {
    private static final long RESERVE = 10_000L;

    public interface Checkpoint {
        void save(long remaining, long reserve);
    }

    /**
     * Example: remaining 50,000, reserve 3,000 and delta 5,000. The reserve covers 3,000, so
     * remaining drops to 48,000. The reserve is then refilled to 10,000, leaving 38,000, and save
     * is called with both values.
     */
    public static long[] consume(long remaining, long reserve, long deltaMs, Checkpoint checkpoint) {
        long usedReserve = Math.min(reserve, Math.max(0L, deltaMs));
        reserve -= usedReserve;
        remaining = Math.max(0L, remaining - Math.max(0L, deltaMs - usedReserve));
        // Once remaining is also 0, the refill is 0, so every later call checkpoints again with
        // both values at zero.
        if (reserve == 0L) {
            long nextReserve = Math.min(RESERVE, remaining);
            remaining -= nextReserve;
            reserve = nextReserve;
            checkpoint.save(remaining, reserve);
        }
        return new long[] { remaining, reserve };
    }
}
