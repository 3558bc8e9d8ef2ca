/*
 * Checks the typed getters of ConfigManager against the test configuration values named in the
 * class comment, both with and without defaults, and checks that a missing key without a default
 * is refused for each type.
 */
package com.fenvaza.mps.batch.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * 配置管理器的类型转换测试（测试配置：db.pool.maxActive=10，log.maxHistory=30）
 */
class ConfigManagerTest {

    @Test
    void typedValuesAreReadWithAndWithoutDefaults() {
        assertEquals(10, ConfigManager.getInt("db.pool.maxActive"));
        // An existing key ignores the default.
        assertEquals(10, ConfigManager.getInt("db.pool.maxActive", 5));
        assertEquals(5, ConfigManager.getInt("no.such.key", 5));
        assertEquals(30L, ConfigManager.getLong("log.maxHistory"));
        assertEquals(7L, ConfigManager.getLong("no.such.key", 7L));
        // An existing key whose value is not true reads as false rather than failing.
        assertFalse(ConfigManager.getBoolean("db.type"));
        assertTrue(ConfigManager.getBoolean("no.such.key", true));
    }

    @Test
    void missingKeyWithoutDefaultIsRefused() {
        // Each typed getter throws when the key is missing and no default is given.
        assertThrows(RuntimeException.class, () -> ConfigManager.getInt("no.such.key"));
        assertThrows(RuntimeException.class, () -> ConfigManager.getLong("no.such.key"));
        assertThrows(RuntimeException.class, () -> ConfigManager.getBoolean("no.such.key"));
    }
}
