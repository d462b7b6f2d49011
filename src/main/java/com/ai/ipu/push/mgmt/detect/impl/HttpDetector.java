/*
 * Probes a URL with one blocking GET and hands the response body to the callback; a
 * UnirestException, such as a refused connection, goes to onFailure instead.
 */
package com.ai.ipu.push.mgmt.detect.impl;

import com.ai.ipu.push.mgmt.detect.Detector;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

/**
 * HTTP 探测：有HTTP应答即探测成功，无应答即失败
 */
public class HttpDetector implements Detector<String> {

    @Override
    public void detect(String url, Detector.Callback callback) {
        try {
            HttpResponse<String> response = Unirest.get(url).asString();
            // The status code is not checked, so a 404 or 500 reply still counts as success.
            callback.onSuccess(response.getBody());
        } catch (UnirestException e) {
            callback.onFailure(e);
        }
    }
}
