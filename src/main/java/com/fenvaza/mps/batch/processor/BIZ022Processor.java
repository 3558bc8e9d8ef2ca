/*
 * Calculates BIZ022 volume and priced amount per marketer for one batch date and writes them into
 * marketing_performance.water_fee_collection_count and water_fee_collection_amount. The first
 * UPDATE aggregates by branch and jb_id over all entries. The second aggregates by branch and
 * yx_id over entries where marketer and handler differ. Both weight by pricing_rule and the
 * branch's jb_percent or yx_percent, match existing rows on branch, marketer and record date, and
 * the sum of their returned counts becomes the processed count.
 */
package com.fenvaza.mps.batch.processor;

import java.sql.Connection;

/**
 * 代收水费计价处理器
 * 业务编码: BIZ022
 * 业务名称: 代收水费计价处理
 */
public class BIZ022Processor extends AbstractBusinessProcessor {
    
    @Override
    public String getBusinessCode() {
        // The value is hardcoded again as 'BIZ022' in both WHERE clauses and the
        // business_subcategory join, which get nothing from this method.
        return "BIZ022";
    }
    
    @Override
    public String getBusinessName() {
        return "代收水费计价处理";
    }
    
    /**
     * Both statements share the caller's connection, and any exception propagates before
     * setProcessedCount is reached.
     */
    @Override
    protected void doProcess(Connection connection, String batchDate, ProcessResult result) throws Exception {
        logger.info("开始处理代收水费计价，日期: {}", batchDate);
        
        int totalProcessedCount = 0;
        
        // 第一部分：按 jb_id 汇总更新业绩（yx_id 与 jb_id 不同的记录按 jb_percent 折算）
        String updateJbSql = 
            "UPDATE marketing_performance mp " +
            "JOIN (" +
            "    SELECT " +
            "        branch_id, " +
            "        marketer_code, " +
            "        record_date, " +
            "        total_count AS water_fee_collection_count, " +
            "        self_marketing_count * COALESCE(pricing_rule, 1) + " +
            "            other_marketing_count * COALESCE(pricing_rule, 1) * COALESCE(jb_percent, 1) AS water_fee_collection_amount " +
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
            "            a.subcategory_id = 'BIZ022' " +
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
            "    mp.water_fee_collection_count = source_data.water_fee_collection_count, " +
            "    mp.water_fee_collection_amount = source_data.water_fee_collection_amount " +
            "WHERE " +
            "    mp.record_date = ?";

        // The first bound value selects entries by entry_date, and the second restricts which
        // performance rows may change. Branch comes from sys_dept.dept_category, and
        // business_percentage is matched to that branch. For example, 1 self and 5 other entries
        // with rule 3 and jb_percent 0.2 give count 6 and amount 3 + 3 = 6. A missing pricing_rule
        // or jb_percent is treated as 1 by COALESCE.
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
            "        COUNT(1) AS water_fee_collection_count, " +
            "        COUNT(1) * MAX(COALESCE(g.pricing_rule, 1)) * MAX(COALESCE(f.yx_percent, 1)) AS water_fee_collection_amount " +
            "    FROM mps_market a " +
            "    LEFT JOIN sys_dept e ON a.dept_id = e.dept_id  " +
            "    LEFT JOIN business_percentage f ON e.dept_category = f.branch_id " +
            "    LEFT JOIN business_subcategory g ON a.subcategory_id = g.type_id " +
            "    WHERE  " +
            "        a.subcategory_id = 'BIZ022' " +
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
            "    mp.water_fee_collection_count = mp.water_fee_collection_count + source_data.water_fee_collection_count, " +
            "    mp.water_fee_collection_amount = mp.water_fee_collection_amount + source_data.water_fee_collection_amount " +
            "WHERE " +
            "    mp.record_date = ?";

        // Entries where yx_id equals jb_id, or where either id is null, are left out here; 5
        // remaining entries at rule 3 and yx_percent 0.8 give 12. The SET adds to the first
        // statement's values for the same branch, marketer and date.
        int yxUpdateCount = executeParameterizedSql(connection, updateYxSql, batchDate, batchDate);
        totalProcessedCount += yxUpdateCount;
        
        // 设置处理结果
        result.setProcessedCount(totalProcessedCount);
        logger.info("代收水费计价处理完成，总处理记录数: {}", totalProcessedCount);
    }
}
