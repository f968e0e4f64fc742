/*
 * Stand-in for Qiniu's upload service (its form upload), which can't be had here; ApiStandIn hands
 * it the multipart POSTs sent to its root, the upload host setting simul.upload.host pointing there.
 * It checks the upload token (accessKey:sign:policy, signed by uploadToken below), keeps the file's
 * bytes under the key (the file's hash where no key is given) and answers as the service does:
 * the policy's returnBody with its $(...) variables filled in, else {"hash":..,"key":..}; a bad or
 * expired token, a key outside the token's scope or a missing file get the service's error JSON.
 */
package com.fenlatro.simul.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

final class UploadStandIn {
    private static final String ACCESS_KEY = "standin";
    private static final byte[] SECRET_KEY = "standin-secret".getBytes(StandardCharsets.UTF_8);
    private static final int BLOCK = 4 * 1024 * 1024;

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** A token for uploads into bucket (or "bucket:key") until an hour from now, with this returnBody (or null). */
    static String uploadToken(String scope, String returnBody) {
        JsonObject policy = new JsonObject();
        policy.addProperty("scope", scope);
        policy.addProperty("deadline", System.currentTimeMillis() / 1000 + 3600);
        if (returnBody != null) {
            policy.addProperty("returnBody", returnBody);
        }
        String encoded = base64(policy.toString().getBytes(StandardCharsets.UTF_8));
        return ACCESS_KEY + ":" + sign(encoded) + ":" + encoded;
    }

    boolean takes(RecordedRequest request) {
        String type = request.getHeader("Content-Type");
        return "POST".equals(request.getMethod()) && "/".equals(request.getRequestUrl().encodedPath())
                && type != null && type.startsWith("multipart/form-data");
    }

    byte[] file(String key) {
        return files.get(key);
    }

    MockResponse answer(RecordedRequest request) {
        Map<String, String> fields = new HashMap<>();
        byte[] bytes = null;
        String fileName = null;
        String fileType = null;
        String boundary = MediaType.parse(request.getHeader("Content-Type")).parameter("boundary");
        try (MultipartReader reader = new MultipartReader(request.getBody().clone(), boundary)) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = part.headers().get("Content-Disposition");
                String name = attribute(disposition, "name");
                if ("file".equals(name)) {
                    bytes = part.body().readByteArray();
                    fileName = attribute(disposition, "filename");
                    fileType = part.headers().get("Content-Type");
                } else {
                    fields.put(name, part.body().readUtf8());
                }
            }
        } catch (IOException e) {
            return error(400, "bad multipart: " + e.getMessage());
        }

        String token = fields.get("token");
        String[] parts = token == null ? new String[0] : token.split(":");
        if (parts.length != 3 || !parts[0].equals(ACCESS_KEY) || !parts[1].equals(sign(parts[2]))) {
            return error(401, "bad token");
        }
        JsonObject policy = new JsonParser().parse(new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8)).getAsJsonObject();
        if (policy.get("deadline").getAsLong() < System.currentTimeMillis() / 1000) {
            return error(401, "expired token");
        }
        if (bytes == null) {
            return error(400, "file is empty");
        }
        String[] scope = policy.get("scope").getAsString().split(":", 2);
        String hash = etag(bytes);
        String key = fields.containsKey("key") ? fields.get("key") : hash;
        if (scope.length == 2 && !scope[1].equals(key)) {
            return error(403, "key doesn't match with scope");
        }
        // Every upload overwrites whatever is already stored under its key, and keys from
        // different buckets share one map. The service, given a bucket-only scope, refuses an
        // existing key with different content (error 614, "file exists"), and it keeps each
        // bucket's keys separate.
        files.put(key, bytes);

        // Only these variables and the x: fields get filled in. The service offers further magic
        // variables, such as $(ext) and $(imageInfo), and here those stay in the returnBody as
        // literal $(...) text.
        Map<String, JsonPrimitive> values = new HashMap<>();
        values.put("bucket", new JsonPrimitive(scope[0]));
        values.put("key", new JsonPrimitive(key));
        values.put("etag", new JsonPrimitive(hash));
        values.put("hash", new JsonPrimitive(hash));
        values.put("fsize", new JsonPrimitive(bytes.length));
        values.put("fname", new JsonPrimitive(fileName == null ? "" : fileName));
        values.put("mimeType", new JsonPrimitive(fileType == null ? "application/octet-stream" : fileType));
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getKey().startsWith("x:")) {
                values.put(field.getKey(), new JsonPrimitive(field.getValue()));
            }
        }
        String body;
        if (policy.has("returnBody")) {
            body = policy.get("returnBody").getAsString();
            for (Map.Entry<String, JsonPrimitive> value : values.entrySet()) {
                String variable = "$(" + value.getKey() + ")";
                body = body.replace("\"" + variable + "\"", value.getValue().toString()).replace(variable, value.getValue().toString());
            }
        } else {
            JsonObject answer = new JsonObject();
            answer.add("hash", values.get("hash"));
            answer.add("key", values.get("key"));
            body = answer.toString();
        }
        // Here X-Reqid carries the file's hash, whereas the service sends a fresh request id in
        // that header for each request.
        return new MockResponse().setHeader("Content-Type", "application/json").setHeader("X-Reqid", hash).setBody(body);
    }

    private static MockResponse error(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static String attribute(String disposition, String name) {
        Matcher m = Pattern.compile("(?:^|;)\\s*" + name + "=\"([^\"]*)\"").matcher(disposition == null ? "" : disposition);
        return m.find() ? m.group(1) : null;
    }

    /** The service's hash: SHA-1 of a file of one 4 MB block, else SHA-1 of its blocks' SHA-1s, with a prefix byte. */
    private static String etag(byte[] bytes) {
        try {
            MessageDigest whole = MessageDigest.getInstance("SHA-1");
            if (bytes.length <= BLOCK) {
                return base64(concat((byte) 0x16, whole.digest(bytes)));
            }
            for (int at = 0; at < bytes.length; at += BLOCK) {
                MessageDigest block = MessageDigest.getInstance("SHA-1");
                block.update(bytes, at, Math.min(BLOCK, bytes.length - at));
                whole.update(block.digest());
            }
            return base64(concat((byte) 0x96, whole.digest()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte prefix, byte[] rest) {
        byte[] all = new byte[rest.length + 1];
        all[0] = prefix;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }

    private static String sign(String encodedPolicy) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET_KEY, "HmacSHA1"));
            return base64(mac.doFinal(encodedPolicy.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().encodeToString(bytes);
    }
}
