package com.renrador.apiclient.example;

import com.fasterxml.jackson.core.type.TypeReference;
import com.renrador.apiclient.ApiClient;
import com.renrador.apiclient.config.ApiClientConfig;
import com.renrador.apiclient.service.EndPoint;
import com.renrador.apiclient.service.EndPointBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

/**
 * 示例：调用方的一侧，对替身服务器 stubs/EchoServer.java 发起各类请求并打印其回显
 */
public class Example {

    /**
     * 替身服务器回显的请求
     */
    public static class Echo {
        public String method;
        public String path;
        public Map<String, String> headers;
        public String body;

        @Override
        public String toString() {
            return method + " " + path + " body=" + body;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        EndPoint echoServer = new EndPoint() {
            public String host() { return "http://localhost"; }
            public int port() { return port; }
            public int maxConnections() { return 4; }
        };
        ApiClient apiClient = new ApiClient(ApiClientConfig.config("example").registerEndPoint(echoServer).build());

        Echo user = apiClient.get(EndPointBuilder.create(Echo.class).endPoint(echoServer)
                .action("/users/%d").arguments(42).addHeader("X-Trace-Id", "example-1"));
        System.out.println("GET 类: " + user + " X-Trace-Id=" + user.headers.get("X-trace-id"));
        Map<String, Object> users = apiClient.get(EndPointBuilder.create(new TypeReference<Map<String, Object>>() {})
                .endPoint(echoServer).action("/users?page=1"));
        System.out.println("GET TypeReference: " + users.get("method") + " " + users.get("path"));
        System.out.println("GET String: " + apiClient.get(EndPointBuilder.create(String.class).endPoint(echoServer).action("/raw")));

        System.out.println("POST objBody: " + apiClient.post(EndPointBuilder.create(Echo.class).endPoint(echoServer)
                .action("/users").objBody(Collections.singletonMap("name", "Tom"))));
        System.out.println("POST jsonBody: " + apiClient.post(EndPointBuilder.create(Echo.class).endPoint(echoServer)
                .action("/users").jsonBody("{\"name\":\"Jerry\"}")));
        System.out.println("PUT: " + apiClient.put(EndPointBuilder.create(Echo.class).endPoint(echoServer)
                .action("/users/42").objBody(Collections.singletonMap("name", "Tom Cat"))));
        System.out.println("DELETE: " + apiClient.delete(EndPointBuilder.create(Echo.class).endPoint(echoServer)
                .action("/users/42")));

        File upload = File.createTempFile("apiclient-upload", ".txt");
        upload.deleteOnExit();
        Files.write(upload.toPath(), "hello upload".getBytes(StandardCharsets.UTF_8));
        System.out.println("UPLOAD: " + apiClient.upload(EndPointBuilder.create(Echo.class).endPoint(echoServer)
                .action("/files").uploadFile("file", upload)));

        File download = File.createTempFile("apiclient-download", ".json");
        download.deleteOnExit();
        apiClient.download(EndPointBuilder.create(String.class)
                .downloadFile("http://localhost:" + port + "/files/report.json", download));
        System.out.println("DOWNLOAD: " + new String(Files.readAllBytes(download.toPath()), StandardCharsets.UTF_8));
    }
}
