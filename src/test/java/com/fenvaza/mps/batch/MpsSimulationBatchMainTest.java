package com.fenvaza.mps.batch;

import static com.fenvaza.mps.batch.TestDatabase.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 主程序测试：以用户的命令行参数在子进程中运行批量，检查退出码和测试库中的数据
 */
class MpsSimulationBatchMainTest {

    private static final String MAIN = MpsSimulationBatchMain.class.getName();

    @BeforeEach
    void setUp() throws Exception {
        reset();
        seedStaff();
        seedBusiness("BIZ001", "0");
        seedBusiness("BIZ003", "0");
    }

    @Test
    void dailyRunPricesTheDayAfterTheLastSuccessfulBatch() throws Exception {
        execute("INSERT INTO mps_batch_simulation (batch_date, batch_status, batch_msg) VALUES ('2025-08-31', '1', 'ok')");
        seedRecords("2025-09-01", "BIZ001");
        seedRecords("2025-09-01", "BIZ003");

        Run run = run(MAIN);

        assertEquals(0, run.exitCode(), run.output());
        assertEquals("1", queryValue("SELECT batch_status FROM mps_batch_simulation WHERE batch_date = '2025-09-01'"));
        assertEquals("2", queryValue("SELECT COUNT(1) FROM marketing_performance WHERE record_date = '2025-09-01'"));
        // 经办M1：智e通个人版 3×10 + 2×10×0.4 = 38，企业版 5×10×0.4 = 20
        assertEquals("38.00", performance("zhi_e_individual_amount", "2025-09-01", "M1"));
        assertEquals("20.00", performance("zhi_e_enterprise_amount", "2025-09-01", "M1"));
        assertEquals("10", performance("total_count", "2025-09-01", "M1"));
        assertEquals("58.00", performance("total_amount", "2025-09-01", "M1"));
        // 营销M2：每个业务 2×10×0.6 = 12
        assertEquals("2", performance("zhi_e_individual_count", "2025-09-01", "M2"));
        assertEquals("4", performance("total_count", "2025-09-01", "M2"));
        assertEquals("24.00", performance("total_amount", "2025-09-01", "M2"));
    }
}
