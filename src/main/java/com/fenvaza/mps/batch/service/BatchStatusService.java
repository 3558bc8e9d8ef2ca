/*
 * Reads and writes rows of the mps_batch_simulation table, where each batch date carries a status
 * code from 0 to 3 and a message, and decides which date a batch run should use.
 * determineBatchDate reads the newest row through getLatestBatchStatus and either inserts a new
 * row or reuses the latest date. updateBatchStatus then records progress for that date, while
 * canExecuteBatch and getBatchStatusByDate look up a single date. Every method takes its own
 * connection from the DatabaseConnection singleton and hands it back through closeResources in a
 * finally block, and the write methods commit through that same object.
 */
package com.fenvaza.mps.batch.service;

import com.fenvaza.mps.batch.util.DatabaseConnection;
import com.fenvaza.mps.batch.util.DateUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批量状态服务类
 * 负责查询和管理批量状态表mps_batch_simulation的数据
 */
public class BatchStatusService {

    private static final Logger logger = LoggerFactory.getLogger(BatchStatusService.class);
    /**
     * A separate named logger for batch-level events such as date selection and status changes,
     * kept apart from the class logger.
     */
    private static final Logger batchLogger = LoggerFactory.getLogger("BATCH_EXECUTION");

    private final DatabaseConnection dbConnection;

    public BatchStatusService() {
        this.dbConnection = DatabaseConnection.getInstance();
    }

    /**
     * 批量状态常量
     */
    public static final String STATUS_INITIAL = "0";    // 初始状态或当前批次是0状态
    public static final String STATUS_SUCCESS = "1";    // 成功
    public static final String STATUS_RUNNING = "2";    // 正在执行
    public static final String STATUS_FAILED = "3";     // 失败

    /**
     * 批量状态实体类
     */
    public static class BatchStatus {
        private String batchDate;       // 批量日期 (YYYYMMDD)
        private String batchStatus;     // 批量状态 (0/1/2/3)
        private String batchMsg;        // 批量消息

        public BatchStatus(String batchDate, String batchStatus, String batchMsg) {
            this.batchDate = batchDate;
            this.batchStatus = batchStatus;
            this.batchMsg = batchMsg;
        }

        // Getters and Setters
        public String getBatchDate() {
            return batchDate;
        }

        public void setBatchDate(String batchDate) {
            this.batchDate = batchDate;
        }

        public String getBatchStatus() {
            return batchStatus;
        }

        public void setBatchStatus(String batchStatus) {
            this.batchStatus = batchStatus;
        }

        public String getBatchMsg() {
            return batchMsg;
        }

        public void setBatchMsg(String batchMsg) {
            this.batchMsg = batchMsg;
        }

        @Override
        public String toString() {
            return String.format("BatchStatus{batchDate='%s', batchStatus='%s', batchMsg='%s'}",
                    batchDate, batchStatus, batchMsg);
        }
    }

