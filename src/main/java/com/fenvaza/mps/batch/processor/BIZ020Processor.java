/*
 * Fills marketing_performance.traffic_fine_collection_count and traffic_fine_collection_amount for
 * one batch date from the BIZ020 entries in mps_market. The jb_id handler is credited with all
 * entries, at full price for entries they also marketed and at a jb_percent share for the rest.
 * The yx_id marketer is then credited with a yx_percent share of the entries someone else handled.
 * Both steps are UPDATE ... JOIN statements, so nothing is inserted, and their affected-row counts
 * are summed.
 */
package com.fenvaza.mps.batch.processor;

import java.sql.Connection;

/**
 * 代收交警罚没款计价处理器
 * 业务编码: BIZ020
 * 业务名称: 代收交警罚没款计价处理
 */
public class BIZ020Processor extends AbstractBusinessProcessor {
    
    @Override
    public String getBusinessCode() {
        // This must match the 'BIZ020' literal hardcoded in both statements, which is also the
        // business_subcategory type_id used to read pricing_rule.
        return "BIZ020";
    }
    
    @Override
    public String getBusinessName() {
        return "代收交警罚没款计价处理";
    }
    
    /**
     * Throws whatever either statement throws; the result count is set only once both have run.
     */
    @Override
    protected void doProcess(Connection connection, String batchDate, ProcessResult result) throws Exception {
        logger.info("开始处理代收交警罚没款计价，日期: {}", batchDate);
        
        int totalProcessedCount = 0;
        
        // 第一部分：按 jb_id 汇总更新业绩（yx_id 与 jb_id 不同的记录按 jb_percent 折算）
        String updateJbSql = 
            "UPDATE marketing_performance mp " +
            "JOIN (" +
            "    SELECT " +
            "        branch_id, " +
            "        marketer_code, " +
            "        record_date, " +
            "        total_count AS traffic_fine_collection_count, " +
            "        self_marketing_count * COALESCE(pricing_rule, 1) + " +
            "            other_marketing_count * COALESCE(pricing_rule, 1) * COALESCE(jb_percent, 1) AS traffic_fine_collection_amount " +
            "    FROM (" +
            "        SELECT " +
            "            e.dept_category AS branch_id, " +
            "            a.jb_id AS marketer_code, " +
            "            a.entry_date AS record_date, " +
            "            COUNT(1) AS total_count, " +
            "            COUNT(CASE WHEN a.yx_id = a.jb_id THEN 1 END) AS self_marketing_count, " +
            "            COUNT(CASE WHEN a.yx_id <> a.jb_id THEN 1 END) AS other_marketing_count, " +
            "            MAX(COALESCE(g.pricing_rule, 1)) AS pricing_rule, " +
            "            MAX(COALESCE(f.jb_percent, 1)) AS jb_percent " +
            "        FROM mps_market a " +
            "        LEFT JOIN sys_dept e ON a.dept_id = e.dept_id  " +
            "        LEFT JOIN business_percentage f ON e.dept_category = f.branch_id " +
            "        LEFT JOIN business_subcategory g ON a.subcategory_id = g.type_id " +
            "        WHERE  " +
            "            a.subcategory_id = 'BIZ020' " +
            "            AND a.entry_date = ? " +
            "        GROUP BY  " +
            "            e.dept_category, " +
            "            a.jb_id, " +
            "            a.entry_date " +
            "    ) summary" +
            ") AS source_data ON mp.branch_id = source_data.branch_id " +
            "    AND mp.marketer_code = source_data.marketer_code " +
            "    AND mp.record_date = source_data.record_date " +
            "SET " +
            "    mp.traffic_fine_collection_count = source_data.traffic_fine_collection_count, " +
            "    mp.traffic_fine_collection_amount = source_data.traffic_fine_collection_amount " +
            "WHERE " +
            "    mp.record_date = ?";

        // Both placeholders take batchDate, first for entry_date and then for record_date. The
        // inner query groups by sys_dept.dept_category, jb_id and date and takes the MAX of
        // pricing_rule and jb_percent so each group has one factor. For 4 self entries and 1 other
        // with rule 2 and jb_percent 0.5, the amount is 8 + 1 = 9 and the count is 5. An entry
        // whose dept_id has no sys_dept row gets a null branch and updates nothing, since the
        // equality join never matches null.
        int jbUpdateCount = executeParameterizedSql(connection, updateJbSql, batchDate, batchDate);
        totalProcessedCount += jbUpdateCount;
        
        // 第二部分：按 yx_id 汇总 yx_id 与 jb_id 不同的记录，按 yx_percent 折算更新业绩
        String updateYxSql = 
            "UPDATE marketing_performance mp " +
            "JOIN (" +
            "    SELECT " +
            "        e.dept_category AS branch_id, " +
            "        a.yx_id AS marketer_code, " +
            "        a.entry_date AS record_date, " +
            "        COUNT(1) AS traffic_fine_collection_count, " +
            "        COUNT(1) * MAX(COALESCE(g.pricing_rule, 1)) * MAX(COALESCE(f.yx_percent, 1)) AS traffic_fine_collection_amount " +
            "    FROM mps_market a " +
            "    LEFT JOIN sys_dept e ON a.dept_id = e.dept_id  " +
            "    LEFT JOIN business_percentage f ON e.dept_category = f.branch_id " +
            "    LEFT JOIN business_subcategory g ON a.subcategory_id = g.type_id " +
            "    WHERE  " +
            "        a.subcategory_id = 'BIZ020' " +
            "        AND a.entry_date = ? " +
            "        AND a.yx_id<>a.jb_id " +
            "    GROUP BY  " +
            "        e.dept_category, " +
            "        a.yx_id, " +
            "        a.entry_date" +
            ") AS source_data ON mp.branch_id = source_data.branch_id " +
            "    AND mp.marketer_code = source_data.marketer_code " +
            "    AND mp.record_date = source_data.record_date " +
            "SET " +
            "    mp.traffic_fine_collection_count = mp.traffic_fine_collection_count + source_data.traffic_fine_collection_count, " +
            "    mp.traffic_fine_collection_amount = mp.traffic_fine_collection_amount + source_data.traffic_fine_collection_amount " +
            "WHERE " +
            "    mp.record_date = ?";

        // Counts only entries whose yx_id is not equal to jb_id, grouped by yx_id; 3 of them with
        // rule 2 and yx_percent 0.5 give amount 3. These values are added to the columns the
        // first statement set when the same branch, marketer and date appear in both.
        int yxUpdateCount = executeParameterizedSql(connection, updateYxSql, batchDate, batchDate);
        // A performance row updated by both statements is counted twice in this total.
        totalProcessedCount += yxUpdateCount;
        
        // 设置处理结果
        result.setProcessedCount(totalProcessedCount);
        logger.info("代收交警罚没款计价处理完成，总处理记录数: {}", totalProcessedCount);
    }
}
