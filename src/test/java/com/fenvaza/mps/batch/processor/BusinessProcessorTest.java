/*
 * Runs the pricing processors in this JVM through BusinessProcessorFactory against the test
 * database. BIZ000 builds one base row per person of the day, each business processor fills its
 * own count and amount columns in those rows, and AFTER001 adds the month's add items and totals,
 * so the base rows must exist before the others run. The parameterized test covers every supported
 * code except BIZ000 and AFTER001, checking that each prices only the columns with its prefix.
 */
package com.fenvaza.mps.batch.processor;

import static com.fenvaza.mps.batch.TestDatabase.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static java.util.Map.entry;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * 计价处理器测试：BIZ000、各业务处理器和AFTER001，经由BusinessProcessorFactory在本进程中执行
 */
class BusinessProcessorTest {

    private static final String DATE = "2025-09-01";

    /** 业务代码对应的计数/金额列前缀 */
    private static final Map<String, String> COLUMNS = Map.ofEntries(entry("BIZ001", "zhi_e_individual"),
            entry("BIZ002", "zhi_e_inactive"), entry("BIZ003", "zhi_e_enterprise"), entry("BIZ004", "corporate_mobile_bank"),
            entry("BIZ005", "new_merchant_first_month"), entry("BIZ008", "online_payment"),
            entry("BIZ009", "magnetic_to_ic_card"), entry("BIZ010", "new_bank_card"), entry("BIZ011", "new_social_card"),
            entry("BIZ012", "loan_customer_social_card"), entry("BIZ013", "employee_social_card"),
            entry("BIZ014", "activated_social_card"), entry("BIZ015", "e_social_card"), entry("BIZ016", "medical_e_voucher"),
            entry("BIZ017", "zhi_e_pay"), entry("BIZ018", "huinong_farmer"), entry("BIZ019", "huinong_buyer"),
            entry("BIZ020", "traffic_fine_collection"), entry("BIZ021", "electricity_fee_collection"),
            entry("BIZ022", "water_fee_collection"), entry("BIZ034", "heat_fee_collection"));

    /** 经办人员的全部明细都按经办占成计价的业务 */
    private static final Set<String> HANDLER_AT_JB_PERCENT = Set.of("BIZ003", "BIZ004", "BIZ005", "BIZ008");

    @BeforeEach
    void setUp() throws Exception {
        reset();
        seedStaff();
    }

    /**
     * Creates the processor for the code and runs it for the date.
     */
    private static AbstractBusinessProcessor.ProcessResult process(String code, String date) throws Exception {
        return BusinessProcessorFactory.createProcessor(code).process(date);
    }

    /**
     * Sorted so parameterized cases run in a stable order.
     */
    static Stream<String> businessCodes() {
        return Arrays.stream(BusinessProcessorFactory.getSupportedBusinessCodes())
                .filter(code -> !code.equals("BIZ000") && !code.equals("AFTER001")).sorted();
    }

    @Test
    void baseDataMakesOneRowPerPersonOfTheDay() throws Exception {
        // M3 only has a record with del_flag "1", and X8/X9 are not in sys_user, so neither may
        // get a row.
        execute("INSERT INTO sys_user (mkt_no, nick_name, dept_id) VALUES ('M3', '王五', 1)");
        seedRecords(DATE, "BIZ001");
        execute("INSERT INTO mps_market (jb_id, yx_id, dept_id, subcategory_id, entry_date, del_flag) "
                + "VALUES ('M3', 'M3', 1, 'BIZ001', ?, '1'), ('X8', 'X9', 1, 'BIZ001', ?, '0')", DATE, DATE);

        // Run twice to show that rebuilding the base rows does not duplicate them.
        for (int i = 0; i < 2; i++) {
            assertTrue(process("BIZ000", DATE).isSuccess());

            assertEquals("M1,M2", queryValue("SELECT GROUP_CONCAT(marketer_code ORDER BY marketer_code) "
                    + "FROM marketing_performance WHERE record_date = ?", DATE));
            // The branch comes from the person's department category.
            assertEquals("B01", performance("branch_id", DATE, "M2"));
            assertEquals("张三", performance("marketer_name", DATE, "M1"));
        }
    }

