/*
 * Runs one batch for a single date, from start to exit code. main sets up logging, checks the
 * database, turns the arguments into a BatchExecutionContext and passes it to executeBatch.
 * executeBatch marks the date RUNNING, then runs three stages in order: pre-processing (a
 * data-presence check, then BIZ000), the business processors taken from the control table, and the
 * summary processor AFTER001. It then overwrites the status with SUCCESS or FAILED. The two
 * service fields are shared by every step, and the connection pool is always shut down before the
 * JVM exits.
 */
package com.fenvaza.mps.batch;

import com.fenvaza.mps.batch.config.LogConfig;
import com.fenvaza.mps.batch.exception.NoDataToProcessException;
import com.fenvaza.mps.batch.processor.AbstractBusinessProcessor;
import com.fenvaza.mps.batch.processor.BusinessProcessorFactory;
import com.fenvaza.mps.batch.service.BatchStatusService;
import com.fenvaza.mps.batch.service.BusinessControlService;
import com.fenvaza.mps.batch.util.DatabaseConnection;
import com.fenvaza.mps.batch.util.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MPS模拟批量处理主程序
 * 
 * 支持两种运行模式：
 * 1. 正常批量模式：java -jar mps-simulation-batch.jar
 * 2. 重跑整个批量（手动）：java -jar mps-simulation-batch.jar -rerun 20250901
 * 
 * 功能：
 * - 程序启动时检查数据库连接
 * - 解析命令行参数，支持重跑功能
 * - 根据数据库状态判断执行策略
 */
public class MpsSimulationBatchMain {
    
    /**
     * logger receives detail and stack traces, while batchLogger, a named logger, receives only
     * step-level progress lines, so the same failure is often written to both.
     */
    private static final Logger logger = LoggerFactory.getLogger(MpsSimulationBatchMain.class);
    private static final Logger batchLogger = LoggerFactory.getLogger("BATCH_EXECUTION");

    
    /**
     * Every status the batch writes for a date (RUNNING, SUCCESS, FAILED) goes through this one
     * service; rerun checks read the same records back.
     */
    private final BatchStatusService batchStatusService;
    private final BusinessControlService businessControlService;

    /**
     * Only builds the services; nothing here touches the database, which is first checked in main
     * after construction succeeds.
     */
    public MpsSimulationBatchMain() {
  
        this.batchStatusService = new BatchStatusService();
        this.businessControlService = new BusinessControlService();
    }
    
    /**
     * 主程序入口
     * @param args 命令行参数
     *             - 无参数：正常执行
     *             - -rerun 日期：重跑指定日期的批量
     */
    public static void main(String[] args) {
        // 初始化日志配置
        LogConfig.initLogConfig();
        
        batchLogger.info("========== MPS模拟批量处理开始 ==========");
        logger.info("MPS模拟批量处理程序启动，参数: {}", Arrays.toString(args));
        // 退出码，在关闭数据库连接池之后退出
        int exitCode = 1;
        
        // exitCode starts at 1, so the early return after a failed database check, or any
        // exception, still ends with 1; the finally block below runs on every path.
        try {
            MpsSimulationBatchMain main = new MpsSimulationBatchMain();
            logger.debug("创建主程序实例成功");
            
            // 检查数据库连接
            if (!main.checkDatabaseConnection()) {
                logger.error("数据库连接失败，程序退出");
                // Returning here still runs the finally block, so the pool is shut down and the
                // process exits with 1.
                return;
            }
            logger.debug("数据库连接检查成功");
            
            // 解析命令行参数
            BatchExecutionContext context = main.parseArguments(args);
            // Bad arguments never reach this point: parseArguments throws
            // IllegalArgumentException, which the catch below turns into exit code 1.
            logger.debug("命令行参数解析成功: {}", context);
            
            // 执行批量处理
            boolean success = main.executeBatch(context);
            logger.debug("批量处理结果: {}", success ? "成功" : "失败");
            
            // Exit code 0 comes only from executeBatch returning true, which also covers the early
            // "no data" and "no business" endings.
            if (success) {
                batchLogger.info("========== MPS模拟批量处理成功完成 ==========");
                logger.info("批量处理成功完成");
                exitCode = 0;
            } else {
                batchLogger.error("========== MPS模拟批量处理失败 ==========");
                logger.error("批量处理失败");
                exitCode = 1;
            }
            
        } catch (Exception e) {
            // Covers exceptions from the constructor, parseArguments and anything executeBatch
            // lets escape, although executeBatch catches its own exceptions.
            batchLogger.error("批量处理出现异常: {}", e.getMessage());
            logger.error("批量处理出现异常", e);
            exitCode = 1;
        } finally {
            // 确保关闭数据库连接池
            try {
                // Runs on success, failure and exception alike; a failed shutdown is only logged
                // and does not change exitCode.
                DatabaseConnection.getInstance().shutdown();
                logger.info("数据库连接池已关闭");
            } catch (Exception e) {
                logger.error("关闭数据库连接池失败", e);
            }
            // Calling System.exit inside finally ends the JVM, so the caller sees exitCode and not
            // an uncaught exception.
            System.exit(exitCode);
        }
    }
    
