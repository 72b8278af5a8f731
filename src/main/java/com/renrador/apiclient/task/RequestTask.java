package com.renrador.apiclient.task;

import com.renrador.apiclient.exception.ApiClientException;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * api 请求 task
 */
public class RequestTask implements Callable<String> {

    private final CloseableHttpClient httpClient;
    private final HttpContext context;
    /**
     * 请求对象
     */
    private final HttpUriRequest httpRequest;

    public RequestTask(CloseableHttpClient httpClient, HttpUriRequest httpRequest) {
        this.httpClient = httpClient;
        // Each task gets a fresh context, so execution state is not shared between tasks.
        this.context = HttpClientContext.create();
        this.httpRequest = httpRequest;
    }

    @Override
    public String call() throws Exception {
        try {
            CloseableHttpResponse response = httpClient.execute(httpRequest, context);
            try {
                HttpEntity entity = response.getEntity();

                // The whole body is read into a String before the response is closed.
                String responseJson = EntityUtils.toString(entity);

                return responseJson;
            } finally {
                // Closing in finally runs even when reading the body fails.
                response.close();
            }
        } catch (IOException e) {
            // Only IOException is wrapped here; other exceptions propagate unchanged.
            throw new ApiClientException("APIClient 发起请求异常" , e);
        }
    }
}
