/*
 * Loads conf/application.properties without ConfigManager, first as a file relative to the working
 * directory and then as a classpath resource, and prints what each route finds. Comparing the two
 * shows whether a failure depends on where the program is started or on how the classpath is
 * built.
 */
package com.fenvaza.mps.batch.test;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * 简单的配置文件加载测试
 */
public class SimpleConfigTest {

    public static void main(String[] args) {
        System.out.println("开始测试配置文件加载...");
        System.out.println("当前工作目录: " + System.getProperty("user.dir"));
        
        // 直接测试配置文件加载，不依赖ConfigManager的初始化
        testDirectFileLoad();
        testClasspathLoad();
    }
    
    private static void testDirectFileLoad() {
        System.out.println("\n=== 测试直接文件加载 ===");
        try {
            // A relative path resolves against user.dir, the directory printed in main, so
            // starting from another directory makes the file appear missing.
            Path configPath = Paths.get("conf", "application.properties");
            System.out.println("配置文件路径: " + configPath.toAbsolutePath());
            System.out.println("配置文件是否存在: " + Files.exists(configPath));
            
            if (Files.exists(configPath)) {
                Properties props = new Properties();
                try (InputStream is = Files.newInputStream(configPath)) {
                    // Properties.load on an InputStream reads ISO-8859-1, so non-ASCII values only
                    // come out right when written as unicode escapes. Absent keys print as null.
                    props.load(is);
                    System.out.println("成功加载配置文件，共" + props.size() + "个配置项");
                    
                    // 输出一些关键配置
                    System.out.println("db.type = " + props.getProperty("db.type"));
                    System.out.println("db.mysql.url = " + props.getProperty("db.mysql.url"));
                    System.out.println("db.mysql.username = " + props.getProperty("db.mysql.username"));
                    System.out.println("db.mysql.driver = " + props.getProperty("db.mysql.driver"));
                }
            }
        } catch (IOException e) {
            System.err.println("直接文件加载失败: " + e.getMessage());
        }
    }
    
    private static void testClasspathLoad() {
        System.out.println("\n=== 测试类路径加载 ===");
        // ClassLoader resource names take no leading slash. getResourceAsStream returns null when
        // nothing matches, and try-with-resources skips closing a null resource, so the else
        // branch handles the missing case.
        try (InputStream is = SimpleConfigTest.class.getClassLoader().getResourceAsStream("conf/application.properties")) {
            if (is != null) {
                Properties props = new Properties();
                props.load(is);
                System.out.println("从类路径成功加载配置文件，共" + props.size() + "个配置项");
            } else {
                System.out.println("无法从类路径找到配置文件");
            }
        } catch (IOException e) {
            System.err.println("类路径加载失败: " + e.getMessage());
        }
    }
}
