/*
 * Recomputes each marketer's BIZ019 count and priced amount in marketing_performance from the
 * mps_market entries of one batch date. Two UPDATE ... JOIN statements run in turn. The first
 * credits the jb_id handler with every entry, and the second credits the yx_id marketer with the
 * entries someone else handled. Only performance rows that already exist for the branch, marketer
 * and date are touched, and the two returned counts are summed into the ProcessResult.
 */
package com.fenvaza.mps.batch.processor;

import java.sql.Connection;

/**
 * 慧农通-收购商计价处理器
 * 业务编码: BIZ019
 * 业务名称: 慧农通-收购商计价处理
 */
public class BIZ019Processor extends AbstractBusinessProcessor {
    
    @Override
    public String getBusinessCode() {
        // This literal is repeated in both SQL filters and as the business_subcategory type_id
        // lookup, so a change must be made in all three places.
        return "BIZ019";
    }
    
    @Override
    public String getBusinessName() {
        return "慧农通-收购商计价处理";
    }
    
    /**
     * batchDate is bound unchanged as both entry_date and record_date; if the first statement
     * throws, the second never runs.
     */
    @Override
    protected void doProcess(Connection connection, String batchDate, ProcessResult result) throws Exception {
        logger.info("开始处理慧农通-收购商计价，日期: {}", batchDate);
        
        int totalProcessedCount = 0;
        
        // 第一部分：按 jb_id 汇总更新业绩（yx_id 与 jb_id 不同的记录按 jb_percent 折算）
        String updateJbSql = 
            "UPDATE marketing_performance mp " +
            "JOIN (" +
            "    SELECT " +
            "        branch_id, " +
            "        marketer_code, " +
            "        record_date, " +
            "        total_count AS huinong_buyer_count, " +
            "        self_marketing_count * COALESCE(pricing_rule, 1) + " +
            "            other_marketing_count * COALESCE(pricing_rule, 1) * COALESCE(jb_percent, 1) AS huinong_buyer_amount " +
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
            "            a.subcategory_id = 'BIZ019' " +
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
            "    mp.huinong_buyer_count = source_data.huinong_buyer_count, " +
            "    mp.huinong_buyer_amount = source_data.huinong_buyer_amount " +
            "WHERE " +
            "    mp.record_date = ?";

        // The first of the two bound values filters mps_market.entry_date and the second limits
        // which performance rows are updated. Per branch and jb_id, amount is self times rule plus
        // other times rule times jb_percent, with a missing rule or percentage counting as 1. For
        // example, 3 self and 2 other entries with rule 5 and jb_percent 0.4 give count 5 and
        // amount 15 + 4 = 19. Entries whose yx_id or jb_id is null add to the count but to neither
        // term.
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
            "        COUNT(1) AS huinong_buyer_count, " +
            "        COUNT(1) * MAX(COALESCE(g.pricing_rule, 1)) * MAX(COALESCE(f.yx_percent, 1)) AS huinong_buyer_amount " +
            "    FROM mps_market a " +
            "    LEFT JOIN sys_dept e ON a.dept_id = e.dept_id  " +
            "    LEFT JOIN business_percentage f ON e.dept_category = f.branch_id " +
            "    LEFT JOIN business_subcategory g ON a.subcategory_id = g.type_id " +
            "    WHERE  " +
            "        a.subcategory_id = 'BIZ019' " +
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
            "    mp.huinong_buyer_count = mp.huinong_buyer_count + source_data.huinong_buyer_count, " +
            "    mp.huinong_buyer_amount = mp.huinong_buyer_amount + source_data.huinong_buyer_amount " +
            "WHERE " +
            "    mp.record_date = ?";

        // Only entries whose yx_id differs from jb_id are grouped here, by branch and yx_id, with
        // amount equal to count times rule times yx_percent, so 2 entries with rule 5 and
        // yx_percent 0.6 give 6. The SET adds, so where one marketer matches both statements for
        // the same branch and date, the values of both statements are summed.
        int yxUpdateCount = executeParameterizedSql(connection, updateYxSql, batchDate, batchDate);
        totalProcessedCount += yxUpdateCount;
        
        // 设置处理结果
        result.setProcessedCount(totalProcessedCount);
        logger.info("慧农通-收购商计价处理完成，总处理记录数: {}", totalProcessedCount);
    }
}
