/*
 * Stand-in for the app's API server, which can't be had here. It listens on 127.0.0.1 and answers
 * every request in the app's DataWrapper envelope ({"code":200,"msg":"","data":...}) with what the
 * run has put for that method and path, with "data":null where nothing was put. It keeps every
 * request the app sent. It holds no data of its own and computes nothing. Multipart POSTs to its
 * root are uploads: it plays Qiniu's upload service there (UploadStandIn), keeping the files.
 */
package com.fenlatro.simul.standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class ApiStandIn implements Closeable {
    /** The settings the app reads for its server hosts. */
    public static final String[] HOST_SETTINGS = {"simul.api.host", "simul.config.host", "simul.upload.host"};

    private final MockWebServer server = new MockWebServer();
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private final UploadStandIn uploads = new UploadStandIn();

    public ApiStandIn() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                if (uploads.takes(request)) {
                    return uploads.answer(request);
                }
                String answer = answers.get(key(request.getMethod(), request.getRequestUrl().encodedPath()));
                if (answer == null) {
                    answer = "{\"code\":200,\"msg\":\"\",\"data\":null}";
                }
                return new MockResponse().setHeader("Content-Type", "application/json").setBody(answer);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** Points every server host setting of the app at this stand-in. */
    public ApiStandIn pointAppHere() {
        for (String setting : HOST_SETTINGS) {
            System.setProperty(setting, url());
        }
        return this;
    }

    public String url() {
        return server.url("/").toString();
    }

    /** Answers "METHOD path" (path without the leading slash) with code 200 and this data (JSON). */
    public ApiStandIn put(String method, String path, String dataJson) {
        return put(method, path, 200, "", dataJson);
    }

    /** Answers "METHOD path" with this code, msg and data (JSON, or null). */
    public ApiStandIn put(String method, String path, int code, String msg, String dataJson) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        envelope.addProperty("msg", msg);
        envelope.add("data", dataJson == null ? null : new JsonParser().parse(dataJson));
        answers.put(key(method, "/" + path), envelope.toString());
        return this;
    }

    /** Reads answers from a JSON file of the form {"GET simulv2/path": data, ...}. */
    public ApiStandIn putAll(Path file) throws IOException {
        JsonObject all = new JsonParser().parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : all.entrySet()) {
            String[] methodPath = entry.getKey().trim().split("\\s+", 2);
            put(methodPath[0], methodPath[1], entry.getValue().toString());
        }
        return this;
    }

    /** An upload token of this stand-in's upload service for bucket (or "bucket:key"), with this returnBody (or null). */
    public static String uploadToken(String scope, String returnBody) {
        return UploadStandIn.uploadToken(scope, returnBody);
    }

    /** The bytes the upload service keeps under this key, or null. */
    public byte[] uploaded(String key) {
        return uploads.file(key);
    }

    /** Every request the app sent, in order. */
    public List<RecordedRequest> requests() {
        return new ArrayList<>(requests);
    }

    /** The requests sent to "METHOD path" (path without the leading slash), in order. */
    public List<RecordedRequest> requests(String method, String path) {
        List<RecordedRequest> found = new ArrayList<>();
        for (RecordedRequest request : requests) {
            if (key(request.getMethod(), request.getRequestUrl().encodedPath()).equals(key(method, "/" + path))) {
                found.add(request);
            }
        }
        return found;
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    private static String key(String method, String path) {
        return method.toUpperCase() + " " + path;
    }
}
