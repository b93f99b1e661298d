/*
 * Stand-in for the object storage service (Alibaba Cloud OSS), which can't be had here: a small
 * HTTP/1.1 server on this machine's loopback that takes the SDK's PUT object requests. It checks each
 * request's signature (OSS header signing, HMAC-SHA1) against the access key pair it was started
 * with and refuses a mismatch as the service does (403, SignatureDoesNotMatch). An accepted object
 * is stored under folder/bucket/key, and the answer carries its ETag (MD5) and the CRC64 of the
 * bytes received. Content types and security tokens are kept per object for a run to read. It
 * answers with header names as the service writes them (lower case), which the SDK reads so.
 */
package com.zenvivex.yourbox.host;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One daemon thread accepts connections and starts a thread per connection, which reads its
 * requests in turn, by chunks or by content-length, and writes handle's answer to each. Closing
 * the socket ends the acceptor. The system picks the port, so endpoint() is known only after
 * construction.
 */
public final class OssServerStandIn implements AutoCloseable {
    private static final long[] CRC64_TABLE = new long[256];

    static {
        for (int i = 0; i < 256; i++) {
            long crc = i;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xC96C5795D7870F42L : crc >>> 1;
            }
            CRC64_TABLE[i] = crc;
        }
    }

    private final File folder;
    private final String accessKeyId;
    private final String accessKeySecret;
    private final ServerSocket server;
    /** Content type and security token of each stored object, by "bucket/key". */
    public final Map<String, String> contentTypes = new ConcurrentHashMap<>();
    public final Map<String, String> securityTokens = new ConcurrentHashMap<>();

    public OssServerStandIn(File folder, String accessKeyId, String accessKeySecret) throws IOException {
        this.folder = folder;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket), "oss-connection").start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "oss-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    public File objectFile(String bucket, String key) {
        return new File(folder, bucket + "/" + key);
    }

    @Override
    public void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    /** Requests of one connection, each with its header names in lower case. */
    private void serve(Socket socket) {
        try (Socket connection = socket) {
            DataInputStream in = new DataInputStream(connection.getInputStream());
            OutputStream out = connection.getOutputStream();
            String requestLine;
            while ((requestLine = line(in)) != null && !requestLine.isEmpty()) {
                Map<String, String> headers = new TreeMap<>();
                for (String header = line(in); header != null && !header.isEmpty(); header = line(in)) {
                    int colon = header.indexOf(':');
                    headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
                }
                byte[] body;
                if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
                    ByteArrayOutputStream chunks = new ByteArrayOutputStream();
                    for (int size = Integer.parseInt(line(in).split(";")[0].trim(), 16); size > 0;
                            size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) {
                        byte[] chunk = new byte[size];
                        in.readFully(chunk);
                        chunks.write(chunk);
                        line(in);
                    }
                    line(in);
                    body = chunks.toByteArray();
                } else {
                    body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
                    in.readFully(body);
                }
                String[] parts = requestLine.split(" ");
                out.write(handle(parts[0], URI.create(parts[1]).getPath(), headers, body));
                out.flush();
            }
        } catch (Exception ignored) {
        }
    }

    private static String line(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private byte[] handle(String method, String resource, Map<String, String> headers, byte[] body) throws Exception {
        // Every method but PUT on bucket/key gets 405 here, including GET, DELETE and bucket
        // creation, which the service serves.
        if (!"PUT".equals(method) || resource.indexOf('/', 1) < 0) {
            return error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
        // Unlike the service, the Date header is not checked against the clock, Content-MD5 is not
        // checked against the body, and the query string is left out of the signed resource.
        String expected = "OSS " + accessKeyId + ":" + signature(method, headers, resource);
        if (!expected.equals(headers.get("authorization"))) {
            return error(403, "SignatureDoesNotMatch",
                    "The request signature we calculated does not match the signature you provided.");
        }
        String object = resource.substring(1);
        // No bucket has to exist here, because its folder is made on demand, where the service
        // answers NoSuchBucket.
        File file = new File(folder, object);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        contentTypes.put(object, String.valueOf(headers.get("content-type")));
        String token = headers.get("x-oss-security-token");
        if (token != null) {
            securityTokens.put(object, token);
        }

        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
            md5.append(String.format("%02X", b));
        }
        long crc = ~0L;
        for (byte b : body) {
            crc = CRC64_TABLE[(int) ((crc ^ b) & 0xff)] ^ (crc >>> 8);
        }
        return ("HTTP/1.1 200 OK\r\ncontent-length: 0\r\netag: \"" + md5 + "\"\r\nx-oss-request-id: " + UUID.randomUUID()
                + "\r\nx-oss-hash-crc64ecma: " + Long.toUnsignedString(~crc) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The service's header signature: HMAC-SHA1 over verb, MD5, type, date, x-oss headers, resource. */
    private String signature(String verb, Map<String, String> headers, String resource) throws Exception {
        StringBuilder text = new StringBuilder(verb).append('\n');
        text.append(orEmpty(headers.get("content-md5"))).append('\n');
        text.append(orEmpty(headers.get("content-type"))).append('\n');
        text.append(orEmpty(headers.get("date"))).append('\n');
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getKey().startsWith("x-oss-")) {
                text.append(header.getKey()).append(':').append(header.getValue()).append('\n');
            }
        }
        text.append(resource);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(accessKeySecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private static byte[] error(int status, String code, String message) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>"
                + message + "</Message>\n  <RequestId>" + UUID.randomUUID() + "</RequestId>\n  <HostId>127.0.0.1</HostId>\n</Error>\n";
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + " Error\r\ncontent-type: application/xml\r\ncontent-length: " + body.length
                + "\r\nx-oss-request-id: " + UUID.randomUUID() + "\r\n\r\n";
        byte[] answer = new byte[head.length() + body.length];
        System.arraycopy(head.getBytes(StandardCharsets.ISO_8859_1), 0, answer, 0, head.length());
        System.arraycopy(body, 0, answer, head.length(), body.length);
        return answer;
    }
}
