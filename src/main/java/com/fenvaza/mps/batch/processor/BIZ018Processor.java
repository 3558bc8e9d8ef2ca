/*
 * Updates the huinong_farmer count and amount columns on existing marketing_performance rows for
 * one batch date, from the BIZ018 records in mps_market. Two UPDATE ... JOIN statements run in
 * sequence on the caller's connection. Handlers (jb_id) are credited first, grouped by branch and
 * date, and marketers (yx_id) second, only for records another person handled. pricing_rule,
 * jb_percent and yx_percent come from LEFT JOINs and fall back to 1. The sum of both call results
 * is recorded in the shared ProcessResult.
 */
package com.fenvaza.mps.batch.processor;

import java.sql.Connection;

/**
 * 慧农通-农户计价处理器
 * 
 * 处理逻辑：
 * 1. 更新经办的农户名单数量和金额
 * 2. 更新营销的农户名单数量和金额
 */
public class BIZ018Processor extends AbstractBusinessProcessor {
    
    /**
     * Returns the code that matches the 'BIZ018' filter in both statements, so a change here needs
     * the same change there.
     */
    @Override
    public String getBusinessCode() {
        return "BIZ018";
    }
    
    @Override
    public String getBusinessName() {
        return "慧农通-农户计价处理";
    }
    
    @Override
    protected void doProcess(Connection connection, String batchDate, 
                           ProcessResult result) throws Exception {
        logger.info("开始处理慧农通-农户计价，日期: {}", batchDate);
        
        // Holds the sum of the two executeParameterizedSql return values until both statements
        // have run.
        int totalProcessedCount = 0;
        
        // 1. 更新经办的农户名单数量和金额
        String updateJbSql = """
            UPDATE marketing_performance mp
            JOIN (
                SELECT 
                    branch_id,
                    marketer_code,
                    record_date,
                    total_count AS huinong_farmer_count,
                    self_marketing_count * COALESCE(pricing_rule, 1) + 
                    other_marketing_count * COALESCE(pricing_rule, 1) * COALESCE(jb_percent, 1) AS huinong_farmer_amount
                FROM (
                    SELECT 
                        e.dept_category AS branch_id,
                        a.jb_id AS marketer_code,
                        a.entry_date AS record_date,
                        COUNT(1) AS total_count,
                        COUNT(CASE WHEN a.yx_id = a.jb_id THEN 1 END) AS self_marketing_count,
                        COUNT(CASE WHEN a.yx_id <> a.jb_id THEN 1 END) AS other_marketing_count,
                        MAX(COALESCE(g.pricing_rule, 1)) AS pricing_rule,
                        MAX(COALESCE(f.jb_percent, 1)) AS jb_percent
                    FROM mps_market a
                    LEFT JOIN sys_dept e ON a.dept_id = e.dept_id 
                    LEFT JOIN business_percentage f ON e.dept_category = f.branch_id
                    LEFT JOIN business_subcategory g ON a.subcategory_id = g.type_id
                    WHERE 
                        a.subcategory_id = 'BIZ018' 
                        AND a.entry_date = ?
                    GROUP BY 
                        e.dept_category,
                        a.jb_id,
                        a.entry_date
                ) summary
            ) AS source_data ON mp.branch_id = source_data.branch_id 
                AND mp.marketer_code = source_data.marketer_code
                AND mp.record_date = source_data.record_date
            SET 
                mp.huinong_farmer_count = source_data.huinong_farmer_count,
                mp.huinong_farmer_amount = source_data.huinong_farmer_amount
            WHERE 
                mp.record_date = ?
            """;
            
        // batchDate is passed twice, once for the inner entry_date placeholder and once for the
        // outer record_date placeholder. Each group is one branch, handler and date. For example,
        // 2 self-marketed and 2 other records priced 3 with jb_percent 0.5 give count 4 and amount
        // 2*3 + 2*3*0.5 = 9. Groups with no matching marketing_performance row are dropped,
        // because the JOIN updates but never inserts.
        int jbUpdateCount = executeParameterizedSql(connection, updateJbSql, batchDate, batchDate);
        totalProcessedCount += jbUpdateCount;
        
        // 2. 更新营销的农户名单数量和金额
        String updateYxSql = """
            UPDATE marketing_performance mp
            JOIN (
                SELECT 
                    e.dept_category AS branch_id,
                    a.yx_id AS marketer_code,
                    a.entry_date AS record_date,
                    COUNT(1) AS huinong_farmer_count,
                    COUNT(1) * 
                    MAX(COALESCE(g.pricing_rule, 1)) * 
                    MAX(COALESCE(f.yx_percent, 1)) AS huinong_farmer_amount
                FROM mps_market a
                LEFT JOIN sys_dept e ON a.dept_id = e.dept_id 
                LEFT JOIN business_percentage f ON e.dept_category = f.branch_id
                LEFT JOIN business_subcategory g ON a.subcategory_id = g.type_id
                WHERE 
                    a.subcategory_id = 'BIZ018' 
                    AND a.entry_date = ?
                    AND a.yx_id<>a.jb_id
                GROUP BY 
                    e.dept_category,
                    a.yx_id,
                    a.entry_date
            ) AS source_data ON mp.branch_id = source_data.branch_id 
                AND mp.marketer_code = source_data.marketer_code
                AND mp.record_date = source_data.record_date
            SET 
                mp.huinong_farmer_count = mp.huinong_farmer_count + source_data.huinong_farmer_count,
                mp.huinong_farmer_amount = mp.huinong_farmer_amount + source_data.huinong_farmer_amount
            WHERE 
                mp.record_date = ?
            """;
            
        // Counts only records whose yx_id differs from jb_id, with amount = count * pricing_rule *
        // yx_percent (2 records at price 3 with yx_percent 0.5 give 3). It runs after the handler
        // statement and SET adds, so a row matched by both keeps the sum of both statements.
        int yxUpdateCount = executeParameterizedSql(connection, updateYxSql, batchDate, batchDate);
        totalProcessedCount += yxUpdateCount;
        
        // Only reached when both updates complete; an exception from either leaves doProcess
        // before this point.
        result.setProcessedCount(totalProcessedCount);
        logger.info("慧农通-农户计价处理完成，总处理记录数: {}", totalProcessedCount);
    }
}
