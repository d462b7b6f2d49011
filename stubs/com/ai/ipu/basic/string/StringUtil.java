/* 替身(stand-in)：IPU 基础库的 StringUtil，只含 isEmpty。 */
package com.ai.ipu.basic.string;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
