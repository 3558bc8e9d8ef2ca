/*
 * Recomputes loan_customer_social_card_count and loan_customer_social_card_amount in
 * marketing_performance for subcategory BIZ012 from the mps_market entries dated batchDate. Two
 * UPDATE…JOIN statements run in order. The first credits the jb_id marketer with all of that
 * marketer's entries per branch and date. The second credits the yx_id marketer only with entries
 * where yx_id differs from jb_id. Matching is on branch_id, marketer_code and record_date, and
 * only existing rows change. The summed affected counts are stored in the ProcessResult.
 */
package com.fenvaza.mps.batch.processor;

import java.sql.Connection;

/**
 * 营销贷款客户社保卡计价处理器
 * 处理逻辑：按开卡营销员+开卡日期汇总计价到开卡营销员和邀请人
 * 规则：开卡营销人汇总计价到开卡营销人，邀请人（与开卡营销人不同时）汇总计价到邀请人
 * 计算公式：开卡营销人计价金额 = (自营数量×定价规则) + (他营数量×定价规则×开卡营销人占成)
 */
public class BIZ012Processor extends AbstractBusinessProcessor {
    
    /**
     * Must equal the 'BIZ012' subcategory_id literal used in both SQL strings, or the result will
     * describe a different subcategory than the one updated.
     */
    @Override
    public String getBusinessCode() {
        return "BIZ012";
    }
    
    @Override
    public String getBusinessName() {
        return "营销贷款客户社保卡计价处理";
    }
    
    /**
     * First step, worked example: 1 self-marketed row, 4 rows marketed by others, pricing_rule 30
     * and jb_percent 0.5 give count 5 and amount 1×30 + 4×30×0.5 = 90. Absent percentage or
     * pricing rows make the factor 1 through COALESCE. If several lookup rows match, MAX keeps the
     * largest value per group. An entry with a null yx_id is in total_count but in neither CASE
     * bucket.
     */
    @Override
    protected void doProcess(Connection connection, String batchDate, ProcessResult result) throws Exception {
        logger.info("开始处理营销贷款客户社保卡计价，日期: {}", batchDate);

        int totalProcessedCount = 0;

        // 第一步：处理开卡营销员的计价（按jb_id和entry_date汇总）
        String updateJbSql = "UPDATE marketing_performance mp " +
                "JOIN (" +
                "    SELECT " +
                "        branch_id, " +
                "        marketer_code, " +
                "        record_date, " +
                "        total_count AS loan_customer_social_card_count, " +
                "        self_marketing_count * COALESCE(pricing_rule, 1) + " +
                "            other_marketing_count * COALESCE(pricing_rule, 1) * COALESCE(jb_percent, 1) AS loan_customer_social_card_amount " +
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
                "            a.subcategory_id = 'BIZ012' " +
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
                "    mp.loan_customer_social_card_count = source_data.loan_customer_social_card_count, " +
                "    mp.loan_customer_social_card_amount = source_data.loan_customer_social_card_amount " +
                "WHERE " +
                "    mp.record_date = ?";

        // The one batchDate value supplies both placeholders: the entry_date filter and the
        // mp.record_date filter. Marketers with no entries for the date are not joined and keep
        // their current values.
        int jbUpdateCount = executeParameterizedSql(connection, updateJbSql, batchDate, batchDate);
        // The rows reported by the first step start the total.
        totalProcessedCount += jbUpdateCount;

        // 第二步：处理邀请人的计价（按yx_id和entry_date汇总，且yx_id<>jb_id）
        String updateYxSql = "UPDATE marketing_performance mp " +
                "JOIN (" +
                "    SELECT " +
                "        e.dept_category AS branch_id, " +
                "        a.yx_id AS marketer_code, " +
                "        a.entry_date AS record_date, " +
                "        COUNT(1) AS loan_customer_social_card_count, " +
                "        COUNT(1) * MAX(COALESCE(g.pricing_rule, 1)) * MAX(COALESCE(f.yx_percent, 1)) AS loan_customer_social_card_amount " +
                "    FROM mps_market a " +
                "    LEFT JOIN sys_dept e ON a.dept_id = e.dept_id " +
                " LEFT JOIN business_percentage f ON e.dept_category = f.branch_id" +
                "    LEFT JOIN business_subcategory g ON a.subcategory_id = g.type_id " +
                "    WHERE " +
                "        a.subcategory_id = 'BIZ012' " +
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
                "    mp.loan_customer_social_card_count = mp.loan_customer_social_card_count + source_data.loan_customer_social_card_count, " +
                "    mp.loan_customer_social_card_amount = mp.loan_customer_social_card_amount + source_data.loan_customer_social_card_amount " +
                "WHERE " +
                "    mp.record_date = ?";

        // Second step, worked example: 2 entries with this marketer as yx_id and another jb_id,
        // pricing_rule 30 and yx_percent 0.5 give count 2 and amount 2×30×0.5 = 30. Null yx_id
        // rows are dropped by the <> test. This step adds to the columns the first step set, so
        // when one marketer_code is matched in both for the same branch and date, both steps'
        // values are summed.
        int yxUpdateCount = executeParameterizedSql(connection, updateYxSql, batchDate, batchDate);
        totalProcessedCount += yxUpdateCount;

        // The total adds both steps' counts, so a row touched in each step is counted twice.
        result.setProcessedCount(totalProcessedCount);
        logger.info("营销贷款客户社保卡计价处理完成，总处理记录数: {}", totalProcessedCount);
    }
}
