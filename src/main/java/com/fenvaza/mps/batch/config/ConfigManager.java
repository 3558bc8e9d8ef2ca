/*
 * Loads application.properties once, when the class is first used, from the first of four
 * locations that loads without error, and serves typed lookups from that one shared Properties
 * object. If no location loads and no entry was read, class initialization fails with a
 * RuntimeException. String lookups pass each value to ConfigEncryptUtil for decryption and print
 * it to standard output, masking encrypted values and keys that contain password or pwd. Numeric
 * and boolean lookups parse the raw text without decryption, and either throw or return the
 * caller's default when the key is absent.
 */
package com.fenvaza.mps.batch.config;

import com.fenvaza.mps.batch.util.ConfigEncryptUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * 配置管理器
 * 使用Properties文件统一管理批处理系统的所有配置项
 */
public class ConfigManager {

    private static final String CONFIG_FILE = "application.properties";

    /**
     * Filled by the static initializer and read by every getter; nothing replaces it afterwards,
     * so a changed file is not seen until the JVM restarts.
     */
    private static Properties properties;

    static {
        // Runs on first use of the class; an exception thrown from loadConfig surfaces as
        // ExceptionInInitializerError, and the class cannot be used after that.
        loadConfig();
    }

    /**
     * 加载配置文件
     * 支持多种位置的配置文件加载，优先级：类路径conf/ > 文件系统conf/ > 系统属性指定路径 > 用户工作目录
     * 任一位置加载成功即返回
     */
    private static void loadConfig() {
        // All four attempts share this one Properties object and it is not cleared between them,
        // so entries read before an IOException stay, and a later file adds to them or overwrites
        // them.
        properties = new Properties();
        boolean loaded = false;

        // 1. 优先从类路径conf/目录加载
        try (InputStream is = ConfigManager.class.getClassLoader()
                .getResourceAsStream("conf/" + CONFIG_FILE)) {
            if (is != null) {
                properties.load(is);
                System.out.println("[ConfigManager] 从类路径conf/目录加载配置文件成功");
                loaded = true;
                // Returning here skips the remaining sources and also the final count message at
                // the end of the method.
                return;
            }
        } catch (IOException e) {
            System.out.println("[ConfigManager] 从类路径conf/目录加载配置文件失败: " + e.getMessage());
        }

        // 2. 从文件系统conf/目录加载
        try {
            // A relative path, resolved against the process working directory.
            Path configPath = Paths.get("conf", CONFIG_FILE);
            if (Files.exists(configPath)) {
                try (InputStream is = Files.newInputStream(configPath)) {
                    properties.load(is);
                    System.out.println("[ConfigManager] 从文件系统conf/目录加载配置文件成功: " + configPath.toAbsolutePath());
                    loaded = true;
                }
                return;
            }
        } catch (IOException e) {
            System.out.println("[ConfigManager] 从文件系统conf/目录加载配置文件失败: " + e.getMessage());
        }

        // 3. 从系统属性指定路径加载
        String configPath = System.getProperty("config.file");
        // Tried only when -Dconfig.file is set; a path that is set but does not exist falls
        // through silently to the next source.
        if (configPath != null) {
            try {
                Path path = Paths.get(configPath);
                if (Files.exists(path)) {
                    try (InputStream is = Files.newInputStream(path)) {
                        properties.load(is);
                        System.out.println("[ConfigManager] 从系统属性指定路径加载配置文件成功: " + path.toAbsolutePath());
                        loaded = true;
                    }
                    return;
                }
            } catch (IOException e) {
                System.out.println("[ConfigManager] 从系统属性指定路径加载配置文件失败: " + e.getMessage());
            }
        }

        // 4. 从用户工作目录加载
        try {
            String userDir = System.getProperty("user.dir");
            Path userDirConfigPath = Paths.get(userDir, "conf", CONFIG_FILE);
            if (Files.exists(userDirConfigPath)) {
                try (InputStream is = Files.newInputStream(userDirConfigPath)) {
                    properties.load(is);
                    System.out.println("[ConfigManager] 从用户工作目录加载配置文件成功: " + userDirConfigPath.toAbsolutePath());
                    loaded = true;
                }
                return;
            }
        } catch (IOException e) {
            System.out.println("[ConfigManager] 从用户工作目录加载配置文件失败: " + e.getMessage());
        }

        // 如果都加载失败，输出诊断信息，没有任何配置项时抛出异常
        if (!loaded) {
            System.out.println("[ConfigManager] 当前工作目录: " + System.getProperty("user.dir"));
            System.out.println("[ConfigManager] 类路径: " + System.getProperty("java.class.path"));
            System.out.println("[ConfigManager] 已加载的配置项数量: " + properties.size());
            System.out.println("[ConfigManager] 配置项列表:");
            for (Object key : properties.keySet()) {
                String keyStr = (String) key;
                String value = properties.getProperty(keyStr);
                // 隐藏密码等敏感信息
                if (keyStr.toLowerCase().contains("password") || keyStr.toLowerCase().contains("pwd")) {
                    value = "***";
                }
                System.out.println("  " + key + " = " + value);
            }
            // Throws only when nothing at all was read; for example, a classpath file that failed
            // after 3 entries leaves size 3, so startup continues with those 3.
            if (properties.size() == 0) {
                throw new RuntimeException("无法从任何位置加载配置文件: " + CONFIG_FILE + "。请确保配置文件存在于conf/目录下。");
            }
        }

        System.out.println("[ConfigManager] 配置加载完成，共" + properties.size() + "个配置项");
    }

