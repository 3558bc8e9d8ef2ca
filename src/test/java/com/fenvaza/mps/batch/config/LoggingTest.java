/*
 * Runs LogConfigTest in a child JVM from a temporary directory with log.level and log.path
 * overridden, checking its console output and the log file it writes. A third test changes the
 * root logger's level in this JVM and puts it back.
 */
package com.fenvaza.mps.batch.config;

import static com.fenvaza.mps.batch.TestDatabase.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;

/**
 * 日志配置测试：log.level、log.path，以及运行中调整日志级别
 */
class LoggingTest {

    /**
     * Diagnostic main class that writes log lines at several levels.
     */
    private static final String PROGRAM = "com.fenvaza.mps.batch.test.LogConfigTest";

    @Test
    void configuredLevelAndPathAreApplied(@TempDir Path directory) throws Exception {
        // runIn writes the configuration into the temp directory, so the relative path out/logs
        // resolves there.
        Run run = runIn(directory.toFile(), Map.of("log.level", "debug", "log.path", "out/logs"), PROGRAM);

        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("这是DEBUG级别的日志"), run.output());
        assertTrue(run.output().contains("批量日志DEBUG"), run.output());
        // The log file is expected under the configured path with this fixed name.
        Path logFile = directory.resolve("out/logs/mps-simulation-batch.log");
        assertTrue(Files.readString(logFile).contains("批量日志DEBUG: 开始执行前置程序"));
    }

    @Test
    void unknownLevelFallsBackToInfo(@TempDir Path directory) throws Exception {
        Run run = runIn(directory.toFile(), Map.of("log.level", "VERBOSE"), PROGRAM);

        // An unknown level is reported, and INFO is used in its place.
        assertTrue(run.output().contains("未知的日志级别: VERBOSE"), run.output());
        assertTrue(run.output().contains("日志级别已设置为: INFO"), run.output());
        // At INFO the DEBUG line of the batch logger must not appear.
        assertFalse(run.output().contains("批量日志DEBUG"), run.output());
    }

    @Test
    void levelCanBeChangedWhileRunning() {
        // The root level is shared by all tests in this JVM, so it is saved and restored in
        // finally.
        Level original = LogConfig.getCurrentLogLevel();
        try {
            LogConfig.setLogLevel(Logger.ROOT_LOGGER_NAME, Level.WARN);
            assertEquals(Level.WARN, LogConfig.getCurrentLogLevel());
        } finally {
            LogConfig.setLogLevel(Logger.ROOT_LOGGER_NAME, original);
        }
    }
}
