package com.DorvaNia.rShopping;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the online UPC database's XML-RPC service that UpcLookupFragment calls (the outside
 * server at the URL the code names). A small server on 127.0.0.1 at a free port answering the one
 * method the client calls, {@code lookup} with a struct {rpc_key, ean | upc}, from a product table
 * it holds: a struct {message "Database entry found", description, size} for a known code, else
 * {message "No database entry found"}. Point the client at it with the system property
 * {@code rShopping.xmlrpc.url} set to {@link #getUrl()}.
 */
public class UpcLookupServer {
    private static final Pattern METHOD = Pattern.compile("<methodName>\\s*([^<]*?)\\s*</methodName>");
    private static final Pattern MEMBER = Pattern.compile(
            "<member>\\s*<name>([^<]*)</name>\\s*<value>\\s*(?:<string>)?([^<]*)(?:</string>)?\\s*</value>\\s*</member>");

    private final Map<String, String[]> products = new HashMap<>();
    private final HttpServer server;

    public UpcLookupServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/xmlrpc", this::handle);
        server.start();
    }

    /** Adds a product to the table under its EAN or UPC code. */
    public void addProduct(String code, String description, String size) {
        products.put(code, new String[]{description, size});
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/xmlrpc";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request = readAll(exchange.getRequestBody());
        Matcher method = METHOD.matcher(request);
        String reply;
        if (!"POST".equals(exchange.getRequestMethod()) || !method.find() || !"lookup".equals(method.group(1))) {
            reply = "<fault><value><struct><member><name>faultCode</name><value><int>1</int></value></member>"
                    + "<member><name>faultString</name><value><string>unknown method</string></value></member>"
                    + "</struct></value></fault>";
        } else {
            Map<String, String> params = new HashMap<>();
            Matcher member = MEMBER.matcher(request);
            while (member.find())
                params.put(member.group(1), member.group(2));
            String code = params.containsKey("ean") ? params.get("ean") : params.get("upc");
            String[] product = code != null ? products.get(code) : null;
            StringBuilder struct = new StringBuilder("<params><param><value><struct>");
            if (product != null) {
                member(struct, "message", "Database entry found");
                member(struct, "description", product[0]);
                member(struct, "size", product[1]);
            } else {
                member(struct, "message", "No database entry found");
            }
            reply = struct.append("</struct></value></param></params>").toString();
        }
        byte[] body = ("<?xml version=\"1.0\"?><methodResponse>" + reply + "</methodResponse>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void member(StringBuilder sb, String name, String value) {
        sb.append("<member><name>").append(name).append("</name><value><string>")
                .append(value.replace("&", "&amp;").replace("<", "&lt;"))
                .append("</string></value></member>");
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; )
            buffer.write(chunk, 0, n);
        return buffer.toString("UTF-8");
    }
}
