/*
 * Updates marketing_performance.heat_fee_collection_count and heat_fee_collection_amount for one
 * batch date from the BIZ034 entries in mps_market. Each entry is credited to its handler in jb_id
 * and, when another person marketed it, also to that marketer in yx_id. The two credits are
 * computed by separate UPDATE ... JOIN statements using jb_percent and yx_percent shares.
 * Performance rows must already exist for the branch, marketer and date to receive values, and the
 * ProcessResult gets the total of both update counts.
 */
package com.fenvaza.mps.batch.processor;

import java.sql.Connection;

/**
 * 取暖费计价处理器
 * 业务编码: BIZ034
 * 业务名称: 取暖费计价处理
 */
public class BIZ034Processor extends AbstractBusinessProcessor {
    
    @Override
    public String getBusinessCode() {
        // Kept in step by hand with the 'BIZ034' literals in the SQL, which also pick the
        // pricing_rule row by type_id.
        return "BIZ034";
    }
    
    @Override
    public String getBusinessName() {
        return "取暖费计价处理";
    }
    
    /**
     * There is no branching: both statements always run, jb_id first and then yx_id, before the
     * count is recorded.
     */
    @Override
    protected void doProcess(Connection connection, String batchDate, ProcessResult result) throws Exception {
        logger.info("开始处理取暖费计价，日期: {}", batchDate);
        
        int totalProcessedCount = 0;
        
        // 第一部分：按 jb_id 汇总更新业绩（yx_id 与 jb_id 不同的记录按 jb_percent 折算）
        String updateJbSql = 
            "UPDATE marketing_performance mp " +
            "JOIN (" +
            "    SELECT " +
            "        branch_id, " +
            "        marketer_code, " +
            "        record_date, " +
            "        total_count AS heat_fee_collection_count, " +
            "        self_marketing_count * COALESCE(pricing_rule, 1) + " +
            "            other_marketing_count * COALESCE(pricing_rule, 1) * COALESCE(jb_percent, 1) AS heat_fee_collection_amount " +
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
            "            a.subcategory_id = 'BIZ034' " +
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
            "    mp.heat_fee_collection_count = source_data.heat_fee_collection_count, " +
            "    mp.heat_fee_collection_amount = source_data.heat_fee_collection_amount " +
            "WHERE " +
            "    mp.record_date = ?";

        // batchDate is bound twice, for the subquery entry_date and then for the outer
        // record_date. In a group of 2 self and 2 other entries with pricing_rule 10 and
        // jb_percent 0.3, amount is 20 + 6 = 26 and count is 4. A group with no other entries gets
        // just count times rule. Groups whose dept lacks a sys_dept row carry a null branch_id and
        // match no row.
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
            "        COUNT(1) AS heat_fee_collection_count, " +
            "        COUNT(1) * MAX(COALESCE(g.pricing_rule, 1)) * MAX(COALESCE(f.yx_percent, 1)) AS heat_fee_collection_amount " +
            "    FROM mps_market a " +
            "    LEFT JOIN sys_dept e ON a.dept_id = e.dept_id  " +
            "    LEFT JOIN business_percentage f ON e.dept_category = f.branch_id " +
            "    LEFT JOIN business_subcategory g ON a.subcategory_id = g.type_id " +
            "    WHERE  " +
            "        a.subcategory_id = 'BIZ034' " +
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
            "    mp.heat_fee_collection_count = mp.heat_fee_collection_count + source_data.heat_fee_collection_count, " +
            "    mp.heat_fee_collection_amount = mp.heat_fee_collection_amount + source_data.heat_fee_collection_amount " +
            "WHERE " +
            "    mp.record_date = ?";

        // The amount here is count times rule times yx_percent, so 2 entries at rule 10 and
        // yx_percent 0.7 give 14. A marketer matched by both statements ends with the sum of both,
        // since SET adds to the columns, and that row adds to the total twice.
        int yxUpdateCount = executeParameterizedSql(connection, updateYxSql, batchDate, batchDate);
        totalProcessedCount += yxUpdateCount;
        
        // 设置处理结果
        result.setProcessedCount(totalProcessedCount);
        logger.info("取暖费计价处理完成，总处理记录数: {}", totalProcessedCount);
    }
}
