/*
 * Rebuilds the batch date's marketing_performance rows in one transaction. It deletes them,
 * inserts a row for each handler (jb_id) with mps_market records entered that day, then inserts
 * marketer (yx_id) rows that are not already present. Deleting first means a rerun for the same
 * date starts from an empty set instead of duplicating rows. The second insert's NOT EXISTS relies
 * on the first insert having run on the same connection.
 */
package com.fenvaza.mps.batch.processor;

import java.sql.Connection;

/**
 * 基础数据处理器
 * 实现基础数据处理的具体逻辑
 */
public class BIZ000Processor extends AbstractBusinessProcessor {

    @Override
    public String getBusinessCode() {
        return "BIZ000";
    }

    @Override
    public String getBusinessName() {
        return "基础数据处理-插入全量经办/营销人员信息";
    }

    @Override
    protected void doProcess(Connection connection, String batchDate, ProcessResult result)
            throws Exception {
        logger.info("开始处理基础数据，日期: {}", batchDate);

        // 1. 清理当天营销人员绩效数据
        String deleteSql = "DELETE FROM marketing_performance WHERE record_date = ?";
        // Deleted rows are only logged; they are not part of the processed count.
        int deletedCount = executeParameterizedSql(connection, deleteSql, batchDate);
        logger.info("清理当日营销人员绩效数据，删除记录数: {}", deletedCount);

        // 2. 批量插入经办人员信息
        String insertJbSql = "INSERT INTO marketing_performance ( " +
                "   branch_name, branch_id, marketer_name, marketer_id_card, " +
                "marketer_code,    marketer_position, record_date, tenant_id, " +
                "create_dept,report_type) (" +
                "SELECT " +
                "    DISTINCT " +
                "    e.dept_name AS branch_name, " +
                "   e.dept_category AS branch_id, " +
                "   b.nick_name AS marketer_name, " +
                "   b.id_card AS marketer_id_card, " +
                "   a.jb_id AS marketer_code, " +
                "   '', " +
                "   ?, " +
                "   b.tenant_id, " +
                "   b.dept_id , " +
                "   'd' " +
                "FROM mps_market a " +
                "INNER JOIN sys_user b ON a.jb_id = b.mkt_no AND a.del_flag = '0' " +
                "LEFT JOIN sys_dept e ON b.dept_id = e.dept_id " +
                "WHERE a.del_flag = '0' and entry_date=?" +
                ")";

        // The first value fills record_date in the select list and the second filters entry_date.
        // DISTINCT collapses a person's several records into one row. The INNER JOIN drops ids
        // with no sys_user whose mkt_no matches, and the LEFT JOIN keeps users without a
        // department, leaving branch_name and branch_id NULL.
        int jbInsertCount = executeParameterizedSql(connection, insertJbSql, batchDate, batchDate);
        logger.info("插入经办人员信息完成，记录数: {}", jbInsertCount);

        // 3. 批量插入营销人员信息（避免重复）
        String insertYxSql = "INSERT INTO marketing_performance ( " +
                "   branch_name, branch_id, marketer_name, marketer_id_card, " +
                "marketer_code,    marketer_position, record_date, tenant_id, " +
                "create_dept,report_type) (" +
                "SELECT " +
                "    DISTINCT " +
                "    e.dept_name AS branch_name, " +
                "   e.dept_category AS branch_id, " +
                "   b.nick_name AS marketer_name, " +
                "   b.id_card AS marketer_id_card, " +
                "   a.yx_id AS marketer_code, " +
                "   '', " +
                "   ?, " +
                "   b.tenant_id, " +
                "   b.dept_id, " +
                "    'd' " +
                "FROM mps_market a " +
                "INNER JOIN sys_user b ON a.yx_id = b.mkt_no AND a.del_flag = '0' " +
                "LEFT JOIN sys_dept e ON b.dept_id = e.dept_id " +
                "WHERE a.del_flag = '0' " +
                "AND NOT EXISTS (" +
                "    SELECT 1 FROM marketing_performance mp " +
                "    WHERE mp.marketer_code = a.yx_id " +
                "    AND mp.record_date = ?" +
                ") and entry_date=? " +
                ")";

        // Three values are bound, in order: record_date, the date in NOT EXISTS, and entry_date. A
        // person who is both handler and marketer already has a row from the previous insert, so
        // NOT EXISTS skips them and each marketer_code gets one row per date.
        int yxInsertCount = executeParameterizedSql(connection, insertYxSql, batchDate, batchDate, batchDate);
        logger.info("插入营销人员信息完成，记录数: {}", yxInsertCount);

        // 设置结果
        int totalCount = jbInsertCount + yxInsertCount;
        result.setProcessedCount(totalCount);

        logger.info("基础数据处理完成，总处理记录数: {}", totalCount);
    }
}
