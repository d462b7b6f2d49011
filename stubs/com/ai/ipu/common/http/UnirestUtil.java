/* 替身(stand-in)：IPU 的 UnirestUtil，直接交给 Unirest。 */
package com.ai.ipu.common.http;

import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.async.Callback;

import java.util.Map;

public class UnirestUtil {

    public static void setDefaultTimeout(long connectionTimeout, long socketTimeout) {
        Unirest.setTimeouts(connectionTimeout, socketTimeout);
    }

    public static void requestByPostAsync(String url, Map<String, Object> fields, Callback<String> callback) {
        Unirest.post(url).fields(fields).asStringAsync(callback);
    }
}
