/*
 * Runs the batch main class in a child process with real command-line arguments against the test
 * database, then checks the exit code, the mps_batch_simulation row for the date and the rows in
 * marketing_performance. Every test starts from emptied tables with one branch, staff M1 and M2,
 * and BIZ001 and BIZ003 at status "0". Each test then inserts its own batch row, whose status
 * decides which date the run picks or whether it refuses. Each business seeded with records gets
 * five entries for M1: three of them marketed by M1 and two by M2.
 */
package com.fenvaza.mps.batch;

import static com.fenvaza.mps.batch.TestDatabase.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 主程序测试：以用户的命令行参数在子进程中运行批量，检查退出码和测试库中的数据
 */
class MpsSimulationBatchMainTest {

    /**
     * Fully qualified name, because the child JVM is started with the class name as its main
     * argument.
     */
    private static final String MAIN = MpsSimulationBatchMain.class.getName();

    /**
     * Businesses at status "0" are executable; tests that need more businesses seed them on top of
     * these two.
     */
    @BeforeEach
    void setUp() throws Exception {
        reset();
        seedStaff();
        seedBusiness("BIZ001", "0");
        seedBusiness("BIZ003", "0");
    }

    @Test
    void dailyRunPricesTheDayAfterTheLastSuccessfulBatch() throws Exception {
        // The last successful batch is 2025-08-31, so a run with no arguments must choose
        // 2025-09-01, which is where the records are placed.
        execute("INSERT INTO mps_batch_simulation (batch_date, batch_status, batch_msg) VALUES ('2025-08-31', '1', 'ok')");
        seedRecords("2025-09-01", "BIZ001");
        seedRecords("2025-09-01", "BIZ003");

        Run run = run(MAIN);

        assertEquals(0, run.exitCode(), run.output());
        assertEquals("1", queryValue("SELECT batch_status FROM mps_batch_simulation WHERE batch_date = '2025-09-01'"));
        // One row per person of the day, M1 and M2, not one per business.
        assertEquals("2", queryValue("SELECT COUNT(1) FROM marketing_performance WHERE record_date = '2025-09-01'"));
        // 经办M1：智e通个人版 3×10 + 2×10×0.4 = 38，企业版 5×10×0.4 = 20
        assertEquals("38.00", performance("zhi_e_individual_amount", "2025-09-01", "M1"));
        assertEquals("20.00", performance("zhi_e_enterprise_amount", "2025-09-01", "M1"));
        // M1 handles all five records of each of the two businesses: 5 × 2 = 10.
        assertEquals("10", performance("total_count", "2025-09-01", "M1"));
        // 38 from BIZ001 plus 20 from BIZ003.
        assertEquals("58.00", performance("total_amount", "2025-09-01", "M1"));
        // 营销M2：每个业务 2×10×0.6 = 12
        assertEquals("2", performance("zhi_e_individual_count", "2025-09-01", "M2"));
        // Two marketed records in each of the two businesses.
        assertEquals("4", performance("total_count", "2025-09-01", "M2"));
        // 12 per business × 2.
        assertEquals("24.00", performance("total_amount", "2025-09-01", "M2"));
    }

    @Test
    void rerunOfAFailedOrFinishedDateRepricesItWithoutDoubling() throws Exception {
        execute("INSERT INTO mps_batch_simulation (batch_date, batch_status, batch_msg) VALUES ('2025-09-01', '3', 'failed')");
        seedRecords("2025-09-01", "BIZ001");

        // The same date is rerun twice; the second pass must replace the figures rather than add
        // to them, so the row count and the amounts stay the same.
        for (int i = 0; i < 2; i++) {
            Run run = run(MAIN, "-rerun", "20250901");

            assertEquals(0, run.exitCode(), run.output());
            assertEquals("1", queryValue("SELECT batch_status FROM mps_batch_simulation WHERE batch_date = '2025-09-01'"));
            assertEquals("2", queryValue("SELECT COUNT(1) FROM marketing_performance WHERE record_date = '2025-09-01'"));
            // Only BIZ001 has records, so M1's total equals its BIZ001 amount of 38 and M2 gets 2
            // × 10 × 0.6 = 12.
            assertEquals("38.00", performance("total_amount", "2025-09-01", "M1"));
            assertEquals("12.00", performance("total_amount", "2025-09-01", "M2"));
        }
    }

    @Test
    void rerunWithNamedBusinessesPricesOnlyThose() throws Exception {
        execute("INSERT INTO mps_batch_simulation (batch_date, batch_status, batch_msg) VALUES ('2025-09-01', '3', 'failed')");
        seedRecords("2025-09-01", "BIZ001");
        seedRecords("2025-09-01", "BIZ003");

        // -business narrows the rerun to BIZ001 even though BIZ003 also has records for the date.
        Run run = run(MAIN, "-rerun", "20250901", "-business", "BIZ001");

        assertEquals(0, run.exitCode(), run.output());
        assertEquals("38.00", performance("zhi_e_individual_amount", "2025-09-01", "M1"));
        // BIZ003 records exist but were not priced, so its columns keep their zero values.
        assertEquals("0", performance("zhi_e_enterprise_count", "2025-09-01", "M1"));
        assertEquals("0.00", performance("zhi_e_enterprise_amount", "2025-09-01", "M2"));
        assertEquals("38.00", performance("total_amount", "2025-09-01", "M1"));
    }