    /**
     * 检查数据库连接
     * @return true-连接成功，false-连接失败
     */
    private boolean checkDatabaseConnection() {
        // Any exception, including one thrown while getting the singleton, becomes false, so main
        // treats it exactly like a failed connection test.
        try {
            DatabaseConnection dbConnection = DatabaseConnection.getInstance();
            
            boolean connected = dbConnection.testConnection();
            if (connected) {
                logger.info("数据库连接检查通过，数据库类型: {}", dbConnection.getDbType());
            }
            return connected;
        } catch (Exception e) {
            logger.error("数据库连接检查失败", e);
            return false;
        }
    }
    
    /**
     * 解析命令行参数
     * @param args 命令行参数
     * @return 批量执行上下文
     */
    private BatchExecutionContext parseArguments(String[] args) {
        // A fresh context has rerunMode false and a null batchDate and specificBusinesses; normal
        // mode leaves the last two null.
        BatchExecutionContext context = new BatchExecutionContext();
        
        // Only two shapes are accepted: no arguments, or "-rerun" followed by a date. For example,
        // "-rerun" alone (length 1) falls through to the exception below, and extra arguments that
        // are not "-business" are ignored.
        if (args.length == 0) {
            // 正常批量模式
            context.setRerunMode(false);
            logger.info("正常批量模式");
        } else if (args.length >= 2 && "-rerun".equals(args[0])) {
            // 重跑整个批量
            context.setRerunMode(true);
            // Validation runs before conversion, so only a well-formed yyyyMMdd value such as
            // 20250901 reaches the converter, which yields 2025-09-01.
            if (!DateUtils.isValidYyyyMmDd(args[1])) {
                throw new IllegalArgumentException("无效的日期格式，应为yyyyMMdd: " + args[1]);
            }
            // 将输入日期从yyyyMMdd格式转换为yyyy-MM-dd格式
            String convertedDate = DateUtils.convertToYyyy_Mm_Dd(args[1]);
            context.setBatchDate(convertedDate);
            
            logger.info("输入日期: {}, 转换后日期: {}", args[1], convertedDate);
            
            // 检查是否有指定业务代码
            if (args.length >= 4 && "-business".equals(args[2])) {
                // Codes are split on commas with no trimming, so "BIZ001, BIZ002" keeps " BIZ002"
                // with its leading space; getBusinessesToExecute compares codes exactly.
                String[] businesses = args[3].split(",");
                context.setSpecificBusinesses(Arrays.asList(businesses));
                logger.info("重跑模式，输入日期: {}, 转换后日期: {}, 指定业务: {}", args[1], convertedDate, Arrays.toString(businesses));
            } else {
                logger.info("重跑模式，输入日期: {}, 转换后日期: {}, 执行全部业务", args[1], convertedDate);
            }
        } else {
            // Any other argument shape, including an empty first argument or a flag other than
            // -rerun, ends the run here with exit code 1.
            throw new IllegalArgumentException("无效的命令行参数。使用方法:\n" +
                "正常批量: java -jar mps-simulation-batch.jar\n" +
                "重跑整个批量: java -jar mps-simulation-batch.jar -rerun 20250901");
        }
        
        return context;
    }
    
