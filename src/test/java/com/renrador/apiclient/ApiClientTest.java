package com.renrador.apiclient;

import com.fasterxml.jackson.core.type.TypeReference;
import com.renrador.apiclient.config.ApiClientConfig;
import com.renrador.apiclient.exception.ApiClientException;
import com.renrador.apiclient.service.EndPoint;
import com.renrador.apiclient.service.EndPointBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ApiClientTest {

    /**
     * 测试用的响应类型
     */
    public static class User {
        public int id;
        public String name;
    }

    private final MockWebServer server = new MockWebServer();

    private EndPoint endPoint;

    @BeforeEach
    void start() throws IOException {
        server.start();
        endPoint = localhost(server.getPort());
    }

    @AfterEach
    void stop() throws IOException {
        server.shutdown();
    }

    static EndPoint localhost(int port) {
        return new EndPoint() {
            public String host() { return "http://localhost"; }
            public int port() { return port; }
        };
    }

    private ApiClient client(String configPrefix) {
        return new ApiClient(ApiClientConfig.config(configPrefix).registerEndPoint(endPoint).build());
    }

    @Test
    void getMapsTheResponseIntoAClassATypeReferenceOrTheRawString() throws Exception {
        String user = "{\"id\":42,\"name\":\"Tom\",\"undeclared\":true}";
        server.enqueue(new MockResponse().setBody(user));
        server.enqueue(new MockResponse().setBody("[" + user + "]"));
        server.enqueue(new MockResponse().setBody(user));
        ApiClient apiClient = client("example");

        User tom = apiClient.get(EndPointBuilder.create(User.class).endPoint(endPoint)
                .action("/users/%d").arguments(42).addHeader("X-Trace-Id", "t-1"));
        List<User> users = apiClient.get(EndPointBuilder.create(new TypeReference<List<User>>() {})
                .endPoint(endPoint).action("/users"));
        String raw = apiClient.get(EndPointBuilder.create(String.class).endPoint(endPoint).action("/users/42"));

        assertEquals("Tom", tom.name);
        assertEquals(42, users.get(0).id);
        assertEquals(user, raw);
        RecordedRequest request = server.takeRequest();
        assertEquals("GET /users/42 HTTP/1.1", request.getRequestLine());
        assertEquals("t-1", request.getHeader("X-Trace-Id"));
    }

    @Test
    void postSerializesTheObjectBodyAndTheJsonBodyWinsOverIt() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        server.enqueue(new MockResponse().setBody("{}"));
        ApiClient apiClient = client("example");
        User tom = new User();
        tom.id = 7;
        tom.name = "Tom";

        apiClient.post(EndPointBuilder.create(User.class).endPoint(endPoint).action("/users").objBody(tom));
        apiClient.post(EndPointBuilder.create(User.class).endPoint(endPoint).action("/users")
                .objBody(tom).jsonBody("{\"name\":\"Jerry\"}"));

        RecordedRequest objBody = server.takeRequest();
        assertEquals("POST", objBody.getMethod());
        assertTrue(objBody.getHeader("Content-Type").startsWith("application/json"));
        assertEquals("{\"id\":7,\"name\":\"Tom\"}", objBody.getBody().readUtf8());
        assertEquals("{\"name\":\"Jerry\"}", server.takeRequest().getBody().readUtf8());
    }

    @Test
    void putSendsTheJsonBody() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"id\":42,\"name\":\"Jerry\"}"));

        User jerry = client("example").put(EndPointBuilder.create(User.class).endPoint(endPoint)
                .action("/users/42").jsonBody("{\"name\":\"Jerry\"}"));

        assertEquals("Jerry", jerry.name);
        RecordedRequest request = server.takeRequest();
        assertEquals("PUT /users/42 HTTP/1.1", request.getRequestLine());
        assertEquals("{\"name\":\"Jerry\"}", request.getBody().readUtf8());
    }

    @Test
    void deleteSendsADeleteRequest() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"id\":42}"));

        User deleted = client("example").delete(EndPointBuilder.create(User.class).endPoint(endPoint).action("/users/42"));

        assertEquals(42, deleted.id);
        assertEquals("DELETE /users/42 HTTP/1.1", server.takeRequest().getRequestLine());
    }

    @Test
    void uploadSendsOnePartPerFile(@TempDir Path dir) throws Exception {
        File avatar = Files.write(dir.resolve("avatar.png"), "avatar-content".getBytes(StandardCharsets.UTF_8)).toFile();
        File resume = Files.write(dir.resolve("resume.txt"), "resume-content".getBytes(StandardCharsets.UTF_8)).toFile();
        server.enqueue(new MockResponse().setBody("{}"));

        client("example").upload(EndPointBuilder.create(User.class).endPoint(endPoint).action("/files")
                .uploadFile("avatar", avatar).uploadFile("resume", resume));

        String body = server.takeRequest().getBody().readUtf8();
        assertTrue(body.contains("name=\"avatar\"; filename=\"avatar.png\""), body);
        assertTrue(body.contains("avatar-content"), body);
        assertTrue(body.contains("name=\"resume\"; filename=\"resume.txt\""), body);
        assertTrue(body.contains("resume-content"), body);
    }

    @Test
    void downloadWritesEachResponseBodyToItsFileByteForByte(@TempDir Path dir) throws Exception {
        Map<String, byte[]> bodies = new HashMap<>();
        bodies.put("/a.bin", new byte[] {(byte) 0xff, (byte) 0xfe, 0, (byte) 0x80, 'a'});
        bodies.put("/b.bin", new byte[] {(byte) 0xc3, 0x28, (byte) 0xa0});
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(new Buffer().write(bodies.get(request.getPath())));
            }
        });
        Map<String, File> files = new HashMap<>();
        bodies.keySet().forEach(path -> files.put(server.url(path).toString(), dir.resolve(path.substring(1)).toFile()));

        client("example").download(EndPointBuilder.create(String.class).downloadllFiles(files));

        for (String path : bodies.keySet()) {
            assertArrayEquals(bodies.get(path), Files.readAllBytes(dir.resolve(path.substring(1))));
        }
    }

    @Test
    void aDroppedConnectionIsRetriedOnlyWhenRetryTimesIsAboveZero() {
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        server.enqueue(new MockResponse().setBody("retried"));
        assertEquals("retried", client("example").get(EndPointBuilder.create(String.class).endPoint(endPoint).action("/")));

        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        server.enqueue(new MockResponse().setBody("retried"));
        assertThrows(ApiClientException.class,
                () -> client("noretry").get(EndPointBuilder.create(String.class).endPoint(endPoint).action("/")));
    }

    @Test
    void anInterruptedCallThrowsAndKeepsTheInterruptFlag() {
        server.enqueue(new MockResponse().setBody("{}"));
        ApiClient apiClient = client("example");

        Thread.currentThread().interrupt();
        assertThrows(ApiClientException.class,
                () -> apiClient.get(EndPointBuilder.create(String.class).endPoint(endPoint).action("/")));
        assertTrue(Thread.interrupted());
    }

    @Test
    void refusesABoxedPrimitiveAnEmptyActionNoEndPointAndNoResponseType() {
        server.enqueue(new MockResponse().setBody("42"));
        server.enqueue(new MockResponse().setBody("42"));
        ApiClient apiClient = client("example");

        assertThrows(ApiClientException.class,
                () -> apiClient.get(EndPointBuilder.create(Integer.class).endPoint(endPoint).action("/count")));
        assertThrows(ApiClientException.class,
                () -> apiClient.get(EndPointBuilder.create(new TypeReference<Long>() {}).endPoint(endPoint).action("/count")));
        assertThrows(ApiClientException.class,
                () -> apiClient.get(EndPointBuilder.create(User.class).endPoint(endPoint).action("")));
        assertThrows(ApiClientException.class, () -> apiClient.get(EndPointBuilder.create(User.class).action("/users")));
        assertThrows(ApiClientException.class, () -> EndPointBuilder.create((Class<User>) null));
    }

    /**
     * 关闭钩子测试的子进程：发起一次请求后 main 返回
     */
    public static void main(String[] args) {
        EndPoint endPoint = localhost(Integer.parseInt(args[0]));
        new ApiClient(ApiClientConfig.config().registerEndPoint(endPoint).build())
                .get(EndPointBuilder.create(String.class).endPoint(endPoint).action("/"));
    }

    @Test
    void theShutdownHookStopsTheThreadPoolAndClosesTheConnectionPoolAtExit() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dsun.stderr.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), ApiClientTest.class.getName(),
                String.valueOf(server.getPort())).redirectErrorStream(true).start();
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("main 返回后 JVM 未退出");
        }
        String output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
                .lines().collect(Collectors.joining("\n"));

        assertEquals(0, process.exitValue());
        assertTrue(output.contains("线程池已停止") && output.contains("HTTP 连接池已释放"), output);
    }
}
