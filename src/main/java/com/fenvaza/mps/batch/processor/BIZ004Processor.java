/*
 * Prices the day's BIZ004 records in mps_market into the corporate_mobile_bank columns of existing
 * marketing_performance rows. doProcess first runs a handler (jb_id) UPDATE ... JOIN that replaces
 * the count and amount. It then runs a marketer (yx_id) UPDATE ... JOIN that adds onto those
 * values. The order matters: running the handler step last would overwrite the marketer additions.
 * The rule comes from business_subcategory and the percent from business_percentage by the branch
 * found through sys_dept, and each defaults to 1 when absent.
 */
package com.fenvaza.mps.batch.processor;

import java.sql.Connection;

/**
 * 企业手机银行计价处理器
 * 处理BIZ004业务类型的计价逻辑
 */
public class BIZ004Processor extends AbstractBusinessProcessor {

    @Override
    public String getBusinessCode() {
        // The SQL filters on the literal 'BIZ004', not on this value, so both must change
        // together.
        return "BIZ004";
    }

    @Override
    public String getBusinessName() {
        return "企业手机银行计价处理";
    }

    @Override
    protected void doProcess(Connection connection, String batchDate, ProcessResult result) throws Exception {
        logger.info("开始处理企业手机银行计价，日期: {}", batchDate);
        
        int totalProcessedCount = 0;

        // 1. 处理经办人员数据
        String updateJbSql = 
            "UPDATE marketing_performance mp " +
            "JOIN (" +
            "    SELECT " +
            "        e.dept_category AS branch_id, " +
            "        a.jb_id AS marketer_code, " +
            "        a.entry_date AS record_date, " +
            "          COUNT(1) AS corporate_mobile_bank_count, " +
            "          COUNT(1) * MAX(COALESCE(g.pricing_rule, 1)) * MAX(COALESCE(f.jb_percent, 1)) AS corporate_mobile_bank_amount " +
            "    FROM mps_market a " +
            "    LEFT JOIN sys_dept e ON a.dept_id = e.dept_id " +

            "    LEFT JOIN business_percentage f ON e.dept_category = f.branch_id " +
            "    LEFT JOIN business_subcategory g ON a.subcategory_id = g.type_id " +
            "    WHERE a.subcategory_id = 'BIZ004' AND a.entry_date = ? " +
            "    GROUP BY e.dept_category, a.jb_id, a.entry_date" +
            ") AS source_data ON mp.branch_id = source_data.branch_id " +
            "AND mp.marketer_code = source_data.marketer_code " +
            "AND mp.record_date = source_data.record_date " +
            "SET mp.corporate_mobile_bank_count = source_data.corporate_mobile_bank_count, " +
            "    mp.corporate_mobile_bank_amount = source_data.corporate_mobile_bank_amount " +
            "WHERE mp.record_date = ?";

        // Passing batchDate twice covers the entry_date and record_date placeholders. Example: 10
        // records with pricing_rule 2 and jb_percent 0.6 set count 10 and amount 10 * 2 * 0.6 =
        // 12. MAX picks one rule and one percent per group. Only existing marketing_performance
        // rows change. Records without a sys_dept match group under a NULL branch_id, which
        // matches no row.
        int jbUpdateCount = executeParameterizedSql(connection, updateJbSql, batchDate, batchDate);
        totalProcessedCount += jbUpdateCount;

        // 2. 处理营销人员数据
        String updateYxSql = 
            "UPDATE marketing_performance mp " +
            "JOIN (" +
            "    SELECT " +
            "        e.dept_category AS branch_id, " +
            "        a.yx_id AS marketer_code, " +
            "        a.entry_date AS record_date, " +
            "          COUNT(1) AS corporate_mobile_bank_count, " +
            "          COUNT(1) * MAX(COALESCE(g.pricing_rule, 1)) * MAX(COALESCE(f.yx_percent, 1)) AS corporate_mobile_bank_amount " +
            "    FROM mps_market a " +
            "    LEFT JOIN sys_dept e ON a.dept_id = e.dept_id " +
            "    LEFT JOIN business_percentage f ON e.dept_category = f.branch_id " +
            "    LEFT JOIN business_subcategory g ON a.subcategory_id = g.type_id " +
            "    WHERE a.subcategory_id = 'BIZ004' AND a.entry_date = ? AND a.yx_id <> a.jb_id " +
            "    GROUP BY e.dept_category, a.yx_id, a.entry_date" +
            ") AS source_data ON mp.branch_id = source_data.branch_id " +
            "AND mp.marketer_code = source_data.marketer_code " +
            "AND mp.record_date = source_data.record_date " +
            "SET mp.corporate_mobile_bank_count = mp.corporate_mobile_bank_count + source_data.corporate_mobile_bank_count, " +
            "    mp.corporate_mobile_bank_amount = mp.corporate_mobile_bank_amount + source_data.corporate_mobile_bank_amount " +
            "WHERE mp.record_date = ?";

        // Records where yx_id equals jb_id, or yx_id is NULL, are filtered out, so a
        // self-marketing handler is not paid twice. Additive example: 3 records, pricing_rule 2
        // and yx_percent 0.4 add 3 to the count and 2.4 to the amount.
        int yxUpdateCount = executeParameterizedSql(connection, updateYxSql, batchDate, batchDate);
        totalProcessedCount += yxUpdateCount;

        // Sum of both returned counts; a row hit by both statements is counted twice.
        result.setProcessedCount(totalProcessedCount);
        logger.info("企业手机银行计价处理完成，总处理记录数: {}", totalProcessedCount);
    }
}