    /**
     * 执行批量处理
     * @param context 批量执行上下文
     * @return true-执行成功，false-执行失败
     */
    private boolean executeBatch(BatchExecutionContext context) {
        // Every return after the RUNNING update below first writes SUCCESS or FAILED for the same
        // date, so a date is not left marked RUNNING by an ordinary return.
        try {
            String batchDate;
            
            // In rerun mode the batch is refused only when canExecuteBatch says no and the stored
            // status is RUNNING; a refusal for any other reason, or a null status, lets the rerun
            // go ahead.
            if (context.isRerunMode()) {
                // 重跑模式
                batchDate = context.getBatchDate();
                batchLogger.info("重跑模式执行，批量日期: {}", batchDate);
                
                // 检查重跑条件
                if (!batchStatusService.canExecuteBatch(batchDate)) {
                    BatchStatusService.BatchStatus status = batchStatusService.getBatchStatusByDate(batchDate);
                    if (status != null && BatchStatusService.STATUS_RUNNING.equals(status.getBatchStatus())) {
                        batchLogger.error("批量正在执行中，不允许重复执行: {}", batchDate);
                        return false;
                    }
                }
            } else {
                // 正常模式 - 由批量状态服务确定批量日期
                batchDate = batchStatusService.determineBatchDate();
                // In normal mode the service chooses the date, so the context's batchDate stays
                // null; the exception handler below relies on this.
                batchLogger.info("正常批量执行，批量日期: {}", batchDate);
            }
            
            // 更新批量状态为执行中
            batchStatusService.updateBatchStatus(batchDate, BatchStatusService.STATUS_RUNNING, "批量执行中");
            
            // 第一步：执行前置程序
            try {
                // A false result means a pre-step failed, while NoDataToProcessException means
                // there is nothing to do. The two are handled differently: FAILED versus SUCCESS.
                if (!executePreProcesses(batchDate)) {
                    batchStatusService.updateBatchStatus(batchDate, BatchStatusService.STATUS_FAILED, "前置程序执行失败");
                    return false;
                }
            } catch (NoDataToProcessException e) {
                // 当天没有需要处理的明细数据，批量正常结束
                String message = "当天没有需要处理的明细数据，批量正常结束";
                // An empty day counts as a successful batch, and neither the business processors
                // nor AFTER001 run.
                batchStatusService.updateBatchStatus(batchDate, BatchStatusService.STATUS_SUCCESS, message);
                batchLogger.info("批量处理正常结束：{}", message);
                return true;
            }
            
            // 第二步：获取需要执行的业务代码列表
            List<String> businessesToExecute = getBusinessesToExecute(context);
            // An empty list also returns before the summary stage, so AFTER001 does not run in
            // this case either.
            if (businessesToExecute.isEmpty()) {
                batchLogger.warn("没有找到需要执行的业务");
                batchStatusService.updateBatchStatus(batchDate, BatchStatusService.STATUS_SUCCESS, "没有需要执行的业务");
                return true;
            }
            
            batchLogger.info("需要执行的业务数量: {}, 业务列表: {}", businessesToExecute.size(), businessesToExecute);
            
            // 第三步：执行业务处理程序
            List<AbstractBusinessProcessor.ProcessResult> results = new ArrayList<>();
            // allSuccess and failureReason record only the first failure, because the loop stops
            // there.
            boolean allSuccess = true;
            String failureReason = null;
            
            for (String businessCode : businessesToExecute) {
                try {
                    batchLogger.info("开始处理业务: {}", businessCode);
                    
                    // A new processor is created per business code, so no processor state carries
                    // over between businesses.
                    AbstractBusinessProcessor processor = BusinessProcessorFactory.createProcessor(businessCode);
                    AbstractBusinessProcessor.ProcessResult result = processor.process(batchDate);
                    results.add(result);
                    
                    // The failing result has already been added to results, so the summary shows
                    // it next to the businesses that succeeded before it.
                    if (!result.isSuccess()) {
                        allSuccess = false;
                        failureReason = String.format("业务%s处理失败: %s", businessCode, result.getMessage());
                        batchLogger.error(failureReason);
                        
                        // 如果业务失败，停止执行后续业务
                        batchLogger.error("由于业务{}处理失败，停止执行后续业务", businessCode);
                        break;
                    } else {
                        batchLogger.info("业务{}处理成功", businessCode);
                    }
                    
                } catch (Exception e) {
                    // On an exception no result is added, so results holds only the businesses
                    // that finished before this one.
                    allSuccess = false;
                    failureReason = String.format("业务%s处理异常: %s", businessCode, e.getMessage());
                    batchLogger.error(failureReason);
                    logger.error("业务{}处理异常", businessCode, e);
                    
                    // 如果业务异常，停止执行后续业务
                    batchLogger.error("由于业务{}处理异常，停止执行后续业务", businessCode);
                    break;
                }
            }
            
            // 第四步：执行后置程序（即使业务失败也要执行）
            if (!executeAfterProcesses(batchDate)) {
                // The summary stage runs even after a business failure; if it fails too, its
                // message replaces failureReason in the stored status.
                batchStatusService.updateBatchStatus(batchDate, BatchStatusService.STATUS_FAILED, "汇总程序执行失败");
                return false;
            }
            
            // 第五步：更新批量状态
            if (allSuccess) {
                // All businesses succeeded, so results.size() equals the number of businesses
                // executed; for example, 3 codes give "共处理3个业务".
                String message = String.format("批量处理成功，共处理%d个业务", results.size());
                batchStatusService.updateBatchStatus(batchDate, BatchStatusService.STATUS_SUCCESS, message);
                
                // 打印执行结果摘要
                printExecutionSummary(batchDate, results);
                return true;
            } else {
                // Both loop paths that clear allSuccess also set failureReason, so the fallback
                // text only guards against a null.
                String message = failureReason != null ? failureReason : "批量处理失败，部分业务处理失败";
                batchStatusService.updateBatchStatus(batchDate, BatchStatusService.STATUS_FAILED, message);
                
                // 打印执行结果摘要（即使有失败）
                if (!results.isEmpty()) {
                    printExecutionSummary(batchDate, results);
                }
                return false;
            }
            
        } catch (Exception e) {
            // Catches what the steps above let escape, including a failure of updateBatchStatus
            // itself.
            logger.error("批量执行异常", e);
            // 尝试更新状态为失败
            try {
                // batchDate is out of scope here. In normal mode the date is read back from the
                // latest status record; if that call returns null, the resulting
                // NullPointerException is caught below and only logged.
                String batchDate = context.isRerunMode() ? context.getBatchDate() : 
                    batchStatusService.getLatestBatchStatus().getBatchDate();
                batchStatusService.updateBatchStatus(batchDate, BatchStatusService.STATUS_FAILED, "批量执行异常: " + e.getMessage());
            } catch (Exception updateException) {
                logger.error("更新批量状态失败", updateException);
            }
            return false;
        }
    }
    
