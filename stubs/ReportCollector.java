/*
 * Stand-in for the analytics backend, which can't be had here: a report collector on this machine.
 * Run from source:  java stubs/ReportCollector.java [port]
 * It prints, as its first line, an encrypted config that names itself as the only report domain
 * (AES-GCM with the SDK's key from utils/AesGcmUtil, Base64 of IV + ciphertext + tag), answers the
 * SDK's HEAD probe with 200, accepts the POSTed batches at /api/eventTracking/batchReport.json,
 * answers 200 and prints each event it receives: its name, sid and payload.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ReportCollector {
    /** The SDK's built-in config key (utils/AesGcmUtil.DECRYPTION_KEY). */
    static final String KEY = "BwQtjZeZ1Qqv3d1ScHVRxcS/7KWFSnQdkBvNGXG5Wl4=";
    static final String REPORT_PATH = "/api/eventTracking/batchReport.json";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ReportCollector::handle);
        server.start();
        System.out.println(encrypt("{\"domainList\":[\"http://127.0.0.1:" + port + "\"]}"));
        System.out.flush();
    }

    static String encrypt(String plain) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(KEY), "AES"),
                new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    static void handle(HttpExchange exchange) throws IOException {
        int code = 404;
        if ("HEAD".equals(exchange.getRequestMethod())) {
            code = 200;
        } else if ("POST".equals(exchange.getRequestMethod())
                && REPORT_PATH.equals(exchange.getRequestURI().getPath())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                for (Object item : (List<?>) new Json(body).value()) {
                    Map<?, ?> event = (Map<?, ?>) item;
                    System.out.println("event " + event.get("event") + " sid=" + event.get("sid")
                            + " payload=" + event.get("payload"));
                }
                System.out.flush();
                code = 200;
            } catch (RuntimeException e) {
                System.out.println("bad batch: " + e.getMessage());
                code = 400;
            }
        }
        byte[] answer = code == 200 && !"HEAD".equals(exchange.getRequestMethod())
                ? "{\"code\":0}".getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        if (answer.length > 0) exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /** Reads JSON text into maps, lists, strings, numbers, booleans and null. */
    static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skip();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                skip();
                if (text.charAt(at) == '}') { at++; return map; }
                do {
                    skip();
                    String key = string();
                    skip();
                    expect(':');
                    map.put(key, value());
                    skip();
                } while (text.charAt(at++) == ',');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                skip();
                if (text.charAt(at) == ']') { at++; return list; }
                do {
                    list.add(value());
                    skip();
                } while (text.charAt(at++) == ',');
                return list;
            }
            if (c == '"') return string();
            int start = at;
            while (at < text.length() && ",}] \n\r\t".indexOf(text.charAt(at)) < 0) at++;
            String word = text.substring(start, at);
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            if (word.equals("null")) return null;
            return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c = text.charAt(at++); c != '"'; c = text.charAt(at++)) {
                if (c == '\\') {
                    char e = text.charAt(at++);
                    if (e == 'u') {
                        out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                        at += 4;
                    } else {
                        out.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                    }
                } else {
                    out.append(c);
                }
            }
            return out.toString();
        }

        private void expect(char c) {
            if (text.charAt(at++) != c) throw new IllegalArgumentException("expected " + c + " at " + (at - 1));
        }

        private void skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }
    }
}
