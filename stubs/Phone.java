/*
 * Telefon yerine geçer (stubs/start onu çalıştırır): LauncherActivity'yi Robolectric'te (NATIVE grafik)
 * telefondaki gibi açar ve telefonla kullanıcının payına düşeni yapar: açılan izin ekranlarında izni
 * verip başlatıcıya döner, kurulum ekranına verilen APK'yı okur, iş bitince istenen butona basar,
 * ekrandaki yazıları değiştikçe basar, sonda ekranın PNG'sini kaydeder. Başlatıcının hiçbir işini
 * üstlenmez, hiçbir denetimini atlamaz.
 */
package com.ixribex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1338dp-h753dp-land-mdpi")
public class Phone {

    @Test
    public void run() throws Exception {
        File folder = new File(System.getProperty("phone.folder")).getAbsoluteFile();
        File storage = new File(folder, "phone");
        // yeni telefonda tüm dosyalara erişim izni henüz verilmemiştir
        boolean fresh = !storage.exists();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.addExternalDir("sd");
        if (fresh) access(AppOpsManager.MODE_ERRORED);
        File root = new File(Environment.getExternalStorageDirectory(), "IxriBex");
        root.mkdirs();
        LauncherActivity.Ini.set(new File(root, "Settings.ini"), "Server", "IP0", "127.0.0.1");

        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity a = c.get();
        String button = System.getProperty("phone.tap", ""), shown = "";
        while (true) {
            boolean done = !a.worker.isAlive() && a.loginUp >= 0;
            shadowOf(Looper.getMainLooper()).idle();
            List<String> text = new ArrayList<>();
            for (Object o : screen(a)) if (o instanceof String) text.add((String) o);
            String now = String.join(" | ", text);
            if (!now.equals(shown)) System.out.println("Ekran: " + (shown = now));
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i != null) answer(c, i);
            else if (done && !button.isEmpty()) {
                System.out.println("Dokunuldu: " + button);
                LauncherActivity.LauncherView v = a.view;
                if (button.equals("start")) tap(a, v.startN, v.startX, v.startY);
                else if (button.equals("repair")) tap(a, v.repairN, v.repairX, v.repairY);
                else if (button.equals("home")) tap(a, v.homeN, v.homeX, v.homeY);
                else if (button.equals("close")) tap(a, v.closeN, v.closeX, v.closeY);
                button = "";
            } else if (done) break;
            Thread.sleep(100);
        }
        if (a.isFinishing()) System.out.println("Başlatıcı kapandı.");
        Bitmap shot = Bitmap.createBitmap(a.view.getWidth(), a.view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        // ekran saniyede ~30 kare çizer; ilerleme çubuğu hedefine birkaç karede ulaşır
        for (int frame = 0; frame < 30; frame++) a.view.draw(canvas);
        File png = new File(folder, "launcher.png");
        try (OutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Ekran görüntüsü: " + png);
    }

    /** Başlatıcının açtığı ekrana telefonun ve kullanıcının yanıtı. */
    static void answer(ActivityController<LauncherActivity> c, Intent i) throws Exception {
        System.out.println("Açılan: " + i);
        if (Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(i.getAction())) {
            System.out.println("Telefon: tüm dosyalara erişim izni verildi.");
            access(AppOpsManager.MODE_ALLOWED);
            c.pause().resume();
        } else if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(i.getAction())) {
            System.out.println("Telefon: bu kaynaktan kuruluma izin verildi.");
            shadowOf(c.get().getPackageManager()).setCanRequestPackageInstalls(true);
            c.pause().resume();
        } else if ("content".equals(i.getScheme())) {
            byte[] apk;
            try (InputStream in = c.get().getContentResolver().openInputStream(i.getData())) {
                apk = in.readAllBytes();
            }
            System.out.printf("Kurulum ekranı: %d bayt, SHA-256 %064x%n", apk.length,
                    new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)));
        } else if (i.getComponent() != null) {
            Robolectric.buildActivity(IxriBexActivity.class, i).setup();
            System.out.println("Telefon: oyun ekranı açıldı, oyun kodu yüklendi.");
        }
    }

    static void access(int mode) {
        AppOpsManager ops = org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                "com.ixribex.mobile", mode);
    }

    /** Butonun ortasına dokunur. */
    static void tap(LauncherActivity a, Bitmap b, int x, int y) {
        LauncherActivity.LauncherView v = a.view;
        float px = v.X(x + b.getWidth() / 2f), py = v.Y(y + b.getHeight() / 2f);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, px, py, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, px, py, 0));
    }

    /** Ekranda yazılanlar ve çizilen görseller, çizim sırasıyla. */
    static List<Object> screen(LauncherActivity a) {
        List<Object> drawn = new ArrayList<>();
        a.view.draw(new Canvas(Bitmap.createBitmap(a.view.getWidth(), a.view.getHeight(),
                Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, android.graphics.Rect src, RectF dst, Paint paint) {
                drawn.add(bitmap);
            }
        });
        return drawn;
    }
}
