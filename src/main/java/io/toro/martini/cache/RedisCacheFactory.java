/*
 * Builds Redis-backed caches from a cache configuration. Settings are first read into Config and a
 * connection name is required. A RedisClient bound in JNDI under that name is then looked up. Each
 * create call opens a new connection, using a codec loaded by class name if one is configured. The
 * connection is wrapped in a RedisCache along with the expiry and write settings.
 */
package io.toro.martini.cache;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.codec.RedisCodec;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jndi.JndiTemplate;

public final class RedisCacheFactory implements CacheFactory {

    private static final Logger logger = LoggerFactory.getLogger(RedisCacheFactory.class);
    /**
     * Durations are converted to milliseconds, matching the PEXPIRE and PX commands that
     * RedisCache uses.
     */
    private static final TimeUnit DEFAULT_TIME_UNIT = TimeUnit.MILLISECONDS;
    private final JndiTemplate jndi = new JndiTemplate();
    private static final String JNDI_PREFIX = "java:comp/env/redis/";

    @Override
    public String name() {
        return "redis";
    }

    @Override
    public <K, V> RedisCache<K, V> create(final String name, final CacheConfig config) {
        final Config conf = new Config(config);

        // Checked before the JNDI lookup, so a missing name fails without touching the naming
        // context.
        if (conf.connectionName == null) {
            throw new IllegalArgumentException("A connection name is required for a Redis cache. Please add a property " +
                    "called 'connectionName' to the cache config which refers to a Redis Database connection");
        }

        logger.debug("Attempting to create Redis cache with: " + conf.toString());


        final RedisClient redisClient;

        try {
            // For example, connectionName "sessions" gives the lookup
            // "java:comp/env/redis/sessions". Any lookup failure, including a bound object of the
            // wrong type, is reported as IllegalArgumentException.
            redisClient = jndi.lookup(JNDI_PREFIX + conf.connectionName, RedisClient.class);
        } catch (Exception e) {
            throw new IllegalArgumentException("No Redis connection with name '" + conf.connectionName +" exists");
        }

        logger.debug("Attempting to create Redis cache with: " + conf.toString() + " successful");



        // A blank or whitespace-only codec name counts as absent, and Lettuce's default codec is
        // used.
        if (conf.codecClassName != null && !conf.codecClassName.trim().isEmpty()) {
            try {

                // Loaded through the classLoader config property if one is set, otherwise through
                // Config's own loader.
                final Class<RedisCodec<K, V>> codec = (Class<RedisCodec<K, V>>) conf.classLoader.loadClass(conf.codecClassName);

                // This IllegalArgumentException isn't matched by the catch below, so it reaches
                // the caller unwrapped.
                if (!RedisCodec.class.isAssignableFrom(codec)) {
                    throw new IllegalArgumentException("Codec class name '" + conf.codecClassName + "' doesn't implement " + RedisCodec.class.getName());
                }

                // newInstance needs an accessible no-argument constructor. Its failures are
                // wrapped in RuntimeException below.
                final StatefulRedisConnection<K, V> connection = redisClient.connect(codec.newInstance());
                return new RedisCache<>(connection, conf.expireAfterAccess, conf.expireAfterWrite, conf.asyncWrites);

            } catch (InstantiationException | ClassNotFoundException | IllegalAccessException e) {
                throw new RuntimeException("Could not initialise Redis connection with configured codec class '" + conf.codecClassName + "'", e);
            }
        } else {

            final StatefulRedisConnection connection = redisClient.connect();
            return new RedisCache<>(connection, conf.expireAfterAccess, conf.expireAfterWrite, conf.asyncWrites);
        }


    }

    /**
     * Holds the settings read from CacheConfig. Optional keys that are absent become null, zero or
     * false.
     */
    static final class Config {
        private final String connectionName;
        private final String codecClassName;
        private final Long expireAfterAccess;
        private final Long expireAfterWrite;
        private final boolean asyncWrites;
        private final ClassLoader classLoader;

        Config(final CacheConfig config) {
            ClassLoader loader = config.<ClassLoader>getProperty("classLoader");
            if (loader == null) {
                loader = getClass().getClassLoader();
            }

            classLoader = loader;

            this.connectionName = config.hasPathOrNull("connectionName") ? config.getString("connectionName") : null;
            this.codecClassName = config.hasPathOrNull("codecClassName") ? config.getString("codecClassName") : null;
            // A configured duration is converted to milliseconds, so five minutes becomes 300000.
            // A missing key gives 0, which turns expiry off.
            this.expireAfterAccess = config.hasPathOrNull("expireAfterAccess") ? config.getDuration("expireAfterAccess", DEFAULT_TIME_UNIT) : 0L;
            this.expireAfterWrite = config.hasPathOrNull("expireAfterWrite") ? config.getDuration("expireAfterWrite", DEFAULT_TIME_UNIT) : 0L;
            // A missing key gives false, and the short-circuit means getBoolean isn't called.
            this.asyncWrites = config.hasPathOrNull("asyncWrites") && config.getBoolean("asyncWrites");
        }

        @Override
        public String toString() {
            // Used in the debug log lines written while creating a cache.
            return "Config{" +
                    "connectionName='" + connectionName +
                    ", codecClassName='" + codecClassName + '\'' +
                    ", expireAfterAccess=" + expireAfterAccess +
                    ", expireAfterWrite=" + expireAfterWrite +
                    ", asyncWrites=" + asyncWrites +
                    '}';
        }
    }


}
