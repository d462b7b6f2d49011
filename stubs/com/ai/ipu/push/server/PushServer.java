/*
 * 替身(stand-in)：推送服务(push server)。真正的推送服务无法获得，这里只提供管理服务用到的部分：
 * 内嵌的 MQTT broker(Moquette)，可选 TLS(--ssl=1 单向，--ssl=2 还要求客户端证书，都用 keystore/ipuDmpServer.jks)；
 * HTTP /push 端口应答管理服务发来的 POST(DisconnectById 断开该客户端，QueryLimitHost 返回在线客户端数)和 HTTP 探测请求；
 * --push.server.registry=zk 时注册临时节点 Server/host:mqttPort(数据为 http 端口)，进程停止时节点消失。
 * 启动：--host=127.0.0.1 --mqtt.port=1883 --http.port=8081 [--ssl=0|1|2] [--push.server.registry=zk]
 */
package com.ai.ipu.push.server;

import com.ai.ipu.push.mgmt.util.PushMgmtConstant.PushAction;
import com.ai.ipu.push.mgmt.util.SslUtil;
import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.zk.util.OperType;
import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.CreateMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushServer {
    private static final Logger log = LoggerFactory.getLogger(PushServer.class);
    private final String host;
    private final int mqttPort;
    private final int httpPort;
    private final int ssl;
    private final Server broker = new Server();
    private HttpServer http;

    public PushServer(String host, int mqttPort, int httpPort, int ssl) {
        this.host = host;
        this.mqttPort = mqttPort;
        this.httpPort = httpPort;
        this.ssl = ssl;
    }

    public void start() throws IOException {
        Properties config = new Properties();
        config.put("host", host);
        config.put("allow_anonymous", "true");
        config.put("persistence_enabled", "false");
        config.put("telemetry_enabled", "false");
        if (ssl == 0) {
            config.put("port", String.valueOf(mqttPort));
        } else {
            config.put("port", "disabled");
            config.put("ssl_port", String.valueOf(mqttPort));
            config.put("jks_path", SslUtil.ssl.SERVER_JKS);
            config.put("key_store_password", SslUtil.ssl.SERVER_AUTH);
            config.put("key_manager_password", SslUtil.ssl.SERVER_AUTH);
            config.put("need_client_auth", String.valueOf(ssl == 2));
        }
        broker.startServer(new MemoryConfig(config));
        http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        http.createContext("/push", this::handle);
        http.start();
        log.info("推送服务替身已启动 mqtt{}://{}:{} http://{}:{}/push", ssl == 0 ? "" : "(ssl" + ssl + ")", host, mqttPort,
                host, httpPort);
    }

    public void stop() {
        http.stop(0);
        broker.stopServer();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer = "ok";
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = new HashMap<String, String>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String action = form.get("action");
            if (PushAction.DisconnectById.equals(action)) {
                String clientId = JSON.parseObject(form.get("data")).getString("clientId");
                answer = "{\"disconnected\":" + broker.disconnectClient(clientId) + "}";
            } else if (PushAction.QueryLimitHost.equals(action)) {
                answer = "{\"clientNum\":" + broker.listConnectedClients().size() + "}";
            } else {
                status = 400;
                answer = "unsupported action";
            }
            log.info("收到 {}：{}", action, answer);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<String, String>();
        for (String arg : args) {
            options.put(arg.substring(2, arg.indexOf("=")), arg.substring(arg.indexOf("=") + 1));
        }
        String host = options.getOrDefault("host", "127.0.0.1");
        int mqttPort = Integer.parseInt(options.getOrDefault("mqtt.port", "1883"));
        int httpPort = Integer.parseInt(options.getOrDefault("http.port", "8081"));
        final PushServer server = new PushServer(host, mqttPort, httpPort, Integer.parseInt(options.getOrDefault("ssl", "0")));
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        if ("zk".equalsIgnoreCase(options.get("push.server.registry"))) {
            final CuratorFramework zk = CuratorFrameworkFactory.newClient(MobileConfig.getValue("zookeeper.push"),
                    new ExponentialBackoffRetry(1000, 3));
            zk.start();
            String path = OperType.Server.getPath() + "/" + host + ":" + mqttPort;
            zk.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(path,
                    String.valueOf(httpPort).getBytes(StandardCharsets.UTF_8));
            Runtime.getRuntime().addShutdownHook(new Thread(zk::close));
            log.info("已在ZooKeeper注册 {}", path);
        }
    }
}
