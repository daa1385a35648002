package io.toro.martini.cache;

import com.typesafe.config.Config;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * One cache's settings, read from a Typesafe config, plus objects that the host hands in as
 * properties, such as the "classLoader".
 */
public final class CacheConfig {

    private final Config config;
    private final Map<String, Object> properties;

    public CacheConfig(final Config config, final Map<String, Object> properties) {
        this.config = config;
        this.properties = properties;
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(final String name) {
        return (T) properties.get(name);
    }

    public boolean hasPathOrNull(final String path) {
        return config.hasPathOrNull(path);
    }

    public String getString(final String path) {
        return config.getString(path);
    }

    public long getDuration(final String path, final TimeUnit unit) {
        return config.getDuration(path, unit);
    }

    public boolean getBoolean(final String path) {
        return config.getBoolean(path);
    }
}
