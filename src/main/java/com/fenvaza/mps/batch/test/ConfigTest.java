/*
 * Reads the database type and three MySQL connection settings through ConfigManager's static
 * getters and prints them. If any step throws, it prints the exception's message and stack trace
 * instead.
 */
package com.fenvaza.mps.batch.test;

import com.fenvaza.mps.batch.config.ConfigManager;

/**
 * 配置文件加载测试类
 */
public class ConfigTest {
    public static void main(String[] args) {
        System.out.println("开始测试配置文件加载...");
        
        try {
            // 测试ConfigManager基本功能
            String dbType = ConfigManager.getString("db.type", "mysql");
            System.out.println("数据库类型: " + dbType);
            
            // 测试数据库配置获取
            String mysqlUrl = ConfigManager.getString("db.mysql.url");
            String mysqlUsername = ConfigManager.getString("db.mysql.username");
            String mysqlDriver = ConfigManager.getString("db.mysql.driver");
            
            System.out.println("MySQL URL: " + mysqlUrl);
            System.out.println("MySQL Username: " + mysqlUsername);
            System.out.println("MySQL Driver: " + mysqlDriver);
            
            System.out.println("配置文件加载测试成功!");
            
        } catch (Exception e) {
            System.err.println("配置文件加载测试失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
