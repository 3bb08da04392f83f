/*
 * Stand-in for the host: the operator's MMSC. An HTTP server on 127.0.0.1 that serves each
 * M-Retrieve.conf a run puts there at the content location of the M-Notification.ind made for it,
 * and keeps the M-NotifyResp.ind / M-Acknowledge.ind posted back. It also encodes the delivery
 * reports an MMSC pushes. PDUs in the OMA MMS encapsulation, with the WAP-230 WSP encodings.
 */
package com.talvaren.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Mmsc {
    private final HttpServer mServer;
    private final Map<String, byte[]> mMessages = new HashMap<String, byte[]>();
    private final List<byte[]> mResponses = new ArrayList<byte[]>();

    public Mmsc() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Puts there an MMS from `from` (a phone number): an M-Retrieve.conf whose body holds a SMIL
     * layout, the text (UTF-8) and the JPEG image. Returns the M-Notification.ind for it, whose
     * content location is where it is served.
     */
    public synchronized byte[] put(String from, String subject, String text, byte[] jpeg) {
        String id = "T" + (mMessages.size() + 1);
        String path = "/mms/" + id;
        ByteArrayOutputStream conf = new ByteArrayOutputStream();
        conf.write(0x8C); // X-Mms-Message-Type: m-retrieve-conf
        conf.write(0x84);
        conf.write(0x98); // X-Mms-Transaction-ID
        text(conf, id);
        conf.write(0x8D); // X-Mms-MMS-Version 1.2
        conf.write(0x92);
        conf.write(0x8B); // Message-ID
        text(conf, "M" + id);
        conf.write(0x85); // Date
        longInteger(conf, System.currentTimeMillis() / 1000L);
        from(conf, from);
        conf.write(0x96); // Subject
        encodedString(conf, subject);
        // Content-Type: multipart.related; type="application/smil"; start="<smil>"
        ByteArrayOutputStream type = new ByteArrayOutputStream();
        type.write(0xB3);
        type.write(0x89);
        text(type, "application/smil");
        type.write(0x8A);
        text(type, "<smil>");
        conf.write(0x84);
        valueLength(conf, type.size());
        write(conf, type.toByteArray());

        uintvar(conf, 3);
        ByteArrayOutputStream headers = new ByteArrayOutputStream();
        headers.write(0xC0); // Content-ID, a quoted string
        text(headers, "\"<smil>");
        String smil = "<smil><body><par><img src=\"image.jpg\"/><text src=\"text.txt\"/></par></body></smil>";
        part(conf, textBytes("application/smil"), headers.toByteArray(), smil.getBytes(StandardCharsets.UTF_8));
        // text/plain; charset=utf-8
        headers = new ByteArrayOutputStream();
        headers.write(0x8E); // Content-Location
        text(headers, "text.txt");
        part(conf, new byte[] { 3, (byte) 0x83, (byte) 0x81, (byte) 0xEA }, headers.toByteArray(),
                text.getBytes(StandardCharsets.UTF_8));
        // image/jpeg
        headers = new ByteArrayOutputStream();
        headers.write(0x8E);
        text(headers, "image.jpg");
        part(conf, new byte[] { (byte) 0x9E }, headers.toByteArray(), jpeg);
        mMessages.put(path, conf.toByteArray());

        ByteArrayOutputStream ind = new ByteArrayOutputStream();
        ind.write(0x8C); // m-notification-ind
        ind.write(0x82);
        ind.write(0x98);
        text(ind, id);
        ind.write(0x8D);
        ind.write(0x92);
        from(ind, from);
        ind.write(0x96);
        encodedString(ind, subject);
        ind.write(0x8A); // X-Mms-Message-Class: personal
        ind.write(0x80);
        ind.write(0x8E); // X-Mms-Message-Size
        longInteger(ind, conf.size());
        ind.write(0x88); // X-Mms-Expiry: relative, one week
        ByteArrayOutputStream expiry = new ByteArrayOutputStream();
        expiry.write(0x81);
        longInteger(expiry, 7 * 24 * 3600);
        valueLength(ind, expiry.size());
        write(ind, expiry.toByteArray());
        ind.write(0x83); // X-Mms-Content-Location
        text(ind, "http://127.0.0.1:" + mServer.getAddress().getPort() + path);
        return ind.toByteArray();
    }

    /**
     * The PDUs the app has posted so far.
     */
    public synchronized List<byte[]> getResponses() {
        return new ArrayList<byte[]>(mResponses);
    }

    /**
     * An M-Delivery.ind for the sent MMS with messageId, delivered to `to` with the X-Mms-Status
     * given (129 retrieved).
     */
    public static byte[] deliveryReport(String messageId, String to, int status) {
        ByteArrayOutputStream ind = new ByteArrayOutputStream();
        ind.write(0x8C); // m-delivery-ind
        ind.write(0x86);
        ind.write(0x8D);
        ind.write(0x92);
        ind.write(0x8B);
        text(ind, messageId);
        ind.write(0x97); // To
        encodedString(ind, to + "/TYPE=PLMN");
        ind.write(0x85);
        longInteger(ind, System.currentTimeMillis() / 1000L);
        ind.write(0x95); // X-Mms-Status
        ind.write(status);
        return ind.toByteArray();
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        byte[] body = new byte[0];
        int code = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            InputStream stream = exchange.getRequestBody();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                in.write(buffer, 0, n);
            }
            mResponses.add(in.toByteArray());
        } else if (mMessages.containsKey(exchange.getRequestURI().getPath())) {
            body = mMessages.get(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.wap.mms-message");
        } else {
            code = 404;
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static void part(ByteArrayOutputStream out, byte[] contentType, byte[] headers, byte[] data) {
        uintvar(out, contentType.length + headers.length);
        uintvar(out, data.length);
        write(out, contentType);
        write(out, headers);
        write(out, data);
    }

    /**
     * From: Address-present-token and the number with its PLMN type.
     */
    private static void from(ByteArrayOutputStream out, String address) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        value.write(0x80);
        encodedString(value, address + "/TYPE=PLMN");
        out.write(0x89);
        valueLength(out, value.size());
        write(out, value.toByteArray());
    }

    /**
     * Value-length, charset UTF-8 (106) and the text.
     */
    private static void encodedString(ByteArrayOutputStream out, String s) {
        byte[] bytes = textBytes(s);
        valueLength(out, bytes.length + 1);
        out.write(0xEA);
        write(out, bytes);
    }

    private static void text(ByteArrayOutputStream out, String s) {
        write(out, textBytes(s));
    }

    /**
     * UTF-8 and the closing NUL.
     */
    private static byte[] textBytes(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        byte[] text = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, text, 0, bytes.length);
        return text;
    }

    private static void longInteger(ByteArrayOutputStream out, long value) {
        int length = 1;
        while (length < 8 && (value >>> (8 * length)) != 0) {
            length++;
        }
        out.write(length);
        for (int i = length - 1; i >= 0; i--) {
            out.write((int) (value >>> (8 * i)));
        }
    }

    private static void valueLength(ByteArrayOutputStream out, int length) {
        if (length < 31) {
            out.write(length);
        } else {
            out.write(31);
            uintvar(out, length);
        }
    }

    private static void uintvar(ByteArrayOutputStream out, int value) {
        int shift = 28;
        while (shift > 0 && (value >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(0x80 | ((value >>> shift) & 0x7F));
        }
        out.write(value & 0x7F);
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }
}
