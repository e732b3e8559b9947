/*
 * 替身（stand-in）：IPOS更新服务器。真实服务器不在本项目内，此类只用JDK的com.sun.net.httpserver，
 * 供测试在进程内启动
 */
package com.brinofen.ipos2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class UpdateServer {
    private HttpServer server;

    /**
     * @param port    端口，0为任选
     * @param apk     提供下载的IPOS安装包
     * @param version 该安装包的版本
     */
    public UpdateServer(int port, final byte[] apk, final String version) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // 版本校验：客户端版本不同时给出下载地址
        server.createContext("/check", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getRawQuery();
                String clientVersion = URLDecoder.decode(query.substring(query.indexOf("version=") + 8), "UTF-8");
                String answer = version.equals(clientVersion) ? "NOUPDATE"
                        : "NEWVERURL=http://127.0.0.1:" + getPort() + "/ipos2.apk";
                reply(exchange, answer.getBytes("UTF-8"));
            }
        });
        server.createContext("/ipos2.apk", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, apk);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getRequestBody().readAllBytes();
        exchange.sendResponseHeaders(200, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }
}
