/*
 * Collects endpoints and a config prefix, then in build() reads pool size, retry count and
 * timeouts from a Property over Constants.CONFIG_FILENAME, with keys formed from that prefix and
 * defaults as fallback. It creates a pooled connection manager with per-route limits from each
 * endpoint, a retry handler, request timeouts and a thread pool sized from the endpoints.
 * Instances come only from the static config factories, and endpoints must be registered before
 * build(), which reads the list once. Calling build() again replaces the manager, handler, request
 * config and thread pool.
 */
package com.renrador.apiclient.config;

import com.renrador.apiclient.service.EndPoint;
import com.renrador.apiclient.util.Constants;
import com.renrador.apiclient.util.Property;
import com.renrador.apiclient.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置类，根据定义好的配置前缀读取属性文件 apiclient.properties 进行连接参数匹配
 */
public class ApiClientConfig {

    private static final Logger logger = LoggerFactory.getLogger(Constants.LOG_NAME);

    private Property property = new Property(Constants.CONFIG_FILENAME);

    /**
     * May hold the same endpoint more than once; every entry counts toward the thread pool sizes.
     */
    private List<EndPoint> registeredEndPoints = new ArrayList<>(16);

    //连接池管理器
    private PoolingHttpClientConnectionManager connectionManager;
    //重试策略
    private ApiClientRetryHandler apiClientRetryHandler;
    //配置
    private RequestConfig requestConfig;
    //线程池
    private ExecutorService executorService;

    /**
     * Formatted into each Constants key template with String.format.
     */
    private String configPrefix;

    private ApiClientConfig() {}

    public static ApiClientConfig config() {
        ApiClientConfig apiClientConfig = new ApiClientConfig();
        apiClientConfig.configPrefix = Constants.DEFAULT_CONFIGPREFIX;
        return apiClientConfig;
    }

    /**
     * A null or empty prefix is replaced by the default in build().
     */
    public static ApiClientConfig config(String configPrefix) {
        ApiClientConfig apiClientConfig = new ApiClientConfig();
        apiClientConfig.configPrefix = configPrefix;
        return apiClientConfig;
    }

    /**
     * A null endpoint is skipped, and the instance is returned for chaining.
     */
    public ApiClientConfig registerEndPoint(EndPoint endPoint) {
        if (endPoint != null) registeredEndPoints.add(endPoint);
        return this;
    }

    public ApiClientConfig registerEndPoints(List<EndPoint> endPoints) {
        // The list itself must not be null; null elements are dropped, and the caller's list is
        // left as it was.
        endPoints = endPoints.stream().filter(endPoint -> endPoint != null).collect(Collectors.toList());
        registeredEndPoints.addAll(endPoints);
        return this;
    }

    public ApiClientConfig build() {
        configPrefix = StringUtils.isEmpty(configPrefix) ? Constants.DEFAULT_CONFIGPREFIX : configPrefix;
        int poolMaxTotal = property.getValueAsInt(String.format(Constants.POOL_MAXTOTAL, configPrefix), Constants.DEFAULT_POOL_MAXTOTAL);

        connectionManager = new PoolingHttpClientConnectionManager();
        // This limit caps all routes together, whatever the per-route limits add up to.
        connectionManager.setMaxTotal(poolMaxTotal);

        int maximumThreadPoolSize = 0;
        for (EndPoint endPoint : registeredEndPoints) {
            if (endPoint != null) {
                // host() carries the scheme, e.g. "http://localhost"; an https route is a secure one.
                HttpHost host = HttpHost.create(endPoint.host() + ":" + endPoint.port());
                // The route has no proxy.
                HttpRoute route = new HttpRoute(host, null, "https".equalsIgnoreCase(host.getSchemeName()));
                // When the same host and port are registered twice, the later limit replaces the
                // earlier one, yet both add to the maximum thread count.
                connectionManager.setMaxPerRoute(route, endPoint.maxConnections());
                // For example, endpoints with 10 and 20 connections give a maximum of 30 threads.
                maximumThreadPoolSize += endPoint.maxConnections();
                logger.info("路由注册成功 主机地址：{} 端口：{} 可同时建立的最大连接数：{}", endPoint.host(), endPoint.port(), endPoint.maxConnections());
            }
        }
        // With no endpoint registered, one thread still serves the requests.
        maximumThreadPoolSize = Math.max(maximumThreadPoolSize, 1);
        // A pooled connection idle for more than 3000 ms is checked before it is reused.
        connectionManager.setValidateAfterInactivity(3000);

        apiClientRetryHandler = new ApiClientRetryHandler(property
                .getValueAsInt(String.format(Constants.CONNECT_RETRY_TIMES, configPrefix), Constants.DEFAULT_CONNECT_RETRY_TIMES));

        //连接超时时间
        //请求资源超时时间
        requestConfig = RequestConfig.custom()
                .setConnectTimeout(property.getValueAsInt(String.format(Constants.CONNECT_TIMEOUT, configPrefix), Constants.DEFAULT_CONNECT_TIMEOUT))
                .setConnectionRequestTimeout(property.getValueAsInt(String.format(Constants.CONNECTION_REQUEST_TIMEOUT, configPrefix), Constants.DEFAULT_CONNECTION_REQUEST_TIMEOUT))
                .build();

        //线程池初始大小取注册的端点数与连接池最大连接数中的较小值
        //线程池最大线程数为各端点最大连接数之和（至少为 1）
        //空闲线程存活时间 5s
        //待执行任务等待队列的大小和连接池最大连接数保持一致
        int corePoolSize = Math.min(registeredEndPoints.size(), poolMaxTotal);
        // Tasks beyond the core threads wait in the queue first, and extra threads up to the
        // maximum start only once the queue is full; a pool total of 0 or less makes
        // ArrayBlockingQueue throw.
        executorService = new ThreadPoolExecutor(
                corePoolSize,
                maximumThreadPoolSize,
                5000L,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(poolMaxTotal),
                // Daemon threads, so that the JVM exits, and runs the shutdown hook, once the program ends.
                runnable -> {
                    Thread thread = new Thread(runnable);
                    thread.setDaemon(true);
                    return thread;
                });

        logger.info("线程池创建完成 初始线程数：{} 最大线程数：{}，等待队列长度：{}", corePoolSize, maximumThreadPoolSize, poolMaxTotal);

        return this;
    }

    public PoolingHttpClientConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public ApiClientRetryHandler getApiClientRetryHandler() { return apiClientRetryHandler; }

    public RequestConfig getRequestConfig() {
        return requestConfig;
    }

    public ExecutorService getExecutorService() { return executorService; }

}
