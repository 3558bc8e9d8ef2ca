/*
 * Tests the DatabaseConnection singleton pool against the test database: reuse of returned
 * connections, failure once maxActive connections are out, a blocked caller being served by a
 * connection returned from another thread, and simple queries. Every test starts from reset() and
 * shares one pool instance, so tests that borrow connections hand them all back in finally.
 */
package com.fenvaza.mps.batch.util;

import static com.fenvaza.mps.batch.TestDatabase.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvaza.mps.batch.config.ConfigManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 连接池测试，经由DatabaseConnection
 */
class DatabaseConnectionTest {

    /**
     * One singleton instance serves every test, so pool state carries over unless connections are
     * returned.
     */
    private final DatabaseConnection dbConnection = DatabaseConnection.getInstance();

    @BeforeEach
    void setUp() throws Exception {
        reset();
    }

    @Test
    void returnedConnectionIsUsedAgain() throws Exception {
        Connection first = dbConnection.getConnection();
        dbConnection.closeConnection(first);

        Connection second = dbConnection.getConnection();
        dbConnection.closeConnection(second);

        // assertSame checks identity, so the pool must hand back the very object it was given, not
        // a fresh connection.
        assertSame(first, second);
    }

    @Test
    void poolIsExhaustedPastMaxActive() throws Exception {
        List<Connection> connections = new ArrayList<>();
        try {
            // Borrows exactly the configured maxActive, so the next call has no free slot.
            for (int i = 0; i < ConfigManager.getInt("db.pool.maxActive"); i++) {
                connections.add(dbConnection.getConnection());
            }
            // The assertion message is the exception text, which shows what was thrown if the
            // pool-exhausted wording is missing.
            SQLException exhausted = assertThrows(SQLException.class, dbConnection::getConnection);
            assertTrue(exhausted.getMessage().contains("连接池已耗尽"), exhausted.getMessage());
        } finally {
            // Without this, an exhausted pool would leak into later tests.
            connections.forEach(dbConnection::closeConnection);
        }
    }

    @Test
    void waitingCallerGetsAConnectionReturnedMeanwhile() throws Exception {
        List<Connection> connections = new ArrayList<>();
        try {
            for (int i = 0; i < ConfigManager.getInt("db.pool.maxActive"); i++) {
                connections.add(dbConnection.getConnection());
            }
            // The returner thread now owns this connection; the list holds maxActive minus one.
            Connection returned = connections.remove(0);
            Thread returner = new Thread(() -> {
                try {
                    // The test only passes if getConnection on the main thread waits this long
                    // instead of failing at once.
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {
                }
                dbConnection.closeConnection(returned);
            });
            returner.start();

            // Blocks until the returner closes `returned`, then should receive that same object.
            connections.add(dbConnection.getConnection());
            // Join makes sure the returner has finished before asserting and before the finally
            // block closes connections.
            returner.join();

            assertSame(returned, connections.get(connections.size() - 1));
        } finally {
            connections.forEach(dbConnection::closeConnection);
        }
    }

    @Test
    void queriesRunAgainstTheTestDatabase() throws Exception {
        seedStaff();

        assertTrue(dbConnection.testConnection());
        // The expected count of 2 rests on the rows seedStaff writes for dept_id 1.
        assertEquals(2, dbConnection.queryForInt("SELECT COUNT(1) FROM sys_user WHERE dept_id = ?", 1));
    }
}
