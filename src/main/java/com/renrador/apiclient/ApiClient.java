/*
 * Sends HTTP requests through one Apache HttpClient built from an ApiClientConfig's connection
 * manager, retry handler and request config, and runs every call as a RequestTask on the config's
 * executor. Each public request method takes the URL and headers from an EndPointBuilder, adds a
 * JSON or multipart body where it has one, and blocks the caller until the task returns the
 * response text. That text is turned into the builder's response class or type reference, while
 * download hands each task a target file and ignores the result. The client and executor are
 * shared by all calls and released only by the shutdown hook registered in the constructor.
 */
package com.renrador.apiclient;

import com.fasterxml.jackson.core.type.TypeReference;
import com.renrador.apiclient.config.ApiClientConfig;
import com.renrador.apiclient.exception.ApiClientException;
import com.renrador.apiclient.service.EndPointBuilder;
import com.renrador.apiclient.task.RequestTask;
import com.renrador.apiclient.util.Constants;
import com.renrador.apiclient.util.JSONUtils;
import com.renrador.apiclient.util.StringUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 接口调用工具类
 */
public class ApiClient {

    private static final Logger logger = LoggerFactory.getLogger(Constants.LOG_NAME);

    /**
     * Shared by every request and by the download loop, and closed only in the shutdown hook.
     */
    private CloseableHttpClient httpClient;

    private ExecutorService executorService;

