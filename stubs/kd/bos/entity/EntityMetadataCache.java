/*
 * Stand-in for the host business platform: entity types built from the project's schema resource
 * entity-metadata.properties, plus the lines below for the host's own entities that need more than text.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

    private static final Properties SCHEMA = new Properties();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    static {
        SCHEMA.setProperty("bd_accountbooks.org", "ref:bos_org");
        SCHEMA.setProperty("bd_accountbooks.basecurrency", "ref:bd_currency");
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/entity-metadata.properties")) {
            SCHEMA.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, name -> new MainEntityType(name, SCHEMA));
    }
}
