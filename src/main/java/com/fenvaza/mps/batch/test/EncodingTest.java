/*
 * Prints the JVM's encoding-related system properties and default charset. It then writes similar
 * Chinese text through System.out and through two SLF4J loggers, so garbled output on either path
 * can be spotted by comparing them. main does no logging setup first, so the logger lines reflect
 * whatever configuration the logging backend loads by itself.
 */
package com.fenvaza.mps.batch.test;

import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 编码测试类
 * 测试日志和System.out.println是否出现乱码及乱码现象
 */
public class EncodingTest {

    private static final Logger logger = LoggerFactory.getLogger(EncodingTest.class);
    private static final Logger batchLogger = LoggerFactory.getLogger("BATCH_EXECUTION");

    public static void main(String[] args) {
        System.out.println("=== 编码测试开始 ===");
        
        // 打印系统编码信息
        printSystemEncoding();
        
        // 测试System.out.println中文输出
        testSystemOut();
        
        // 测试Logger中文输出
        testLogger();
        
        System.out.println("=== 编码测试结束 ===");
    }
    
    /**
     * 打印系统编码信息
     */
    private static void printSystemEncoding() {
        System.out.println("\n=== 系统编码信息 ===");
        System.out.println("file.encoding: " + System.getProperty("file.encoding"));
        // Not every JVM sets console.encoding; when it is absent, getProperty returns null and the
        // line prints the word null.
        System.out.println("console.encoding: " + System.getProperty("console.encoding"));
        System.out.println("user.timezone: " + System.getProperty("user.timezone"));
        System.out.println("user.language: " + System.getProperty("user.language"));
        System.out.println("user.country: " + System.getProperty("user.country"));
        System.out.println("os.name: " + System.getProperty("os.name"));
        System.out.println("java.version: " + System.getProperty("java.version"));
        
        // 获取默认字符集
        try {
            // Calls such as getBytes or readers created without an explicit charset fall back to
            // this charset. A mismatch with the console's encoding is a common source of garbled
            // text.
            System.out.println("默认字符集: " + Charset.defaultCharset());
        } catch (Exception e) {
            System.out.println("获取默认字符集失败: " + e.getMessage());
        }
    }
    
    /**
     * 测试System.out.println中文输出
     */
    private static void testSystemOut() {
        System.out.println("\n=== System.out.println 测试 ===");
        
        // 基本中文测试
        System.out.println("中文测试: 这是中文字符串");
        System.out.println("特殊字符: ①②③④⑤");
        System.out.println("银行业务: 员工计价系统批量处理程序");
        System.out.println("数据库连接: MySQL数据库连接成功");
        System.out.println("错误信息: 业务处理失败，请检查配置");
    }
    
    /**
     * 测试Logger中文输出
     */
    private static void testLogger() {
        System.out.println("\n=== Logger 测试 ===");
        
        // 普通日志测试
        logger.info("普通日志: 这是中文日志信息");
        logger.warn("警告日志: 配置文件可能存在问题");
        logger.error("错误日志: 数据库连接失败");
        
        // 批量日志测试
        batchLogger.info("批量日志: MPS模拟批量处理开始");
        batchLogger.info("批量日志: 开始处理业务 BIZ001 - 个人网银计价处理");
        batchLogger.error("批量日志: 业务处理失败，日期格式转换错误");
        
        // 参数化日志测试
        String businessCode = "BIZ001";
        String businessName = "个人网银计价处理";
        int processedCount = 1000;
        long duration = 2500;
        
        // Placeholders are filled in argument order: BIZ001, the business name, 1000 and 2500 go
        // into the four slots. This checks that parameter substitution also keeps Chinese text
        // intact.
        logger.info("业务: {} - {}, 处理记录数: {}, 耗时: {}ms", 
                   businessCode, businessName, processedCount, duration);
        
        batchLogger.info("批量处理结果摘要: 成功处理{}条记录，总耗时{}毫秒", 
                        processedCount, duration);
    }
}
