/* 替身(stand-in)：IPU 基础库的日志接口 ILogger，只含本项目调用的方法。 */
package com.ai.ipu.basic.log;

public interface ILogger {
    void debug(String message);

    void info(String message);

    void error(String message);

    void error(String message, Throwable e);
}
