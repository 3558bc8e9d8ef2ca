/*
 * Tests DateUtils conversion between yyyyMMdd and yyyy-MM-dd, day stepping that keeps the input's
 * format, validators for each format, and the exceptions thrown for bad input.
 */
package com.fenvaza.mps.batch.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * 日期工具测试
 */
class DateUtilsTest {

    @Test
    void conversionsWorkBothWays() {
        assertEquals("2025-09-01", DateUtils.convertToYyyy_Mm_Dd("20250901"));
        // Input already in dashed form comes back unchanged.
        assertEquals("2025-09-01", DateUtils.convertToYyyy_Mm_Dd("2025-09-01"));
        assertEquals("20250901", DateUtils.convertToYyyyMmDd("2025-09-01"));
    }

    @Test
    void nextAndPreviousDayKeepTheirFormat() {
        assertEquals("20251001", DateUtils.getNextDay("20250930"));
        // Crosses a year boundary in dashed form.
        assertEquals("2026-01-01", DateUtils.getNextDay("2025-12-31"));
        assertEquals("20241231", DateUtils.getPreviousDay("20250101"));
        // 2025 is not a leap year, so the day before March 1 is February 28.
        assertEquals("2025-02-28", DateUtils.getPreviousDay("2025-03-01"));
    }

    @Test
    void validatorsRejectImpossibleDatesAndWrongLengths() {
        assertTrue(DateUtils.isValidYyyyMmDd("20250901"));
        assertFalse(DateUtils.isValidYyyyMmDd("20251301"));
        assertFalse(DateUtils.isValidYyyyMmDd("20250132"));
        // Seven digits fail on length alone.
        assertFalse(DateUtils.isValidYyyyMmDd("2025091"));
        assertTrue(DateUtils.isValidYyyy_Mm_Dd("2025-09-01"));
        assertFalse(DateUtils.isValidYyyy_Mm_Dd("2025-13-01"));
        // A valid date in the other format still fails this validator.
        assertFalse(DateUtils.isValidYyyy_Mm_Dd("20250901"));
    }

    @Test
    void badInputToAConversionThrows() {
        // Month 13 and day 41 cannot be parsed, so conversion throws.
        assertThrows(RuntimeException.class, () -> DateUtils.convertToYyyy_Mm_Dd("20251341"));
        // This conversion expects dashed input, so undashed input throws.
        assertThrows(RuntimeException.class, () -> DateUtils.convertToYyyyMmDd("20250901"));
        // Slashes match neither supported format.
        assertThrows(RuntimeException.class, () -> DateUtils.getNextDay("2025/09/01"));
    }
}
