/* 替身(stand-in)：IPU 基础库的 IpuLoggerFactory，日志交给 slf4j。 */
package com.ai.ipu.basic.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpuLoggerFactory {

    public static ILogger createLogger(Class<?> clazz) {
        final Logger logger = LoggerFactory.getLogger(clazz);
        return new ILogger() {
            public void debug(String message) {
                logger.debug(message);
            }

            public void info(String message) {
                logger.info(message);
            }

            public void error(String message) {
                logger.error(message);
            }

            public void error(String message, Throwable e) {
                logger.error(message, e);
            }
        };
    }
}
