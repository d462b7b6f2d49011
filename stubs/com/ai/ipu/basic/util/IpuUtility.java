/* 替身(stand-in)：IPU 基础库的 IpuUtility：调用方先记日志，再由 error 向上抛出非受检异常。 */
package com.ai.ipu.basic.util;

public class IpuUtility {

    public static void error(String message) {
        throw new RuntimeException(message);
    }

    public static void error(String message, Throwable e) {
        throw new RuntimeException(message, e);
    }
}