    /**
     * 执行前置程序
     * @param batchDate 批量日期
     * @return true-执行成功，false-执行失败
     * @throws NoDataToProcessException 当天没有需要处理的明细数据
     */
    private boolean executePreProcesses(String batchDate) throws NoDataToProcessException {
        // The data check runs before BIZ000, so BIZ000 never runs on a day with no market data.
        batchLogger.info("========== 开始执行前置程序 ==========");
        batchLogger.info("批量日期: {}", batchDate);
        
        try {
            // 第一步：执行数据初始化操作
            if (!executeDataInitializationCheck(batchDate)) {
                batchLogger.error("数据初始化检查失败");
                return false;
            }
            
            // 第二步：执行前置业务处理程序
            if (!executePreBusinessProcessors(batchDate)) {
                batchLogger.error("前置业务程序执行失败");
                return false;
            }
            
            batchLogger.info("========== 前置程序执行完成 ==========");
            return true;
            
        } catch (NoDataToProcessException e) {
            // 当天没有数据需要处理，重新抛出异常
            throw e;
        } catch (Exception e) {
            // NoDataToProcessException is rethrown by the catch above, so this general catch never
            // turns the "no data" signal into a plain failure.
            batchLogger.error("前置程序执行异常: {}", e.getMessage());
            logger.error("前置程序执行异常", e);
            return false;
        }
    }
    
