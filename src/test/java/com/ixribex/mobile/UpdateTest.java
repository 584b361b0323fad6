package com.ixribex.mobile;

import static com.ixribex.mobile.Fixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Log yükleme, dosya güncelleme, onarım, uygulama ve oyun kodu güncellemesi. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    final Context app = RuntimeEnvironment.getApplication();
    final File bundled = new File("target/native/libmain.so").getAbsoluteFile();

    @Before
    public void setUp() throws Exception {
        server();
        settings();
    }

    @Test
    public void launchLogUploadsOnceThenServerRequestOnce() throws Exception {
        list("", "IXRIBEX-FILES", "");
        write(new File(root(), "Logs/session.txt"), "launch\n");
        write(new File(root(), "Logs/mobil.log"), "oyun açıldı\n");
        launch();
        File logs = new File(SERVER, "logs");
        String sent = read(new File(logs, "1.txt"));
        assertTrue(sent, sent.startsWith("m=robolectric robolectric s=launch v=1\n"
                + "IxriBex mobile log\nstage=launch app=1 lib=100 "));
        assertTrue(sent.contains("oyun açıldı\n\n== logcat =="));
        assertEquals("sent launch\n", read(new File(root(), "Logs/session.txt")));
        launch();
        assertEquals(1, logs.list().length);

        write(new File(SERVER, "patch/mobil/log_istek.txt"), "7 *\n");
        launch();
        launch();
        assertEquals(2, logs.list().length);
        assertTrue(read(new File(logs, "2.txt")).startsWith("m=robolectric robolectric s=request v=1\n"));
        assertEquals("7\n", read(new File(root(), "Logs/log_request.state")));
    }

    @Test
    public void listsMergeAndOnlyChangedFilesDownload() throws Exception {
        list("", "IXRIBEX-FILES", "0000  Data/c.txt\n", "a.txt=pc", "bin/x.txt=bin", "x.dll=dll",
                "Data/b.txt=same", "../out.txt=out");
        list("mobil/", "IXRIBEX-MOBIL", "apk 1 " + sha("apk") + " 3\napk 9 x y\n", "A.TXT=mobile");
        File b = new File(root(), "Data/b.txt");
        write(b, "same");
        b.setLastModified(1000000000000L);
        LauncherActivity a = launch().get();
        assertEquals("Güncelleme tamamlandı.", a.state);
        assertTrue(a.ready);
        assertEquals("mobile", read(new File(root(), "A.TXT")));
        assertFalse(new File(root(), "a.txt").exists());
        assertFalse(new File(root(), "bin").exists());
        assertFalse(new File(root(), "x.dll").exists());
        assertFalse(new File(root().getParentFile(), "out.txt").exists());
        assertEquals(1000000000000L, b.lastModified());
        assertEquals(7, LauncherActivity.Ini.getInt(new File(root(), "Settings.ini"), "Version", "Files", 0));
        assertFalse(new File(app.getExternalFilesDir(null), "IxriBex.apk").exists());
        assertEquals("Oyun güncel.", launch().get().state);
    }

    @Test
    public void partialDownloadResumes() throws Exception {
        // yalnız kaldığı yerden devam eden indirme listedeki "helloworld"u verir
        write(new File(SERVER, "patch/files/a.txt"), "XXXXXworld");
        write(new File(SERVER, "patch/files.txt"), "IXRIBEX-FILES\n7\n" + sha("helloworld") + " 10 a.txt\n");
        write(new File(root(), "a.txt.ktmp"), "hello");
        assertEquals("Güncelleme tamamlandı.", launch().get().state);
        assertEquals("helloworld", read(new File(root(), "a.txt")));
    }

    @Test
    public void corruptDownloadFailsAfterRetry() throws Exception {
        write(new File(SERVER, "patch/files/a.txt"), "wrong");
        write(new File(SERVER, "patch/files.txt"), "IXRIBEX-FILES\n7\n" + sha("right") + " 5 a.txt\n");
        LauncherActivity a = launch().get();
        assertEquals("Hata: dosya bozuk indi: a.txt", a.state);
        assertEquals(LauncherActivity.COL_RED, a.stateColour);
        assertFalse(new File(root(), "a.txt").exists());
        // sunucudaki dosya düzelince bir sonraki açılış onu indirir
        write(new File(SERVER, "patch/files/a.txt"), "right");
        assertEquals("Güncelleme tamamlandı.", launch().get().state);
    }

    @Test
    public void unreachableServerAllowsStartOnlyWithDataPkg() throws Exception {
        LauncherActivity.Ini.set(new File(root(), "Settings.ini"), "Mobile", "UpdateUrl", "http://127.0.0.1:9");
        LauncherActivity a = launch().get();
        assertTrue(a.state.startsWith("Sunucuya ulaşılamadı"));
        assertEquals(LauncherActivity.COL_AMBER, a.stateColour);
        assertFalse(a.ready);
        write(new File(root(), "asset/Data.pkg"), "pkg");
        assertTrue(launch().get().ready);
    }

    @Test
    public void repairFindsDamageTheCacheHides() throws Exception {
        list("", "IXRIBEX-FILES", "", "a.txt=intact");
        launch();
        File f = new File(root(), "a.txt");
        long mtime = f.lastModified();
        write(f, "broken");
        f.setLastModified(mtime);
        write(NativeUpdate.libFile(app), "eski kod");
        LauncherActivity a = launch().get();
        assertEquals("Oyun güncel.", a.state);
        assertEquals("broken", read(f));
        Phone.tap(a, a.view.repairN, a.view.repairX, a.view.repairY);
        settle(a);
        assertEquals("Güncelleme tamamlandı.", a.state);
        assertEquals("intact", read(f));
        assertFalse(NativeUpdate.libFile(app).exists());
    }

    @Test
    public void newerApkInstallsThroughProviderAfterPermission() throws Exception {
        list("", "IXRIBEX-FILES", "");
        write(new File(SERVER, "patch/mobil/IxriBex.apk"), "yeni apk");
        list("mobil/", "IXRIBEX-MOBIL", "apk 2 " + sha("yeni apk") + " 8\n");
        ActivityController<LauncherActivity> c = launch();
        LauncherActivity a = c.get();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        c.pause().resume();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(ApkProvider.uri(), i.getData());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(i.getData())) {
            assertEquals("yeni apk", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    File gz() throws IOException {
        File gz = File.createTempFile("libmain", ".so.gz");
        try (InputStream in = new FileInputStream(bundled);
             GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            LauncherActivity.copy(in, out);
        }
        return gz;
    }

    static String maps() throws IOException {
        return new String(Files.readAllBytes(Paths.get("/proc/self/maps")), "UTF-8");
    }

    @Test
    public void gameActivityLoadsDownloadedElseBundledCode() throws Exception {
        Robolectric.buildActivity(IxriBexActivity.class).create();
        assertTrue(maps().contains(bundled.getPath()));
        File gz = gz();
        NativeUpdate.install(app, gz, NativeUpdate.parse("lib 1 150 - 0 " + LauncherActivity.sha256(bundled) + " x"));
        assertFalse(gz.exists());
        String path = NativeUpdate.loadable(app);
        assertEquals(NativeUpdate.libFile(app).getPath(), path);
        Robolectric.buildActivity(IxriBexActivity.class).create();
        assertTrue(maps().contains(path));
    }

    @Test
    public void nativeCodeIsCheckedBeforeUse() throws Exception {
        String so = LauncherActivity.sha256(bundled);
        NativeUpdate.install(app, gz(), NativeUpdate.parse("lib 1 150 - 0 " + so + " x"));
        File gz = gz();
        try {
            NativeUpdate.install(app, gz, NativeUpdate.parse("lib 1 160 - 0 " + sha("başka") + " x"));
            fail();
        } catch (IOException expected) {
            assertTrue(gz.exists());
        }
        assertEquals(150, NativeUpdate.currentBuild(app));
        assertNotNull(NativeUpdate.loadable(app));
        // imza yalnız yapımcının anahtarıyla tutar
        NativeUpdate.Lib newer = NativeUpdate.parse("lib 1 170 - 0 " + so + " MEUCIQCo");
        assertFalse(NativeUpdate.verify(newer));
        assertFalse(NativeUpdate.wanted(app, newer));
        // bozulan kod atılır
        NativeUpdate.libFile(app).setWritable(true);
        write(NativeUpdate.libFile(app), "bozuk");
        assertNull(NativeUpdate.loadable(app));
        assertFalse(NativeUpdate.libFile(app).exists());
        // APK ile gelenden yeni olmayan kod atılır
        NativeUpdate.install(app, gz(), NativeUpdate.parse("lib 1 100 - 0 " + so + " x"));
        assertNull(NativeUpdate.loadable(app));
        assertFalse(NativeUpdate.libFile(app).exists());
    }
}
