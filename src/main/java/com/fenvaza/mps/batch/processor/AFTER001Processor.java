/*
 * Recomputes per-marketer summary figures on the marketing_performance rows for the batch date. It
 * runs two updates on the connection that process() supplies, so they commit or roll back
 * together. The first writes add_item from the sums in mps_emp_add_items; the second rebuilds
 * total_count and total_amount from the per-business columns. This order is required because
 * total_amount adds add_item, so running the totals first would use an old add_item. The reported
 * count is the sum of both update counts, so each row for the date is normally counted twice.
 */
package com.fenvaza.mps.batch.processor;

import com.fenvaza.mps.batch.util.DateUtils;

import java.sql.Connection;

/**
 * 计件汇总处理器 - 处理店员附加项
 * 实现AFTER001业务的具体逻辑
 */
public class AFTER001Processor extends AbstractBusinessProcessor {

    @Override
    public String getBusinessCode() {
        // Code that process() puts in its log lines and in the ProcessResult.
        return "AFTER001";
    }

    @Override
    public String getBusinessName() {
        return "计价汇总处理";
    }

    /**
     * Works only on rows that already exist for batchDate and inserts nothing; with no such rows
     * both updates affect zero rows and the count is 0.
     */
    @Override
    protected void doProcess(Connection connection, String batchDate, ProcessResult result)
            throws Exception {
        logger.info("开始处理计价汇总，日期: {}", batchDate);

        // Takes the batch date's month as yyyy-MM, which is bound below as the LIKE pattern on
        // record_month. convertToYyyy_Mm_Dd accepts both yyyyMMdd and yyyy-MM-dd and throws on
        // any other date, which process() reports as a failure.
        String month = DateUtils.convertToYyyy_Mm_Dd(batchDate).substring(0, 7);
        int totalProcessedCount = 0;

        // 更新营销人员店员附加项
        String updateAddItemSql = "update marketing_performance a set a.add_item=COALESCE(  " +
                " (select sum(add_item) from mps_emp_add_items b where b.record_month like ? and a.marketer_code=b.marketing_code group by b.marketing_code) " +
                ",0)" +
                "where a.record_date=? ";

        // Binds month to the LIKE on record_month and batchDate to record_date, in that order. The
        // correlated subquery sums add_item per marketer code. A marketer with no matching rows
        // gets NULL from it, which COALESCE turns into 0, so add_item is never left NULL for the
        // total below.
        int addItemUpdateCount = executeParameterizedSql(connection, updateAddItemSql, month, batchDate);

        // Every row for batchDate is updated, even one with no add items, so this count equals the
        // number of rows for that date.
        totalProcessedCount += addItemUpdateCount;

        // 更新总数和总金额
        String updateTotalSql = "update marketing_performance \n" +
                "\tset \n" +
                "\t\ttotal_count=(\n" +
                "\t\t\t\t\tzhi_e_individual_count              \n" +
                "\t\t\t\t\t+ zhi_e_inactive_count                 \n" +
                "\t\t\t\t\t+ zhi_e_enterprise_count               \n" +
                "\t\t\t\t\t+ corporate_mobile_bank_count          \n" +
                "\t\t\t\t\t+ new_merchant_first_month_count       \n" +
                "\t\t\t\t\t+ new_merchant_retention_quarter_count \n" +
                "\t\t\t\t\t+ existing_merchant_retention_count    \n" +
                "\t\t\t\t\t+ online_payment_count                 \n" +
                "\t\t\t\t\t+ magnetic_to_ic_card_count            \n" +
                "\t\t\t\t\t+ new_bank_card_count                  \n" +
                "\t\t\t\t\t+ new_social_card_count                \n" +
                "\t\t\t\t\t+ loan_customer_social_card_count      \n" +
                "\t\t\t\t\t+ employee_social_card_count           \n" +
                "\t\t\t\t\t+ activated_social_card_count          \n" +
                "\t\t\t\t\t+ e_social_card_count                  \n" +
                "\t\t\t\t\t+ medical_e_voucher_count              \n" +
                "\t\t\t\t\t+ zhi_e_pay_count                      \n" +
                "\t\t\t\t\t+ huinong_farmer_count                 \n" +
                "\t\t\t\t\t+ huinong_buyer_count                  \n" +
                "\t\t\t\t\t+ water_fee_collection_count           \n" +
                "\t\t\t\t\t+ heat_fee_collection_count            \n" +
                "\t\t\t\t\t+ electricity_fee_collection_count     \n" +
                "\t\t\t\t\t+ traffic_fine_collection_count        \n" +
                "\t\t\t\t\t+ new_party_fee_unit_count             \n" +
                "\t\t\t\t\t+ new_union_fee_unit_count             \n" +
                "\t\t\t\t\t+ new_property_fee_unit_count          \n" +
                "\t\t\t\t\t+ new_meal_fee_unit_count              \n" +
                "\t\t\t\t\t+ new_foreign_account_count            \n" +
                "\t\t\t\t\t+ new_personal_wealth_count            \n" +
                "\t\t\t\t\t+ new_corporate_wealth_count           \n" +
                "\t\t\t\t\t+ wealth_sales_count                   \n" +
                "\t\t\t\t\t+ fixed_term_wealth_count              \n" +
                "\t\t\t\t\t+ new_housing_fund_customer_count      \n" +
                "\t\t\t\t\t+ housing_fund_customer_count \n" +
                "\t\t\t\t\t)  \n" +
                "\t\t,total_amount=\n" +
                "\t\t\t\t\t(\n" +
                "\t\t\t\t\tzhi_e_individual_amount                \n" +
                "\t\t\t\t\t+ zhi_e_inactive_amount                  \n" +
                "\t\t\t\t\t+ zhi_e_enterprise_amount                \n" +
                "\t\t\t\t\t+ corporate_mobile_bank_amount           \n" +
                "\t\t\t\t\t+ new_merchant_first_month_amount        \n" +
                "\t\t\t\t\t+ new_merchant_retention_quarter_amount  \n" +
                "\t\t\t\t\t+ existing_merchant_retention_amount     \n" +
                "\t\t\t\t\t+ online_payment_amount                  \n" +
                "\t\t\t\t\t+ magnetic_to_ic_card_amount             \n" +
                "\t\t\t\t\t+ new_bank_card_amount                   \n" +
                "\t\t\t\t\t+ new_social_card_amount                 \n" +
                "\t\t\t\t\t+ loan_customer_social_card_amount       \n" +
                "\t\t\t\t\t+ employee_social_card_amount            \n" +
                "\t\t\t\t\t+ activated_social_card_amount           \n" +
                "\t\t\t\t\t+ e_social_card_amount                   \n" +
                "\t\t\t\t\t+ medical_e_voucher_amount               \n" +
                "\t\t\t\t\t+ zhi_e_pay_amount                       \n" +
                "\t\t\t\t\t+ huinong_farmer_amount                  \n" +
                "\t\t\t\t\t+ huinong_buyer_amount                   \n" +
                "\t\t\t\t\t+ water_fee_collection_amount            \n" +
                "\t\t\t\t\t+ heat_fee_collection_amount             \n" +
                "\t\t\t\t\t+ electricity_fee_collection_amount      \n" +
                "\t\t\t\t\t+ traffic_fine_collection_amount         \n" +
                "\t\t\t\t\t+ new_party_fee_unit_amount              \n" +
                "\t\t\t\t\t+ new_union_fee_unit_amount              \n" +
                "\t\t\t\t\t+ new_property_fee_unit_amount           \n" +
                "\t\t\t\t\t+ new_meal_fee_unit_amount               \n" +
                "\t\t\t\t\t+ new_foreign_account_amount             \n" +
                "\t\t\t\t\t+ new_personal_wealth_amount             \n" +
                "\t\t\t\t\t+ new_corporate_wealth_amount            \n" +
                "\t\t\t\t\t+ wealth_sales_amount                    \n" +
                "\t\t\t\t\t+ fixed_term_wealth_amount               \n" +
                "\t\t\t\t\t+ new_housing_fund_customer_amount       \n" +
                "\t\t\t\t\t+ housing_fund_customer_amount \n" +
                "\t\t\t\t\t+ add_item\n" +
                "\t\t\t\t\t) \n" +
                "where record_date=?         ";

        // Only batchDate is bound. total_count sums the count columns without add_item, while
        // total_amount also adds add_item; in SQL a NULL in any listed column makes that whole sum
        // NULL.
        int totalUpdateCount = executeParameterizedSql(connection, updateTotalSql, batchDate);

        // Adds the second update's row count, so a row updated by both statements contributes 2.
        totalProcessedCount += totalUpdateCount;

        // 设置结果
        result.setProcessedCount(totalProcessedCount);

        logger.info("计价汇总处理完成，总处理记录数: {}", totalProcessedCount);
    }
}
