/*
 * Template for batch steps, in which process() owns the lifecycle and subclasses supply a code, a
 * name and the SQL work in doProcess. process() gets a connection from the shared
 * DatabaseConnection, runs doProcess, commits, and records timing and outcome in a ProcessResult.
 * Any exception from doProcess or commit leads to rollback and is stored in the result instead of
 * being rethrown, so callers must check isSuccess. The connection is closed in finally on both
 * paths. The two helpers bind every parameter as a String, in placeholder order.
 */
package com.fenvaza.mps.batch.processor;

import com.fenvaza.mps.batch.util.DatabaseConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 业务处理抽象基类
 * 提供业务处理的通用框架和工具方法
 */
public abstract class AbstractBusinessProcessor {

    /**
     * Named after the runtime subclass, since getClass() is evaluated on the concrete instance.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Fixed logger name shared by all processors, giving one start, success and failure summary
     * stream across steps.
     */
    protected final Logger batchLogger = LoggerFactory.getLogger("BATCH_EXECUTION");

    // 数据库连接管理
    protected final DatabaseConnection dbConnection = DatabaseConnection.getInstance();

    /**
     * 处理结果类
     */
    public static class ProcessResult {
        private String businessCode;
        private String businessName;
        private String batchDate;
        private boolean success;
        private String message;
        /**
         * Set only on the failure path; stays null after success.
         */
        private Exception exception;
        /**
         * Epoch milliseconds from System.currentTimeMillis(); process() sets duration to endTime
         * minus startTime.
         */
        private long startTime;
        private long endTime;
        private long duration;
        /**
         * Left at 0 unless doProcess calls setProcessedCount.
         */
        private int processedCount;

        // Getters and Setters
        public String getBusinessCode() {
            return businessCode;
        }

        public void setBusinessCode(String businessCode) {
            this.businessCode = businessCode;
        }

        public String getBusinessName() {
            return businessName;
        }

        public void setBusinessName(String businessName) {
            this.businessName = businessName;
        }

        public String getBatchDate() {
            return batchDate;
        }

