/*
 * Checked exception holding a message and an optional cause; if doProcess throws it, process()
 * catches it as an Exception, rolls back and reports failure.
 */
package com.fenvaza.mps.batch.exception;

/**
 * 无数据需要处理异常
 * 当业务规则判定没有数据需要处理时抛出此异常
 */
public class NoDataToProcessException extends Exception {

    /**
     * 构造函数
     * 
     * @param message 错误消息
     */
    public NoDataToProcessException(String message) {
        super(message);
    }

    /**
     * 构造函数
     * 
     * @param message 错误消息
     * @param cause   原因
     */
    public NoDataToProcessException(String message, Throwable cause) {
        super(message, cause);
    }
}
