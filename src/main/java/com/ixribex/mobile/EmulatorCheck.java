package com.ixribex.mobile;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Emülatöre işaret eden zayıf belirtileri toplar; model bilgisini ve
 * bulunan işaretleri sunucuya iletir.
 */
final class EmulatorCheck {

    private static final String[] FILES = {
            "/dev/qemu_pipe",
            "/dev/goldfish_pipe",
            "/dev/socket/qemud",
            "/system/bin/qemu-props",
            "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace",
            "/system/bin/nox-prop",
            "/system/lib/libnoxspeedup.so",
            "/system/bin/nox",
            "/system/bin/microvirt-prop",
            "/system/lib/libdroid4x.so",
            "/system/bin/ldinit",
            "/system/bin/ldmountsf",
            "/system/lib/libldutils.so",
            "/system/xbin/bstk",
            "/system/bin/bstk",
            "/data/.bluestacks.prop",
            "/boot/bstmods",
            "/system/lib/vboxsf.ko",
            "/system/lib/vboxguest.ko"
    };

    private EmulatorCheck() {
    }

    static String model() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Returns comma-separated reason tags in fixed check order, each at most once, for example
     * "x86,file"; returns an empty string when nothing matched.
     */
    static String reasons() {
        StringBuilder out = new StringBuilder();
        // The root locale keeps lowercase matching the same whatever the device language is.
        String text = (Build.HARDWARE + " " + Build.BOARD).toLowerCase(Locale.ROOT);
        if (text.contains("goldfish") || text.contains("ranchu") || text.contains("vbox")
                || text.contains("nox") || text.contains("ttvm")) {
            add(out, "hardware");
        }
        // The break adds "x86" only once, even when both x86 and x86_64 ABIs are listed.
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abi.startsWith("x86")) {
                add(out, "x86");
                break;
            }
        }
        String fp = Build.FINGERPRINT.toLowerCase(Locale.ROOT);
        String names = (Build.PRODUCT + " " + Build.DEVICE + " " + Build.MODEL)
                .toLowerCase(Locale.ROOT);
        if (fp.startsWith("generic") || fp.contains("vbox") || fp.contains("sdk_gphone")
                || fp.contains("emulator") || names.contains("sdk_gphone")
                || names.contains("emulator")
                || names.contains("android sdk built for") || names.contains("vbox86")) {
            add(out, "build");
        }
        if (Build.MANUFACTURER.toLowerCase(Locale.ROOT).contains("genymotion")) {
            add(out, "genymotion");
        }
        // Any single existing path adds one "file" tag, so the order of FILES only changes how
        // soon the scan stops.
        for (String f : FILES) {
            if (new File(f).exists()) {
                add(out, "file");
                break;
            }
        }
        // The cpuinfo check is optional: if the file can't be read, no "cpu" tag is added and the
        // other tags stay.
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = r.readLine()) != null) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.contains("hypervisor") || lower.contains("genuineintel")
                        || lower.contains("authenticamd")) {
                    add(out, "cpu");
                    break;
                }
            }
        } catch (Exception ignored) {
        }
        return out.toString();
    }

    /**
     * A comma goes before every tag except the first, so the list has no leading or trailing
     * separator.
     */
    private static void add(StringBuilder out, String value) {
        if (out.length() > 0) out.append(',');
        out.append(value);
    }

    /**
     * This is best-effort. Every failure is swallowed and the response body is ignored. The caller
     * can wait up to about 5 s to connect plus 5 s to read.
     */
    static void report(String host, String reasons) {
        HttpURLConnection c = null;
        try {
            // Both values are form-encoded, so spaces in the model and commas in the reasons
            // arrive as single field values.
            String post = "m=" + URLEncoder.encode(model(), "UTF-8")
                    + "&r=" + URLEncoder.encode(reasons, "UTF-8");
            byte[] body = post.getBytes("UTF-8");
            c = (HttpURLConnection) new URL("http://" + host + "/device_report.php")
                    .openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            // The status is read only so the request runs to completion; its value is not used.
            c.getResponseCode();
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
