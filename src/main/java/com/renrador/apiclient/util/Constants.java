/*
 * Names the config file and its keys. Each key is a pattern whose %s takes a config prefix, such
 * as "default", and each key has a default value.
 */
package com.renrador.apiclient.util;

public interface Constants {

    /** 日志名称 **/
    String LOG_NAME = "apiclient";

    /** 配置文件名称 **/
    String CONFIG_FILENAME = "apiclient.properties";
    String DEFAULT_CONFIGPREFIX = "default";

    /** client 配置 **/
    String POOL_MAXTOTAL = "%s.client.pool.maxTotal";
    int DEFAULT_POOL_MAXTOTAL = 20;

    String CONNECT_RETRY_TIMES = "%s.client.connect.retrytimes";
    int DEFAULT_CONNECT_RETRY_TIMES = 3;

    String CONNECT_TIMEOUT = "%s.client.connect.timeout";
    int DEFAULT_CONNECT_TIMEOUT = 5000;

    String CONNECTION_REQUEST_TIMEOUT = "%s.client.connection.task.timeout";
    int DEFAULT_CONNECTION_REQUEST_TIMEOUT = 5000;

}
