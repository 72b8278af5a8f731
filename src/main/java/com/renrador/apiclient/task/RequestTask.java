/*
 * Runs one prepared HTTP request as a Callable, so it can be submitted to an executor. call
 * executes the request on the shared client. It then either streams the response body into a
 * target file and returns that file's path, or returns the body as a string.
 */
package com.renrador.apiclient.task;

import com.renrador.apiclient.exception.ApiClientException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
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
    /**
     * 下载的目标文件，为 null 时响应体以字符串返回
     */
    private File downloadFile;

    public RequestTask(CloseableHttpClient httpClient, HttpUriRequest httpRequest) {
        this.httpClient = httpClient;
        // Each task gets its own HttpClientContext, so per-request state is not shared between
        // tasks that use the same client.
        this.context = HttpClientContext.create();
        this.httpRequest = httpRequest;
    }

    /**
     * The response body is written to the file byte for byte, and the file's path is returned.
     */
    public RequestTask(CloseableHttpClient httpClient, HttpUriRequest httpRequest, File downloadFile) {
        this(httpClient, httpRequest);
        this.downloadFile = downloadFile;
    }

    @Override
    public String call() throws Exception {
        try {
            CloseableHttpResponse response = httpClient.execute(httpRequest, context);
            try {
                HttpEntity entity = response.getEntity();

                if (downloadFile != null) {
                    // FileOutputStream replaces any existing content of the file, and
                    // try-with-resources closes it before the path is returned.
                    try (OutputStream out = new FileOutputStream(downloadFile)) {
                        entity.writeTo(out);
                    }
                    return downloadFile.getPath();
                }

                return EntityUtils.toString(entity);
            } finally {
                // Closing in finally releases the response on every path, including when writing
                // the file fails.
                response.close();
            }
        } catch (IOException e) {
            throw new ApiClientException("APIClient 发起请求异常" , e);
        }
    }
}