    /**
     * 执行汇总程序
     * @param batchDate 批量日期
     * @return true-执行成功，false-执行失败
     */
    private boolean executeAfterProcesses(String batchDate) {
        // Needs no exception handling of its own, because executeAfterBusinessProcessors catches
        // everything and returns false.
        batchLogger.info("========== 开始执行汇总程序 ==========");
        batchLogger.info("批量日期: {}", batchDate);
        
        if (!executeAfterBusinessProcessors(batchDate)) {
            batchLogger.error("汇总业务程序执行失败");
            return false;
        }
        
        batchLogger.info("========== 汇总程序执行完成 ==========");
        return true;
    }
    
    /**
     * 执行数据初始化检查
     * @param batchDate 批量日期
     * @return true-执行成功，false-执行失败
     * @throws NoDataToProcessException 当天没有需要处理的明细数据
     */
    private boolean executeDataInitializationCheck(String batchDate) throws NoDataToProcessException {
        // Turns a false result from checkTodayProcessingData into NoDataToProcessException, which
        // executeBatch treats as a successful early end.
        batchLogger.info("开始执行数据初始化检查...");
        
        try {
            // 检查当日营销数据
            if (!checkTodayProcessingData(batchDate)) {
                batchLogger.info("当天没有需要处理的营销明细数据");
                batchLogger.info("========== 批量处理提前结束：无数据需要处理 ==========");
                
                // 抛出异常通知调用方提前结束批量
                throw new NoDataToProcessException("当天没有需要处理的营销明细数据，批量提前结束");
            }
            
            batchLogger.info("数据初始化检查完成");
            return true;
            
        } catch (NoDataToProcessException e) {
            // 重新抛出异常
            throw e;
        } catch (Exception e) {
            batchLogger.error("数据初始化检查异常: {}", e.getMessage());
            logger.error("数据初始化检查异常", e);
            return false;
        }
    }
    
    /**
     * 检查当日营销数据
     * @param batchDate 批量日期
     * @return true-有数据需要处理，false-无数据需要处理
     */
    private boolean checkTodayProcessingData(String batchDate) {
        // Returns true when at least one matching row exists, and also when the query fails; only
        // a clean count of zero returns false.
        batchLogger.info("检查当日营销数据，批量日期: {}", batchDate);
        
        // 从数据库检查是否存在该批量日期的营销数据
        // 需要JOIN sys_user表，按mkt_no匹配jb_id
        try {
            DatabaseConnection dbConnection = DatabaseConnection.getInstance();
            
            // 检查营销数据（包含用户信息JOIN）
            String jbCountSql = "SELECT COUNT(1) FROM mps_market a " +
                              "INNER JOIN sys_user b ON a.jb_id = b.mkt_no AND a.del_flag = '0' " +
                              "WHERE a.del_flag = '0' AND a.entry_date = ?";
            // batchDate is bound as a parameter and must match entry_date as stored. Rows are
            // counted once per matching sys_user, so one market row that matches two users counts
            // as 2.
            int count = dbConnection.queryForInt(jbCountSql, batchDate);
            
            batchLogger.info("当日营销数据数量: {}", count);
            
            if (count == 0) {
                batchLogger.info("当日未查询到有效营销数据记录");
                return false;
            }
            
            // The logged "people" figure is the joined row count, not a count of distinct users.
            batchLogger.info("当日营销数据检查通过，预计可处理人员数量: {}", count);
            return true;
            
        } catch (Exception e) {
            batchLogger.error("检查当日营销数据异常: {}", e.getMessage());
            logger.error("检查当日营销数据异常", e);
            // 异常时返回true，让批量继续执行
            batchLogger.warn("由于异常无法确定数据状态，继续执行批量处理");
            // A failed query is treated as "data present", so the batch goes on instead of ending
            // early with SUCCESS.
            return true;
        }
    }
    
