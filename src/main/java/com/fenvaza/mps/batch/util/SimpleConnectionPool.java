/*
 * Lazily builds one shared JDBC connection pool: the first getInstance call reads the database
 * settings for the configured db.type, loads the driver and opens the initial connections, all
 * with auto-commit off. Callers borrow with getConnection and hand back with returnConnection,
 * which both lock on the pool instance. currentPoolSize counts every connection created and not
 * yet discarded, whether idle in the queue or lent out, and new connections are created only while
 * it is below maxPoolSize. closeAllConnections drains only the idle queue and resets the count.
 */
package com.fenvaza.mps.batch.util;

import com.fenvaza.mps.batch.config.ConfigManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 简单的数据库连接池实现
 * 提供连接的创建、获取和返回功能
 */
public class SimpleConnectionPool {
    private static final Logger logger = LoggerFactory.getLogger(SimpleConnectionPool.class);
    
    /** 单例实例 */
    private static volatile SimpleConnectionPool instance;
    
    /** 连接池队列 */
    private final Queue<Connection> connectionPool;
    
    /** 当前连接数 */
    private int currentPoolSize = 0;
    
    /** 最大连接数 */
    private final int maxPoolSize;
    
    /** 初始连接数 */
    private final int initialPoolSize;
    
    /** 数据库连接URL */
    private final String url;
    
    /** 数据库用户名 */
    private final String username;
    
    /** 数据库密码 */
    private final String password;
    
    /** 数据库驱动类名 */
    private final String driver;
    
    /**
     * 私有构造函数（单例模式）
     */
    private SimpleConnectionPool() {
        // 加载连接池配置
        this.maxPoolSize = ConfigManager.getInt("db.pool.maxActive", 10);
        this.initialPoolSize = ConfigManager.getInt("db.pool.initialSize", 3);
        
        // 加载数据库连接配置
        String dbType = ConfigManager.getString("db.type", "mysql");
        // The type match ignores case, so "MySQL" selects the mysql keys; any other value throws
        // here, instance stays null, and a later getInstance call tries construction again.
        if ("mysql".equalsIgnoreCase(dbType)) {
            this.url = ConfigManager.getString("db.mysql.url");
            this.username = ConfigManager.getString("db.mysql.username");
            this.password = ConfigManager.getString("db.mysql.password");
            this.driver = ConfigManager.getString("db.mysql.driver");
        } else if ("dm".equalsIgnoreCase(dbType)) {
            this.url = ConfigManager.getString("db.dm.url");
            this.username = ConfigManager.getString("db.dm.username");
            this.password = ConfigManager.getString("db.dm.password");
            this.driver = ConfigManager.getString("db.dm.driver");
        } else {
            throw new RuntimeException("不支持的数据库类型: " + dbType);
        }

        
        // 加载数据库驱动
        try {
            // Loading the class registers the driver with DriverManager before createNewConnection
            // runs; a missing class aborts construction with a RuntimeException.
            Class.forName(driver);
            logger.info("数据库驱动加载成功: {}", driver);
        } catch (ClassNotFoundException e) {
            logger.error("数据库驱动加载失败: {}", driver, e);
            throw new RuntimeException("数据库驱动加载失败: " + driver, e);
        }

        
        // The queue must exist before initializePool, which offers into it.
        this.connectionPool = new ConcurrentLinkedQueue<>();
        
        // 初始化连接池
        initializePool();
        
        logger.info("连接池初始化完成，初始连接数: {}, 最大连接数: {}", initialPoolSize, maxPoolSize);
    }

    
    /**
     * 获取单例实例
     * 
     * @return 连接池实例
     */
    public static SimpleConnectionPool getInstance() {
        // Double-checked locking: the volatile field lets the unlocked check see a fully built
        // pool, and the second check stops two racing threads from both constructing one.
        if (instance == null) {
            synchronized (SimpleConnectionPool.class) {
                if (instance == null) {
                    instance = new SimpleConnectionPool();
                }
            }
        }
        return instance;
    }
    
    /**
     * 初始化连接池
     */
    private void initializePool() {
        // A failed connection is logged and skipped, so the pool can start smaller; with
        // initialSize 3 and one failure, currentPoolSize ends at 2.
        for (int i = 0; i < initialPoolSize; i++) {
            try {
                Connection connection = createNewConnection();
                connectionPool.offer(connection);
                currentPoolSize++;
            } catch (SQLException e) {
                logger.error("初始化连接池时创建连接失败", e);
            }
        }
    }
    
    /**
     * 创建新的数据库连接
     * 
     * @return 数据库连接
     * @throws SQLException 创建连接失败时抛出
     */
    private Connection createNewConnection() throws SQLException {
        // Every pooled connection has auto-commit switched off, so callers must commit or roll
        // back their own work.
        Connection connection = DriverManager.getConnection(url, username, password);
        // 设置不自动提交事务
        connection.setAutoCommit(false);
        logger.debug("创建新的数据库连接");
        return connection;
    }
    
