/*
 * Tests how BatchStatusService chooses the batch date from mps_batch_simulation. An empty table
 * gives yesterday, and a successful last date gives the next day; both insert a row at status "0".
 * A date at status "0" or "3" is returned again without a new row, and a running date at "2"
 * throws and leaves the table unchanged.
 */
package com.fenvaza.mps.batch.service;

import static com.fenvaza.mps.batch.TestDatabase.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenvaza.mps.batch.util.DateUtils;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 批量日期确定规则测试
 */
class BatchStatusServiceTest {

    @BeforeEach
    void setUp() throws Exception {
        reset();
    }

    @Test
    void emptyTableStartsWithYesterday() throws Exception {
        // Computed in the test with the same utility the service is expected to use.
        String yesterday = DateUtils.getYesterdayYyyyMmDd();

        assertEquals(yesterday, new BatchStatusService().determineBatchDate());
        assertEquals("0", queryValue("SELECT batch_status FROM mps_batch_simulation WHERE batch_date = ?", yesterday));
    }

    @Test
    void successfulBatchIsFollowedByTheNextDay() throws Exception {
        // Of the two successful dates, the later one decides the next date.
        execute("INSERT INTO mps_batch_simulation (batch_date, batch_status) VALUES ('2025-08-30', '1'), ('2025-08-31', '1')");

        assertEquals("2025-09-01", new BatchStatusService().determineBatchDate());
        assertEquals("0", queryValue("SELECT batch_status FROM mps_batch_simulation WHERE batch_date = '2025-09-01'"));
    }

    @Test
    void initialOrFailedBatchIsRunAgainAndRunningBatchIsRefused() throws Exception {
        for (String status : new String[] {"0", "3"}) {
            // Each status is checked against a table that holds only its own row.
            reset();
            execute("INSERT INTO mps_batch_simulation (batch_date, batch_status) VALUES ('2025-08-31', ?)", status);

            assertEquals("2025-08-31", new BatchStatusService().determineBatchDate());
            // The reused date must not gain a second row.
            assertEquals("1", queryValue("SELECT COUNT(1) FROM mps_batch_simulation"));
        }

        reset();
        execute("INSERT INTO mps_batch_simulation (batch_date, batch_status) VALUES ('2025-08-31', '2')");
        assertThrows(RuntimeException.class, () -> new BatchStatusService().determineBatchDate());
        // The refusal adds no row.
        assertEquals("1", queryValue("SELECT COUNT(1) FROM mps_batch_simulation"));
    }
}
