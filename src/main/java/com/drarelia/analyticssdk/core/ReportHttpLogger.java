/*
 * Writes debug logs of report HTTP exchanges and tags each exchange with a sequence id, so its
 * request, response and failure lines can be matched. request returns that id, or 0 when logging
 * is off. response and failure do nothing for id 0, so callers must pass the id from request
 * straight through. Headers and bodies are logged in parts of at most 2800 UTF-8 bytes, cut only
 * between code points.
 */
package com.drarelia.analyticssdk.core;

import com.drarelia.analyticssdk.utils.SdkLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** 上报 HTTP 调试日志工具：按 UTF-8 字节数在码点边界切块输出。 */
final class ReportHttpLogger {
    private static final String TAG = "AnalyticsSdkHttp";
    static final int CHUNK_BYTES = 2800;
    private static final AtomicLong NEXT_ID = new AtomicLong();

    private ReportHttpLogger() {}

    static long request(Request request, String body) {
        if (!SdkLog.isEnabled()) return 0L;
        // Ids start at 1, so 0 is free to mean that nothing was logged.
        long id = NEXT_ID.incrementAndGet();
        SdkLog.d(TAG, "[" + id + "] REQUEST " + request.method() + " " + request.url());
        String headers = request.headers().toString();
        if (request.body() != null && request.header("Content-Type") == null) {
            headers += "Content-Type: " + request.body().contentType() + "\n";
        }
        // Content-Length is measured from the UTF-8 encoding of the supplied body string, not
        // taken from the request body object.
        headers += "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\n";
        printParts(id, "REQUEST HEADERS", headers);
        printParts(id, "REQUEST BODY", body);
        return id;
    }

    static void response(long id, Response response) {
        if (id == 0L || !SdkLog.isEnabled()) return;
        SdkLog.d(TAG, "[" + id + "] RESPONSE HTTP " + response.code());
        printParts(id, "RESPONSE HEADERS", response.headers().toString());
        try {
            ResponseBody body = response.body();
            // string() consumes the response body, so the body cannot be read again after this
            // logging.
            printParts(id, "RESPONSE BODY", body == null ? "" : body.string());
        } catch (Exception e) {
            SdkLog.w(TAG, "[" + id + "] 读取响应日志失败", e);
        }
    }

    static void failure(long id, Exception error) {
        if (id != 0L) SdkLog.w(TAG, "[" + id + "] REQUEST FAILED", error);
    }

    private static void printParts(long id, String section, String value) {
        List<String> parts = splitMessage(value);
        SdkLog.d(TAG, "[" + id + "] " + section + " BEGIN parts=" + parts.size());
        for (int i = 0; i < parts.size(); i++) {
            SdkLog.d(TAG, "[" + id + "] " + section + " " + (i + 1) + "/" + parts.size() + "\n" + parts.get(i));
        }
        SdkLog.d(TAG, "[" + id + "] " + section + " END");
    }

    static List<String> splitMessage(String value) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        int bytes = 0;
        for (int i = 0; i < value.length();) {
            int point = value.codePointAt(i);
            // Sizes follow UTF-8 ranges; a surrogate pair yields one point above 0xFFFF, counts 4
            // bytes, and charCount advances i by two chars.
            int size = point <= 0x7F ? 1 : point <= 0x7FF ? 2 : point <= 0xFFFF ? 3 : 4;
            // A part is closed before any code point that would overflow it; for example, 2799
            // bytes followed by a 3-byte character starts a new part at that character.
            if (bytes + size > CHUNK_BYTES) {
                parts.add(value.substring(start, i));
                start = i;
                bytes = 0;
            }
            bytes += size;
            i += Character.charCount(point);
        }
        // Always adds the remainder, so empty input gives one empty part and the result is never
        // empty.
        parts.add(value.substring(start));
        return parts;
    }
}
