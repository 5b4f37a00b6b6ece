/*
 * Callers own the returned server and must stop it; every method and path gets the same reply,
 * whatever the query string.
 */
package com.telbetia.ipaddress.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the external address lookup service on the internet, which this machine can't
 * reach: an HTTP server on a free loopback port that answers a GET with {"ip":"<the address the
 * request came from>"}. start() points the app's "ipaddress.lookup" setting at it.
 */
public class LookupServer {

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("{\"ip\":\"" + exchange.getRemoteAddress().getAddress().getHostAddress() + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        InetSocketAddress address = server.getAddress();
        System.setProperty("ipaddress.lookup",
                "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/?format=json");
        return server;
    }
}
