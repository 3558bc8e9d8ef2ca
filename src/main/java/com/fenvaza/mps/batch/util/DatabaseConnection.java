/*
 * Lazily created singleton in front of SimpleConnectionPool: callers borrow a Connection with
 * getConnection and hand it back with closeConnection, which returns it to the pool instead of
 * closing it. commit and rollback act on a borrowed connection, while queryForInt and
 * testConnection borrow and return their own inside try/finally. shutdown closes the pool's
 * connections, and the db.type setting, read once in the constructor, is used only for reporting.
 */
package com.fenvaza.mps.batch.util;

import com.fenvaza.mps.batch.config.ConfigManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库连接工具类
 * 支持连接池管理，从配置文件中读取数据库连接信息
 */
public class DatabaseConnection {

    private static final Logger logger = LoggerFactory.getLogger(DatabaseConnection.class);

    // 单例模式的实例变量
    private static volatile DatabaseConnection instance;

    // 数据库类型
    private final String dbType;

    // 连接池管理器
    private final SimpleConnectionPool connectionPool;

    /**
     * 私有构造函数，从配置文件中读取数据库类型
     */
    private DatabaseConnection() {
        System.out.println("[DatabaseConnection] 开始初始化数据库连接管理器...");

        // 从配置文件中读取数据库配置
        dbType = ConfigManager.getString("db.type", "mysql");

        System.out.println("[DatabaseConnection] dbType=" + dbType);

        // 使用连接池
        this.connectionPool = SimpleConnectionPool.getInstance();
        System.out.println("[DatabaseConnection] 初始化完成，使用连接池管理连接");
    }

    /**
     * 获取单例实例
     * 
     * @return DatabaseConnection实例
     */
    public static DatabaseConnection getInstance() {
        // The outer check skips the lock once the instance exists; the inner one stops two threads
        // that both saw null from each constructing an instance.
        if (instance == null) {
            synchronized (DatabaseConnection.class) {
                if (instance == null) {
                    instance = new DatabaseConnection();
                }
            }
        }
        return instance;
    }

    /**
     * 获取数据库连接（通过连接池）
     * 
     * @return 数据库连接
     * @throws SQLException 获取连接失败时抛出
     */
    public Connection getConnection() throws SQLException {
        try {
            Connection connection = connectionPool.getConnection();
            logger.debug("从连接池获取数据库连接成功");
            return connection;
        } catch (SQLException e) {
            logger.error("从连接池获取数据库连接失败", e);
            // Rethrown unchanged after logging, so callers still handle SQLException.
            throw e;
        }
    }

    /**
     * 关闭数据库连接（将连接返回给连接池）
     * 
     * @param connection 需要关闭的连接
     */
    public void closeConnection(Connection connection) {
        // Null is ignored, so this can be called from finally blocks where getConnection threw
        // before assigning.
        if (connection != null) {
            try {
                // 将连接返回给连接池，而不是直接关闭
                connectionPool.returnConnection(connection);
                logger.debug("数据库连接已返回连接池");
            } catch (Exception e) {
                logger.error("返回数据库连接到连接池失败", e);
                // 如果归还失败，尝试关闭连接
                try {
                    // If the pool refuses the connection it is closed here so it does not stay
                    // open; SQLException from this close is only logged, so the caller gets no
                    // exception.
                    if (!connection.isClosed()) {
                        connection.close();
                    }
                } catch (SQLException closeException) {
                    logger.error("关闭数据库连接失败", closeException);
                }
            }
        }
    }

    /**
     * 提交事务
     * 
     * @param connection 数据库连接
     */
    public void commit(Connection connection) {
        if (connection != null) {
            try {
                connection.commit();
                logger.debug("事务提交成功");
            } catch (SQLException e) {
                logger.error("事务提交失败", e);
                // Unlike rollback, a failed commit is rethrown as unchecked so the caller learns
                // the work was not saved; a null connection is silently skipped.
                throw new RuntimeException("事务提交失败", e);
            }
        }
    }

    /**
     * 回滚事务
     * 
     * @param connection 数据库连接
     */
    public void rollback(Connection connection) {
        if (connection != null) {
            try {
                connection.rollback();
                logger.debug("事务回滚成功");
            } catch (SQLException e) {
                // Rollback failure is only logged, so calling this on an error path does not
                // replace the original exception.
                logger.error("事务回滚失败", e);
            }
        }
    }

    /**
     * 测试数据库连接
     * 
     * @return 连接是否成功
     */
    public boolean testConnection() {
        Connection connection = null;
        try {
            connection = getConnection();
            // The pool counts are logged while this connection is still borrowed, before the
            // finally block returns it.
            logger.info("数据库连接测试成功: 数据库类型={}, 连接池状态: 当前连接数={}, 可用连接数={}",
                    dbType, connectionPool.getCurrentPoolSize(), connectionPool.getAvailableConnections());
            return true;
        } catch (SQLException e) {
            logger.error("数据库连接测试失败", e);
            return false;
        } finally {
            // Runs on success and failure; when getConnection threw, connection is still null and
            // closeConnection does nothing.
            closeConnection(connection);
        }
    }

    /**
     * 获取数据库类型
     * 
     * @return 数据库类型
     */
    public String getDbType() {
        return dbType;
    }

    /**
     * 执行查询SQL，返回整数结果
     * 
     * @param sql    SQL语句
     * @param params 参数
     * @return 查询结果
     */
    public int queryForInt(String sql, Object... params) {
        Connection connection = null;
        try {
            connection = getConnection();
            // Delegates to the private overload so the statement runs on this borrowed connection,
            // which the finally block returns even when the query throws.
            return queryForInt(connection, sql, params);
        } catch (SQLException e) {
            logger.error("执行查询SQL失败: {}", sql, e);
            // Any SQLException from borrowing or querying becomes unchecked; the SQL text is
            // logged but the parameter values are not.
            throw new RuntimeException("查询执行失败", e);
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * 执行查询SQL，返回整数结果（使用已有连接）
     * 
     * @param connection 数据库连接
     * @param sql        SQL语句
     * @param params     参数
     * @return 查询结果
     */
    private int queryForInt(Connection connection, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameter indexes start at 1, so params[0] binds the first placeholder.
                ps.setObject(i + 1, params[i]);
            }

            try (ResultSet rs = ps.executeQuery()) {
                // Only the first column of the first row is read; no row gives 0, and a SQL NULL
                // there also gives 0 because getInt returns 0 for NULL.
                if (rs.next()) {
                    return rs.getInt(1);
                }
                return 0;
            }
        }
    }

    /**
     * 获取连接池状态信息
     * 
     * @return 连接池状态信息
     */
    public String getConnectionPoolStatus() {
        return String.format("连接池状态: 当前连接数=%d, 可用连接数=%d",
                connectionPool.getCurrentPoolSize(), connectionPool.getAvailableConnections());
    }

    /**
     * 关闭连接池
     */
    public void shutdown() {
        // instance is not reset here, so getInstance keeps returning this object after shutdown.
        if (connectionPool != null) {
            connectionPool.closeAllConnections();
            logger.info("数据库连接池已关闭");
        }
    }
}
