/*
 * Checks the Redis-backed cache against a live server, reaching the factory the way a host does.
 * One client for the whole class is bound in JNDI under "test", the connectionName that most
 * configs use. A second, direct sync connection on that client lets the tests read keys and TTLs
 * that the cache wrote. The database is flushed before each test, so every test starts with no
 * keys.
 */
package io.toro.martini.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.typesafe.config.ConfigFactory;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.sync.RedisCommands;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

/**
 * Runs each job against the Redis at REDIS_URI, reaching the plug-in as a host does.
 */
class RedisCacheTest {

    /**
     * Created once for the class and shut down after all tests; the caches reach it through its
     * JNDI binding.
     */
    private static RedisClient client;
    /**
     * A raw connection to the same server, used to check what the cache stored and to flush
     * between tests.
     */
    private static RedisCommands<String, String> redis;

    @BeforeAll
    static void bindClient() throws Exception {
        client = RedisClient.create(System.getenv().getOrDefault("REDIS_URI", "redis://localhost:6379"));
        SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind("java:comp/env/redis/test", client);
        redis = client.connect().sync();
    }

    @AfterAll
    static void shutdown() {
        client.shutdown();
    }

    @BeforeEach
    void emptyDatabase() {
        // Keeps keys and TTLs from one test out of the next; the estimatedSize and keys("*")
        // assertions rely on an empty database.
        redis.flushdb();
    }

    /** Does the host's part: the factory named "redis" from ServiceLoader, a config from HOCON. */
    private static Cache<String, String> create(final String hocon, final Map<String, Object> properties) {
        // Takes the first provider named "redis" and throws NoSuchElementException if none is
        // found. Each call builds a new ServiceLoader, so each cache comes from a newly
        // instantiated factory.
        final CacheFactory factory = ServiceLoader.load(CacheFactory.class).stream().map(ServiceLoader.Provider::get)
                .filter(candidate -> candidate.name().equals("redis")).findFirst().orElseThrow();
        // Every cache is named "test"; the properties map carries host objects such as
        // "classLoader" through CacheConfig.
        return factory.create("test", new CacheConfig(ConfigFactory.parseString(hocon), properties));
    }

    private static Cache<String, String> create(final String hocon) {
        return create(hocon, Map.of());
    }

    @Test
    void hostFindsFactoryByNameAndCreatesWorkingCache() {
        final Cache<String, String> cache = create("connectionName = test");
        cache.put("k", "v");
        assertEquals("v", cache.getIfPresent("k"));
    }

    @Test
    void createLoadsCodecThroughClassLoaderProperty() {
        // Reading through the raw connection shows that, with StringCodec, the value is stored as
        // a plain string.
        final Cache<String, String> cache = create("connectionName = test, codecClassName = io.lettuce.core.codec.StringCodec");
        cache.put("k", "v");
        assertEquals("v", redis.get("k"));

        // A URLClassLoader with no URLs and a null parent sees only bootstrap classes, so the
        // Lettuce codec cannot be loaded through it and a ClassNotFoundException comes back as the
        // cause.
        final ClassLoader withoutLettuce = new URLClassLoader(new URL[0], null);
        final RuntimeException e = assertThrows(RuntimeException.class, () -> create(
                "connectionName = test, codecClassName = io.lettuce.core.codec.StringCodec", Map.of("classLoader", withoutLettuce)));
        assertInstanceOf(ClassNotFoundException.class, e.getCause());
    }

    @Test
    void createRefusesBadSettings() {
        // A config without connectionName and a name with no JNDI entry are both rejected with
        // IllegalArgumentException. So is a class that exists but is not a codec, while a class
        // that does not exist is wrapped with ClassNotFoundException as the cause.
        assertThrows(IllegalArgumentException.class, () -> create(""));
        assertThrows(IllegalArgumentException.class, () -> create("connectionName = unbound"));
        assertThrows(IllegalArgumentException.class, () -> create("connectionName = test, codecClassName = java.lang.String"));
        final RuntimeException e = assertThrows(RuntimeException.class,
                () -> create("connectionName = test, codecClassName = no.such.Codec"));
        assertInstanceOf(ClassNotFoundException.class, e.getCause());
    }