        public void setBatchDate(String batchDate) {
            this.batchDate = batchDate;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public Exception getException() {
            return exception;
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }

        public long getStartTime() {
            return startTime;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        public long getDuration() {
            return duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public int getProcessedCount() {
            return processedCount;
        }

        public void setProcessedCount(int processedCount) {
            this.processedCount = processedCount;
        }

        @Override
        public String toString() {
            // Omits exception, startTime and endTime, so a failed result shows only the message
            // text.
            return String.format(
                    "ProcessResult{businessCode='%s', businessName='%s', batchDate='%s', success=%s, message='%s', duration=%d, processedCount=%d}",
                    businessCode, businessName, batchDate, success, message, duration, processedCount);
        }
    }

    /**
     * 执行业务处理
     * 
     * @param batchDate 批次日期
     * @return 处理结果
     */
    public final ProcessResult process(String batchDate) {
        // Called before the try, so an exception from these two getters escapes process() instead
        // of becoming a failed result.
        String businessCode = getBusinessCode();
        String businessName = getBusinessName();

        batchLogger.info("开始处理业务: {} - {}, 日期: {}", businessCode, businessName, batchDate);
        logger.info("开始处理业务: {} - {}, 日期: {}", businessCode, businessName, batchDate);

        // Taken before the connection is obtained, so duration covers connection acquisition as
        // well as doProcess and commit.
        long startTime = System.currentTimeMillis();
        ProcessResult result = new ProcessResult();
        result.setBusinessCode(businessCode);
        result.setBusinessName(businessName);
        result.setBatchDate(batchDate);
        result.setStartTime(startTime);

        // Kept null until acquisition succeeds, so the catch and finally blocks skip rollback and
        // close when getConnection itself failed.
        Connection connection = null;
        try {
            // 获取数据库连接
            connection = dbConnection.getConnection();

            // 执行具体业务逻辑
            doProcess(connection, batchDate, result);

            // 提交事务
            dbConnection.commit(connection);

            // 设置成功结果
            result.setSuccess(true);
            result.setMessage("处理成功");

            // Example: a start of 1000 and an end of 1250 give a duration of 250 ms, as logged
            // below.
            long endTime = System.currentTimeMillis();
            result.setEndTime(endTime);
            result.setDuration(endTime - startTime);

            batchLogger.info("业务处理成功: {} - {}, 耗时: {}ms, 处理记录数: {}",
                    businessCode, businessName, result.getDuration(), result.getProcessedCount());
            logger.info("业务处理成功: {} - {}, 耗时: {}ms", businessCode, businessName, result.getDuration());

        } catch (Exception e) {
            // 回滚事务
            if (connection != null) {
                // Rolls back on the same connection that doProcess used; commit is reached only if
                // doProcess returned normally.
                dbConnection.rollback(connection);
            }

            result.setSuccess(false);
            // If the exception has no message, getMessage() returns null and the text ends with
            // "null".
            result.setMessage("处理失败: " + e.getMessage());
            result.setException(e);

            long endTime = System.currentTimeMillis();
            result.setEndTime(endTime);
            result.setDuration(endTime - startTime);

            batchLogger.error("业务处理失败: {} - {}, 耗时: {}ms, 错误: {}",
                    businessCode, businessName, result.getDuration(), e.getMessage());
            logger.error("业务处理失败: {} - {}", businessCode, businessName, e);

        } finally {
            // 关闭连接
            if (connection != null) {
                dbConnection.closeConnection(connection);
            }
        }

        // Always returns a result; failures inside the try are reported through success=false and
        // the stored exception.
        return result;
    }

    /**
     * 具体的业务处理逻辑
     * 子类必须实现此方法
     * 
     * @param connection 数据库连接
     * @param batchDate  批次日期
     * @param result     处理结果对象（用于设置处理记录数等）
     * @throws Exception 处理异常
     */
    protected abstract void doProcess(Connection connection, String batchDate, ProcessResult result) throws Exception;

    /**
     * 获取业务代码
     * 
     * @return 业务代码
     */
    public abstract String getBusinessCode();

    /**
     * 获取业务名称
     * 
     * @return 业务名称
     */
    public abstract String getBusinessName();

    /**
     * 执行参数化SQL语句（支持多个按顺序的参数）
     * 
     * @param connection 数据库连接
     * @param sql        SQL语句模板，使用问号(?)作为占位符，支持UPDATE、INSERT、DELETE等语句
     * @param params     参数值（可变数量）
     * @return 影响的行数
     * @throws SQLException SQL执行异常
     */
    protected int executeParameterizedSql(Connection connection, String sql, String... params) throws SQLException {
        if (params.length == 0) {
            logger.debug("执行SQL: {}, 无参数", sql);
        } else {
            logger.debug("执行SQL: {}, 参数数量: {}, 参数值: {}", sql, params.length, Arrays.toString(params));
        }

        // try-with-resources closes the statement even when executeUpdate throws. The SQLException
        // propagates to the caller, and inside doProcess that makes process() roll back.
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            // 设置参数（按顺序从1开始）
            for (int i = 0; i < params.length; i++) {
                // JDBC indexes start at 1, so params[0] fills the first placeholder. Every value
                // is bound as a String, which leaves any type conversion to the database. The
                // number of values must match the number of placeholders or the driver raises an
                // SQLException.
                stmt.setString(i + 1, params[i]);
            }

            int result = stmt.executeUpdate();
            logger.debug("SQL执行完成，影响记录数: {}", result);
            return result;
        }
    }

    /**
     * 执行参数化查询SQL语句（支持多个按顺序的参数）
     * 
     * @param connection 数据库连接
     * @param sql        SQL语句模板，使用问号(?)作为占位符
     * @param params     参数值（可变数量）
     * @return ResultSet查询结果
     * @throws SQLException SQL执行异常
     */
    protected ResultSet executeParameterizedQuery(Connection connection, String sql, String... params)
            throws SQLException {
        if (params.length == 0) {
            logger.debug("执行查询SQL: {}, 无参数", sql);
        } else {
            logger.debug("执行查询SQL: {}, 参数数量: {}, 参数值: {}", sql, params.length, Arrays.toString(params));
        }

        // The statement is not closed here because closing it would also close the returned
        // ResultSet. The caller owns both and can reach the statement through getStatement().
        // It is closed here only when binding or the query fails.
        PreparedStatement stmt = connection.prepareStatement(sql);

        try {
            // 设置参数（按顺序从1开始）
            for (int i = 0; i < params.length; i++) {
                stmt.setString(i + 1, params[i]);
            }

            return stmt.executeQuery();
        } catch (SQLException e) {
            stmt.close();
            throw e;
        }
    }
}