    public ApiClient(ApiClientConfig apiClientConfig) {
        // The config must have run build() first, because its getters return fields that stay null
        // until then.
        httpClient = HttpClients.custom().setConnectionManager(apiClientConfig.getConnectionManager())
                .setRetryHandler(apiClientConfig.getApiClientRetryHandler())
                .setDefaultRequestConfig(apiClientConfig.getRequestConfig()).build();
        executorService = apiClientConfig.getExecutorService();

        // The hook runs at JVM exit and stops the executor before it closes the client.
        Runtime.getRuntime().addShutdownHook(new Thread("apiclient.releaseResourcesHook") {
            @Override
            public void run() {
                // shutdown() rejects new tasks but lets queued and running ones go on; it does not
                // wait for them before the client is closed below.
                executorService.shutdown();
                logger.info("线程池已停止");
                try {
                    httpClient.close();
                    logger.info("HTTP 连接池已释放");
                } catch (IOException e) {
                    // A failed close is only printed, so the hook still finishes.
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * GET请求
     * @param endPointBuilder 参数构建器
     * @param <T> 返回参数类型
     * @return 反序列化
     */
    public <T> T get(EndPointBuilder<T> endPointBuilder) {
        String url = endPointBuilder.getService();
        HttpGet httpGet = new HttpGet(url);

        addHeaders(httpGet, endPointBuilder.getHeaders());

        RequestTask requestTask = new RequestTask(httpClient, httpGet);
        String responseJson = execute(requestTask);
        // When the builder has both a response class and a type reference, convertResponse uses
        // the class.
        return convertResponse(responseJson, endPointBuilder.getResponseClass(), endPointBuilder.getTypeReference());
    }

    /**
     * POST请求（只支持JSON body）
     * @param endPointBuilder 参数构建器
     * @param <T> 返回参数类型
     * @return 反序列化
     */
    public <T> T post(EndPointBuilder<T> endPointBuilder) {
        String url = endPointBuilder.getService();
        HttpPost httpPost = new HttpPost(url);

        addHeaders(httpPost, endPointBuilder.getHeaders());
        // Adds a body only when the builder holds JSON text or an object; otherwise the POST goes
        // out with no entity.
        setRequestEntity(endPointBuilder, httpPost);

        RequestTask requestTask = new RequestTask(httpClient, httpPost);
        String responseJson = execute(requestTask);
        return convertResponse(responseJson, endPointBuilder.getResponseClass(), endPointBuilder.getTypeReference());
    }

    /**
     * PUT请求（只支持JSON body）
     * @param endPointBuilder 参数构建器
     * @param <T> 返回参数类型
     * @return 反序列化
     */
    public <T> T put(EndPointBuilder<T> endPointBuilder) {
        String url = endPointBuilder.getService();
        HttpPut httpPut = new HttpPut(url);

        addHeaders(httpPut, endPointBuilder.getHeaders());
        setRequestEntity(endPointBuilder, httpPut);

        RequestTask requestTask = new RequestTask(httpClient, httpPut);
        String responseJson = execute(requestTask);
        return convertResponse(responseJson, endPointBuilder.getResponseClass(), endPointBuilder.getTypeReference());
    }

    /**
     * DELETE请求
     * @param endPointBuilder 参数构建器
     * @param <T> 返回参数类型
     * @return 反序列化
     */
    public <T> T delete(EndPointBuilder<T> endPointBuilder) {
        String url = endPointBuilder.getService();
        HttpDelete httpDelete = new HttpDelete(url);

        addHeaders(httpDelete, endPointBuilder.getHeaders());

        RequestTask requestTask = new RequestTask(httpClient, httpDelete);
        String responseJson = execute(requestTask);
        return convertResponse(responseJson, endPointBuilder.getResponseClass(), endPointBuilder.getTypeReference());
    }

    /**
     * 文件上传
     * @param endPointBuilder 参数构建器
     * @param <T> 返回参数类型
     * @return 反序列化
     */
    public <T> T upload(EndPointBuilder<T> endPointBuilder) {
        String url = endPointBuilder.getService();
        HttpPost httpPost = new HttpPost(url);

        addHeaders(httpPost, endPointBuilder.getHeaders());
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        // UTF-8 applies to part headers such as file names; browser-compatible mode writes only
        // the Content-Disposition header for each part.
        entityBuilder.setCharset(Charset.forName("UTF-8"));
        entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // Each upload map key becomes the form field name of its file part.
        endPointBuilder.getUploadFiles().forEach((name, file) -> entityBuilder.addPart(name, new FileBody(file)));
        httpPost.setEntity(entityBuilder.build());

        RequestTask requestTask = new RequestTask(httpClient, httpPost);
        String responseJson = execute(requestTask);
        return convertResponse(responseJson, endPointBuilder.getResponseClass(), endPointBuilder.getTypeReference());
    }

    /**
     * 文件下载，逐个 GET 参数构建器中下载列表的 url，并将响应体写入对应的文件
     * @param endPointBuilder 参数构建器
     * @param <T> 返回参数类型
     */
    public <T> void download(EndPointBuilder<T> endPointBuilder) {
        // Downloads run one after another and each waits for the previous one; a failed one throws
        // ApiClientException out of forEach, so later files are not fetched.
        endPointBuilder.getDownloadFiles().forEach((url, file) -> {
            HttpGet httpGet = new HttpGet(url);

            addHeaders(httpGet, endPointBuilder.getHeaders());

            // The three-argument task gets the target file, and the string it returns is dropped.
            execute(new RequestTask(httpClient, httpGet, file));
        });
    }

    /**
     * 设置请求头
     * @param request 请求实例
     * @param extraHeaders 额外请求头集合
     */
    private void addHeaders(HttpRequest request, Map<String, String> extraHeaders) {
        // addHeader appends rather than replaces, and the map must not be null.
        extraHeaders.forEach((name, value) -> request.addHeader(name, value));
    }

    /**
     * 设置请求实体内容
     * @param endPointBuilder 参数构建器
     * @param request 请求实例
     * @param <T> 泛型
     */
    private <T> void setRequestEntity(EndPointBuilder<T> endPointBuilder, HttpEntityEnclosingRequestBase request) {
        // JSON text takes precedence over the object body, which is serialised through JSONUtils
        // only when no text is set.
        if (endPointBuilder.getJsonBody() != null) {
            request.setEntity(new StringEntity(endPointBuilder.getJsonBody(), ContentType.APPLICATION_JSON));
        } else if (endPointBuilder.getObjBody() != null) {
            String jsonBody = JSONUtils.toJson(endPointBuilder.getObjBody());
            request.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
        }
    }

    /**
     * 线程池执行自定义任务
     * @param callable 自定义任务
     * @return 执行结果
     */
    private String execute(Callable<String> callable) {
        // When the queue is full and all threads up to the maximum are busy, or after shutdown,
        // submit throws RejectedExecutionException, which is not wrapped in ApiClientException.
        Future<String> future = executorService.submit(callable);
        try {
            // A failure or interruption throws ApiClientException; an interruption keeps the
            // thread's interrupt flag set.
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiClientException("APIClient 等待请求结果时被中断", e);
        } catch (ExecutionException e) {
            // The cause is unwrapped, so the ApiClientException carries the task's own exception
            // instead of the ExecutionException.
            throw new ApiClientException("APIClient 请求执行失败", e.getCause());
        }
    }

    /**
     * 反序列化返回参数
     * @param responseJson 返回参数 JSON 字符串
     * @param clazz 返回参数类定义
     * @param typeReference 返回泛型定义
     * @param <T> 泛型返回值类型
     * @return 反序列化后的实例对象
     */
    private <T> T convertResponse(String responseJson, Class<T> clazz, TypeReference<T> typeReference) {
        // A response that StringUtils.isEmpty treats as empty yields null before any type check.
        if (StringUtils.isEmpty(responseJson)) return null;

        if (null != clazz) {
            // A boxed scalar target is refused; for example Integer.class has the name
            // "java.lang.Integer" and throws.
            if (isSingleType(clazz.getTypeName()))
                throw new ApiClientException("不支持的响应数据类型 " + clazz.getTypeName());
            if (clazz == String.class) {
                // For String the raw response text is returned without parsing.
                return clazz.cast(responseJson);
            } else {
                return JSONUtils.fromJson(responseJson, clazz);
            }
        } else if (null != typeReference) {
            // A generic type gives its full name, e.g. "java.util.List<com.example.Foo>", which
            // matches no scalar or String name and falls through to JSON.
            String typeName = typeReference.getType().getTypeName();
            if (isSingleType(typeName))
                throw new ApiClientException("不支持的响应数据类型 " + typeReference.getType().getTypeName());

            //String 类型直接返回响应原文
            if ("java.lang.String".equals(typeName)) {
                try {
                    Class<?> cls = Class.forName(typeName);
                    return (T)cls.cast(responseJson);
                } catch (ClassNotFoundException e) {
                    throw new ApiClientException("反序列化类型不存在");
                }
            } else {
                return JSONUtils.fromJson(responseJson, typeReference);
            }
        } else {
            // Reached only when the builder has neither a class nor a type reference.
            throw new ApiClientException("反序列化类型不存在");
        }
    }

    /**
     * 是否为单一数据类型，不支持友好地转化为基本类型，直接抛出异常
     * @param typeName 类型名称
     * @return 判断结果
     */
    private boolean isSingleType(String typeName) {
        // Only exact wrapper class names match, so primitive names such as "int" pass; a null name
        // counts as unsupported.
        return null == typeName
                || "java.lang.Byte".equals(typeName)
                || "java.lang.Short".equals(typeName)
                || "java.lang.Integer".equals(typeName)
                || "java.lang.Long".equals(typeName)
                || "java.lang.Character".equals(typeName)
                || "java.lang.Double".equals(typeName)
                || "java.lang.Float".equals(typeName)
                || "java.lang.Boolean".equals(typeName);
    }

}
