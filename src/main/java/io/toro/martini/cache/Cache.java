/*
 * Declares the operations of a cache that a CacheFactory creates: single and bulk lookups, loading
 * a value on a miss, writes, invalidation, a size estimate, statistics and cleanup.
 */
package io.toro.martini.cache;

import java.util.Map;
import java.util.function.Function;

/**
 * A cache that a host creates through a {@link CacheFactory}.
 */
public interface Cache<K, V> {

    V getIfPresent(Object key);

    V get(K key, Function<? super K, ? extends V> mappingFunction);

    Map<K, V> getAllPresent(Iterable<?> keys);

    void put(K key, V value);

    void putAll(Map<? extends K, ? extends V> map);

    void invalidate(Object key);

    void invalidateAll(Iterable<?> keys);

    void invalidateAll();

    long estimatedSize();

    CacheStats stats();

    void cleanUp();
}
