package com.renrador.apiclient.config;

import com.renrador.apiclient.service.EndPoint;
import com.renrador.apiclient.service.EndPointBuilder;

import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.DefaultRoutePlanner;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ApiClientConfigTest {

    private static EndPoint endPoint(String host, int port, int maxConnections) {
        return new EndPoint() {
            public String host() { return host; }
            public int port() { return port; }
            public int maxConnections() { return maxConnections; }
        };
    }

    @Test
    void buildReadsThePrefixKeysOrTheirDefaults() {
        ApiClientConfig example = ApiClientConfig.config("example")
                .registerEndPoints(Arrays.asList(endPoint("http://localhost", 8080, 3), null, endPoint("http://localhost", 8081, 2)))
                .build();
        ApiClientConfig defaults = ApiClientConfig.config().build();

        assertEquals(10, example.getConnectionManager().getMaxTotal());
        assertEquals(2, example.getApiClientRetryHandler().getRetryCount());
        assertEquals(3000, example.getRequestConfig().getConnectTimeout());
        assertEquals(4000, example.getRequestConfig().getConnectionRequestTimeout());
        ThreadPoolExecutor pool = (ThreadPoolExecutor) example.getExecutorService();
        assertEquals(2, pool.getCorePoolSize());
        assertEquals(5, pool.getMaximumPoolSize());
        assertEquals(10, pool.getQueue().remainingCapacity());

        assertEquals(20, defaults.getConnectionManager().getMaxTotal());
        assertEquals(3, defaults.getApiClientRetryHandler().getRetryCount());
        assertEquals(5000, defaults.getRequestConfig().getConnectTimeout());
        assertEquals(5000, defaults.getRequestConfig().getConnectionRequestTimeout());
    }

    @Test
    void eachEndPointLimitIsSetOnTheRouteThatItsRequestsUse() throws Exception {
        EndPoint http = endPoint("http://localhost", 8080, 6);
        EndPoint https = endPoint("https://localhost", 8443, 3);
        ApiClientConfig config = ApiClientConfig.config().registerEndPoint(http).registerEndPoint(https).build();

        for (EndPoint endPoint : Arrays.asList(http, https)) {
            String url = EndPointBuilder.create(String.class).endPoint(endPoint).action("/users").getService();
            HttpRoute route = new DefaultRoutePlanner(null)
                    .determineRoute(URIUtils.extractHost(URI.create(url)), new HttpGet(url), HttpClientContext.create());
            assertEquals(endPoint.maxConnections(), config.getConnectionManager().getMaxPerRoute(route));
        }
    }
}
