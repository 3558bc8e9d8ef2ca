/*
 * Applies logging settings from ConfigManager to Logback. It copies the path, file size and
 * history values into system properties, creates the log directory, reloads logback.xml from the
 * classpath, and then sets the root and BATCH_EXECUTION logger levels. Errors in any step are
 * printed to standard error instead of thrown, so the caller continues with whatever logging state
 * results. Two helpers change or read levels on the live Logback context later.
 */
package com.fenvaza.mps.batch.config;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志配置工具类
 *
 * 根据配置文件动态调整日志级别和输出路径
 */
public class LogConfig {

    private static final Logger logger = LoggerFactory.getLogger(LogConfig.class);

    /**
     * 初始化日志配置
     */
    public static void initLogConfig() {
        try {
            // 从配置文件读取日志配置
            String logLevelStr = ConfigManager.getString("log.level", "INFO").toUpperCase();
            String logPath = ConfigManager.getString("log.path", "logs");
            String logMaxFileSize = ConfigManager.getString("log.maxFileSize", "100MB");
            String logMaxHistory = ConfigManager.getString("log.maxHistory", "30");

            // 设置系统属性，供logback使用
            System.setProperty("log.path", logPath);
            System.setProperty("log.maxFileSize", logMaxFileSize);
            System.setProperty("log.maxHistory", logMaxHistory);

            logger.debug("日志配置: path={}, level={}, maxFileSize={}, maxHistory={}",
                logPath, logLevelStr, logMaxFileSize, logMaxHistory);

            // 创建日志目录
            createLogDirectory(logPath);

            // 重新配置logback使用新的系统属性
            reloadLogbackConfiguration();

            // 动态设置日志级别
            Level logLevel;
            // Levels are applied only after the reload, since reset discards levels set earlier;
            // an unrecognized name such as TRACE falls to the default branch and becomes INFO.
            switch (logLevelStr) {
                case "DEBUG":
                    logLevel = Level.DEBUG;
                    break;
                case "INFO":
                    logLevel = Level.INFO;
                    break;
                case "WARN":
                case "WARNING":
                    logLevel = Level.WARN;
                    break;
                case "ERROR":
                    logLevel = Level.ERROR;
                    break;
                default:
                    logger.warn("未知的日志级别: {}，使用默认级别 INFO", logLevelStr);
                    logLevel = Level.INFO;
            }

            // 设置根日志器级别
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            ch.qos.logback.classic.Logger rootLogger = loggerContext.getLogger(Logger.ROOT_LOGGER_NAME);
            rootLogger.setLevel(logLevel);

            // 设置业务日志级别
            ch.qos.logback.classic.Logger batchLogger = loggerContext.getLogger("BATCH_EXECUTION");
            // Given the same level explicitly, replacing any level the reloaded configuration set
            // for it.
            batchLogger.setLevel(logLevel);

            System.out.println("[LogConfig] 日志级别已设置为: " + logLevel);
            logger.info("日志配置初始化完成，当前级别: {}, 日志路径: {}", logLevel, logPath);

        } catch (Exception e) {
            // Catching every exception keeps a logging problem from stopping startup; the message
            // also goes to standard error because the logger may not be usable.
            System.err.println("[LogConfig] 日志配置初始化失败: " + e.getMessage());
            logger.error("日志配置初始化失败", e);
        }
    }

    /**
     * 重新加载logback配置文件
     */
    private static void reloadLogbackConfiguration() {
        try {
            // 获取logback上下文
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

            // 获取logback配置文件URL（类路径）
            URL configUrl = LogConfig.class.getClassLoader().getResource("logback.xml");
            // Without logback.xml on the classpath the context is left as it was, and the system
            // properties set earlier are not read again.
            if (configUrl != null) {
                // 重新配置
                JoranConfigurator configurator = new JoranConfigurator();
                configurator.setContext(loggerContext);
                // reset drops the existing appenders and levels, and doConfigure then rebuilds
                // them from logback.xml using the current system properties.
                loggerContext.reset();
                configurator.doConfigure(configUrl);
                System.out.println("[LogConfig] Logback配置重新加载成功");
            } else {
                System.out.println("[LogConfig] 未找到logback.xml配置文件，使用默认配置");
            }
        } catch (Exception e) {
            System.err.println("[LogConfig] 重新加载Logback配置失败: " + e.getMessage());
        }
    }

    /**
     * 创建日志目录
     */
    private static void createLogDirectory(String logPath) {
        try {
            Path path = Paths.get(logPath);
            if (!Files.exists(path)) {
                // Also creates missing parents, so "logs/batch" creates both directories; a
                // relative path resolves against the working directory.
                Files.createDirectories(path);
                System.out.println("[LogConfig] 创建日志目录: " + path.toAbsolutePath());
            } else {
                System.out.println("[LogConfig] 日志目录已存在: " + path.toAbsolutePath());
            }
        } catch (Exception e) {
            System.err.println("[LogConfig] 创建日志目录失败: " + e.getMessage());
        }
    }

    /**
     * 动态设置特定包的日志级别
     *
     * @param loggerName 日志器名称（包路径或类名）
     * @param level 日志级别
     */
    public static void setLogLevel(String loggerName, Level level) {
        try {
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            ch.qos.logback.classic.Logger targetLogger = loggerContext.getLogger(loggerName);
            // Changes only the live context; a later initLogConfig call resets it through the
            // reload.
            targetLogger.setLevel(level);
            logger.info("Logger {} 的日志级别已设置为: {}", loggerName, level);
        } catch (Exception e) {
            logger.error("设置Logger {} 的日志级别失败", loggerName, e);
        }
    }

    /**
     * 获取当前日志级别
     */
    public static Level getCurrentLogLevel() {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        ch.qos.logback.classic.Logger rootLogger = loggerContext.getLogger(Logger.ROOT_LOGGER_NAME);
        // Reads the level now set on the root logger, whether it came from initLogConfig or from
        // logback.xml.
        return rootLogger.getLevel();
    }
}
