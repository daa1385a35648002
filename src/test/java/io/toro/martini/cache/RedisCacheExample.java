/*
 * Runs the Redis cache outside a host. It binds a RedisClient in an in-memory JNDI context and
 * finds the factory named "redis" through ServiceLoader. It then creates a cache whose
 * connectionName, main, matches the end of the bound name, calls each read and write operation
 * once, and finally releases the cache and then the client.
 */
package io.toro.martini.cache;

import com.typesafe.config.ConfigFactory;

import io.lettuce.core.RedisClient;

import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.springframework.mock.jndi.SimpleNamingContextBuilder;

/**
 * Stands in for the host: binds a RedisClient in JNDI, hands the factory named "redis" a config,
 * and uses the cache it creates.
 */
public final class RedisCacheExample {

    public static void main(final String[] args) throws Exception {
        final String uri = System.getenv().getOrDefault("REDIS_URI", "redis://localhost:6379");
        final RedisClient client = RedisClient.create(uri);
        // The last part of this name, "main", is the connectionName that the config below gives.
        SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind("java:comp/env/redis/main", client);

        final CacheConfig config = new CacheConfig(
                ConfigFactory.parseString("connectionName = main\nexpireAfterWrite = 1 minute"), Map.of());
        CacheFactory factory = null;
        // The loop does not stop at the first match, so the last provider named "redis" is the one
        // used.
        for (final CacheFactory candidate : ServiceLoader.load(CacheFactory.class)) {
            if (candidate.name().equals("redis")) {
                factory = candidate;
            }
        }
        final Cache<String, String> cache = factory.create("example", config);

        cache.put("example:a", "apple");
        cache.putAll(Map.of("example:b", "banana"));
        System.out.println("example:a = " + cache.getIfPresent("example:a"));
        System.out.println("example:b = " + cache.getIfPresent("example:b"));
        // The mapping function runs only when "example:c" is absent, so on a fresh database this
        // prints cherry.
        System.out.println("example:c = " + cache.get("example:c", key -> "cherry"));
        // "example:d" is never written, so it is left out of the printed map.
        System.out.println("present: " + cache.getAllPresent(List.of("example:a", "example:b", "example:c", "example:d")));
        System.out.println("size: " + cache.estimatedSize());
        System.out.println("stats: " + cache.stats());

        // The cache is released before the client it was created around is shut down.
        cache.cleanUp();
        client.shutdown();
    }
}
