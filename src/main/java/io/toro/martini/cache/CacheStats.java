package io.toro.martini.cache;

/**
 * Statistics of one cache. Times are nanoseconds; a count that is not tracked may be -1.
 */
public record CacheStats(long hitCount, long missCount, long loadSuccessCount, long loadFailureCount,
                         long totalLoadTime, long evictionCount) {
}