    /**
     * 获取最新的批量状态记录
     * 按批量日期降序获取第一条记录
     *
     * @return 最新的批量状态，如果表为空则返回null
     */
    public BatchStatus getLatestBatchStatus() {
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            logger.debug("开始获取最新批量状态");
            connection = dbConnection.getConnection();

            // Picks the row with the largest batch_date by string order. With eight-digit YYYYMMDD
            // values this is also the latest calendar date, because year, then month, then day
            // compare digit by digit from the left.
            String sql = "SELECT batch_date, batch_status, batch_msg FROM mps_batch_simulation " +
                    "ORDER BY batch_date DESC LIMIT 1";
            logger.debug("执行SQL: {}", sql);

            stmt = connection.prepareStatement(sql);
            rs = stmt.executeQuery();

            // LIMIT 1 means at most one row comes back; no row means the table is empty.
            if (rs.next()) {
                BatchStatus status = new BatchStatus(
                        rs.getString("batch_date"),
                        rs.getString("batch_status"),
                        rs.getString("batch_msg")
                );

                logger.debug("查询到最新批量状态: {}", status);
                logger.info("获取最新批量状态: {}", status);
                return status;
            } else {
                logger.debug("mps_batch_simulation表中没有记录");
                logger.info("mps_batch_simulation表中没有记录");
                return null;
            }

        } catch (SQLException e) {
            logger.error("获取最新批量状态失败", e);
            // SQL failures are rethrown unchecked, so determineBatchDate and other callers see a
            // RuntimeException, not an SQLException.
            throw new RuntimeException("获取最新批量状态失败", e);
        } finally {
            closeResources(rs, stmt, connection);
        }
    }

    /**
     * 确定批量执行日期
     * 根据最新批量状态自动确定执行日期
     *
     * @return 批量执行日期 (YYYYMMDD格式)
     */
    public String determineBatchDate() {
        BatchStatus latestStatus = getLatestBatchStatus();

        // Empty table: the first run uses yesterday's date and records it with status 0, so the
        // next call finds this row.
        if (latestStatus == null) {
            // 表为空，使用昨天日期并插入初始记录
            String yesterdayDate = DateUtils.getYesterdayYyyyMmDd();
            insertBatchRecord(yesterdayDate, STATUS_INITIAL, "初始批量记录");

            batchLogger.info("表中无记录，创建初始批量记录: {}", yesterdayDate);
            return yesterdayDate;
        }

        String latestDate = latestStatus.getBatchDate();
        String latestBatchStatus = latestStatus.getBatchStatus();

        // Status 1 means the latest date has finished, so a row for the date DateUtils.getNextDay
        // returns is inserted with status 0 and returned. A later call then sees status 0 on that
        // new date and reuses it until its status changes.
        if (STATUS_SUCCESS.equals(latestBatchStatus)) {
            // 上次批量处理是1状态，执行新批量，日期+1天
            String nextDate = DateUtils.getNextDay(latestDate);
            insertBatchRecord(nextDate, STATUS_INITIAL, "新批量处理");

            batchLogger.info("上次批量成功，创建新批量记录: {} -> {}", latestDate, nextDate);
            return nextDate;

        } else if (STATUS_INITIAL.equals(latestBatchStatus) || STATUS_FAILED.equals(latestBatchStatus)) {
            // 上次批量处理是0状态或3状态，允许重跑当日批量
            batchLogger.info("重跑当日批量: {}, 当前状态: {}", latestDate, latestBatchStatus);
            // Status 0 or 3 reruns the latest date without inserting anything, so repeated calls
            // return the same date until its status changes.
            return latestDate;

        } else if (STATUS_RUNNING.equals(latestBatchStatus)) {
            // 正在执行中的批量，不允许重复执行
            batchLogger.error("批量正在执行中，不允许重复执行: {}", latestDate);
            // Status 2 blocks a second run for the same date. The row stays as it is until
            // updateBatchStatus sets another status.
            throw new RuntimeException("批量正在执行中，不允许重复执行: " + latestDate);

        } else {
            // Reached for any other value, including a null batch_status.
            throw new RuntimeException("未知的批量状态: " + latestBatchStatus);
        }
    }

    /**
     * 插入批量记录
     *
     * @param batchDate   批量日期
     * @param batchStatus 批量状态
     * @param batchMsg    批量消息
     */
    private void insertBatchRecord(String batchDate, String batchStatus, String batchMsg) {
        Connection connection = null;
        PreparedStatement stmt = null;

        try {
            connection = dbConnection.getConnection();
            String sql = "INSERT INTO mps_batch_simulation (batch_date, batch_status, batch_msg, create_time, update_time) VALUES (?, ?, ?, ?, ?)";

            stmt = connection.prepareStatement(sql);
            stmt.setString(1, batchDate);
            stmt.setString(2, batchStatus);
            stmt.setString(3, batchMsg);
            // One timestamp is used for both create_time and update_time, so a new row starts with
            // equal values.
            Timestamp now = Timestamp.valueOf(LocalDateTime.now());
            stmt.setTimestamp(4, now);
            stmt.setTimestamp(5, now);

            int result = stmt.executeUpdate();
            // The commit runs before the row count is checked. The zero-row RuntimeException below
            // is therefore thrown after the commit, and because it is not an SQLException it
            // bypasses the rollback in the catch block.
            dbConnection.commit(connection);

            if (result > 0) {
                logger.info("插入批量记录成功: batchDate={}, batchStatus={}", batchDate, batchStatus);
            } else {
                throw new RuntimeException("插入批量记录失败");
            }

        } catch (SQLException e) {
            logger.error("插入批量记录失败: batchDate={}, batchStatus={}", batchDate, batchStatus, e);
            // Rollback is reached only for an SQLException, whether from prepare, execute or the
            // commit call itself.
            dbConnection.rollback(connection);
            throw new RuntimeException("插入批量记录失败", e);
        } finally {
            closeResources(null, stmt, connection);
        }
    }

    /**
     * 更新批量状态
     *
     * @param batchDate   批量日期
     * @param batchStatus 新的批量状态
     * @param batchMsg    批量消息
     */
    public void updateBatchStatus(String batchDate, String batchStatus, String batchMsg) {
        Connection connection = null;
        PreparedStatement stmt = null;

        try {
            connection = dbConnection.getConnection();
            // Every row whose batch_date matches is updated, and a count above one still counts as
            // success.
            String sql = "UPDATE mps_batch_simulation SET batch_status = ?, batch_msg = ?, update_time = ? WHERE batch_date = ?";

            stmt = connection.prepareStatement(sql);
            stmt.setString(1, batchStatus);
            stmt.setString(2, batchMsg);
            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setString(4, batchDate);

            int result = stmt.executeUpdate();
            dbConnection.commit(connection);

            if (result > 0) {
                logger.info("更新批量状态成功: batchDate={}, batchStatus={}, batchMsg={}",
                        batchDate, batchStatus, batchMsg);
                batchLogger.info("更新批量状态: {} -> {}, {}", batchDate, batchStatus, batchMsg);
            } else {
                // No matching row gives a count of zero, which is reported as a missing record. As
                // in insertBatchRecord, this happens after the commit and outside the SQLException
                // handler.
                throw new RuntimeException("更新批量状态失败：记录不存在");
            }

        } catch (SQLException e) {
            logger.error("更新批量状态失败: batchDate={}, batchStatus={}", batchDate, batchStatus, e);
            dbConnection.rollback(connection);
            throw new RuntimeException("更新批量状态失败", e);
        } finally {
            closeResources(null, stmt, connection);
        }
    }

    /**
     * 检查批量是否可以执行
     *
     * @param batchDate 批量日期
     * @return true表示可以执行，false表示不能执行
     */
    public boolean canExecuteBatch(String batchDate) {
        // Unlike determineBatchDate, this looks up one given date rather than the newest row.
        BatchStatus status = getBatchStatusByDate(batchDate);

        if (status == null) {
            // 批量记录不存在，可以执行
            return true;
        }

        // A missing row allows execution, as handled above. Otherwise only 0 and 3 allow it, so
        // status 1, 2 or any other value returns false.
        String batchStatus = status.getBatchStatus();

        // 只有0状态（初始状态）和3状态（失败）可以重新执行
        return STATUS_INITIAL.equals(batchStatus) || STATUS_FAILED.equals(batchStatus);
    }

    /**
     * 根据日期获取批量状态
     *
     * @param batchDate 批量日期
     * @return 批量状态，如果不存在则返回null
     */
    public BatchStatus getBatchStatusByDate(String batchDate) {
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            connection = dbConnection.getConnection();

            // batch_date is matched exactly. If several rows share a date, only the first row
            // returned is used.
            String sql = "SELECT batch_date, batch_status, batch_msg FROM mps_batch_simulation WHERE batch_date = ?";
            stmt = connection.prepareStatement(sql);
            stmt.setString(1, batchDate);

            rs = stmt.executeQuery();

            if (rs.next()) {
                return new BatchStatus(
                        rs.getString("batch_date"),
                        rs.getString("batch_status"),
                        rs.getString("batch_msg")
                );
            } else {
                return null;
            }

        } catch (SQLException e) {
            logger.error("根据日期获取批量状态失败: batchDate={}", batchDate, e);
            throw new RuntimeException("根据日期获取批量状态失败", e);
        } finally {
            closeResources(rs, stmt, connection);
        }
    }

    /**
     * 关闭数据库资源
     */
    private void closeResources(ResultSet rs, PreparedStatement stmt, Connection connection) {
        // Closes in reverse order of opening: result set, then statement, then connection. Each
        // close failure is logged and swallowed, so the later resources are still released and the
        // method's own result or exception is not replaced.
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                logger.error("关闭ResultSet失败", e);
            }
        }
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                logger.error("关闭PreparedStatement失败", e);
            }
        }
        if (connection != null) {
            // The connection is handed back through DatabaseConnection rather than closed
            // directly, so whatever that class does on release applies here.
            dbConnection.closeConnection(connection);
        }
    }
}
