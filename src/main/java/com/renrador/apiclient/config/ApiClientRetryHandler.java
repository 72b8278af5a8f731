package com.renrador.apiclient.config;

import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;

/**
 * 重试策略：按配置的次数重试发生 I/O 异常的请求
 */
public class ApiClientRetryHandler extends DefaultHttpRequestRetryHandler {

    /**
     * Keeps the retry rules of DefaultHttpRequestRetryHandler, with the configured count.
     */
    public ApiClientRetryHandler(int retryTimes) {
        super(retryTimes, false);
    }
}
