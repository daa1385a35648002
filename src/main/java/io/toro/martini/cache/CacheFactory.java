package io.toro.martini.cache;

/**
 * Creates caches of one kind. A host finds a factory through java.util.ServiceLoader and picks it
 * by its name.
 */
public interface CacheFactory {

    String name();

    <K, V> Cache<K, V> create(String name, CacheConfig config);
}