    /**
     * 执行前置业务处理程序
     * @param batchDate 批量日期
     * @return true-执行成功，false-执行失败
     * @throws NoDataToProcessException 当天没有需要处理的明细数据
     */
    private boolean executePreBusinessProcessors(String batchDate) throws NoDataToProcessException {
        // The pre-stage list is fixed to BIZ000 and runs in array order; the first unsupported,
        // failed or throwing code returns false.
        batchLogger.info("开始执行前置业务程序...");
        
        try {
            // 前置业务程序代码列表
            String[] preBusinessCodes = {"BIZ000"};
            
            batchLogger.info("需要执行的前置业务程序数量: {}", preBusinessCodes.length);
            
            for (String businessCode : preBusinessCodes) {
                batchLogger.info("开始执行前置业务程序: {}", businessCode);
                
                try {
                    // 检查业务程序是否支持
                    if (!BusinessProcessorFactory.isSupported(businessCode)) {
                        batchLogger.error("前置业务程序{}不支持，请检查BusinessProcessorFactory配置", businessCode);
                        return false;
                    }
                    
                    // 创建并执行业务处理器
                    AbstractBusinessProcessor processor = BusinessProcessorFactory.createProcessor(businessCode);
                    // process may throw NoDataToProcessException; it is rethrown so the whole
                    // batch ends as SUCCESS, not FAILED.
                    AbstractBusinessProcessor.ProcessResult result = processor.process(batchDate);
                    
                    if (!result.isSuccess()) {
                        batchLogger.error("前置业务程序{}执行失败: {}", businessCode, result.getMessage());
                        return false;
                    } else {
                        batchLogger.info("前置业务程序{}执行成功，处理记录数: {}, 耗时: {}ms", 
                            businessCode, result.getProcessedCount(), result.getDuration());
                    }
                    
                } catch (NoDataToProcessException e) {
                    // 业务程序检测到当天没有需要处理的数据，重新抛出异常
                    throw e;
                } catch (Exception e) {
                    batchLogger.error("前置业务程序{}执行异常: {}", businessCode, e.getMessage());
                    logger.error("前置业务程序{}执行异常", businessCode, e);
                    return false;
                }
            }
            
            batchLogger.info("所有前置业务程序执行完成");
            return true;
            
        } catch (NoDataToProcessException e) {
            // 重新抛出异常
            throw e;
        } catch (Exception e) {
            // Only exceptions raised outside the per-code try reach here; they return false, as
            // the inner catch does.
            batchLogger.error("前置业务程序执行异常: {}", e.getMessage());
            logger.error("前置业务程序执行异常", e);
            return false;
        }
    }
    
    /**
     * 执行汇总业务处理程序
     * @param batchDate 批量日期
     * @return true-执行成功，false-执行失败
     */
    private boolean executeAfterBusinessProcessors(String batchDate) {
        // The summary list is fixed to AFTER001; unlike the pre stage, every exception here,
        // whatever its type, returns false.
        batchLogger.info("开始执行汇总业务程序...");
        
        try {
            // 汇总业务程序代码列表
            String[] afterBusinessCodes = {"AFTER001"};
            
            batchLogger.info("需要执行的汇总业务程序数量: {}", afterBusinessCodes.length);
            
            for (String businessCode : afterBusinessCodes) {
                batchLogger.info("开始执行汇总业务程序: {}", businessCode);
                
                try {
                    // 检查业务程序是否支持
                    if (!BusinessProcessorFactory.isSupported(businessCode)) {
                        batchLogger.error("汇总业务程序{}不支持，请检查BusinessProcessorFactory配置", businessCode);
                        return false;
                    }
                    
                    // 创建并执行业务处理器
                    AbstractBusinessProcessor processor = BusinessProcessorFactory.createProcessor(businessCode);
                    AbstractBusinessProcessor.ProcessResult result = processor.process(batchDate);
                    
                    if (!result.isSuccess()) {
                        batchLogger.error("汇总业务程序{}执行失败: {}", businessCode, result.getMessage());
                        return false;
                    } else {
                        batchLogger.info("汇总业务程序{}执行成功，处理记录数: {}, 耗时: {}ms", 
                            businessCode, result.getProcessedCount(), result.getDuration());
                    }
                    
                } catch (Exception e) {
                    batchLogger.error("汇总业务程序{}执行异常: {}", businessCode, e.getMessage());
                    logger.error("汇总业务程序{}执行异常", businessCode, e);
                    return false;
                }
            }
            
            batchLogger.info("所有汇总业务程序执行完成");
            return true;
            
        } catch (Exception e) {
            batchLogger.error("汇总业务程序执行异常: {}", e.getMessage());
            logger.error("汇总业务程序执行异常", e);
            return false;
        }
    }
    
