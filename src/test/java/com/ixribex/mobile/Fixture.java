package com.ixribex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Testlerin ortak hazırlığı: GameServer (sunucular), telefonun IxriBex klasörü, yama listeleri. */
final class Fixture {
    static final File SERVER = new File("target/server").getAbsoluteFile();

    private Fixture() {
    }

    /** GameServer'ı JVM başına bir kez açar; klasörünü boşaltır, telefona dosya erişimi verir. */
    static void server() throws Exception {
        delete(SERVER);
        new File(SERVER, "patch").mkdirs();
        if (!LauncherActivity.portOpen("127.0.0.1", 15572)) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/GameServer.java", SERVER.getPath()).redirectErrorStream(true)
                    .redirectOutput(new File(SERVER.getParent(), "server.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            for (int i = 0; i < 300 && !LauncherActivity.portOpen("127.0.0.1", 15572); i++) Thread.sleep(100);
        }
        ShadowEnvironment.addExternalDir("sd");
    }

    static File root() {
        return new File(Environment.getExternalStorageDirectory(), "IxriBex");
    }

    /** Etkinlik kurulmadan önce: Settings.ini sunucuyu 127.0.0.1'de arar. */
    static void settings() throws IOException {
        root().mkdirs();
        LauncherActivity.Ini.set(new File(root(), "Settings.ini"), "Server", "IP0", "127.0.0.1");
    }

    static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static String sha(String text) throws Exception {
        return String.format("%064x", new BigInteger(1,
                MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    /** Sunucuda bir liste: "patch/<dir>files.txt" ve her "yol=içerik" için dosyası. */
    static void list(String dir, String magic, String extra, String... files) throws Exception {
        StringBuilder sb = new StringBuilder(magic + "\n7\n" + extra);
        for (String pf : files) {
            String[] p = pf.split("=", 2);
            sb.append(sha(p[1])).append(' ').append(p[1].length()).append(' ').append(p[0]).append('\n');
            write(new File(SERVER, "patch/" + dir + "files/" + p[0]), p[1]);
        }
        write(new File(SERVER, "patch/" + dir + "files.txt"), sb.toString());
    }

    static ActivityController<LauncherActivity> launch() throws Exception {
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        settle(c.get());
        return c;
    }

    /** Güncelleme iş parçacığını bekler, ardından ana iş parçacığına gönderilenleri çalıştırır. */
    static void settle(LauncherActivity a) throws Exception {
        if (a.worker != null) a.worker.join(30000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sunucu yoklamasının ilk turunu bekler. */
    static void probed(LauncherActivity a) throws Exception {
        for (int i = 0; i < 100 && (a.loginUp < 0 || a.loginUp == 1 && a.gameUp < 0); i++) Thread.sleep(100);
    }

    static void delete(File f) {
        File[] list = f.listFiles();
        if (list != null) for (File c : list) delete(c);
        f.delete();
    }
}
