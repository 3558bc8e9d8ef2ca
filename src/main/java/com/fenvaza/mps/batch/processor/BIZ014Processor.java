/*
 * Recomputes the activated-social-card count and amount on existing marketing_performance rows
 * from the BIZ014 records in mps_market for one batch date. doProcess runs two UPDATE ... JOIN
 * statements in a fixed order on the caller's connection. The first credits each handler (jb_id)
 * and the second credits each marketer (yx_id) for records someone else handled. Price comes from
 * business_subcategory and the shares from business_percentage, each defaulting to 1 when missing,
 * and the two call results are summed into the ProcessResult.
 */
package com.fenvaza.mps.batch.processor;

import java.sql.Connection;

/**
 * 社保卡激活并使用计价处理器
 * 
 * 处理逻辑：
 * 1. 更新经办的社保卡激活并使用数量和金额
 * 2. 更新营销的社保卡激活并使用数量和金额
 */
public class BIZ014Processor extends AbstractBusinessProcessor {
    
    /**
     * Returns the subcategory code that both SQL statements below also filter on as a literal, so
     * the two must change together.
     */
    @Override
    public String getBusinessCode() {
        return "BIZ014";
    }
    
    @Override
    public String getBusinessName() {
        return "社保卡激活并使用计价处理";
    }
    
    @Override
    protected void doProcess(Connection connection, String batchDate, 
                           ProcessResult result) throws Exception {
        logger.info("开始处理社保卡激活并使用计价，日期: {}", batchDate);
        
        // Running sum of the values returned by the two executeParameterizedSql calls, stored once
        // both have finished.
        int totalProcessedCount = 0;
        
        // 1. 更新经办的社保卡激活并使用数量和金额
        String updateJbSql = """
            UPDATE marketing_performance mp
            JOIN (
                SELECT 
                    branch_id,
                    marketer_code,
                    record_date,
                    total_count AS activated_social_card_count,
                    self_marketing_count * COALESCE(pricing_rule, 1) + 
                    other_marketing_count * COALESCE(pricing_rule, 1) * COALESCE(jb_percent, 1) AS activated_social_card_amount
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
                        a.subcategory_id = 'BIZ014' 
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
                mp.activated_social_card_count = source_data.activated_social_card_count,
                mp.activated_social_card_amount = source_data.activated_social_card_amount
            WHERE 
                mp.record_date = ?
            """;
            
        // batchDate fills both placeholders: the inner entry_date filter and the outer record_date
        // filter. Results are grouped per branch, handler and date, with amount =
        // self_marketing_count * pricing_rule + other_marketing_count * pricing_rule * jb_percent.
        // For example, 2 self-marketed and 1 other record at price 10 with jb_percent 0.4 give
        // count 3 and amount 20 + 4 = 24. Only rows already in marketing_performance change, since
        // nothing is inserted.
        int jbUpdateCount = executeParameterizedSql(connection, updateJbSql, batchDate, batchDate);
        totalProcessedCount += jbUpdateCount;
        
        // 2. 更新营销的社保卡激活并使用数量和金额
        String updateYxSql = """
            UPDATE marketing_performance mp
            JOIN (
                SELECT 
                    e.dept_category AS branch_id,
                    a.yx_id AS marketer_code,
                    a.entry_date AS record_date,
                    COUNT(1) AS activated_social_card_count,
                    COUNT(1) * 
                    MAX(COALESCE(g.pricing_rule, 1)) * 
                    MAX(COALESCE(f.yx_percent, 1)) AS activated_social_card_amount
                FROM mps_market a
                LEFT JOIN sys_dept e ON a.dept_id = e.dept_id 
                LEFT JOIN business_percentage f ON e.dept_category = f.branch_id
                LEFT JOIN business_subcategory g ON a.subcategory_id = g.type_id
                WHERE 
                    a.subcategory_id = 'BIZ014' 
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
                mp.activated_social_card_count = mp.activated_social_card_count + source_data.activated_social_card_count,
                mp.activated_social_card_amount = mp.activated_social_card_amount + source_data.activated_social_card_amount
            WHERE 
                mp.record_date = ?
            """;
            
        // Runs after the handler update and takes only records whose yx_id differs from jb_id,
        // with amount = count * pricing_rule * yx_percent (1 record at price 10, yx_percent 0.6
        // gives 6). SET adds to the handler values, so a row matched by both statements keeps
        // the sum of both.
        int yxUpdateCount = executeParameterizedSql(connection, updateYxSql, batchDate, batchDate);
        totalProcessedCount += yxUpdateCount;
        
        // Reached only if both statements succeed; an exception from either leaves the count unset
        // here and propagates out of doProcess.
        result.setProcessedCount(totalProcessedCount);
        logger.info("社保卡激活并使用计价处理完成，总处理记录数: {}", totalProcessedCount);
    }
}
