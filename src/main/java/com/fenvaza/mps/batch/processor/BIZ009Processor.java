/*
 * Recomputes the BIZ009 count and priced-amount columns (magnetic_to_ic_card_count and
 * magnetic_to_ic_card_amount) in marketing_performance from the mps_market entries whose
 * entry_date equals batchDate. doProcess runs two UPDATE…JOIN statements in a fixed order. The
 * first groups entries by branch, jb_id and date and credits the jb_id marketer. The second groups
 * only entries whose yx_id differs from jb_id, by branch, yx_id and date, and credits the yx_id
 * marketer. Only marketing_performance rows that already exist for that branch, marketer code and
 * date are changed; none are inserted.
 */
package com.fenvaza.mps.batch.processor;

import java.sql.Connection;

/**
 * 磁条卡更换金融IC卡计价处理器
 * 处理逻辑：按开卡营销员+开卡日期汇总计价到开卡营销员和邀请人
 * 规则：开卡营销人汇总计价到开卡营销人，邀请人（与开卡营销人不同时）汇总计价到邀请人
 * 计算公式：开卡营销人计价金额 = (自营数量×定价规则) + (他营数量×定价规则×开卡营销人占成)
 */
public class BIZ009Processor extends AbstractBusinessProcessor {
    
    /**
     * The returned code is the same literal that both SQL statements filter
     * mps_market.subcategory_id on, so changing it here without changing the SQL would make the
     * result report a different subcategory than the one processed.
     */
    @Override
    public String getBusinessCode() {
        return "BIZ009";
    }
    
    @Override
    public String getBusinessName() {
        return "磁条卡更换金融IC卡计价处理";
    }
    
    /**
     * Step one, worked example: for one branch, jb_id and date, say 3 rows have yx_id equal to
     * jb_id and 2 do not, with pricing_rule 10 and jb_percent 0.6. The count becomes 5 and the
     * amount 3×10 + 2×10×0.6 = 42. A missing business_subcategory or business_percentage row makes
     * that factor 1 through COALESCE. A row with a null yx_id still adds to total_count but to
     * neither CASE bucket, because both comparisons are null.
     */
    @Override
    protected void doProcess(Connection connection, String batchDate, ProcessResult result) throws Exception {
        logger.info("开始处理磁条卡更换金融IC卡计价，日期: {}", batchDate);
        
        int totalProcessedCount = 0;
        
        // 第一步：处理开卡营销员的计价（按jb_id和entry_date汇总）
        String updateJbSql = "UPDATE marketing_performance mp " +
                "JOIN (" +
                "    SELECT " +
                "        branch_id, " +
                "        marketer_code, " +
                "        record_date, " +
                "        total_count AS magnetic_to_ic_card_count, " +
                "        self_marketing_count * COALESCE(pricing_rule, 1) + " +
                "            other_marketing_count * COALESCE(pricing_rule, 1) * COALESCE(jb_percent, 1) AS magnetic_to_ic_card_amount " +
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
                "        LEFT JOIN mps_magneticcard b ON a.magnetic_card_id=b.magnetic_card_id " +
                "        LEFT JOIN sys_dept e ON a.dept_id = e.dept_id " +
                " LEFT JOIN business_percentage f ON e.dept_category = f.branch_id" +
                "        LEFT JOIN business_subcategory g ON a.subcategory_id = g.type_id " +
                "        WHERE " +
                "            a.subcategory_id = 'BIZ009' " +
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
                "    mp.magnetic_to_ic_card_count = source_data.magnetic_to_ic_card_count, " +
                "    mp.magnetic_to_ic_card_amount = source_data.magnetic_to_ic_card_amount " +
                "WHERE " +
                "    mp.record_date = ?";
        
        // batchDate is passed for both placeholders: the entry_date filter inside the subquery and
        // the mp.record_date filter on the target. A marketer with no qualifying entries that day
        // is not matched by the join, so their columns keep whatever values they already held.
        int jbUpdateCount = executeParameterizedSql(connection, updateJbSql, batchDate, batchDate);
        // The returned count is kept so the final total can be reported.
        totalProcessedCount += jbUpdateCount;
        
        // 第二步：处理邀请人的计价（按yx_id和entry_date汇总，且yx_id<>jb_id）
        String updateYxSql = "UPDATE marketing_performance mp " +
                "JOIN (" +
                "    SELECT " +
                "        e.dept_category AS branch_id, " +
                "        a.yx_id AS marketer_code, " +
                "        a.entry_date AS record_date, " +
                "        COUNT(1) AS magnetic_to_ic_card_count, " +
                "        COUNT(1) * MAX(COALESCE(g.pricing_rule, 1)) * MAX(COALESCE(f.yx_percent, 1)) AS magnetic_to_ic_card_amount " +
                "    FROM mps_market a " +
                "    LEFT JOIN mps_magneticcard b ON a.magnetic_card_id=b.magnetic_card_id " +
                "    LEFT JOIN sys_dept e ON a.dept_id = e.dept_id " +
                " LEFT JOIN business_percentage f ON e.dept_category = f.branch_id" +
                "    LEFT JOIN business_subcategory g ON a.subcategory_id = g.type_id " +
                "    WHERE " +
                "        a.subcategory_id = 'BIZ009' " +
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
                "    mp.magnetic_to_ic_card_count = mp.magnetic_to_ic_card_count + source_data.magnetic_to_ic_card_count, " +
                "    mp.magnetic_to_ic_card_amount = mp.magnetic_to_ic_card_amount + source_data.magnetic_to_ic_card_amount " +
                "WHERE " +
                "    mp.record_date = ?";
        
        // Step two, worked example: an inviter appearing as yx_id on 2 rows where jb_id differs,
        // with pricing_rule 10 and yx_percent 0.4, gets count 2 and amount 2×10×0.4 = 8. Rows with
        // a null yx_id fail the <> test and are left out. Both statements write the same two
        // columns, and this one adds to them, so a marketer matched in both steps on the same
        // branch and date keeps the first step's values plus these.
        int yxUpdateCount = executeParameterizedSql(connection, updateYxSql, batchDate, batchDate);
        totalProcessedCount += yxUpdateCount;

        // The total is the sum of both statements' returned counts, so a target row touched by
        // both contributes once per statement.
        result.setProcessedCount(totalProcessedCount);
        logger.info("磁条卡更换金融IC卡计价处理完成，总处理记录数: {}", totalProcessedCount);
    }
}
