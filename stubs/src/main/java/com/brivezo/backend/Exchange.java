// Local replacement for the marketplace backend: one request and the ways to answer it.
package com.brivezo.backend;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;

final class Exchange {
    /** The API's JSON: snake_case names, as in {@code file_name} or {@code expires_in}. */
    static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).disableHtmlEscaping().create();

    final Request request;
    private final Response response;
    private final Callback callback;
    private final String[] segments;
    private final Fields query;

    Exchange(Request request, Response response, Callback callback) {
        this.request = request;
        this.response = response;
        this.callback = callback;
        String path = Request.getPathInContext(request);
        this.segments = path.replaceAll("^/+|/+$", "").split("/+");
        this.query = Request.extractQueryParameters(request);
    }

    String method() {
        return request.getMethod();
    }

    String path() {
        return Request.getPathInContext(request);
    }

    /** Path segment {@code i}, or "" past the end. */
    String segment(int i) {
        return i < segments.length ? segments[i] : "";
    }

    int segments() {
        return segments.length;
    }

    /** A query parameter, or null when absent. */
    String param(String name) {
        return query.getValue(name);
    }

    int intParam(String name, int fallback) {
        String v = param(name);
        return v == null || v.isBlank() ? fallback : Integer.parseInt(v.trim());
    }

    /** The bearer token of the Authorization header, or null. */
    String bearer() {
        String auth = request.getHeaders().get(HttpHeader.AUTHORIZATION);
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
    }

    String contentType() {
        return request.getHeaders().get(HttpHeader.CONTENT_TYPE);
    }

    /** The request body read as a JSON object of the given type. */
    <T> T body(Class<T> type) throws IOException {
        T value = GSON.fromJson(new String(Request.asInputStream(request).readAllBytes(), StandardCharsets.UTF_8), type);
        if (value == null) throw new IllegalArgumentException("empty body");
        return value;
    }

    /** The base URL this request came in on, e.g. {@code http://127.0.0.1:8787}. */
    String origin() {
        return request.getHttpURI().getScheme() + "://" + request.getHttpURI().getAuthority();
    }

    void json(int status, Object body) {
        send(status, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    void error(int status, String message) {
        json(status, Map.of("error", message == null ? "error" : message));
    }

    void html(int status, String body) {
        send(status, "text/html; charset=utf-8",
                ("<!doctype html><meta charset=utf-8><title>Buildprint</title><p>" + body)
                        .getBytes(StandardCharsets.UTF_8));
    }

    void send(int status, String type, byte[] body) {
        response.setStatus(status);
        if (type != null) response.getHeaders().put(HttpHeader.CONTENT_TYPE, type);
        response.write(true, ByteBuffer.wrap(body), callback);
    }
}