    @Test
    void getIfPresentPushesTtlOnHitOnly() {
        final Cache<String, String> cache = create("connectionName = test, expireAfterAccess = 2 seconds");
        cache.put("k", "v");
        // A pttl of -1 means the key exists with no expiry: put does not apply expireAfterAccess.
        assertEquals(-1, redis.pttl("k"));

        assertEquals("v", cache.getIfPresent("k"));
        final long ttl = redis.pttl("k");
        // The hit restarts the 2 second window, so the remaining milliseconds fall in (1000,
        // 2000].
        assertTrue(ttl > 1000 && ttl <= 2000, "TTL " + ttl);

        assertNull(cache.getIfPresent("missing"));
        // A miss must not create the key, so exists stays 0.
        assertEquals(0, redis.exists("missing"));
    }

    @Test
    void getLoadsOnMissAndWritesBackWithTtl() {
        final Cache<String, String> cache = create("connectionName = test, expireAfterWrite = 2 seconds");
        final AtomicInteger loads = new AtomicInteger();
        final Function<String, String> loader = key -> key + loads.incrementAndGet();

        // The first load raises the counter to 1, so the value is "k" + 1 = "k1". It is written
        // back with the 2 second expireAfterWrite TTL.
        assertEquals("k1", cache.get("k", loader));
        assertEquals("k1", redis.get("k"));
        final long ttl = redis.pttl("k");
        assertTrue(ttl > 1000 && ttl <= 2000, "TTL " + ttl);

        // The second call finds "k" in Redis, so the loader is not called again and the count
        // stays 1.
        assertEquals("k1", cache.get("k", loader));
        assertEquals(1, loads.get());
    }

    @Test
    void putAndPutAllWithoutExpiryLeaveNoTtl() {
        final Cache<String, String> cache = create("connectionName = test");
        cache.put("a", "1");
        cache.putAll(Map.of("b", "2"));
        assertEquals("2", redis.get("b"));
        // Without an expiry setting, neither put nor putAll sets a TTL.
        assertEquals(-1, redis.pttl("a"));
        assertEquals(-1, redis.pttl("b"));
    }

    @Test
    void asyncWritesAreSeenByTheNextRead() {
        final Cache<String, String> cache = create("connectionName = test, asyncWrites = true");
        cache.put("k", "v");
        // With asyncWrites the put is not awaited here, yet this read must already see it; the
        // same holds for the deletion below.
        assertEquals("v", cache.getIfPresent("k"));
        cache.invalidate("k");
        assertNull(cache.getIfPresent("k"));
    }

    @Test
    void getAllPresentReturnsOnlyPresentKeys() {
        final Cache<String, String> cache = create("connectionName = test");
        cache.putAll(Map.of("a", "1", "b", "2"));
        assertEquals(Map.of("a", "1", "b", "2"), cache.getAllPresent(List.of("a", "b", "c")));
        // A null or empty key list yields an empty map rather than an error.
        assertEquals(Map.of(), cache.getAllPresent(null));
        assertEquals(Map.of(), cache.getAllPresent(List.of()));
        // A repeated key appears once in the result.
        assertEquals(Map.of("a", "1"), cache.getAllPresent(List.of("a", "a")));
    }

    @Test
    void invalidateRemovesKeysAndSizeCountsThem() {
        final Cache<String, String> cache = create("connectionName = test");
        cache.putAll(Map.of("a", "1", "b", "2", "c", "3", "d", "4"));
        assertEquals(4, cache.estimatedSize());
        cache.invalidate("a");
        assertEquals(0, redis.exists("a"));
        cache.invalidateAll(List.of("b", "c"));
        // Only the listed keys are deleted, so of the four keys only d remains.
        assertEquals(List.of("d"), redis.keys("*"));
        // An empty key list changes nothing; the no-argument invalidateAll then removes every key,
        // bringing the size to 0.
        cache.invalidateAll(List.of());
        cache.invalidateAll();
        assertEquals(0, cache.estimatedSize());
    }

    @Test
    void statsCountHitsMissesAndLookupTime() {
        final Cache<String, String> cache = create("connectionName = test");
        cache.getIfPresent("k");
        cache.put("k", "v");
        cache.get("k", key -> "loaded");
        final CacheStats stats = cache.stats();
        // The first getIfPresent misses; get then finds the value put before it and counts a hit
        // without calling the loader.
        assertEquals(1, stats.hitCount());
        assertEquals(1, stats.missCount());
        // Nothing is loaded here, yet totalLoadTime is positive, so it includes lookup time.
        assertTrue(stats.totalLoadTime() > 0);
    }

    @Test
    void cleanUpClosesTheConnection() {
        final Cache<String, String> cache = create("connectionName = test");
        cache.cleanUp();
        // Once cleanUp has closed the connection, any operation throws a RuntimeException.
        assertThrows(RuntimeException.class, () -> cache.getIfPresent("k"));
    }
}
