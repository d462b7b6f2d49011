/*
 * Supplies the tests' network fixtures and timing. Ports are found by binding to port 0, waits
 * poll a condition every 100 ms until a 15-second deadline, the management server runs on a daemon
 * thread until it parks, and a local /push endpoint turns each request into a string queued for
 * the test to poll.
 */
package com.ai.ipu.push.mgmt;

import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

public class TestSupport {

    public static int freePort() throws Exception {
        // Port 0 lets the OS choose a free port; the socket is closed before the number is
        // returned, so the caller can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked before the deadline, so one that turns true just before time
        // runs out still passes; fail throws and ends the loop.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("等待超时：" + what);
            }
            Thread.sleep(100);
        }
    }

    /** 在守护线程里运行启动类，等到它启动完成、主线程保持运行 */
    public static Thread startMgmt(final String... args) throws Exception {
        final Thread mgmt = new Thread(() -> {
            try {
                PushMgmtServer.main(args);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Daemon thread, so the JVM can exit after the tests even while main is still blocked.
        mgmt.setDaemon(true);
        mgmt.start();
        // WAITING means main has blocked indefinitely, which is taken as the end of startup; a
        // main that throws ends TERMINATED instead, and the wait times out.
        await("管理服务启动完成", () -> mgmt.getState() == Thread.State.WAITING);
        return mgmt;
    }

    /** 在该端口开一个 /push，记下收到的请求：POST 记解码后的表单，其它记方法名 */
    public static BlockingQueue<String> recordPush(int port) throws Exception {
        final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/push", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String method = exchange.getRequestMethod();
            // Non-POST requests, such as the HTTP detector's GET, are recorded by method name
            // only. POST bodies are URL-decoded so tests can match fields like
            // action=QueryLimitHost as plain text.
            requests.add("POST".equals(method) ? URLDecoder.decode(body, StandardCharsets.UTF_8) : method);
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return requests;
    }
}
