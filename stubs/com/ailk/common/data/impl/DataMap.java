/* 替身(stand-in)：ailk 公共库的 DataMap，toString() 为 JSON。 */
package com.ailk.common.data.impl;

import com.ailk.common.data.IData;
import com.alibaba.fastjson.JSON;

import java.util.HashMap;

public class DataMap extends HashMap<String, Object> implements IData {
    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
