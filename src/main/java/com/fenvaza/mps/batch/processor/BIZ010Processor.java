/*
 * Recomputes new_bank_card_count and new_bank_card_amount in marketing_performance for subcategory
 * BIZ010, using the mps_market entries dated batchDate. It works in two ordered UPDATE…JOIN
 * passes. The first aggregates by branch (sys_dept.dept_category), jb_id and date and credits the
 * jb_id marketer. The second aggregates entries where yx_id is not jb_id and credits the yx_id
 * marketer. Rows are matched on branch_id, marketer_code and record_date and only updated, never
 * inserted. The two affected counts are added and stored in the ProcessResult.
 */
package com.fenvaza.mps.batch.processor;

import java.sql.Connection;

/**
 * 新开有效银行卡计价处理器
 * 处理逻辑：按开卡营销员+开卡日期汇总计价到开卡营销员和邀请人
 * 规则：开卡营销人汇总计价到开卡营销人，邀请人（与开卡营销人不同时）汇总计价到邀请人
 * 计算公式：开卡营销人计价金额 = (自营数量×定价规则) + (他营数量×定价规则×开卡营销人占成)
 */
public class BIZ010Processor extends AbstractBusinessProcessor {
    
    /**
     * This literal must stay equal to the 'BIZ010' subcategory filter written into both SQL
     * strings below.
     */
    @Override
    public String getBusinessCode() {
        return "BIZ010";
    }
    
    @Override
    public String getBusinessName() {
        return "新开有效银行卡计价处理";
    }
    
    /**
     * Pass one, worked example: with 4 self-marketed rows (yx_id equals jb_id), 1 row marketed by
     * someone else, pricing_rule 20 and jb_percent 0.5, the count is 5 and the amount is 4×20 +
     * 1×20×0.5 = 90. When the department, percentage or subcategory lookup finds nothing, COALESCE
     * turns the factor into 1. An entry whose department has no dept_category yields a null
     * branch_id, which the equality join never matches.
     */
    @Override
    protected void doProcess(Connection connection, String batchDate, ProcessResult result) throws Exception {
        logger.info("开始处理新开有效银行卡计价，日期: {}", batchDate);
        
        int totalProcessedCount = 0;
        
        // 第一步：处理开卡营销员的计价（按jb_id和entry_date汇总）
        String updateJbSql = "UPDATE marketing_performance mp " +
                "JOIN (" +
                "    SELECT " +
                "        branch_id, " +
                "        marketer_code, " +
                "        record_date, " +
                "        total_count AS new_bank_card_count, " +
                "        self_marketing_count * COALESCE(pricing_rule, 1) + " +
                "            other_marketing_count * COALESCE(pricing_rule, 1) * COALESCE(jb_percent, 1) AS new_bank_card_amount " +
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
                "        LEFT JOIN sys_dept e ON a.dept_id = e.dept_id " +
                " LEFT JOIN business_percentage f ON e.dept_category = f.branch_id" +
                "        LEFT JOIN business_subcategory g ON a.subcategory_id = g.type_id " +
                "        WHERE " +
                "            a.subcategory_id = 'BIZ010' " +
                "            AND a.entry_date = ? " +
                "        GROUP BY " +
                "            e.dept_category, " +
                "            a.jb_id, " +
                "            a.entry_date" +
                "    ) summary" +
                ") AS source_data ON mp.branch_id = source_data.branch_id " +
                "    AND mp.marketer_code = source_data.marketer_code " +
                "    AND mp.record_date = source_data.record_date " +
                "SET " +
                "    mp.new_bank_card_count = source_data.new_bank_card_count, " +
                "    mp.new_bank_card_amount = source_data.new_bank_card_amount " +
                "WHERE " +
                "    mp.record_date = ?";
        
        // The same batchDate fills the subquery's entry_date placeholder and the outer
        // mp.record_date placeholder. Marketers without entries that day are not joined, so their
        // existing column values stay unchanged.
        int jbUpdateCount = executeParameterizedSql(connection, updateJbSql, batchDate, batchDate);
        // The running total starts with the rows reported by the first statement.
        totalProcessedCount += jbUpdateCount;
        
        // 第二步：处理邀请人的计价（按yx_id和entry_date汇总，且yx_id<>jb_id）
        String updateYxSql = "UPDATE marketing_performance mp " +
                "JOIN (" +
                "    SELECT " +
                "        e.dept_category AS branch_id, " +
                "        a.yx_id AS marketer_code, " +
                "        a.entry_date AS record_date, " +
                "        COUNT(1) AS new_bank_card_count, " +
                "        COUNT(1) * MAX(COALESCE(g.pricing_rule, 1)) * MAX(COALESCE(f.yx_percent, 1)) AS new_bank_card_amount " +
                "    FROM mps_market a " +
                "    LEFT JOIN sys_dept e ON a.dept_id = e.dept_id " +
                " LEFT JOIN business_percentage f ON e.dept_category = f.branch_id" +
                "    LEFT JOIN business_subcategory g ON a.subcategory_id = g.type_id " +
                "    WHERE " +
                "        a.subcategory_id = 'BIZ010' " +
                "        AND a.entry_date = ? " +
                "        AND a.yx_id<>a.jb_id" +
                "    GROUP BY " +
                "        e.dept_category, " +
                "        a.yx_id, " +
                "        a.entry_date" +
                ") AS source_data ON mp.branch_id = source_data.branch_id " +
                "    AND mp.marketer_code = source_data.marketer_code " +
                "    AND mp.record_date = source_data.record_date " +
                "SET " +
                "    mp.new_bank_card_count = mp.new_bank_card_count + source_data.new_bank_card_count, " +
                "    mp.new_bank_card_amount = mp.new_bank_card_amount + source_data.new_bank_card_amount " +
                "WHERE " +
                "    mp.record_date = ?";
        
        // Pass two, worked example: 3 entries naming the marketer as yx_id with a different jb_id,
        // pricing_rule 20 and yx_percent 0.5 give count 3 and amount 3×20×0.5 = 30. This statement
        // adds to the same two columns as pass one, so when one marketer_code is matched by both
        // passes for the same branch and date, the figures of both passes are summed.
        int yxUpdateCount = executeParameterizedSql(connection, updateYxSql, batchDate, batchDate);
        totalProcessedCount += yxUpdateCount;

        // The reported total is the sum of both passes, so a row updated twice is counted twice.
        result.setProcessedCount(totalProcessedCount);
        logger.info("新开有效银行卡计价处理完成，总处理记录数: {}", totalProcessedCount);
    }
}
