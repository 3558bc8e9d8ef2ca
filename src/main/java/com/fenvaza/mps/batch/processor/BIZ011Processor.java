/*
 * Recomputes new_social_card_count and new_social_card_amount in marketing_performance for
 * subcategory BIZ011 from the mps_market entries dated batchDate. Two UPDATE…JOIN statements run
 * one after the other. The first sums entries per branch, jb_id and date and writes to the jb_id
 * marketer's row. The second sums only entries whose yx_id differs from jb_id, per branch, yx_id
 * and date, and writes to the yx_id marketer's row. Only existing rows keyed by branch_id,
 * marketer_code and record_date are updated. The combined affected count goes into the
 * ProcessResult.
 */
package com.fenvaza.mps.batch.processor;

import java.sql.Connection;

/**
 * 新开有效社保卡计价处理器
 * 处理逻辑：按开卡营销员+开卡日期汇总计价到开卡营销员和邀请人
 * 规则：开卡营销人汇总计价到开卡营销人，邀请人（与开卡营销人不同时）汇总计价到邀请人
 * 计算公式：开卡营销人计价金额 = (自营数量×定价规则) + (他营数量×定价规则×开卡营销人占成)
 */
public class BIZ011Processor extends AbstractBusinessProcessor {
    
    /**
     * The code returned here matches the 'BIZ011' subcategory_id literal in both queries; the two
     * must change together.
     */
    @Override
    public String getBusinessCode() {
        return "BIZ011";
    }
    
    @Override
    public String getBusinessName() {
        return "新开有效社保卡计价处理";
    }
    
    /**
     * First statement, worked example: 2 rows where yx_id equals jb_id, 3 where they differ,
     * pricing_rule 5 and jb_percent 0.8 give count 5 and amount 2×5 + 3×5×0.8 = 22. Missing lookup
     * values default to 1 through COALESCE. Because COUNT ignores the nulls a CASE without ELSE
     * yields, an entry with a null yx_id counts toward total_count but toward neither the self nor
     * the other bucket.
     */
    @Override
    protected void doProcess(Connection connection, String batchDate, ProcessResult result) throws Exception {
        logger.info("开始处理新开有效社保卡计价，日期: {}", batchDate);
        
        int totalProcessedCount = 0;
        
        // 第一步：处理开卡营销员的计价（按jb_id和entry_date汇总）
        String updateJbSql = "UPDATE marketing_performance mp " +
                "JOIN (" +
                "    SELECT " +
                "        branch_id, " +
                "        marketer_code, " +
                "        record_date, " +
                "        total_count AS new_social_card_count, " +
                "        self_marketing_count * COALESCE(pricing_rule, 1) + " +
                "            other_marketing_count * COALESCE(pricing_rule, 1) * COALESCE(jb_percent, 1) AS new_social_card_amount " +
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
                "            a.subcategory_id = 'BIZ011' " +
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
                "    mp.new_social_card_count = source_data.new_social_card_count, " +
                "    mp.new_social_card_amount = source_data.new_social_card_amount " +
                "WHERE " +
                "    mp.record_date = ?";
        
        // batchDate is bound to both question marks: entry_date in the aggregation and record_date
        // on marketing_performance. A target row with no matching aggregate is not joined and
        // keeps its previous count and amount.
        int jbUpdateCount = executeParameterizedSql(connection, updateJbSql, batchDate, batchDate);
        // The count from the first statement seeds the total.
        totalProcessedCount += jbUpdateCount;
        
        // 第二步：处理邀请人的计价（按yx_id和entry_date汇总，且yx_id<>jb_id）
        String updateYxSql = "UPDATE marketing_performance mp " +
                "JOIN (" +
                "    SELECT " +
                "        e.dept_category AS branch_id, " +
                "        a.yx_id AS marketer_code, " +
                "        a.entry_date AS record_date, " +
                "        COUNT(1) AS new_social_card_count, " +
                "        COUNT(1) * MAX(COALESCE(g.pricing_rule, 1)) * MAX(COALESCE(f.yx_percent, 1)) AS new_social_card_amount " +
                "    FROM mps_market a " +
                "    LEFT JOIN sys_dept e ON a.dept_id = e.dept_id " +
                " LEFT JOIN business_percentage f ON e.dept_category = f.branch_id" +
                "    LEFT JOIN business_subcategory g ON a.subcategory_id = g.type_id " +
                "    WHERE " +
                "        a.subcategory_id = 'BIZ011' " +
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
                "    mp.new_social_card_count = mp.new_social_card_count + source_data.new_social_card_count, " +
                "    mp.new_social_card_amount = mp.new_social_card_amount + source_data.new_social_card_amount " +
                "WHERE " +
                "    mp.record_date = ?";
        
        // Second statement, worked example: 4 entries where the marketer is yx_id and jb_id is
        // someone else, pricing_rule 5 and yx_percent 0.3 give count 4 and amount 4×5×0.3 = 6.
        // Entries with a null yx_id fail the <> comparison and are excluded. These values are
        // added to the two columns the first statement set, so a marketer matched by both on one
        // branch and date ends with the sum of both.
        int yxUpdateCount = executeParameterizedSql(connection, updateYxSql, batchDate, batchDate);
        totalProcessedCount += yxUpdateCount;

        // Both statements' counts are summed, so a row updated by each appears twice in the total.
        result.setProcessedCount(totalProcessedCount);
        logger.info("新开有效社保卡计价处理完成，总处理记录数: {}", totalProcessedCount);
    }
}