    /**
     * 从连接池获取连接
     *
     * @return 数据库连接
     * @throws SQLException 获取连接失败时抛出
     */
    public synchronized Connection getConnection() throws SQLException {
        // poll never blocks and returns null when no idle connection is queued.
        Connection connection = connectionPool.poll();

        if (connection == null || connection.isClosed()) {
            // 已关闭的池中连接不再计入连接数
            if (connection != null) {
                // A closed connection taken from the queue is dropped from the count before the
                // limit check, freeing its slot.
                currentPoolSize--;
            }
            // 连接池中没有可用连接，创建新连接
            if (currentPoolSize >= maxPoolSize) {
                // 达到最大连接数，等待其他连接释放
                logger.warn("连接池已满，等待连接释放...");
                // Up to 50 rounds of wait(100), about five seconds in total, each rechecking the
                // queue; wait releases the monitor so returnConnection can run meanwhile.
                for (int i = 0; i < 50; i++) {
                    try {
                        // 等待期间释放监视器，使其他线程可以归还连接
                        wait(100);
                        connection = connectionPool.poll();
                        if (connection != null && !connection.isClosed() && isConnectionValid(connection)) {
                            logger.debug("从连接池获取到释放的连接");
                            return connection;
                        }
                        if (connection != null) {
                            // 取到已关闭或无效的连接：不再计入连接数并关闭
                            currentPoolSize--;
                            connection.close();
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new SQLException("等待连接被中断", e);
                    }
                }
                throw new SQLException("无法获取数据库连接，连接池已耗尽，请检查连接池配置或是否存在连接泄漏");
            }
            // The count rises only after creation succeeds, so a failed connect leaves it
            // unchanged.
            connection = createNewConnection();
            currentPoolSize++;
            logger.debug("创建新连接，当前连接池大小: {}", currentPoolSize);
        } else {
            logger.debug("从连接池获取连接成功");
        }

        // 检查连接是否有效
        if (!isConnectionValid(connection)) {
            // Reused or newly created connections are checked with isValid, which may block up to
            // five seconds.
            logger.warn("连接无效，重新创建");
            try {
                connection.close();
            } catch (SQLException ignored) {
                logger.debug("关闭无效连接时发生异常", ignored);
            }
            // The discarded connection leaves the count before the limit check that decides
            // whether a replacement may be created.
            currentPoolSize--;
            if (currentPoolSize >= maxPoolSize) {
                throw new SQLException("无法创建新连接，连接池已满");
            }
            connection = createNewConnection();
            currentPoolSize++;
        }

        // The caller holds this connection until it passes it to returnConnection.
        return connection;
    }
    
    /**
     * 将连接返回连接池
     * 
     * @param connection 数据库连接
     */
    public synchronized void returnConnection(Connection connection) {
        // A null argument is ignored and changes nothing.
        if (connection != null) {
            try {
                if (!connection.isClosed() && isConnectionValid(connection)) {
                    // A healthy connection goes back to the idle queue; the count stays the same
                    // because it was already counted while lent out.
                    connectionPool.offer(connection);
                    logger.debug("连接已返回连接池");
                } else {
                    logger.debug("连接已关闭或无效，不返回连接池");
                    connection.close();
                    currentPoolSize--;
                }
            } catch (SQLException e) {
                logger.error("检查连接状态失败", e);
                // When the status check itself fails, the connection is dropped from the count
                // without being queued.
                currentPoolSize--;
            }
        }
    }
    
    /**
     * 检查连接是否有效
     *
     * @param connection 数据库连接
     * @return 连接是否有效
     */
    private boolean isConnectionValid(Connection connection) {
        try {
            // The argument to isValid is a timeout in seconds; any SQLException counts as invalid.
            return connection != null && !connection.isClosed() && connection.isValid(5);
        } catch (SQLException e) {
            return false;
        }
    }
    
    /**
     * 关闭所有连接
     */
    public void closeAllConnections() {
        Connection connection;
        // Only idle connections in the queue are closed here; connections still lent out are not
        // reached.
        while ((connection = connectionPool.poll()) != null) {
            try {
                if (!connection.isClosed()) {
                    connection.close();
                }
            } catch (SQLException e) {
                logger.error("关闭连接失败", e);
            }
        }
        currentPoolSize = 0;
        logger.info("连接池已关闭");
    }
    
    /**
     * 获取当前连接池大小
     * 
     * @return 当前连接池大小
     */
    public int getCurrentPoolSize() {
        // Counts lent-out connections too; with 3 created and 1 lent out this returns 3.
        return currentPoolSize;
    }
    
    /**
     * 获取可用连接数
     * 
     * @return 可用连接数
     */
    public int getAvailableConnections() {
        // Counts idle connections only; in the same case this returns 2.
        return connectionPool.size();
    }
}
