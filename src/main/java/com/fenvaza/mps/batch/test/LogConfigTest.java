/*
 * Initialises LogConfig, then logs at every level from DEBUG to ERROR through both the class
 * logger and the BATCH_EXECUTION logger. It includes parameterised messages and a caught
 * exception, so the console and log files can be checked by eye for whether DEBUG output gets
 * through.
 */
package com.fenvaza.mps.batch.test;

import com.fenvaza.mps.batch.config.LogConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志配置测试类
 * 用于验证日志配置是否正确，特别是DEBUG级别输出
 */
public class LogConfigTest {

    private static final Logger logger = LoggerFactory.getLogger(LogConfigTest.class);
    private static final Logger batchLogger = LoggerFactory.getLogger("BATCH_EXECUTION");

    public static void main(String[] args) {
        // 手动初始化日志配置
        System.out.println("========== 日志配置测试开始 ==========");
        // Lines logged before this call would not reflect LogConfig's setup, so it comes before
        // the first logger statement.
        LogConfig.initLogConfig();

        // 测试不同级别的日志输出
        logger.debug("这是DEBUG级别的日志 - 调试信息");
        logger.info("这是INFO级别的日志 - 普通信息");
        logger.warn("这是WARN级别的日志 - 警告信息");
        logger.error("这是ERROR级别的日志 - 错误信息");

        // 测试批量日志
        batchLogger.debug("批量日志DEBUG: 开始执行前置程序");
        batchLogger.info("批量日志INFO: 批量处理开始");
        batchLogger.warn("批量日志WARN: 发现潜在问题");
        batchLogger.error("批量日志ERROR: 处理失败");

        // 测试业务处理日志
        String businessCode = "BIZ001";
        int recordCount = 1000;
        long duration = 2500;
        
        logger.debug("业务处理详情: 业务代码={}, 处理记录数={}, 耗时={}ms", 
                    businessCode, recordCount, duration);
        logger.info("业务处理完成: {} 处理了 {} 条记录，耗时 {}ms", 
                   businessCode, recordCount, duration);

        // 测试批量业务日志
        batchLogger.debug("批量处理详细信息: 当前处理业务={}", businessCode);
        batchLogger.info("批量处理摘要: 业务={}, 记录数={}", businessCode, recordCount);

        // 测试异常日志
        try {
            throw new RuntimeException("这是一个测试异常");
        } catch (Exception e) {
            // Passing the exception as the last argument makes SLF4J print its stack trace.
            // Logging it at both DEBUG and ERROR shows whether the DEBUG copy is filtered out.
            logger.debug("捕获到异常（DEBUG）", e);
            logger.error("捕获到异常（ERROR）", e);
        }

        System.out.println("========== 日志配置测试结束 ==========");
        System.out.println("请检查日志文件和控制台输出，确认DEBUG日志是否正常显示");
    }
}
