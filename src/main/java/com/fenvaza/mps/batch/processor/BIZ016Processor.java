/*
 * Writes the medical e-voucher count and amount onto existing marketing_performance rows for one
 * batch date, using the BIZ016 records in mps_market. doProcess issues a handler statement and
 * then a marketer statement through executeParameterizedSql on the caller's connection. Branch is
 * taken from sys_dept.dept_category, price from business_subcategory.pricing_rule, and handler and
 * marketer shares from business_percentage. Each defaults to 1 when the joined row or value is
 * absent, and the two call results are summed into the ProcessResult.
 */
package com.fenvaza.mps.batch.processor;

import java.sql.Connection;

/**
 * 医保电子凭证计价处理器
 * 
 * 处理逻辑：
 * 1. 更新经办的医保电子凭证数量和金额
 * 2. 更新营销的医保电子凭证数量和金额
 */
public class BIZ016Processor extends AbstractBusinessProcessor {
    
    /**
     * Identifies this processor by the same literal used in the subcategory_id filters below, so
     * these values must stay equal.
     */
    @Override
    public String getBusinessCode() {
        return "BIZ016";
    }
    
    @Override
    public String getBusinessName() {
        return "医保电子凭证计价处理";
    }
    
    @Override
    protected void doProcess(Connection connection, String batchDate, 
                           ProcessResult result) throws Exception {
        logger.info("开始处理医保电子凭证计价，日期: {}", batchDate);
        
        // Sum of both statements' return values; set on the result only after the second statement
        // completes.
        int totalProcessedCount = 0;
        
        // 1. 更新经办的医保电子凭证数量和金额
        String updateJbSql = """
            UPDATE marketing_performance mp
            JOIN (
                SELECT 
                    branch_id,
                    marketer_code,
                    record_date,
                    total_count AS medical_e_voucher_count,
                    self_marketing_count * COALESCE(pricing_rule, 1) + 
                    other_marketing_count * COALESCE(pricing_rule, 1) * COALESCE(jb_percent, 1) AS medical_e_voucher_amount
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
                        a.subcategory_id = 'BIZ016' 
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
                mp.medical_e_voucher_count = source_data.medical_e_voucher_count,
                mp.medical_e_voucher_amount = source_data.medical_e_voucher_amount
            WHERE 
                mp.record_date = ?
            """;
            
        // Binds batchDate to the entry_date filter and to the outer record_date filter.
        // Self-marketed records (yx_id = jb_id) pay the full pricing_rule, while others pay
        // pricing_rule * jb_percent. For example, 1 self record and 2 other records at price 8
        // with jb_percent 0.25 give count 3 and amount 8 + 2*8*0.25 = 12. Records whose dept_id
        // has no sys_dept row get a null branch_id and match no marketing_performance row.
        int jbUpdateCount = executeParameterizedSql(connection, updateJbSql, batchDate, batchDate);
        totalProcessedCount += jbUpdateCount;
        
        // 2. 更新营销的医保电子凭证数量和金额
        String updateYxSql = """
            UPDATE marketing_performance mp
            JOIN (
                SELECT 
                    e.dept_category AS branch_id,
                    a.yx_id AS marketer_code,
                    a.entry_date AS record_date,
                    COUNT(1) AS medical_e_voucher_count,
                    COUNT(1) * 
                    MAX(COALESCE(g.pricing_rule, 1)) * 
                    MAX(COALESCE(f.yx_percent, 1)) AS medical_e_voucher_amount
                FROM mps_market a
                LEFT JOIN sys_dept e ON a.dept_id = e.dept_id 
                LEFT JOIN business_percentage f ON e.dept_category = f.branch_id
                LEFT JOIN business_subcategory g ON a.subcategory_id = g.type_id
                WHERE 
                    a.subcategory_id = 'BIZ016' 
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
                mp.medical_e_voucher_count = mp.medical_e_voucher_count + source_data.medical_e_voucher_count,
                mp.medical_e_voucher_amount = mp.medical_e_voucher_amount + source_data.medical_e_voucher_amount
            WHERE 
                mp.record_date = ?
            """;
            
        // Second step: credits the yx_id of records handled by someone else, with amount = count *
        // pricing_rule * yx_percent, so 2 records at price 8 with yx_percent 0.75 give 12. SET adds
        // these values to the handler figures on any row both statements match.
        int yxUpdateCount = executeParameterizedSql(connection, updateYxSql, batchDate, batchDate);
        totalProcessedCount += yxUpdateCount;
        
        // Reached only when both updates succeed; otherwise the exception leaves doProcess before
        // the count is recorded.
        result.setProcessedCount(totalProcessedCount);
        logger.info("医保电子凭证计价处理完成，总处理记录数: {}", totalProcessedCount);
    }
}
