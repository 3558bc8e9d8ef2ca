/*
 * Runs each diagnostic main class from the test package in a child JVM and checks that it exits
 * with 0 and prints both expected lines.
 */
package com.fenvaza.mps.batch.test;

import static com.fenvaza.mps.batch.TestDatabase.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * 诊断程序测试：每个程序在子进程中运行，检查其输出的一行
 */
class DiagnosticProgramsTest {

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "ConfigTest | 配置文件加载测试成功! | MySQL Driver: com.mysql.cj.jdbc.Driver",
            "SimpleConfigTest | 从类路径成功加载配置文件 | db.mysql.driver = com.mysql.cj.jdbc.Driver",
            "LogConfigTest | 批量日志INFO: 批量处理开始 | ========== 日志配置测试结束 ==========",
            "EncodingTest | 批量日志: MPS模拟批量处理开始 | === 编码测试结束 ===",
            "SimpleEncodingTest | 中文测试: 这是中文字符串 | === 编码测试结束 ===",
            "ConnectionPoolRobustnessTest | 连接池容量测试完成，成功获取10个连接 | 并发连接测试完成"})
    void programPrintsItsResult(String program, String line, String otherLine) throws Exception {
        // The simple name is prefixed with the package to form the main class.
        Run run = run("com.fenvaza.mps.batch.test." + program);

        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains(line), run.output());
        assertTrue(run.output().contains(otherLine), run.output());
    }
}
