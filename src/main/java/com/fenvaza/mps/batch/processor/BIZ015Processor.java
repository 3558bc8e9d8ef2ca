/*
 * Fills the e_social_card count and amount columns of existing marketing_performance rows from the
 * BIZ015 records in mps_market for one batch date. Two UPDATE ... JOIN statements run in order on
 * the supplied connection. Handlers (jb_id) are credited first, with a reduced share for records
 * another person marketed. Marketers (yx_id) are credited second, only for records they did not
 * also handle. Missing pricing_rule or percentage values count as 1, and the summed results of
 * both calls go into the shared ProcessResult.
 */
package com.fenvaza.mps.batch.processor;

import java.sql.Connection;

/**
 * 签发电子社保卡计价处理器
 * 
 * 处理逻辑：
 * 1. 更新经办的电子社保卡数量和金额
 * 2. 更新营销的电子社保卡数量和金额
 */
public class BIZ015Processor extends AbstractBusinessProcessor {
    
    /**
     * Returns the code that must match the 'BIZ015' literal filtered on in both statements below.
     */
    @Override
    public String getBusinessCode() {
        return "BIZ015";
    }
    
    @Override
    public String getBusinessName() {
        return "签发电子社保卡计价处理";
    }
    
    @Override
    protected void doProcess(Connection connection, String batchDate, 
                           ProcessResult result) throws Exception {
        logger.info("开始处理签发电子社保卡计价，日期: {}", batchDate);
        
        // Accumulates what the two executeParameterizedSql calls return; written to the result
        // only at the end.
        int totalProcessedCount = 0;
        
        // 1. 更新经办的电子社保卡数量和金额
        String updateJbSql = """
            UPDATE marketing_performance mp
            JOIN (
                SELECT 
                    branch_id,
                    marketer_code,
                    record_date,
                    total_count AS e_social_card_count,
                    self_marketing_count * COALESCE(pricing_rule, 1) + 
                    other_marketing_count * COALESCE(pricing_rule, 1) * COALESCE(jb_percent, 1) AS e_social_card_amount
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
                        a.subcategory_id = 'BIZ015' 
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
                mp.e_social_card_count = source_data.e_social_card_count,
                mp.e_social_card_amount = source_data.e_social_card_amount
            WHERE 
                mp.record_date = ?
            """;
            
        // The same batchDate is bound twice, first to a.entry_date and then to mp.record_date, so
        // only that day's rows are read and written. A handler with 4 records, 3 self-marketed and
        // 1 marketed by another, priced 5 with jb_percent 0.5, gets count 4 and amount 3*5 +
        // 1*5*0.5 = 17.5. A null jb_percent or pricing_rule becomes 1, so the full price is paid.
        int jbUpdateCount = executeParameterizedSql(connection, updateJbSql, batchDate, batchDate);
        totalProcessedCount += jbUpdateCount;
        
        // 2. 更新营销的电子社保卡数量和金额
        String updateYxSql = """
            UPDATE marketing_performance mp
            JOIN (
                SELECT 
                    e.dept_category AS branch_id,
                    a.yx_id AS marketer_code,
                    a.entry_date AS record_date,
                    COUNT(1) AS e_social_card_count,
                    COUNT(1) * 
                    MAX(COALESCE(g.pricing_rule, 1)) * 
                    MAX(COALESCE(f.yx_percent, 1)) AS e_social_card_amount
                FROM mps_market a
                LEFT JOIN sys_dept e ON a.dept_id = e.dept_id 
                LEFT JOIN business_percentage f ON e.dept_category = f.branch_id
                LEFT JOIN business_subcategory g ON a.subcategory_id = g.type_id
                WHERE 
                    a.subcategory_id = 'BIZ015' 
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
                mp.e_social_card_count = mp.e_social_card_count + source_data.e_social_card_count,
                mp.e_social_card_amount = mp.e_social_card_amount + source_data.e_social_card_amount
            WHERE 
                mp.record_date = ?
            """;
            
        // Runs after the handler statement and SET adds to the same two columns, so a row
        // matched by both ends with the sum. It counts only yx_id <> jb_id records, so 2
        // such records priced 5 with yx_percent 0.5 give count 2 and amount 5.
        int yxUpdateCount = executeParameterizedSql(connection, updateYxSql, batchDate, batchDate);
        totalProcessedCount += yxUpdateCount;
        
        // Not reached if either statement throws, since doProcess has no catch and the exception
        // passes to the caller.
        result.setProcessedCount(totalProcessedCount);
        logger.info("签发电子社保卡计价处理完成，总处理记录数: {}", totalProcessedCount);
    }
}
