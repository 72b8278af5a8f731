/*
 * Collects everything needed for one API request: the endpoint, the action path, a JSON or object
 * body, the expected response type, extra headers, and files to upload or download. Callers start
 * with one of the create factories and chain the setters, each of which returns the same builder.
 * The request side then reads the state back through the getters, and getService builds the full
 * URL from endpoint and action.
 */
package com.renrador.apiclient.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.renrador.apiclient.exception.ApiClientException;
import com.renrador.apiclient.util.Constants;
import com.renrador.apiclient.util.StringUtils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 建造者
 *
 * @param <T>
 */
public class EndPointBuilder<T> {

    private static final Logger logger = LoggerFactory.getLogger(Constants.LOG_NAME);

    /**
     * 服务地址
     */
    private EndPoint endPoint;

    /**
     * 远程方法
     */
    private String action;

    /**
     * json 格式的请求 body
     */
    private String jsonBody;

    /**
     * 对象格式的请求 body
     */
    private Object objBody;

    /**
     * 返回值类型
     */
    private Class<T> responseClass;

    /**
     * 返回值类型引用对象
     * 在 responseClass 无法满足指定返回值类型时使用  eg：List<User>
     */
    private TypeReference<T> typeReference;

    /**
     * 上传的文件列表
     */
    private Map<String, File> uploadFiles = new ConcurrentHashMap<>();

    /**
     * 下载的文件列表
     */
    private Map<String, File> downloadFiles = new ConcurrentHashMap<>();

    /**
     * 额外的请求头
     */
    private final Map<String, String> headers = new ConcurrentHashMap<>();

    /**
     * Each factory sets exactly one response type, so a builder holds either responseClass or
     * typeReference and the other stays null; a null argument is rejected before a builder exists.
     */
    public static <T> EndPointBuilder<T> create(Class<T> responseClass) {
        if (null == responseClass)
            throw new ApiClientException("请指定请求返回值类型");
        EndPointBuilder<T> endPointBuilder = new EndPointBuilder<>();
        endPointBuilder.responseClass = responseClass;
        return endPointBuilder;
    }

    public static <T> EndPointBuilder<T> create(TypeReference<T> typeReference) {
        if (null == typeReference)
            throw new ApiClientException("请指定请求返回值类型");
        EndPointBuilder<T> endPointBuilder = new EndPointBuilder<>();
        endPointBuilder.typeReference = typeReference;
        return endPointBuilder;
    }

    public EndPointBuilder<T> endPoint(EndPoint endPoint) {
        this.endPoint = endPoint;
        return this;
    }

    public EndPointBuilder<T> action(String action) {
        this.action = action;
        return this;
    }

    public EndPointBuilder<T> jsonBody(String jsonBody) {
        this.jsonBody = jsonBody;
        return this;
    }

    public EndPointBuilder<T> objBody(Object objBody) {
        this.objBody = objBody;
        return this;
    }

    /**
     * Headers live in a ConcurrentHashMap, so a null name or value throws NullPointerException,
     * and a repeated name replaces the earlier value.
     */
    public EndPointBuilder<T> addHeaders(Map<String, String> extraHeaders) {
        headers.putAll(extraHeaders);
        return this;
    }

    public EndPointBuilder<T> addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /**
     * Uses the current action as a String.format pattern, so action must be set first; e.g. action
     * "/users/%s" with arguments(42) becomes "/users/42". A second call formats the already
     * formatted path.
     */
    public EndPointBuilder<T> arguments(Object... arguments) {
        action(String.format(action, arguments));
        return this;
    }

    public EndPointBuilder<T> uploadFile(String name, File file) {
        uploadFiles.put(name, file);
        return this;
    }

    public EndPointBuilder<T> uploadFiles(Map<String, File> files) {
        uploadFiles.putAll(files);
        return this;
    }

    /**
     * Files are keyed by url, so a second file for the same url replaces the first.
     */
    public EndPointBuilder<T> downloadFile(String url, File file) {
        downloadFiles.put(url, file);
        return this;
    }

    public EndPointBuilder<T> downloadllFiles(Map<String, File> files) {
        downloadFiles.putAll(files);
        return this;
    }

    public String getService() {
        if (StringUtils.isEmpty(action)) {
            throw new ApiClientException("action 参数不能为空");
        }
        if (null == endPoint) {
            throw new ApiClientException("endPoint 不能为空");
        }
        // An https host on a port other than 443 only logs a warning, and the URL is still
        // returned.
        if (endPoint.host().startsWith("https") && endPoint.port() != 443) {
            logger.warn("请求协议为 https，但端口不是 443。当前端口为：{}", endPoint.port());
        }

        return new StringBuilder(endPoint.host()).append(":").append(endPoint.port()).append(action).toString();
    }

    public String getJsonBody() {
        return jsonBody;
    }

    public Object getObjBody() {
        return objBody;
    }

    public Class<T> getResponseClass() {
        return responseClass;
    }

    public TypeReference<T> getTypeReference() {
        return typeReference;
    }

    /**
     * The maps are returned as held, not copied, so changes made by callers alter this builder.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, File> getUploadFiles() {
        return uploadFiles;
    }

    public Map<String, File> getDownloadFiles() {
        return downloadFiles;
    }
}
