/*
 * Produces today's and yesterday's dates from the system clock and shifts or converts date strings
 * between compact yyyyMMdd and dashed yyyy-MM-dd forms. The shared formatters are immutable and
 * thread-safe, so the static methods reuse them. Shifting and conversion choose the dashed parser
 * only for a 10-character string containing a dash, otherwise the compact one; parse failures are
 * logged and rethrown as RuntimeException, while the isValid methods return false instead.
 */
package com.fenvaza.mps.batch.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日期处理工具类
 * 提供日期格式转换和处理方法
 */
public class DateUtils {

    private static final Logger logger = LoggerFactory.getLogger(DateUtils.class);

    // 定义日期格式化器
    private static final DateTimeFormatter YYYYMMDD_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter YYYY_MM_DD_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * 获取当前系统日期（yyyyMMdd格式）
     * 
     * @return 当前日期字符串（yyyyMMdd格式）
     */
    public static String getTodayYyyyMmDd() {
        // LocalDate.now uses the JVM default time zone, so the date changes at midnight in that
        // zone.
        return LocalDate.now().format(YYYYMMDD_FORMATTER);
    }

    /**
     * 获取前一日日期（yyyyMMdd格式）
     * 
     * @return 前一日日期字符串（yyyyMMdd格式）
     */
    public static String getYesterdayYyyyMmDd() {
        // minusDays crosses month and year boundaries: run on 2025-03-01 this gives 20250228.
        return LocalDate.now().minusDays(1).format(YYYYMMDD_FORMATTER);
    }

    /**
     * 获取当前系统日期（yyyy-MM-dd格式）
     * 
     * @return 当前日期字符串（yyyy-MM-dd格式）
     */
    public static String getTodayYyyy_Mm_Dd() {
        return LocalDate.now().format(YYYY_MM_DD_FORMATTER);
    }

    /**
     * 获取前一日日期（yyyy-MM-dd格式）
     * 
     * @return 前一日日期字符串（yyyy-MM-dd格式）
     */
    public static String getYesterdayYyyy_Mm_Dd() {
        return LocalDate.now().minusDays(1).format(YYYY_MM_DD_FORMATTER);
    }

    /**
     * 获取指定日期的下一天（支持yyyyMMdd和yyyy-MM-dd格式）
     * 
     * @param dateStr 日期字符串
     * @return 下一天日期字符串（保持原格式）
     */
    public static String getNextDay(String dateStr) {
        try {
            LocalDate date;
            boolean isYyyyMmDdFormat = false;

            // 尝试解析yyyy-MM-dd格式
            if (dateStr != null && dateStr.length() == 10 && dateStr.contains("-")) {
                date = LocalDate.parse(dateStr, YYYY_MM_DD_FORMATTER);
                isYyyyMmDdFormat = true;
            } else {
                // 解析yyyyMMdd格式
                date = LocalDate.parse(dateStr, YYYYMMDD_FORMATTER);
            }

            LocalDate nextDay = date.plusDays(1);
            // The flag keeps the result in the same form as the input.
            return isYyyyMmDdFormat ? nextDay.format(YYYY_MM_DD_FORMATTER) : nextDay.format(YYYYMMDD_FORMATTER);
        } catch (Exception e) {
            logger.error("日期格式转换失败: {}", dateStr, e);
            throw new RuntimeException("日期格式转换失败: " + dateStr, e);
        }
    }

    /**
     * 获取指定日期的前一天（支持yyyyMMdd和yyyy-MM-dd格式）
     * 
     * @param dateStr 日期字符串
     * @return 前一天日期字符串（保持原格式）
     */
    public static String getPreviousDay(String dateStr) {
        try {
            LocalDate date;
            boolean isYyyyMmDdFormat = false;

            // 尝试解析yyyy-MM-dd格式
            if (dateStr != null && dateStr.length() == 10 && dateStr.contains("-")) {
                date = LocalDate.parse(dateStr, YYYY_MM_DD_FORMATTER);
                isYyyyMmDdFormat = true;
            } else {
                // 解析yyyyMMdd格式
                date = LocalDate.parse(dateStr, YYYYMMDD_FORMATTER);
            }

            // For example 20240301 gives 20240229 in a leap year, and 2024-01-01 gives 2023-12-31.
            LocalDate previousDay = date.minusDays(1);
            return isYyyyMmDdFormat ? previousDay.format(YYYY_MM_DD_FORMATTER) : previousDay.format(YYYYMMDD_FORMATTER);
        } catch (Exception e) {
            logger.error("日期格式转换失败: {}", dateStr, e);
            throw new RuntimeException("日期格式转换失败: " + dateStr, e);
        }
    }

    /**
     * 将日期从yyyyMMdd格式转换为yyyy-MM-dd格式
     * 
     * @param dateStr yyyyMMdd格式的日期字符串
     * @return yyyy-MM-dd格式的日期字符串
     */
    public static String convertToYyyy_Mm_Dd(String dateStr) {
        try {
            // 如果已经是yyyy-MM-dd格式，直接返回
            if (dateStr != null && dateStr.length() == 10 && dateStr.contains("-")) {
                // Parsed only to validate; the original string is returned as written, so a
                // clamped input like 2025-02-30 passes through unchanged.
                LocalDate.parse(dateStr, YYYY_MM_DD_FORMATTER); // 验证格式
                return dateStr;
            }

            // For example 20250902 becomes 2025-09-02; input matching neither form throws.
            LocalDate date = LocalDate.parse(dateStr, YYYYMMDD_FORMATTER);
            return date.format(YYYY_MM_DD_FORMATTER);
        } catch (Exception e) {
            logger.error("日期格式转换失败: {}", dateStr, e);
            throw new RuntimeException("日期格式转换失败: " + dateStr, e);
        }
    }

    /**
     * 将日期从yyyy-MM-dd格式转换为yyyyMMdd格式
     * 
     * @param dateStr yyyy-MM-dd格式的日期字符串
     * @return yyyyMMdd格式的日期字符串
     */
    public static String convertToYyyyMmDd(String dateStr) {
        try {
            // Accepts only the dashed form, so a compact input such as 20250902 throws here
            // instead of passing through as in convertToYyyy_Mm_Dd.
            LocalDate date = LocalDate.parse(dateStr, YYYY_MM_DD_FORMATTER);
            return date.format(YYYYMMDD_FORMATTER);
        } catch (Exception e) {
            logger.error("日期格式转换失败: {}", dateStr, e);
            throw new RuntimeException("日期格式转换失败: " + dateStr, e);
        }
    }

    /**
     * 验证日期格式是否为yyyyMMdd
     * 
     * @param dateStr 日期字符串
     * @return 是否为有效的yyyyMMdd格式
     */
    public static boolean isValidYyyyMmDd(String dateStr) {
        // The length check rejects null and short forms such as 2025092 before any parsing.
        if (dateStr == null || dateStr.length() != 8) {
            return false;
        }

        try {
            LocalDate.parse(dateStr, YYYYMMDD_FORMATTER);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 验证日期格式是否为yyyy-MM-dd
     * 
     * @param dateStr 日期字符串
     * @return 是否为有效的yyyy-MM-dd格式
     */
    public static boolean isValidYyyy_Mm_Dd(String dateStr) {
        // A valid compact date of 8 characters returns false here.
        if (dateStr == null || dateStr.length() != 10) {
            return false;
        }

        try {
            LocalDate.parse(dateStr, YYYY_MM_DD_FORMATTER);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
