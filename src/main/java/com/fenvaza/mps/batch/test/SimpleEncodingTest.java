/*
 * Prints JVM locale and encoding properties, then fixed Chinese, circled-digit and mixed
 * Chinese-English lines to standard output, so a person can judge by eye whether the console shows
 * them correctly. main calls printSystemEncoding before testChineseOutput, between two banner
 * lines; nothing is checked or returned.
 */
package com.fenvaza.mps.batch.test;

import java.nio.charset.Charset;

/**
 * 简单编码测试类
 * 
 * 用于验证JVM系统编码配置是否正确配置
 */
public class SimpleEncodingTest {

    public static void main(String[] args) {
        System.out.println("=== 编码测试开始 ===");

        // 1. 输出系统编码信息
        printSystemEncoding();

        // 2. 测试中文输出
        testChineseOutput();

        System.out.println("=== 编码测试结束 ===");
    }

    /**
     * 输出系统编码信息
     */
    private static void printSystemEncoding() {
        System.out.println("\n=== 系统编码信息 ===");
        System.out.println("file.encoding: " + System.getProperty("file.encoding"));
        // console.encoding is not set on every JVM; when it is absent, getProperty returns null
        // and the concatenation prints the text null rather than failing.
        System.out.println("console.encoding: " + System.getProperty("console.encoding"));
        System.out.println("user.timezone: " + System.getProperty("user.timezone"));
        System.out.println("user.language: " + System.getProperty("user.language"));
        System.out.println("user.country: " + System.getProperty("user.country"));
        System.out.println("os.name: " + System.getProperty("os.name"));
        System.out.println("java.version: " + System.getProperty("java.version"));

        try {
            // The catch only prints the message, so a failure here still lets main go on to the
            // Chinese output.
            System.out.println("默认字符集: " + Charset.defaultCharset());
        } catch (Exception e) {
            System.out.println("获取默认字符集失败: " + e.getMessage());
        }
    }

    /**
     * 测试中文字符输出
     */
    private static void testChineseOutput() {
        System.out.println("\n=== 中文输出测试 ===");

        // 基本中文测试
        System.out.println("中文测试: 这是中文字符串");
        System.out.println("特殊字符: ①②③④⑤");
        System.out.println("银行业务: 员工计价系统批量处理程序");
        System.out.println("数据库连接: MySQL数据库连接成功");
        System.out.println("错误信息: 业务处理失败，请检查配置");
        System.out.println("日期格式: 2025年09月02日");
        System.out.println("处理状态: 批量处理开始执行");

        // 混合中英文测试
        System.out.println("Mixed: BIZ001 - 个人网银计价处理");
        System.out.println("Status: SUCCESS - 处理成功");
        System.out.println("Error: FAILED - 处理失败");
    }
}