    /**
     * 获取需要执行的业务代码列表
     * @param context 批量执行上下文
     * @return 业务代码列表
     */
    private List<String> getBusinessesToExecute(BatchExecutionContext context) {
        // Order follows the list from the control service; codes the control table does not return
        // are never run, even if named with -business.
        List<String> businessesToExecute = new ArrayList<>();
        
        // 使用业务控制服务获取可执行的业务程序
        List<BusinessControlService.BusinessSubcategory> executableBusinesses = 
            businessControlService.getExecutableBusinesses();
        
        for (BusinessControlService.BusinessSubcategory business : executableBusinesses) {
            // 指定了业务代码时，只执行指定的业务
            if (context.getSpecificBusinesses() != null && !context.getSpecificBusinesses().contains(business.getTypeId())) {
                continue;
            }
            // 检查业务处理器是否已实现
            if (BusinessProcessorFactory.isSupported(business.getTypeId())) {
                businessesToExecute.add(business.getTypeId());
            } else {
                logger.warn("业务{}在控制表中可执行，但没有对应的处理器实现", business.getTypeId());
            }
        }
        
        return businessesToExecute;
    }
    
    /**
     * 打印执行结果摘要
     */
    private void printExecutionSummary(String batchDate, List<AbstractBusinessProcessor.ProcessResult> results) {
        // Totals cover only the results passed in, which may exclude a business that threw.
        batchLogger.info("========== 批量处理结果摘要 ==========");
        batchLogger.info("批量日期: {}", batchDate);
        batchLogger.info("处理业务数量: {}", results.size());
        
        int successCount = 0;
        int totalProcessedRecords = 0;
        long totalDuration = 0;
        
        for (AbstractBusinessProcessor.ProcessResult result : results) {
            // With a failure present, successCount is results.size() - 1; for example, 2 successes
            // then 1 failure print "2/3".
            if (result.isSuccess()) {
                successCount++;
            }
            totalProcessedRecords += result.getProcessedCount();
            totalDuration += result.getDuration();
            
            batchLogger.info("业务: {} - {}, 状态: {}, 处理记录数: {}, 耗时: {}ms", 
                result.getBusinessCode(), 
                result.getBusinessName(),
                result.isSuccess() ? "成功" : "失败",
                result.getProcessedCount(),
                result.getDuration());
        }
        
        batchLogger.info("成功业务数: {}/{}", successCount, results.size());
        batchLogger.info("总处理记录数: {}", totalProcessedRecords);
        batchLogger.info("总耗时: {}ms", totalDuration);
        batchLogger.info("=====================================");
    }
    
    /**
     * 批量执行上下文
     */
    private static class BatchExecutionContext {
        /**
         * Set once by parseArguments and then only read by executeBatch and
         * getBusinessesToExecute.
         */
        private boolean rerunMode = false;
        /**
         * Set only in rerun mode, already converted to yyyy-MM-dd; it stays null in normal mode.
         */
        private String batchDate;
        /**
         * null means no filter; when set, it is the fixed-size list from Arrays.asList over the
         * split codes.
         */
        private List<String> specificBusinesses;
        
        // Getters and Setters
        public boolean isRerunMode() { return rerunMode; }
        public void setRerunMode(boolean rerunMode) { this.rerunMode = rerunMode; }
        
        public String getBatchDate() { return batchDate; }
        public void setBatchDate(String batchDate) { this.batchDate = batchDate; }
        
        public List<String> getSpecificBusinesses() { return specificBusinesses; }
        public void setSpecificBusinesses(List<String> specificBusinesses) { this.specificBusinesses = specificBusinesses; }
    }
}
