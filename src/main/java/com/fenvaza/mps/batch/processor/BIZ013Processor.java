/*
 * Recomputes employee_social_card_count and employee_social_card_amount in marketing_performance
 * for subcategory BIZ013 from the mps_market entries dated batchDate. The first of two ordered
 * UPDATE…JOIN statements aggregates by branch, jb_id and date and updates the jb_id marketer. The
 * second aggregates entries with yx_id different from jb_id, by branch, yx_id and date, and
 * updates the yx_id marketer. Rows are matched on branch_id, marketer_code and record_date and
 * only updated, never inserted. Their combined affected counts become the processed count.
 */
package com.fenvaza.mps.batch.processor;

import java.sql.Connection;

/**
 * 营销职工社保卡计价处理器
 * 处理逻辑：按开卡营销员+开卡日期汇总计价到开卡营销员和邀请人
 * 规则：开卡营销人汇总计价到开卡营销人，邀请人（与开卡营销人不同时）汇总计价到邀请人
 * 计算公式：开卡营销人计价金额 = (自营数量×定价规则) + (他营数量×定价规则×开卡营销人占成)
 */
public class BIZ013Processor extends AbstractBusinessProcessor {
    
    /**
     * The code returned here and the 'BIZ013' filter inside both queries must stay identical.
     */
    @Override
    public String getBusinessCode() {
        return "BIZ013";
    }
    
    @Override
    public String getBusinessName() {
        return "营销职工社保卡计价处理";
    }
    
    /**
     * First query, worked example: 5 rows with yx_id equal to jb_id, 2 with a different yx_id,
     * pricing_rule 8 and jb_percent 0.25 give count 7 and amount 5×8 + 2×8×0.25 = 44. COALESCE
     * substitutes 1 for any missing factor. An entry whose yx_id is null adds to the total count
     * but not to either CASE count. A null dept_category gives a null branch_id that never matches
     * a target row.
     */
    @Override
    protected void doProcess(Connection connection, String batchDate, ProcessResult result) throws Exception {
        logger.info("开始处理营销职工社保卡计价，日期: {}", batchDate);

        int totalProcessedCount = 0;

        // 第一步：处理开卡营销员的计价（按jb_id和entry_date汇总）
        String updateJbSql = "UPDATE marketing_performance mp " +
                "JOIN (" +
                "    SELECT " +
                "        branch_id, " +
                "        marketer_code, " +
                "        record_date, " +
                "        total_count AS employee_social_card_count, " +
                "        self_marketing_count * COALESCE(pricing_rule, 1) + " +
                "            other_marketing_count * COALESCE(pricing_rule, 1) * COALESCE(jb_percent, 1) AS employee_social_card_amount " +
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
                "            a.subcategory_id = 'BIZ013' " +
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
                "    mp.employee_social_card_count = source_data.employee_social_card_count, " +
                "    mp.employee_social_card_amount = source_data.employee_social_card_amount " +
                "WHERE " +
                "    mp.record_date = ?";

        // batchDate fills both placeholders, first entry_date in the aggregate and then
        // mp.record_date on the target. Rows with no aggregate for that date are not joined and
        // keep their old values.
        int jbUpdateCount = executeParameterizedSql(connection, updateJbSql, batchDate, batchDate);
        // The first query's count opens the total.
        totalProcessedCount += jbUpdateCount;

        // 第二步：处理邀请人的计价（按yx_id和entry_date汇总，且yx_id<>jb_id）
        String updateYxSql = "UPDATE marketing_performance mp " +
                "JOIN (" +
                "    SELECT " +
                "        e.dept_category AS branch_id, " +
                "        a.yx_id AS marketer_code, " +
                "        a.entry_date AS record_date, " +
                "        COUNT(1) AS employee_social_card_count, " +
                "        COUNT(1) * MAX(COALESCE(g.pricing_rule, 1)) * MAX(COALESCE(f.yx_percent, 1)) AS employee_social_card_amount " +
                "    FROM mps_market a " +
                "    LEFT JOIN sys_dept e ON a.dept_id = e.dept_id " +
                " LEFT JOIN business_percentage f ON e.dept_category = f.branch_id" +
                "    LEFT JOIN business_subcategory g ON a.subcategory_id = g.type_id " +
                "    WHERE " +
                "        a.subcategory_id = 'BIZ013' " +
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
                "    mp.employee_social_card_count = mp.employee_social_card_count + source_data.employee_social_card_count, " +
                "    mp.employee_social_card_amount = mp.employee_social_card_amount + source_data.employee_social_card_amount " +
                "WHERE " +
                "    mp.record_date = ?";

        // Second query, worked example: 6 entries where the marketer is yx_id and jb_id is someone
        // else, pricing_rule 8 and yx_percent 0.5 give count 6 and amount 6×8×0.5 = 24. Entries
        // with a null yx_id fail the <> test. This query adds to the two columns the first one
        // wrote, so a marketer matched by both for the same branch and date ends with their sum.
        int yxUpdateCount = executeParameterizedSql(connection, updateYxSql, batchDate, batchDate);
        totalProcessedCount += yxUpdateCount;

        // Both counts are added, so a row updated by each query contributes twice to the total.
        result.setProcessedCount(totalProcessedCount);
        logger.info("营销职工社保卡计价处理完成，总处理记录数: {}", totalProcessedCount);
    }
}
