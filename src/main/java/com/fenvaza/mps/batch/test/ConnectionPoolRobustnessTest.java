/*
 * Runs the shared DatabaseConnection singleton through four scenarios in a fixed order: a basic
 * borrow and return, up to twelve borrows, five concurrent borrowers and three borrows that are
 * never returned. Each step logs getConnectionPoolStatus to the BATCH_EXECUTION logger, so pool
 * counts can be compared before and after every call. All scenarios use one pool, so connections
 * still held by an earlier scenario are still counted in later ones. This is why the
 * never-returned borrows run last. The pool is shut down in a finally block after the scenarios.
 */
package com.fenvaza.mps.batch.test;

import com.fenvaza.mps.batch.config.LogConfig;
import com.fenvaza.mps.batch.util.DatabaseConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库连接池健壮性测试类
 * 验证连接池的各种情况下的表现，包括正常获取、异常处理、连接泄漏等
 */
public class ConnectionPoolRobustnessTest {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionPoolRobustnessTest.class);
    private static final Logger batchLogger = LoggerFactory.getLogger("BATCH_EXECUTION");

    /**
     * LogConfig is initialised before any logger output, so even the first scenario lines follow
     * its setup.
     */
    public static void main(String[] args) {
        // 初始化日志配置
        LogConfig.initLogConfig();
        
        System.out.println("========== 数据库连接池健壮性测试开始 ==========");
        batchLogger.info("========== 数据库连接池健壮性测试开始 ==========");
        
        ConnectionPoolRobustnessTest test = new ConnectionPoolRobustnessTest();
        
        // Each scenario catches its own failures except the capacity one. An unchecked exception
        // from it reaches the catch below and skips the remaining scenarios, and the finally still
        // shuts the pool down.
        try {
            // 测试1：基本连接获取和释放
            test.testBasicConnectionOps();
            
            // 测试2：连接池容量测试
            test.testConnectionPoolCapacity();
            
            // 测试3：并发连接测试
            test.testConcurrentConnections();
            
            // 测试4：连接泄漏检测
            test.testConnectionLeak();
            
        } catch (Exception e) {
            logger.error("测试过程中出现异常", e);
        } finally {
            // 关闭连接池
            DatabaseConnection.getInstance().shutdown();
        }
        
        System.out.println("========== 数据库连接池健壮性测试结束 ==========");
        batchLogger.info("========== 数据库连接池健壮性测试结束 ==========");
    }

    /**
     * 测试基本连接操作
     */
    private void testBasicConnectionOps() {
        batchLogger.info("===============================");
        batchLogger.info("测试1：基本连接获取和释放测试");
        
        DatabaseConnection dbConnection = DatabaseConnection.getInstance();
        
        try {
            // 获取初始状态
            batchLogger.info("初始状态：{}", dbConnection.getConnectionPoolStatus());
            
            // 获取连接
            Connection conn1 = dbConnection.getConnection();
            batchLogger.info("获取连接1后：{}", dbConnection.getConnectionPoolStatus());
            
            // 再获取一个连接
            Connection conn2 = dbConnection.getConnection();
            batchLogger.info("获取连接2后：{}", dbConnection.getConnectionPoolStatus());
            
            // 释放连接
            dbConnection.closeConnection(conn1);
            batchLogger.info("释放连接1后：{}", dbConnection.getConnectionPoolStatus());
            
            dbConnection.closeConnection(conn2);
            batchLogger.info("释放连接2后：{}", dbConnection.getConnectionPoolStatus());
            
            batchLogger.info("基本连接操作测试通过");
            
        } catch (Exception e) {
            batchLogger.error("基本连接操作测试失败", e);
        }
    }

    /**
     * 测试连接池容量
     */
    private void testConnectionPoolCapacity() {
        batchLogger.info("===============================");
        batchLogger.info("测试2：连接池容量测试");
        
        DatabaseConnection dbConnection = DatabaseConnection.getInstance();
        List<Connection> connections = new ArrayList<>();
        
        try {
            // 连续获取最多12个连接，获取失败时停止
            for (int i = 0; i < 12; i++) {
                try {
                    Connection conn = dbConnection.getConnection();
                    connections.add(conn);
                    batchLogger.info("获取连接{}：{}", i + 1, dbConnection.getConnectionPoolStatus());
                } catch (SQLException e) {
                    batchLogger.warn("无法获取连接{}：{}", i + 1, e.getMessage());
                    break;
                }
            }
            
            batchLogger.info("连接池容量测试完成，成功获取{}个连接", connections.size());
            
        } finally {
            // 释放所有连接
            for (Connection conn : connections) {
                // Returning every borrowed connection in finally means later scenarios do not
                // start with a pool this one has drained.
                dbConnection.closeConnection(conn);
            }
            batchLogger.info("释放所有连接后：{}", dbConnection.getConnectionPoolStatus());
        }
    }

    /**
     * 测试并发连接
     */
    private void testConcurrentConnections() {
        batchLogger.info("===============================");
        batchLogger.info("测试3：并发连接测试");
        
        DatabaseConnection dbConnection = DatabaseConnection.getInstance();
        ExecutorService executor = Executors.newFixedThreadPool(5);
        List<Future<?>> futures = new ArrayList<>();
        
        // 提交多个并发任务
        for (int i = 0; i < 5; i++) {
            final int taskId = i + 1;
            Future<?> future = executor.submit(() -> {
                try {
                    Connection conn = dbConnection.getConnection();
                    batchLogger.info("任务{}获取连接成功：{}", taskId, dbConnection.getConnectionPoolStatus());
                    
                    // 模拟数据库操作
                    Thread.sleep(1000);
                    
                    dbConnection.closeConnection(conn);
                    batchLogger.info("任务{}释放连接：{}", taskId, dbConnection.getConnectionPoolStatus());
                    
                } catch (Exception e) {
                    // SLF4J treats a trailing exception as the throwable to print, not as a
                    // placeholder argument, so only taskId fills the {}.
                    batchLogger.error("任务{}执行失败", taskId, e);
                }
            });
            futures.add(future);
        }
        
        // 等待所有任务完成
        for (Future<?> future : futures) {
            try {
                // get blocks until that task ends, so the status logged after this loop comes
                // after all five tasks have finished.
                future.get();
            } catch (Exception e) {
                batchLogger.error("等待任务完成时出现异常", e);
            }
        }
        
        executor.shutdown();
        batchLogger.info("并发连接测试完成：{}", dbConnection.getConnectionPoolStatus());
    }

    /**
     * 测试连接泄漏
     */
    private void testConnectionLeak() {
        batchLogger.info("===============================");
        batchLogger.info("测试4：连接泄漏检测测试");
        
        DatabaseConnection dbConnection = DatabaseConnection.getInstance();
        
        try {
            // 获取连接但不释放（模拟连接泄漏）
            batchLogger.info("测试前：{}", dbConnection.getConnectionPoolStatus());
            
            // 获取几个连接但不释放
            for (int i = 0; i < 3; i++) {
                dbConnection.getConnection();
                batchLogger.info("获取连接{}（不释放）：{}", i + 1, dbConnection.getConnectionPoolStatus());
            }
            
            // 请求垃圾回收
            System.gc();
            // System.gc is only a request. The one-second sleep gives any collection time to run
            // before the final status is logged.
            Thread.sleep(1000);
            
            batchLogger.info("连接泄漏测试完成：{}", dbConnection.getConnectionPoolStatus());
            batchLogger.warn("注意：这个测试模拟了连接泄漏情况，连接池中可能有未释放的连接");
            
        } catch (Exception e) {
            batchLogger.error("连接泄漏检测测试失败", e);
        }
    }
}