    @Test
    void dayWithoutRecordsEndsNormally() throws Exception {
        execute("INSERT INTO mps_batch_simulation (batch_date, batch_status, batch_msg) VALUES ('2025-08-31', '1', 'ok')");
        // The only records are on 2025-08-31, which is already processed, so the target date
        // 2025-09-01 has nothing to price.
        seedRecords("2025-08-31", "BIZ001");

        Run run = run(MAIN);

        assertEquals(0, run.exitCode(), run.output());
        assertEquals("1", queryValue("SELECT batch_status FROM mps_batch_simulation WHERE batch_date = '2025-09-01'"));
        assertEquals("当天没有需要处理的明细数据，批量正常结束",
                queryValue("SELECT batch_msg FROM mps_batch_simulation WHERE batch_date = '2025-09-01'"));
        // Not even base rows per person are written when the day has no records.
        assertEquals("0", queryValue("SELECT COUNT(1) FROM marketing_performance"));
    }

    @Test
    void refusedRunsExitWithOneAndLeaveTheTablesAsTheyWere() throws Exception {
        // Status "2" marks the date as running, which a rerun must refuse.
        execute("INSERT INTO mps_batch_simulation (batch_date, batch_status, batch_msg) VALUES ('2025-09-01', '2', 'running')");
        seedRecords("2025-09-01", "BIZ001");

        // Rerunning a running date exits with 1.
        assertEquals(1, run(MAIN, "-rerun", "20250901").exitCode());
        // An unknown option exits with 1.
        assertEquals(1, run(MAIN, "-unknown").exitCode());
        // Month 13 makes the date invalid, and the output must say so.
        Run invalidDate = run(MAIN, "-rerun", "20251341");
        assertEquals(1, invalidDate.exitCode());
        assertTrue(invalidDate.output().contains("无效的日期格式"), invalidDate.output());

        // The seeded row is still the only one, still at status "2", and nothing was priced, so
        // none of the three refused runs wrote anything.
        assertEquals("1", queryValue("SELECT COUNT(1) FROM mps_batch_simulation"));
        assertEquals("2", queryValue("SELECT batch_status FROM mps_batch_simulation WHERE batch_date = '2025-09-01'"));
        assertEquals("0", queryValue("SELECT COUNT(1) FROM marketing_performance"));
    }

    @Test
    void failingBusinessStopsTheRunButTheSummaryStillRuns() throws Exception {
        execute("INSERT INTO mps_batch_simulation (batch_date, batch_status, batch_msg) VALUES ('2025-09-01', '0', 'new')");
        seedBusiness("BIZ009", "0");
        seedBusiness("BIZ010", "0");
        for (String code : new String[] {"BIZ001", "BIZ009", "BIZ010"}) {
            seedRecords("2025-09-01", code);
        }
        // BIZ009关联磁条卡表，其余程序不使用该表
        execute("RENAME TABLE mps_magneticcard TO mps_magneticcard_hidden");
        // Hiding the table makes BIZ009 fail; the finally block restores it so the schema is
        // intact for later tests whatever the run does.
        Run run;
        try {
            run = run(MAIN, "-rerun", "20250901");
        } finally {
            execute("RENAME TABLE mps_magneticcard_hidden TO mps_magneticcard");
        }

        // One failing business is enough to make the exit code 1 and the status "3".
        assertEquals(1, run.exitCode(), run.output());
        assertEquals("3", queryValue("SELECT batch_status FROM mps_batch_simulation WHERE batch_date = '2025-09-01'"));
        String message = queryValue("SELECT batch_msg FROM mps_batch_simulation WHERE batch_date = '2025-09-01'");
        assertTrue(message.startsWith("业务BIZ009处理失败"), message);
        // BIZ010 comes after BIZ009 and is left at 0, showing that processing stopped at the
        // failing business.
        assertEquals("0", performance("new_bank_card_count", "2025-09-01", "M1"));
        // The total of 5 from BIZ001 is still filled in, so the summary ran after the failure.
        assertEquals("5", performance("total_count", "2025-09-01", "M1"));
    }

    @Test
    void failingSummaryIsRecordedAsSuch() throws Exception {
        execute("INSERT INTO mps_batch_simulation (batch_date, batch_status, batch_msg) VALUES ('2025-09-01', '0', 'new')");
        seedRecords("2025-09-01", "BIZ001");
        // Without add_item the summary step fails; the column is restored below with its original
        // type, default and position.
        execute("ALTER TABLE marketing_performance DROP COLUMN add_item");
        Run run;
        try {
            run = run(MAIN, "-rerun", "20250901");
        } finally {
            execute("ALTER TABLE marketing_performance ADD COLUMN add_item DECIMAL(18,2) NOT NULL DEFAULT 0 "
                    + "AFTER housing_fund_customer_amount");
        }

        assertEquals(1, run.exitCode(), run.output());
        assertEquals("3", queryValue("SELECT batch_status FROM mps_batch_simulation WHERE batch_date = '2025-09-01'"));
        // The message names the summary rather than a business.
        assertEquals("汇总程序执行失败", queryValue("SELECT batch_msg FROM mps_batch_simulation WHERE batch_date = '2025-09-01'"));
    }
}
