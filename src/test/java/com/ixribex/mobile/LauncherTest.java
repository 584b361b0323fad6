package com.ixribex.mobile;

import static com.ixribex.mobile.Fixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

/** Başlatıcı ekranı, emülatör, dosya erişimi, ilk açılış, duyurular ve butonlar. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void setUp() throws Exception {
        server();
    }

    @Test
    public void screenDrawsPanelsButtonsAndProgress() throws Exception {
        settings();
        list("", "IXRIBEX-FILES", "", "a.txt=merhaba");
        write(new File(SERVER, "launcher_news.txt"), "Etkinlik|Çifte EXP hafta sonu|x\n");
        LauncherActivity a = launch().get();
        probed(a);
        int flags = a.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        List<Object> s = Phone.screen(a);
        LauncherActivity.LauncherView v = a.view;
        for (Object o : new Object[]{"[Etkinlik]", "Çifte EXP hafta sonu", "Sunucu Durumu", "●  ÇEVRİMİÇİ",
                "Oyundaki Oyuncu", "Sunucu", "İstemci Sürümü", "7  (güncel)", "Güncelleme tamamlandı.",
                "%100", v.bg, v.repairO, v.homeN, v.closeN, v.barEmpty, v.barFull, v.startO}) {
            assertTrue(String.valueOf(o), s.contains(o));
        }
    }

    @Test
    public void emulatorIsRefusedAndReported() throws Exception {
        settings();
        ShadowBuild.setHardware("ranchu");
        LauncherActivity a = launch().get();
        assertEquals("Emülatörden oyuna giriş yapılamaz.", a.state);
        assertEquals(LauncherActivity.COL_RED, a.stateColour);
        assertFalse(a.ready);
        assertEquals("robolectric robolectric\thardware\n", read(new File(SERVER, "device_reports.txt")));
    }

    @Test
    public void emulatorReasonsKeepOrderAndComeOnce() {
        assertEquals("", EmulatorCheck.reasons());
        ShadowBuild.setSupportedAbis(new String[]{"x86_64", "x86"});
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/emu");
        ShadowBuild.setBoard("goldfish_x86");
        assertEquals("hardware,x86,build", EmulatorCheck.reasons());
    }

    @Test
    public void storageAccessIsAskedThenUpdateRuns() throws Exception {
        settings();
        list("", "IXRIBEX-FILES", "", "a.txt=merhaba");
        Phone.access(AppOpsManager.MODE_ERRORED);
        ActivityController<LauncherActivity> c = launch();
        LauncherActivity a = c.get();
        assertTrue(a.state.startsWith("Dosya erişim izni gerekli"));
        Intent asked = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.getAction());
        assertEquals(Uri.parse("package:com.ixribex.mobile"), asked.getData());
        assertFalse(new File(root(), "a.txt").exists());

        Phone.access(AppOpsManager.MODE_ALLOWED);
        c.pause().resume();
        settle(a);
        assertEquals("Güncelleme tamamlandı.", a.state);
        assertEquals("merhaba", read(new File(root(), "a.txt")));
    }

    @Test
    public void firstStartCopiesDefaultSettings() throws Exception {
        assertFalse(root().exists());
        launch();
        byte[] asset;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("Settings.ini.default")) {
            asset = in.readAllBytes();
        }
        assertArrayEquals(asset, java.nio.file.Files.readAllBytes(new File(root(), "Settings.ini").toPath()));
    }

    @Test
    public void newsNoticeOnlineAndPorts() throws Exception {
        settings();
        write(new File(SERVER, "launcher_news.txt"), "# yorum\nEtkinlik|Çifte EXP|x\nSade duyuru\n\n");
        write(new File(SERVER, "launcher_config.txt"),
                "notice=Hoş geldiniz\nnotice_maint=Bakım 10:00'a kadar\nmaintenance=1\nonline=42\n");
        LauncherActivity a = launch().get();
        probed(a);
        assertEquals(2, a.news.size());
        assertArrayEquals(new String[]{"Etkinlik", "Çifte EXP", "x"}, a.news.get(0));
        assertArrayEquals(new String[]{"", "Sade duyuru", ""}, a.news.get(1));
        assertEquals("Bakım 10:00'a kadar", a.notice);
        assertEquals(42, a.online);
        assertEquals(1, a.gameUp);
        List<Object> s = Phone.screen(a);
        assertTrue(s.contains("●  BAKIMDA"));
        assertTrue(s.contains("42"));

        // bakım yoksa düz duyuru; oyun portu kapalıysa sunucu kapalı görünür
        write(new File(SERVER, "launcher_config.txt"), "notice=Hoş geldiniz\nnotice_maint=Bakım\nmaintenance=0\n");
        LauncherActivity.Ini.set(new File(root(), "Settings.ini"), "Server", "GamePort", "9");
        a = launch().get();
        probed(a);
        assertEquals("Hoş geldiniz", a.notice);
        assertEquals(1, a.loginUp);
        assertEquals(0, a.gameUp);
        assertTrue(Phone.screen(a).contains("●  KAPALI / BAKIMDA"));
    }

    @Test
    public void homeButtonOpensServerPageElseDefault() throws Exception {
        settings();
        LauncherActivity a = launch().get();
        probed(a);
        Phone.tap(a, a.view.homeN, a.view.homeX, a.view.homeY);
        assertEquals(Uri.parse(LauncherActivity.HOMEPAGE), shadowOf(a).getNextStartedActivity().getData());

        write(new File(SERVER, "launcher_config.txt"), "homepage_url=http://127.0.0.1/site\n");
        a = launch().get();
        probed(a);
        Phone.tap(a, a.view.homeN, a.view.homeX, a.view.homeY);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/site"), i.getData());
    }

    @Test
    public void closeButtonClosesLauncher() throws Exception {
        settings();
        LauncherActivity a = launch().get();
        Phone.tap(a, a.view.closeN, a.view.closeX, a.view.closeY);
        assertTrue(a.isFinishing());
    }

    @Test
    public void startButtonWorksOnlyOnceReady() throws Exception {
        settings();
        LauncherActivity a = launch().get();   // sunucuda liste yok, Data.pkg yok: hazır değil
        assertFalse(a.ready);
        Phone.tap(a, a.view.startN, a.view.startX, a.view.startY);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());

        list("", "IXRIBEX-FILES", "");
        a = launch().get();
        assertTrue(a.ready);
        Phone.tap(a, a.view.startN, a.view.startX, a.view.startY);
        assertEquals("launch\n", read(new File(root(), "Logs/session.txt")));
        assertEquals(IxriBexActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
