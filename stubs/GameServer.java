/*
 * Oyunun sunucuları yerine geçer (gerçekleri bu projede yok); 127.0.0.1 üzerinde dinler:
 *   80    web: GET /ad.php, klasördeki ad.txt'yi verir (launcher_news, launcher_config);
 *         POST /device_report.php her raporun m ve r'sini device_reports.txt'ye bir satır ekler;
 *         POST /log_upload.php gelen logu açıp logs/<n>.txt'ye yazar (ilk satır m, s, v).
 *   8080  yama sunucusu: klasör/patch altındaki dosyalar; "Range: bytes=N-" için 206.
 *   15100, 15572  giriş ve oyun sunucusu: bağlantıyı kabul eder.
 * Kullanım: java stubs/GameServer.java <klasör>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class GameServer {
    static Path dir;

    public static void main(String[] args) throws IOException {
        dir = Paths.get(args[0]);
        Files.createDirectories(dir.resolve("patch"));
        InetAddress local = InetAddress.getByName("127.0.0.1");
        HttpServer web = HttpServer.create(new InetSocketAddress(local, 80), 0);
        web.createContext("/", GameServer::web);
        web.start();
        HttpServer patch = HttpServer.create(new InetSocketAddress(local, 8080), 0);
        patch.createContext("/", x -> serve(x, dir.resolve("patch" + x.getRequestURI().getPath())));
        patch.start();
        for (int port : new int[]{15100, 15572}) {
            ServerSocket s = new ServerSocket(port, 50, local);
            new Thread(() -> {
                while (true) {
                    try {
                        s.accept().close();
                    } catch (IOException ignored) {
                    }
                }
            }).start();
        }
        System.out.println("GameServer: " + dir.toAbsolutePath() + " (80, 8080, 15100, 15572)");
    }

    static void web(HttpExchange x) throws IOException {
        String name = x.getRequestURI().getPath().substring(1);
        if (!x.getRequestMethod().equals("POST")) {
            serve(x, dir.resolve(name.replace(".php", ".txt")));
            return;
        }
        byte[] body = x.getRequestBody().readAllBytes();
        if (name.equals("device_report.php")) {
            Map<String, String> f = form(new String(body, StandardCharsets.UTF_8));
            Files.write(dir.resolve("device_reports.txt"),
                    (f.get("m") + "\t" + f.get("r") + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } else if (name.equals("log_upload.php")) {
            Map<String, String> q = form(x.getRequestURI().getRawQuery());
            Path logs = Files.createDirectories(dir.resolve("logs"));
            byte[] log = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            String head = "m=" + q.get("m") + " s=" + q.get("s") + " v=" + q.get("v") + "\n";
            try (var out = Files.newOutputStream(logs.resolve((logs.toFile().list().length + 1) + ".txt"))) {
                out.write(head.getBytes(StandardCharsets.UTF_8));
                out.write(log);
            }
        } else {
            send(x, 404);
            return;
        }
        send(x, 200);
    }

    static Map<String, String> form(String text) {
        Map<String, String> m = new HashMap<>();
        for (String kv : text.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Dosyayı verir; "Range: bytes=N-" varsa N'den sonrasını 206 ile. */
    static void serve(HttpExchange x, Path f) throws IOException {
        if (!Files.isRegularFile(f)) {
            send(x, 404);
            return;
        }
        long size = Files.size(f), from = 0;
        String range = x.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
            if (from >= size) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + size);
                send(x, 416);
                return;
            }
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
        }
        x.sendResponseHeaders(from > 0 ? 206 : 200, size - from == 0 ? -1 : size - from);
        try (InputStream in = Files.newInputStream(f)) {
            in.skipNBytes(from);
            in.transferTo(x.getResponseBody());
        }
        x.close();
    }

    static void send(HttpExchange x, int code) throws IOException {
        x.sendResponseHeaders(code, -1);
        x.close();
    }
}
