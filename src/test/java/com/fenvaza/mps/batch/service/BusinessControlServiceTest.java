/*
 * Checks BusinessControlService against business_subcategory. The rows are seeded out of type_id
 * order, with BIZ002 at status "1", to show that only status "0" is executable and that both lists
 * come back sorted by type_id.
 */
package com.fenvaza.mps.batch.service;

import static com.fenvaza.mps.batch.TestDatabase.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 业务控制表测试
 */
class BusinessControlServiceTest {

    private final BusinessControlService service = new BusinessControlService();

    @BeforeEach
    void setUp() throws Exception {
        reset();
        seedBusiness("BIZ003", "0");
        seedBusiness("BIZ002", "1");
        seedBusiness("BIZ001", "0");
    }

    private static List<String> codes(List<BusinessControlService.BusinessSubcategory> businesses) {
        // Reduces the results to their type_ids for comparison.
        return businesses.stream().map(BusinessControlService.BusinessSubcategory::getTypeId).collect(Collectors.toList());
    }

    @Test
    void onlyStatusZeroIsExecutableInTypeIdOrder() {
        assertEquals(List.of("BIZ001", "BIZ003"), codes(service.getExecutableBusinesses()));
        // The full list includes the non-executable BIZ002.
        assertEquals(List.of("BIZ001", "BIZ002", "BIZ003"), codes(service.getAllBusinesses()));
    }

    @Test
    void otherStatusOrUnknownCodeIsNotExecutable() {
        assertTrue(service.isBusinessExecutable("BIZ001"));
        assertFalse(service.isBusinessExecutable("BIZ002"));
        // An unknown code is not executable.
        assertFalse(service.isBusinessExecutable("BIZ999"));
        assertEquals("1", service.getBusinessInfo("BIZ002").getStatus());
        // Looking up an unknown code returns null rather than throwing.
        assertNull(service.getBusinessInfo("BIZ999"));
    }
}
