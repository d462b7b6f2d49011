/* 替身(stand-in)：ailk 公共库的数据接口 IData。 */
package com.ailk.common.data;

import java.util.Map;

public interface IData extends Map<String, Object> {
}
