package com.renrador.apiclient.service;

/**
 * rpc 服务的 endPoint
 */
public interface EndPoint {
    /**
     * RPC 服务主机地址  eg: http://localhost
     *
     * @return
     */
    String host();

    /**
     * RPC 服务主机端口 eg: 8080
     *
     * @return
     */
    int port();

    /**
     * 获取配置的最大连接数
     * @return
     */
    default int maxConnections() {
        // By default an endpoint allows one connection, unless an implementation overrides this.
        return 1;
    }
}
