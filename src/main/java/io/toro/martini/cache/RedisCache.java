/*
 * Backs a key-value cache with one Redis connection. Reads use synchronous GET and MGET calls,
 * because their values must be returned. Writes, deletes and access-expiry refreshes run
 * synchronously or asynchronously depending on asyncWrites. A zero expiry setting turns that kind
 * of expiry off. get() reads through getIfPresent and, on a miss, stores the mapping function's
 * result with put. Hit and miss counters are shared across callers and reported by stats().
 */
package io.toro.martini.cache;

import com.google.common.collect.Iterables;

import io.lettuce.core.KeyValue;
import io.lettuce.core.SetArgs;
import io.lettuce.core.Value;
import io.lettuce.core.api.StatefulRedisConnection;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

final class RedisCache<K, V> implements Cache<K, V> {

    private final StatefulRedisConnection connection;
    private final long expireAfterAccess;
    private final long expireAfterWrite;
    private final boolean asyncWrites;
    /**
     * AtomicLong lets concurrent callers update the counters without locking.
     */
    private final AtomicLong hitCount = new AtomicLong();
    private final AtomicLong missCount = new AtomicLong();
    /**
     * Sums the nanoseconds spent in the Redis lookup inside get(). Time spent in the mapping
     * function is not included.
     */
    private final AtomicLong totalLoadTime = new AtomicLong();

    public RedisCache(final StatefulRedisConnection connection, final long expireAfterAccess,
                             final long expireAfterWrite, final boolean asyncWrites) {
        this.connection = connection;
        this.expireAfterAccess = expireAfterAccess;
        this.expireAfterWrite = expireAfterWrite;
        this.asyncWrites = asyncWrites;
    }


    @Override
    public V getIfPresent(Object key) {

        // A null result means the key is absent or has already expired.
        final V value = (V) connection.sync().get(key);
        if (value != null) {
            // Each hit re-arms the TTL, so expiry slides with reads. For example, 60000 keeps a
            // key alive for 60 s after its latest read. With zero, the TTL set by put is left
            // alone.
            if (expireAfterAccess != 0) {
                // expiry is configured in milliseconds
                if (asyncWrites) {
                    // Returns without waiting for Redis to reply.
                    connection.async().pexpire(key, expireAfterAccess);
                } else {
                    connection.sync().pexpire(key, expireAfterAccess);
                }

            }
            hitCount.incrementAndGet();
        } else {
            missCount.incrementAndGet();
        }
        return value;
    }

    @Override
    public V get(K key, Function<? super K, ? extends V> mappingFunction) {

        long start = System.nanoTime();

        // Also counts the hit or miss and refreshes the access expiry.
        V value = getIfPresent(key);

        totalLoadTime.addAndGet(System.nanoTime() - start);

        if (value == null) {
            // Nothing here stops two concurrent misses on the same key from both running the
            // function and both writing.
            value = mappingFunction.apply(key);
            put(key, value);
        }

        return value;
    }

    @Override
    public Map<K, V> getAllPresent(Iterable<?> keys) {
        // A null or empty key list gives an empty map without contacting Redis.
        if (keys != null && !Iterables.isEmpty(keys)) {
            // Values come back in request order, with an empty KeyValue for each missing key. This
            // path neither updates the hit and miss counters nor refreshes access expiry.
            List<KeyValue<K, V>> values = connection.sync().mget(Iterables.toArray(keys, Object.class));

            // A key that is asked for twice comes back twice from MGET; it is kept once.
            return values.stream().filter(Value::hasValue)
                    .collect(Collectors.toMap(KeyValue::getKey, Value::getValue, (first, second) -> first));
        }
        return Collections.emptyMap();
    }

    @Override
    public void put(K key, V value) {
        // SET with PX stores the value and its TTL in one command. A plain SET also clears any TTL
        // the key already had.
        if (asyncWrites) {
            if (expireAfterWrite != 0) {
                connection.async().set(key, value, SetArgs.Builder.px(expireAfterWrite));
            } else {
                connection.async().set(key, value);
            }
        } else {
            if (expireAfterWrite != 0) {
                connection.sync().set(key, value, SetArgs.Builder.px(expireAfterWrite));
            } else {
                connection.sync().set(key, value);
            }
        }
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        // Writes each entry with its own SET, so the map is not stored atomically as a whole.
        map.forEach((k, v) -> put(k, v));
    }

    @Override
    public void invalidate(Object key) {
        if (asyncWrites) {
            // Deleting a key that doesn't exist has no effect.
            connection.async().del(key);

        } else {
            connection.sync().del(key);
        }

    }

    @Override
    public void invalidateAll(Iterable<?> keys) {
        // DEL needs at least one key, so an empty key list deletes nothing.
        if (Iterables.isEmpty(keys)) {
            return;
        }
        if (asyncWrites) {
            connection.async().del(Iterables.toArray(keys, Object.class));

        } else {
            connection.sync().del(Iterables.toArray(keys, Object.class));
        }
    }

    @Override
    public void invalidateAll() {
        if (asyncWrites) {
            // FLUSHDB removes every key in the connection's selected database, including keys this
            // cache never wrote.
            connection.async().flushdb();

        } else {
            connection.sync().flushdb();
        }
    }

    @Override
    public long estimatedSize() {
        // DBSIZE counts every key in the database, not just this cache's entries.
        return connection.sync().dbsize();
    }

    @Override
    public CacheStats stats() {
        // Only the hit count, miss count and accumulated lookup time come from counters; the other
        // arguments are constants.
        return new CacheStats(hitCount.get(), missCount.get(), 0, 0, totalLoadTime.get(), -1);
    }

    @Override
    public void cleanUp() {
        // After the connection closes, every other method on this cache stops working.
        connection.close();
    }




}
