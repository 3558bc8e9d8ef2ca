/*
 * Prices the day's BIZ002 records from mps_market into existing marketing_performance rows, first
 * for each handler (jb_id) and then for each marketer (yx_id). doProcess runs two UPDATE ... JOIN
 * statements on the given connection. The first overwrites the zhi_e_inactive count and amount.
 * The second adds onto them for marketers who were not also the record's handler. The second must
 * run after the first, because the first replaces the values the second accumulates onto. The two
 * returned counts are summed into the ProcessResult.
 */
package com.fenvaza.mps.batch.processor;

import java.sql.Connection;

/**
 * 智E通未动户激活计价处理器
 *
 * 处理业务类型：智E通未动户激活计价
 * 支持处理内容：
 *   1. 对经办人员进行计价
 *   2. 对营销人员进行计价
 *
 */
public class BIZ002Processor extends AbstractBusinessProcessor {

    @Override
    public String getBusinessCode() {
        // Must stay equal to the 'BIZ002' literal inside both statements, since the SQL filters on
        // that literal and not on this return value.
        return "BIZ002";
    }

    @Override
    public String getBusinessName() {
        return "智e通未动户激活计价处理";
    }

    @Override
    protected void doProcess(Connection connection, String batchDate, ProcessResult result) throws Exception {
        logger.info("开始处理智E通未动户激活计价，日期: {}", batchDate);

        // Sum of both statements' returned counts; a marketing_performance row touched by both
        // steps is counted twice.
        int totalProcessedCount = 0;

        // 1. 处理经办人员数据
        // 经办人自己营销的按计价规则全额计价，他人营销的再乘以经办比例
        String updateJbSql =
            "UPDATE marketing_performance mp " +
            "JOIN (" +
            "    SELECT " +
            "        branch_id," +
            "        marketer_code," +
            "        record_date," +
            "        total_count AS zhi_e_inactive_count," +
            "        self_marketing_count * COALESCE(pricing_rule, 1) + " +
            "            other_marketing_count * COALESCE(pricing_rule, 1) * COALESCE(jb_percent, 1) AS zhi_e_inactive_amount" +
            "    FROM (" +
            "        SELECT " +
            "            e.dept_category AS branch_id," +
            "            a.jb_id AS marketer_code," +
            "            a.entry_date AS record_date," +
            "            COUNT(1) AS total_count," +
            "            COUNT(CASE WHEN a.yx_id = a.jb_id THEN 1 END) AS self_marketing_count," +
            "            COUNT(CASE WHEN a.yx_id <> a.jb_id THEN 1 END) AS other_marketing_count," +
            "            MAX(COALESCE(g.pricing_rule, 1)) AS pricing_rule," +
            "            MAX(COALESCE(f.jb_percent, 1)) AS jb_percent" +
            "        FROM mps_market a" +
            "        LEFT JOIN sys_dept e ON a.dept_id = e.dept_id " +
            "        LEFT JOIN business_percentage f ON e.dept_category = f.branch_id" +
            "        LEFT JOIN business_subcategory g ON a.subcategory_id = g.type_id" +
            "        WHERE " +
            "            a.subcategory_id = 'BIZ002' " +
            "            AND a.entry_date = ? " +
            "        GROUP BY " +
            "            e.dept_category," +
            "            a.jb_id," +
            "            a.entry_date" +
            "    ) summary" +
            "  ) AS source_data ON mp.branch_id = source_data.branch_id " +
            "    AND mp.marketer_code = source_data.marketer_code" +
            "    AND mp.record_date = source_data.record_date " +
            "SET " +
            "    mp.zhi_e_inactive_count = source_data.zhi_e_inactive_count," +
            "    mp.zhi_e_inactive_amount = source_data.zhi_e_inactive_amount " +
            "WHERE " +
            "    mp.record_date = ?";

        // batchDate is passed twice, once for the inner entry_date filter and once for the outer
        // record_date filter. Example: a handler with 3 self-marketed and 2 others' records,
        // pricing_rule 10 and jb_percent 0.5 gets count 5 and amount 3*10 + 2*10*0.5 = 40; a NULL
        // rule or percent counts as 1. Missing marketing_performance rows are not created. A
        // record whose dept has no sys_dept match gets a NULL branch_id and never joins. A NULL
        // yx_id adds to the count but to neither amount term.
        int jbUpdateCount = executeParameterizedSql(connection, updateJbSql, batchDate, batchDate);
        logger.info("更新经办人员智E通未动户激活数据完成，更新记录数: {}", jbUpdateCount);
        totalProcessedCount += jbUpdateCount;

        // 2. 处理营销人员数据
        String updateYxSql =
            "UPDATE marketing_performance mp " +
            "JOIN (    " +
            "    SELECT " +
            "        e.dept_category AS branch_id, " +
            "        a.yx_id AS marketer_code, " +
            "        a.entry_date AS record_date, " +
            "        COUNT(1) AS zhi_e_inactive_count, " +
            "        COUNT(1) * MAX(COALESCE(g.pricing_rule, 1)) * MAX(COALESCE(f.yx_percent, 1)) AS zhi_e_inactive_amount " +
            "    FROM mps_market a " +
            "    LEFT JOIN sys_dept e ON a.dept_id = e.dept_id " +
            "    LEFT JOIN business_percentage f ON e.dept_category = f.branch_id " +
            "    LEFT JOIN business_subcategory g ON a.subcategory_id = g.type_id " +
            "    WHERE " +
            "        a.subcategory_id = 'BIZ002' " +
            "        AND a.entry_date = ? " +
            "        AND a.yx_id <> a.jb_id " +
            "    GROUP BY " +
            "        e.dept_category, " +
            "        a.yx_id, " +
            "        a.entry_date) AS source_data ON mp.branch_id = source_data.branch_id " +
            "    AND mp.marketer_code = source_data.marketer_code " +
            "    AND mp.record_date = source_data.record_date " +
            "SET " +
            "    mp.zhi_e_inactive_count = mp.zhi_e_inactive_count + source_data.zhi_e_inactive_count, " +
            "    mp.zhi_e_inactive_amount = mp.zhi_e_inactive_amount + source_data.zhi_e_inactive_amount " +
            "WHERE " +
            "    mp.record_date = ?";

        // Only records with yx_id <> jb_id are included, so someone who both handled and marketed
        // a record is priced once, in full, by the first statement; a NULL yx_id drops out too.
        // Example: 4 such records with pricing_rule 10 and yx_percent 0.3 add 4 to the count and
        // 12 to the amount of that marketer's row.
        int yxUpdateCount = executeParameterizedSql(connection, updateYxSql, batchDate, batchDate);
        logger.info("更新营销人员智E通未动户激活数据完成，更新记录数: {}", yxUpdateCount);
        totalProcessedCount += yxUpdateCount;

        result.setProcessedCount(totalProcessedCount);
        logger.info("智E通未动户激活计价处理完成，总处理记录数: {}", totalProcessedCount);
    }
}
