/*
 * Tests the configuration encryption tool in two ways. The first runs its command-line entry point
 * in this JVM and captures System.out. The second starts the batch main class in a child JVM whose
 * configuration holds ENC(...) values encrypted with the same key file, proving the program
 * decrypts them. Both tests use the key file at key.path; the first deletes it and generates a new
 * one.
 */
package com.fenvaza.mps.batch.util;

import static com.fenvaza.mps.batch.TestDatabase.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvaza.mps.batch.MpsSimulationBatchMain;
import com.fenvaza.mps.batch.config.ConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 配置加密工具测试
 */
class ConfigEncryptUtilTest {

    /**
     * The key location comes from the configuration, defaulting to conf/.key relative to the
     * working directory.
     */
    private static final Path KEY_FILE = Paths.get(ConfigManager.getString("key.path", "conf/.key"));

    /** 执行命令行工具并返回其标准输出 */
    private static String runTool(String... args) throws Exception {
        // System.out is swapped for a buffer and restored in finally, even when the tool throws.
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            ConfigEncryptUtil.main(args);
        } finally {
            System.setOut(original);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    @Test
    void commandLineToolGeneratesKeyEncryptsAndDecrypts() throws Exception {
        // The key is removed first so that encrypting must fail with a missing-key error.
        Files.deleteIfExists(KEY_FILE);
        Exception missingKey = assertThrows(Exception.class, () -> runTool("encrypt", "mps-password"));
        assertTrue(missingKey.getMessage().contains("密钥文件不存在"), missingKey.getMessage());
        // No arguments prints the usage text.
        assertTrue(runTool().contains("用法:"));

        runTool("genkey");
        assertTrue(Files.exists(KEY_FILE));
        // Captures the ciphertext between ENC( and ) from the tool's output.
        Matcher encrypted = Pattern.compile("加密结果: ENC\\((.+)\\)").matcher(runTool("encrypt", "mps-password"));
        assertTrue(encrypted.find());

        // Decrypting the captured text gives back the original value.
        assertTrue(runTool("decrypt", encrypted.group(1)).contains("解密结果: mps-password"));
    }

    @Test
    void encryptedPasswordInTheConfigurationStillConnects(@TempDir Path directory) throws Exception {
        reset();
        // A key is generated only if none exists, so a key left by the other test is reused.
        if (!Files.exists(KEY_FILE)) {
            ConfigEncryptUtil.generateKeyFile();
        }
        // The real credentials from the test configuration are encrypted and wrapped in the
        // ENC(...) form.
        String password = "ENC(" + ConfigEncryptUtil.encrypt(ConfigManager.getString("db.mysql.password")) + ")";
        String username = "ENC(" + ConfigEncryptUtil.encrypt(ConfigManager.getString("db.mysql.username")) + ")";
        // db.type由带默认值的getString读取
        String dbType = "ENC(" + ConfigEncryptUtil.encrypt("mysql") + ")";

        // key.path is made absolute because the child runs in the temporary directory.
        Run run = runIn(directory.toFile(), Map.of("db.mysql.password", password, "db.mysql.username", username,
                "db.type", dbType, "key.path", KEY_FILE.toAbsolutePath().toString()), MpsSimulationBatchMain.class.getName());

        assertEquals(0, run.exitCode(), run.output());
        // Reaching the database proves the encrypted values were decrypted correctly.
        assertTrue(run.output().contains("数据库连接检查通过"), run.output());
        // 解密后的值不输出
        assertTrue(run.output().contains("getString: db.mysql.username = ***"), run.output());
        assertTrue(run.output().contains("getString: db.type = ***"), run.output());
    }
}
