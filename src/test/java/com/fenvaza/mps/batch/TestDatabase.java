/*
 * Shared test helpers: JDBC access to the test database using the same configuration keys the
 * program reads, statement and single-value query helpers, fixed seed data, and launching a main
 * class in a child JVM with its merged output and exit code captured. Tests call reset before
 * seeding so rows from earlier tests don't add up. The seed helpers build one consistent data set:
 * seedStaff supplies the branch percentages and people, seedBusiness the price of 10, and
 * seedRecords the entries that the figures in the tests are derived from.
 */
package com.fenvaza.mps.batch;

import com.fenvaza.mps.batch.config.ConfigManager;
import com.fenvaza.mps.batch.util.DatabaseConnection;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * 测试数据库工具类
 * 操作测试库mps_test，准备测试数据，并以子进程方式运行程序
 */
public final class TestDatabase {

    /**
     * Every table the tests write to; reset empties them one by one in this order.
     */
    public static final String[] TABLES = {"mps_batch_simulation", "business_subcategory", "business_percentage",
            "sys_dept", "sys_user", "mps_market", "mps_magneticcard", "mps_emp_add_items", "marketing_performance"};

    /**
     * Read through ConfigManager so the tests reach the same database as the program under test.
     */
    private static final String URL = ConfigManager.getString("db.mysql.url");
    private static final String USERNAME = ConfigManager.getString("db.mysql.username");
    private static final String PASSWORD = ConfigManager.getString("db.mysql.password");

    /** 子进程运行结果 */
    public record Run(int exitCode, String output) {
    }

    private TestDatabase() {
    }

    /**
     * Opens a new unpooled connection each time; each caller closes it with try-with-resources.
     */
    public static Connection connect() throws Exception {
        return DriverManager.getConnection(URL, USERNAME, PASSWORD);
    }

    /**
     * Parameters bind by position, params[0] to the first ?, and so on.
     */
    public static void execute(String sql, Object... params) throws Exception {
        try (Connection connection = connect(); PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.execute();
        }
    }

    /** 返回第一行第一列的值（字符串形式），无记录时返回null */
    public static String queryValue(String sql, Object... params) throws Exception {
        try (Connection connection = connect(); PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // getString returns numbers as text, so assertions compare strings such as "38.00"
                // for decimal columns and "10" for integer columns.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** 营销人员绩效表中某一列的值 */
    public static String performance(String column, String date, String marketerCode) throws Exception {
        // The column name is concatenated into the SQL, so it must come from test code; the date
        // and person code are bound as parameters.
        return queryValue("SELECT " + column + " FROM marketing_performance WHERE record_date = ? AND marketer_code = ?",
                date, marketerCode);
    }

    /** 清空所有表，并关闭连接池中的空闲连接，使后续查询看到最新数据 */
    public static void reset() throws Exception {
        DatabaseConnection.getInstance().shutdown();
        for (String table : TABLES) {
            execute("DELETE FROM " + table);
        }
    }

    /** 一个网点（B01，经办占成0.4，营销占成0.6）及其两名员工M1、M2 */
    public static void seedStaff() throws Exception {
        // dept_category B01 is the key that business_percentage uses as branch_id below.
        execute("INSERT INTO sys_dept (dept_id, dept_name, dept_category) VALUES (1, '第一支行', 'B01')");
        execute("INSERT INTO sys_user (mkt_no, nick_name, id_card, tenant_id, dept_id) VALUES "
                + "('M1', '张三', '110101199001011234', '000000', 1), ('M2', '李四', '110101199001015678', '000000', 1)");
        // jb_percent 0.4 applies to the handler's share and yx_percent 0.6 to the marketer's.
        execute("INSERT INTO business_percentage (branch_id, jb_percent, yx_percent) VALUES ('B01', 0.4, 0.6)");
    }

    /** 业务控制表中的一条业务，定价10 */
    public static void seedBusiness(String code, String status) throws Exception {
        execute("INSERT INTO business_subcategory (type_id, name, status, pricing_rule) VALUES (?, ?, ?, 10)",
                code, code, status);
    }

    /** 某日某业务的营销明细：M1经办自营3笔，M1经办、M2营销2笔 */
    public static void seedRecords(String date, String code) throws Exception {
        // i = 0, 1, 2 give yx_id M1 and i = 3, 4 give yx_id M2; all five are handled by M1 in dept
        // 1.
        for (int i = 0; i < 5; i++) {
            execute("INSERT INTO mps_market (jb_id, yx_id, dept_id, subcategory_id, entry_date) VALUES ('M1', ?, 1, ?, ?)",
                    i < 3 ? "M1" : "M2", code, date);
        }
    }

    /** 在子进程中以测试类路径运行主类 */
    public static Run run(String mainClass, String... args) throws Exception {
        // The child inherits the full test classpath, including test resources, and runs in the
        // current working directory.
        return run(null, System.getProperty("java.class.path"), mainClass, args);
    }

    /**
     * 在指定目录中运行主类，类路径不含测试配置，程序读取该目录下的conf/application.properties：
     * 即测试配置中的各项，再以settings覆盖
     */
    public static Run runIn(File directory, Map<String, String> settings, String mainClass, String... args)
            throws Exception {
        Properties properties = new Properties();
        // Starts from the test configuration on the classpath; entries in settings then replace
        // matching keys.
        try (InputStream is = TestDatabase.class.getClassLoader().getResourceAsStream("conf/application.properties")) {
            properties.load(is);
        }
        properties.putAll(settings);
        Files.createDirectories(directory.toPath().resolve("conf"));
        try (OutputStream os = Files.newOutputStream(directory.toPath().resolve("conf/application.properties"))) {
            properties.store(os, null);
        }
        // Dropping the test-classes entries means the child can only find its configuration in
        // directory/conf.
        String classpath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> !entry.endsWith("test-classes")).collect(Collectors.joining(File.pathSeparator));
        return run(directory, classpath, mainClass, args);
    }

    private static Run run(File directory, String classpath, String mainClass, String... args) throws Exception {
        // Same JVM installation as the tests, with UTF-8 file encoding so the Chinese output can
        // be matched.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=UTF-8", "-cp", classpath, mainClass));
        command.addAll(Arrays.asList(args));
        // A null directory keeps the current working directory; stderr is merged so output holds
        // both streams.
        Process process = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child can't stall on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), output);
    }
}
