/*
 * Maps business codes to processor classes and builds a fresh processor for a code by calling that
 * class's no-argument constructor through reflection. The static map is filled once when the class
 * loads and is only read afterwards, so createProcessor, isSupported and getSupportedBusinessCodes
 * all answer from the same fixed set of 23 codes. A caller can check isSupported first to avoid
 * the IllegalArgumentException that createProcessor throws for unknown codes.
 */
package com.fenvaza.mps.batch.processor;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 业务处理器工厂类
 * 负责创建和管理所有业务处理器实例
 */
public class BusinessProcessorFactory {

    private static final Logger logger = LoggerFactory.getLogger(BusinessProcessorFactory.class);

    /**
     * 业务类型到处理器类的映射
     */
    private static final Map<String, Class<? extends AbstractBusinessProcessor>> PROCESSOR_MAP = new HashMap<>();

    // 静态初始化，注册所有业务处理器
    static {
        // Keys must match a business code exactly, case included. Codes not listed here, such as
        // BIZ006, are rejected by createProcessor and reported as false by isSupported.
        PROCESSOR_MAP.put("BIZ000", BIZ000Processor.class);
        PROCESSOR_MAP.put("BIZ001", BIZ001Processor.class);
        PROCESSOR_MAP.put("BIZ002", BIZ002Processor.class);
        PROCESSOR_MAP.put("BIZ003", BIZ003Processor.class);
        PROCESSOR_MAP.put("BIZ004", BIZ004Processor.class);
        PROCESSOR_MAP.put("BIZ005", BIZ005Processor.class);
        PROCESSOR_MAP.put("BIZ008", BIZ008Processor.class);
        PROCESSOR_MAP.put("BIZ009", BIZ009Processor.class);
        PROCESSOR_MAP.put("BIZ010", BIZ010Processor.class);
        PROCESSOR_MAP.put("BIZ011", BIZ011Processor.class);
        PROCESSOR_MAP.put("BIZ012", BIZ012Processor.class);
        PROCESSOR_MAP.put("BIZ013", BIZ013Processor.class);
        PROCESSOR_MAP.put("BIZ014", BIZ014Processor.class);
        PROCESSOR_MAP.put("BIZ015", BIZ015Processor.class);
        PROCESSOR_MAP.put("BIZ016", BIZ016Processor.class);
        PROCESSOR_MAP.put("BIZ017", BIZ017Processor.class);
        PROCESSOR_MAP.put("BIZ018", BIZ018Processor.class);
        PROCESSOR_MAP.put("BIZ019", BIZ019Processor.class);
        PROCESSOR_MAP.put("BIZ020", BIZ020Processor.class);
        PROCESSOR_MAP.put("BIZ021", BIZ021Processor.class);
        PROCESSOR_MAP.put("BIZ022", BIZ022Processor.class);
        PROCESSOR_MAP.put("BIZ034", BIZ034Processor.class);
        // 后处理器
        PROCESSOR_MAP.put("AFTER001", AFTER001Processor.class);
    }

    /**
     * 创建业务处理器实例
     *
     * @param businessCode 业务代码
     * @return 业务处理器实例
     * @throws IllegalArgumentException 当业务代码不支持时抛出
     * @throws Exception                当创建处理器实例失败时抛出
     */
    public static AbstractBusinessProcessor createProcessor(String businessCode) throws Exception {
        // A null or unregistered code yields null from the HashMap, which leads to the
        // IllegalArgumentException below.
        Class<? extends AbstractBusinessProcessor> processorClass = PROCESSOR_MAP.get(businessCode);

        if (processorClass == null) {
            // Thrown outside the try block, so it reaches the caller as IllegalArgumentException
            // instead of being wrapped in the generic Exception.
            throw new IllegalArgumentException("不支持的业务代码: " + businessCode);
        }

        try {
            // Each registered class needs a constructor with no parameters; if it has none,
            // getDeclaredConstructor throws NoSuchMethodException, which is caught and wrapped
            // below. Every call builds a new instance and nothing is cached.
            Constructor<? extends AbstractBusinessProcessor> constructor = processorClass.getDeclaredConstructor();
            AbstractBusinessProcessor processor = constructor.newInstance();

            logger.debug("创建业务处理器成功: {} -> {}", businessCode, processorClass.getSimpleName());
            return processor;

        } catch (Exception e) {
            // Catches reflection failures and any exception raised inside the processor's
            // constructor, logs it, and rethrows it with the original as the cause.
            logger.error("创建业务处理器失败: {}", businessCode, e);
            throw new Exception("创建业务处理器失败: " + businessCode, e);
        }
    }

    /**
     * 检查业务代码是否支持
     *
     * @param businessCode 业务代码
     * @return 是否支持
     */
    public static boolean isSupported(String businessCode) {
        return PROCESSOR_MAP.containsKey(businessCode);
    }

    /**
     * 获取所有支持的业务代码
     *
     * @return 业务代码数组
     */
    public static String[] getSupportedBusinessCodes() {
        // Order follows HashMap iteration, not registration order, so a caller that needs a stable
        // order must sort the array.
        return PROCESSOR_MAP.keySet().toArray(new String[0]);
    }
}
