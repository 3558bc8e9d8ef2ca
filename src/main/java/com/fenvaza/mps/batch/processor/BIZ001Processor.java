/*
 * Sets zhi_e_individual_count and zhi_e_individual_amount on existing marketing_performance rows
 * from that day's mps_market records with subcategory_id 'BIZ001'. The first update credits each
 * handler (jb_id): every record counts, records they also marketed are priced in full, and the
 * rest at jb_percent. The second credits marketers for records someone else handled, at
 * yx_percent. The second update adds to the values the first one set, so a row matched by both
 * gets both credits. Matching uses branch_id from the record's department, not the person's.
 */
package com.fenvaza.mps.batch.processor;

import java.sql.Connection;

/**
 * 有效智e通（个人版）处理器
 * 实现个人版智e通计件业务的具体逻辑
 */
public class BIZ001Processor extends AbstractBusinessProcessor {

    @Override
    public String getBusinessCode() {
        // Also used as the subcategory_id filter in both updates, where the value is written as a
        // literal.
        return "BIZ001";
    }

    @Override
    public String getBusinessName() {
        return "有效智e通（个人版）计价处理";
    }

    @Override
    protected void doProcess(Connection connection, String batchDate, ProcessResult result)
            throws Exception {
        logger.info("开始处理智E通个人版计价，日期: {}", batchDate);

        int totalProcessedCount = 0;

        // 1. 更新经办人员的智E通个人版计价（自营按全额，他营按经办比例）
        String updateJbSql = "UPDATE marketing_performance mp " +
                "JOIN (" +
                "    SELECT " +
                "        branch_id," +
                "        marketer_code," +
                "        record_date," +
                "        total_count AS zhi_e_individual_count," +
                "        self_marketing_count * COALESCE(pricing_rule, 1) + " +
                "            other_marketing_count * COALESCE(pricing_rule, 1) * COALESCE(jb_percent, 1) AS zhi_e_individual_amount"
                +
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
                "            a.subcategory_id = 'BIZ001' " +
                "            AND a.entry_date = ? " +
                "        GROUP BY " +
                "            e.dept_category," +
                "            a.jb_id," +
                "            a.entry_date" +
                "    ) summary " +
                " ) AS source_data ON mp.branch_id = source_data.branch_id " +
                "    AND mp.marketer_code = source_data.marketer_code" +
                "    AND mp.record_date = source_data.record_date " +
                "SET " +
                "    mp.zhi_e_individual_count = source_data.zhi_e_individual_count," +
                "    mp.zhi_e_individual_amount = source_data.zhi_e_individual_amount " +
                "WHERE " +
                "    mp.record_date = ?";

        // Binds entry_date, then record_date. A missing pricing_rule or percentage row defaults to
        // 1 through COALESCE. Example: 3 self-marketed and 2 other records, with pricing_rule 10
        // and jb_percent 0.4, give a count of 5 and an amount of 3×10 + 2×10×0.4 = 38.
        int jbUpdateCount = executeParameterizedSql(connection, updateJbSql, batchDate, batchDate);
        logger.info("更新经办人员智E通个人版数据完成，更新记录数: {}", jbUpdateCount);
        // Counts rows matched by this update; a person updated by both statements is counted twice
        // in the total.
        totalProcessedCount += jbUpdateCount;

        // 2. 更新营销人员（经办≠营销）的智E通个人版计价
        String updateYxSql = "UPDATE marketing_performance mp " +
                "JOIN (" +
                "    SELECT " +
                "        e.dept_category AS branch_id," +
                "        a.yx_id AS marketer_code," +
                "        a.entry_date AS record_date," +
                "        COUNT(1) AS zhi_e_individual_count," +
                "        COUNT(1) * MAX(COALESCE(g.pricing_rule, 1)) * MAX(COALESCE(f.yx_percent, 1)) AS zhi_e_individual_amount"
                +
                "    FROM mps_market a" +
                "    LEFT JOIN sys_dept e ON a.dept_id = e.dept_id " +
                "    LEFT JOIN business_percentage f ON e.dept_category = f.branch_id" +
                "    LEFT JOIN business_subcategory g ON a.subcategory_id = g.type_id" +
                "    WHERE " +
                "        a.subcategory_id = 'BIZ001' " +
                "        AND a.entry_date = ? " +
                "        AND a.yx_id <> a.jb_id" +
                "    GROUP BY " +
                "        e.dept_category," +
                "        a.yx_id," +
                "        a.entry_date" +
                ") AS source_data ON mp.branch_id = source_data.branch_id " +
                "    AND mp.marketer_code = source_data.marketer_code" +
                "    AND mp.record_date = source_data.record_date " +
                "SET " +
                "    mp.zhi_e_individual_count = mp.zhi_e_individual_count + source_data.zhi_e_individual_count," +
                "    mp.zhi_e_individual_amount = mp.zhi_e_individual_amount + source_data.zhi_e_individual_amount " +
                "WHERE " +
                "    mp.record_date = ?";

        // Records where yx_id equals jb_id are excluded because the first update already priced
        // them in full for that person. Example: 2 records handled by others, with pricing_rule 10
        // and yx_percent 0.6, give a count of 2 and an amount of 2×10×0.6 = 12.
        int yxUpdateCount = executeParameterizedSql(connection, updateYxSql, batchDate, batchDate);
        logger.info("更新营销人员智E通个人版数据完成，更新记录数: {}", yxUpdateCount);
        totalProcessedCount += yxUpdateCount;

        // 设置结果
        result.setProcessedCount(totalProcessedCount);

        logger.info("智E通个人版计价处理完成，总处理记录数: {}", totalProcessedCount);
    }
}
