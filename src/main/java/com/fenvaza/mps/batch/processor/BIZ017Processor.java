/*
 * Recomputes the zhi_e_pay count and amount for one batch date on marketing_performance rows that
 * already exist, from the BIZ017 records in mps_market. The first UPDATE ... JOIN credits each
 * handler (jb_id) per branch and date. The second credits each distinct marketer (yx_id) for
 * records someone else handled. Unit price and percentages are looked up by LEFT JOIN and replaced
 * by 1 when absent. Both statements share the caller's connection, and their return values are
 * summed into the ProcessResult.
 */
package com.fenvaza.mps.batch.processor;

import java.sql.Connection;

/**
 * 智e付用户计价处理器
 * 
 * 处理逻辑：
 * 1. 更新经办的智e付用户数量和金额
 * 2. 更新营销的智e付用户数量和金额
 */
public class BIZ017Processor extends AbstractBusinessProcessor {
    
    /**
     * Must equal the 'BIZ017' literal in both subcategory_id filters below.
     */
    @Override
    public String getBusinessCode() {
        return "BIZ017";
    }
    
    @Override
    public String getBusinessName() {
        return "智e付用户计价处理";
    }
    
    @Override
    protected void doProcess(Connection connection, String batchDate, 
                           ProcessResult result) throws Exception {
        logger.info("开始处理智e付用户计价，日期: {}", batchDate);
        
        // Collects the two executeParameterizedSql return values before they are written to the
        // result.
        int totalProcessedCount = 0;
        
        // 1. 更新经办的智e付用户数量和金额
        String updateJbSql = """
            UPDATE marketing_performance mp
            JOIN (
                SELECT 
                    branch_id,
                    marketer_code,
                    record_date,
                    total_count AS zhi_e_pay_count,
                    self_marketing_count * COALESCE(pricing_rule, 1) + 
                    other_marketing_count * COALESCE(pricing_rule, 1) * COALESCE(jb_percent, 1) AS zhi_e_pay_amount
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
                        a.subcategory_id = 'BIZ017' 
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
                mp.zhi_e_pay_count = source_data.zhi_e_pay_count,
                mp.zhi_e_pay_amount = source_data.zhi_e_pay_amount
            WHERE 
                mp.record_date = ?
            """;
            
        // The two placeholders receive batchDate: one limits mps_market to that entry_date, and
        // the other limits the updated rows to that record_date. Amount per handler is
        // self_marketing_count * pricing_rule + other_marketing_count * pricing_rule * jb_percent.
        // With 5 records, 5 of them self-marketed, at price 2, the result is count 5 and amount 10
        // whatever jb_percent is.
        int jbUpdateCount = executeParameterizedSql(connection, updateJbSql, batchDate, batchDate);
        totalProcessedCount += jbUpdateCount;
        
        // 2. 更新营销的智e付用户数量和金额
        String updateYxSql = """
            UPDATE marketing_performance mp
            JOIN (
                SELECT 
                    e.dept_category AS branch_id,
                    a.yx_id AS marketer_code,
                    a.entry_date AS record_date,
                    COUNT(1) AS zhi_e_pay_count,
                    COUNT(1) * 
                    MAX(COALESCE(g.pricing_rule, 1)) * 
                    MAX(COALESCE(f.yx_percent, 1)) AS zhi_e_pay_amount
                FROM mps_market a
                LEFT JOIN sys_dept e ON a.dept_id = e.dept_id 
                LEFT JOIN business_percentage f ON e.dept_category = f.branch_id
                LEFT JOIN business_subcategory g ON a.subcategory_id = g.type_id
                WHERE 
                    a.subcategory_id = 'BIZ017' 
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
                mp.zhi_e_pay_count = mp.zhi_e_pay_count + source_data.zhi_e_pay_count,
                mp.zhi_e_pay_amount = mp.zhi_e_pay_amount + source_data.zhi_e_pay_amount
            WHERE 
                mp.record_date = ?
            """;
            
        // Only records with yx_id <> jb_id are counted, so self-marketed records stay with the
        // handler statement. For example, 3 records at price 2 with yx_percent 0.5 give count 3
        // and amount 3. Its SET adds these values to the handler values on any row both
        // statements match.
        int yxUpdateCount = executeParameterizedSql(connection, updateYxSql, batchDate, batchDate);
        totalProcessedCount += yxUpdateCount;
        
        // Set only after both statements return normally; any exception propagates from doProcess
        // first.
        result.setProcessedCount(totalProcessedCount);
        logger.info("智e付用户计价处理完成，总处理记录数: {}", totalProcessedCount);
    }
}