    @ParameterizedTest
    @MethodSource("businessCodes")
    void businessPricesOnlyItsOwnColumns(String code) throws Exception {
        seedRecords(DATE, code);
        seedBusiness(code, "0");
        // One extra record of another code, BIZ099, which must be ignored, and one of this code
        // handled by M2 and marketed by M1.
        execute("INSERT INTO mps_market (jb_id, yx_id, dept_id, subcategory_id, entry_date) "
                + "VALUES ('M1', 'M2', 1, 'BIZ099', ?), ('M2', 'M1', 1, ?, ?)", DATE, code, DATE);
        assertTrue(process("BIZ000", DATE).isSuccess());
        List<String> businessColumns = businessColumns();
        // Setting every business column to 1 exposes any processor that writes columns of another
        // business, e.g. "SET a_count = 1, a_amount = 1".
        execute("UPDATE marketing_performance SET " + String.join(" = 1, ", businessColumns) + " = 1");

        assertTrue(process(code, DATE).isSuccess());

        String prefix = COLUMNS.get(code);
        // 经办M1：3笔自营、2笔他营，另营销M2经办的1笔：10×0.6 = 6；
        // 营销M2：2笔，2×10×0.6 = 12，另经办1笔：10×0.4 = 4，经办和营销的计价相加
        assertEquals("6", performance(prefix + "_count", DATE, "M1"));
        // For most codes M1 gets 3 × 10 + 2 × 10 × 0.4 + 6 = 44; where all handled records use the
        // handler percentage it is 5 × 10 × 0.4 + 6 = 26.
        assertEquals(HANDLER_AT_JB_PERCENT.contains(code) ? "26.00" : "44.00", performance(prefix + "_amount", DATE, "M1"));
        assertEquals("3", performance(prefix + "_count", DATE, "M2"));
        assertEquals("16.00", performance(prefix + "_amount", DATE, "M2"));
        for (String column : businessColumns) {
            if (!column.startsWith(prefix + "_")) {
                // Compared as numbers because count columns read as "1" and amount columns as
                // "1.00".
                assertEquals(1.0, Double.parseDouble(performance(column, DATE, "M1")), column);
                assertEquals(1.0, Double.parseDouble(performance(column, DATE, "M2")), column);
            }
        }
    }

    @Test
    void summaryAddsTheMonthsAddItemsToTheTotals() throws Exception {
        seedRecords(DATE, "BIZ001");
        seedBusiness("BIZ001", "0");
        // The two 2025-09 items add up to 10; the 2025-08 item belongs to another month and must
        // not be counted.
        execute("INSERT INTO mps_emp_add_items (marketing_code, record_month, add_item) "
                + "VALUES ('M1', '2025-09', 7.5), ('M1', '2025-09', 2.5), ('M1', '2025-08', 100)");
        assertTrue(process("BIZ000", DATE).isSuccess());
        assertTrue(process("BIZ001", DATE).isSuccess());

        // AFTER001 must accept the date in both the compact and the dashed form.
        for (String date : new String[] {"20250901", DATE}) {
            // The summary columns are cleared before each pass so every pass has to compute them
            // again.
            execute("UPDATE marketing_performance SET add_item = 0, total_count = 0, total_amount = 0");

            assertTrue(process("AFTER001", date).isSuccess());

            assertEquals("10.00", performance("add_item", DATE, "M1"), date);
            assertEquals("5", performance("total_count", DATE, "M1"));
            // 38 from BIZ001 plus the add items of 10.
            assertEquals("48.00", performance("total_amount", DATE, "M1"));
            assertEquals("0.00", performance("add_item", DATE, "M2"));
            // M2 has no add items, so its total is the BIZ001 amount of 12 alone.
            assertEquals("12.00", performance("total_amount", DATE, "M2"));
        }
    }

    @Test
    void failingSqlRollsBackTheWholeStep() throws Exception {
        seedRecords(DATE, "BIZ001");
        execute("INSERT INTO mps_emp_add_items (marketing_code, record_month, add_item) VALUES ('M1', '2025-09', 7.5)");
        assertTrue(process("BIZ000", DATE).isSuccess());
        // 附加项更新成功后，总数更新因缺少列而失败
        execute("ALTER TABLE marketing_performance DROP COLUMN total_count");
        AbstractBusinessProcessor.ProcessResult result;
        try {
            result = process("AFTER001", DATE);
        } finally {
            // Restores the column with its type, default and position.
            execute("ALTER TABLE marketing_performance ADD COLUMN total_count INT NOT NULL DEFAULT 0 AFTER add_item");
        }

        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().startsWith("处理失败"), result.getMessage());
        // add_item is still 0.00, so the update that succeeded before the failure was rolled back.
        assertEquals("0.00", performance("add_item", DATE, "M1"));
    }

    /** 营销人员绩效表中各业务的计数和金额列 */
    private static List<String> businessColumns() throws Exception {
        // Names are read from the metadata of a LIMIT 0 query; totals are excluded because the
        // summary, not a business, writes them.
        List<String> columns = new ArrayList<>();
        try (Connection connection = connect();
                ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM marketing_performance LIMIT 0")) {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                String column = meta.getColumnName(i);
                if ((column.endsWith("_count") || column.endsWith("_amount")) && !column.startsWith("total_")) {
                    columns.add(column);
                }
            }
        }
        return columns;
    }
}
