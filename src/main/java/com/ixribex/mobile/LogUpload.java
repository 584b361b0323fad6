package com.ixribex.mobile;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/** mobil.log ve logcat çıktısını sıkıştırıp sunucuya gönderir. */
final class LogUpload {

    static final boolean SEND_EVERY_SESSION = true;
    private static final String SESSION = "Logs/session.txt";
    private static final int LOG_TAIL = 512 * 1024;
    private static final int LOGCAT_MAX = 512 * 1024;

    private LogUpload() {
    }

    /** Oturum dosyasına açılış aşamasını yazar. */
    static void markLaunch(File dataDir) {
        write(new File(dataDir, SESSION), "launch");
    }

    /** Oturum aşamasına veya sunucudaki log isteğine göre logu gönderir. */
    static void maybeUpload(File dataDir, String host, String patchBase,
                            int version, int library) {
        File session = new File(dataDir, SESSION);
        File log = new File(dataDir, "Logs/mobil.log");
        String stage;
        if (session.isFile()) {
            stage = read(session).trim();
        } else if (log.isFile()) {
            // Oturum dosyası yoksa ama log varsa yine de gönderilir.
            stage = "unknown";
        } else {
            stage = "";
        }
        String request = null;
        if (stage.equals("game")) {
            stage = "session";
        } else if (stage.equals("launch") || stage.equals("start")
                || stage.equals("crash") || stage.equals("unknown")) {
            // Bu aşamalarda log doğrudan gönderilir.
        } else {
            request = requested(dataDir, patchBase);
            // The request path needs mobil.log; the direct stages still send the header and logcat
            // without it.
            if (request == null || !log.isFile()) return;
            stage = "request";
        }
        HttpURLConnection c = null;
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            // The whole gzip payload is built in memory first, so its length is known for
            // fixed-length streaming below.
            try (GZIPOutputStream z = new GZIPOutputStream(raw)) {
                String head = "IxriBex mobile log\nstage=" + stage + " app=" + version
                        + " lib=" + library + " model=" + EmulatorCheck.model()
                        + " android=" + Build.VERSION.RELEASE
                        + " (sdk " + Build.VERSION.SDK_INT + ") abi="
                        + (Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "?")
                        + " hw=" + Build.HARDWARE
                        + "\n== mobil.log (" + (log.isFile() ? log.length() + " bytes, modified "
                        + log.lastModified() : "missing") + ") ==\n";
                z.write(head.getBytes(StandardCharsets.UTF_8));
                if (log.isFile()) tail(log, z);
                z.write("\n== logcat ==\n".getBytes(StandardCharsets.UTF_8));
                logcat(z);
            }
            byte[] body = raw.toByteArray();
            String url = "http://" + host + "/log_upload.php?m="
                    + URLEncoder.encode(EmulatorCheck.model(), "UTF-8")
                    + "&s=" + URLEncoder.encode(stage, "UTF-8")
                    + "&v=" + version;
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(20000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/octet-stream");
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            // Only a 200 records progress; any other status leaves the state untouched, so the
            // next call tries again.
            if (c.getResponseCode() == 200) {
                if (request != null) {
                    // The request id is stored instead of the stage, so the session file keeps its
                    // value and the same request is not answered twice.
                    write(new File(dataDir, "Logs/log_request.state"), request);
                } else {
                    write(session, "sent " + stage);
                }
            }
        } catch (Exception ignored) {
            // Sunucu/ağ erişimi yoksa açılış etkilenmez.
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * The expected text is "<id> <target>". "*" matches every device; otherwise the target must be
     * a substring of the lowercase model. With "42 pixel" on "Google Pixel 7", this returns "42"
     * unless the state file already holds 42.
     */
    private static String requested(File dataDir, String patchBase) {
        try {
            String[] cmd = LauncherActivity.httpText(
                    patchBase + "/mobil/log_istek.txt")
                    .trim().split("\\s+", 2);
            if (cmd.length < 2 || cmd[0].isEmpty()) return null;
            String target = cmd[1].trim().toLowerCase(Locale.ROOT);
            if (!(target.equals("*") || EmulatorCheck.model().toLowerCase(Locale.ROOT)
                    .contains(target))) {
                return null;
            }
            return cmd[0].equals(read(new File(dataDir, "Logs/log_request.state")).trim())
                    ? null : cmd[0];
        } catch (Exception e) {
            return null;
        }
    }

    private static void tail(File f, OutputStream out) throws Exception {
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            // For a 2,000,000-byte log, from = 2,000,000 − 524,288 = 1,475,712; a shorter file is
            // read from 0.
            long from = Math.max(0, r.length() - LOG_TAIL);
            r.seek(from);
            byte[] b = new byte[65536];
            int n;
            while ((n = r.read(b)) > 0) out.write(b, 0, n);
        }
    }

    private static void logcat(OutputStream out) {
        Process p = null;
        try {
            // -d dumps and exits, and -t 6000 takes the last 6000 lines; stderr is merged so
            // errors end up in the upload.
            p = new ProcessBuilder("logcat", "-d", "-v", "time", "-t", "6000")
                    .redirectErrorStream(true).start();
            try (InputStream in = p.getInputStream()) {
                byte[] b = new byte[65536];
                int n, total = 0;
                // The cap is checked before each write, so up to LOGCAT_MAX + 65,535 bytes can be
                // copied.
                while ((n = in.read(b)) > 0 && total < LOGCAT_MAX) {
                    out.write(b, 0, n);
                    total += n;
                }
            }
        } catch (Exception ignored) {
        } finally {
            // destroy also ends logcat when reading stopped at the cap.
            if (p != null) p.destroy();
        }
    }

    /**
     * One read of at most 64 bytes, enough for a stage or an id. A missing file gives "", which
     * sends maybeUpload down the request path.
     */
    private static String read(File f) {
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[64];
            int n = in.read(b);
            return n > 0 ? new String(b, 0, n, StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Overwrites the file with the text plus a newline. A failed write is ignored, so the same log
     * or request may be sent again later.
     */
    private static void write(File f, String text) {
        File parent = f.getParentFile();
        if (parent != null && !parent.isDirectory()) parent.mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }
}