    /**
     * 获取字符串配置项（自动解密加密的值）
     *
     * @param key 配置项key
     * @return 配置项值
     */
    public static String getString(String key) {
        String value = properties.getProperty(key);
        // The encryption check runs on the stored text before decryption, so an encrypted value is
        // logged as *** and its decrypted form is not printed.
        boolean encrypted = ConfigEncryptUtil.isEncrypted(value);
        // 自动解密加密的配置值
        value = ConfigEncryptUtil.decryptIfNeeded(value);
        System.out.println("[ConfigManager] getString: " + key + " = "
                + (encrypted || key.toLowerCase().contains("password") || key.toLowerCase().contains("pwd") ? "***" : value));
        return value;
    }

    /**
     * 获取字符串配置项（带默认值）
     *
     * @param key 配置项key
     * @param defaultValue 默认值
     * @return 配置项值
     */
    public static String getString(String key, String defaultValue) {
        // The default is returned through the same encryption check and decryptIfNeeded call as a
        // stored value.
        String value = properties.getProperty(key, defaultValue);
        boolean encrypted = ConfigEncryptUtil.isEncrypted(value);
        // 自动解密加密的配置值
        value = ConfigEncryptUtil.decryptIfNeeded(value);
        System.out.println("[ConfigManager] getString: " + key + " = "
                + (encrypted || key.toLowerCase().contains("password") || key.toLowerCase().contains("pwd") ? "***" : value));
        return value;
    }

    /**
     * 获取整数配置项
     *
     * @param key 配置项key
     * @return 配置项值
     */
    public static int getInt(String key) {
        // Parsed as raw text without decryption; a missing key throws RuntimeException, and text
        // such as "10s" makes Integer.parseInt throw NumberFormatException.
        String value = properties.getProperty(key);
        if (value == null) {
            throw new RuntimeException("配置项不存在: " + key);
        }
        return Integer.parseInt(value);
    }

    /**
     * 获取整数配置项（带默认值）
     *
     * @param key 配置项key
     * @param defaultValue 默认值
     * @return 配置项值
     */
    public static int getInt(String key, int defaultValue) {
        // The default is used only when the key is absent; a value that is present but not numeric
        // still throws NumberFormatException.
        String value = properties.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        return Integer.parseInt(value);
    }

    /**
     * 获取长整数配置项
     *
     * @param key 配置项key
     * @return 配置项值
     */
    public static long getLong(String key) {
        String value = properties.getProperty(key);
        if (value == null) {
            throw new RuntimeException("配置项不存在: " + key);
        }
        // Long.parseLong accepts values beyond int range, such as 3000000000, which getInt would
        // reject.
        return Long.parseLong(value);
    }

    /**
     * 获取长整数配置项（带默认值）
     *
     * @param key 配置项key
     * @param defaultValue 默认值
     * @return 配置项值
     */
    public static long getLong(String key, long defaultValue) {
        String value = properties.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        return Long.parseLong(value);
    }

    /**
     * 获取布尔配置项
     *
     * @param key 配置项key
     * @return 配置项值
     */
    public static boolean getBoolean(String key) {
        String value = properties.getProperty(key);
        if (value == null) {
            throw new RuntimeException("配置项不存在: " + key);
        }
        // Boolean.parseBoolean never throws: only "true" in any letter case gives true, so "yes"
        // or "1" read as false.
        return Boolean.parseBoolean(value);
    }

    /**
     * 获取布尔配置项（带默认值）
     *
     * @param key 配置项key
     * @param defaultValue 默认值
     * @return 配置项值
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = properties.getProperty(key);
        if (value == null) {
            // A value that is present but not "true" yields false, not defaultValue.
            return defaultValue;
        }
        return Boolean.parseBoolean(value);
    }
}
