/*
 * Prices the BIZ021 entries in mps_market for one batch date into the electricity fee columns of
 * existing marketing_performance rows. Control runs straight through doProcess: a jb_id-keyed
 * update, then a yx_id-keyed update of the same columns, then the summed update counts go into the
 * ProcessResult. Missing performance rows are not created, and a marketer with no entries that day
 * keeps whatever values their row already held.
 */
package com.fenvaza.mps.batch.processor;

import java.sql.Connection;

/**
 * 代收电费计价处理器
 * 业务编码: BIZ021
 * 业务名称: 代收电费计价处理
 */
public class BIZ021Processor extends AbstractBusinessProcessor {
    
    @Override
    public String getBusinessCode() {
        // The SQL does not call this method; the 'BIZ021' filter and pricing lookup are literals
        // that must be kept equal to it.
        return "BIZ021";
    }
    
    @Override
    public String getBusinessName() {
        return "代收电费计价处理";
    }
    
    /**
     * The same connection serves both statements and is not closed in this method.
     */
    @Override
    protected void doProcess(Connection connection, String batchDate, ProcessResult result) throws Exception {
        logger.info("开始处理代收电费计价，日期: {}", batchDate);
        
        int totalProcessedCount = 0;
        
        // 第一部分：按 jb_id 汇总更新业绩（yx_id 与 jb_id 不同的记录按 jb_percent 折算）
        String updateJbSql = 
            "UPDATE marketing_performance mp " +
            "JOIN (" +
            "    SELECT " +
            "        branch_id, " +
            "        marketer_code, " +
            "        record_date, " +
            "        total_count AS electricity_fee_collection_count, " +
            "        self_marketing_count * COALESCE(pricing_rule, 1) + " +
            "            other_marketing_count * COALESCE(pricing_rule, 1) * COALESCE(jb_percent, 1) AS electricity_fee_collection_amount " +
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
            "            a.subcategory_id = 'BIZ021' " +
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
            "    mp.electricity_fee_collection_count = source_data.electricity_fee_collection_count, " +
            "    mp.electricity_fee_collection_amount = source_data.electricity_fee_collection_amount " +
            "WHERE " +
            "    mp.record_date = ?";

        // For the jb_id holder, COUNT(1) is the total and the two CASE counts split it by whether
        // yx_id equals jb_id; rows where either id is null fall in neither split. For example, 6
        // self entries and 4 other with pricing_rule 1.5 and jb_percent 0.25 give amount 9 + 1.5 =
        // 10.5 and count 10. With no business_percentage row for the branch, jb_percent is 1 and
        // other entries are paid in full.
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
            "        COUNT(1) AS electricity_fee_collection_count, " +
            "        COUNT(1) * MAX(COALESCE(g.pricing_rule, 1)) * MAX(COALESCE(f.yx_percent, 1)) AS electricity_fee_collection_amount " +
            "    FROM mps_market a " +
            "    LEFT JOIN sys_dept e ON a.dept_id = e.dept_id  " +
            "    LEFT JOIN business_percentage f ON e.dept_category = f.branch_id " +
            "    LEFT JOIN business_subcategory g ON a.subcategory_id = g.type_id " +
            "    WHERE  " +
            "        a.subcategory_id = 'BIZ021' " +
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
            "    mp.electricity_fee_collection_count = mp.electricity_fee_collection_count + source_data.electricity_fee_collection_count, " +
            "    mp.electricity_fee_collection_amount = mp.electricity_fee_collection_amount + source_data.electricity_fee_collection_amount " +
            "WHERE " +
            "    mp.record_date = ?";

        // Credits the yx_id marketer only for entries handled by a different jb_id; 4 such entries
        // at rule 1.5 and yx_percent 0.75 yield 4.5. Its count and amount are added to the
        // jb_id statement's ones for any shared branch, marketer and date.
        int yxUpdateCount = executeParameterizedSql(connection, updateYxSql, batchDate, batchDate);
        // This is the sum of both affected counts, so a row touched twice counts twice.
        totalProcessedCount += yxUpdateCount;
        
        // 设置处理结果
        result.setProcessedCount(totalProcessedCount);
        logger.info("代收电费计价处理完成，总处理记录数: {}", totalProcessedCount);
    }
}
