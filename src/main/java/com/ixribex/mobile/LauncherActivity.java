/*
 * Runs a full-screen Android launcher that keeps a game folder on shared storage in step with an
 * HTTP patch server and draws its own animated interface. A probe thread polls news, server
 * settings and two TCP ports once a minute. An update worker fetches a desktop file list and a
 * mobile file list, merges them, and downloads only entries whose size or SHA-256 differ from the
 * local file. Both threads write volatile fields that the custom view reads on the UI thread after
 * postInvalidate. Before checking assets, the worker may instead fetch a newer APK for the system
 * installer, or fetch and install a native library archive. A per-path cache of size, modification
 * time and hash spares rehashing unchanged files, except in repair mode, and the start button
 * works only after the worker sets ready.
 */
package com.ixribex.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Patch istemcisi: arayüzü çizer, sunucudaki dosya listelerini indirip
 * yerel dosyalarla karşılaştırır ve yalnız farklı olanları indirir.
 */
public class LauncherActivity extends Activity {
    /**
     * Fallback server address, used when Settings.ini has no Server/IP0 value; it feeds the
     * default patch URL, the news and config URLs and the port probes.
     */
    static final String DEFAULT_IP = "203.0.113.10";
    static final int PATCH_PORT = 8080;
    /**
     * Cap on news rows kept from the news reply; the view then draws at most the smaller of this
     * and its own newsRows setting.
     */
    static final int NEWS_ROWS = 6;
    /**
     * Opened by the homepage button whenever the server gave no homepage_url beginning with
     * "http".
     */
    static final String HOMEPAGE = "https://demoserver.example/";

    // arayüz renkleri
    static final int COL_TEXT = Color.rgb(215, 210, 200);
    static final int COL_TAG = Color.rgb(240, 170, 40);
    static final int COL_GREY = Color.rgb(140, 134, 124);
    static final int COL_GREEN = Color.rgb(95, 215, 110);
    static final int COL_RED = Color.rgb(230, 85, 70);
    static final int COL_AMBER = Color.rgb(240, 190, 80);
    static final int COL_LABEL = Color.rgb(205, 170, 95);

    /**
     * Every asset path, Settings.ini and the hash cache resolve against this folder on shared
     * external storage, which is why the worker asks for all-files access on API 30 and later.
     */
    final File root = new File(Environment.getExternalStorageDirectory(), "IxriBex");
    LauncherView view;
    /**
     * Kept so onResume can tell a finished worker (not alive) from a running one and start a fresh
     * check.
     */
    Thread worker;

    // ui state — volatile, the worker thread writes, the ui thread reads
    volatile String state = "Başlatılıyor...";
    volatile int stateColour = Color.WHITE;
    /**
     * 0..100; during the hash pass it counts files checked, during downloads it counts bytes, and
     * the view truncates it for the "%n" label.
     */
    volatile float percent = 0;
    volatile String info = "";
    /**
     * ready enables the start button; working blocks a second worker and dims the repair button;
     * repairing switches the hint text beside that button.
     */
    volatile boolean ready = false, working = false, repairing = false;
    /**
     * localVersion comes from Settings.ini Version/Files and serverVersion from line two of the
     * desktop list; the status panel compares them.
     */
    volatile int localVersion = 0, serverVersion = 0;
    /**
     * -1 means not probed yet, 0 closed, 1 open; gameUp stays -1 whenever the login port is
     * closed.
     */
    volatile int loginUp = -1, gameUp = -1;
    /**
     * notice fills the line under the progress bar whenever info is empty; homeUrl stays empty
     * until a config reply sets it.
     */
    volatile String notice = "", homeUrl = "";
    volatile boolean maintenance = false;
    /**
     * -1 means unknown and is drawn as "-".
     */
    volatile int online = -1;
    volatile List<String[]> news = null;     // {etiket, başlık, ek} — null = yükleniyor
    volatile File pendingApk = null;         // self-update waiting on install permission
    /**
     * Reset to null before each mobile list fetch, and set by parseList when that list holds a
     * "lib " line, so a value from an earlier run is not reused.
     */
    volatile NativeUpdate.Lib serverLib = null;  // libmain line from mobil/files.txt

    /**
     * Keeps the screen on, installs the drawing view and starts the probe loop; the update worker
     * itself is started from onResume, which runs after onCreate.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        view = new LauncherView(this);
        setContentView(view);
        hideBars();
        // The probe loop runs on its own thread for the life of the activity, independent of any
        // update worker.
        new Thread(this::probe, "launcher-probe").start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideBars();
        // returning from the install-permission screen with a pending self-update
        if (pendingApk != null && canInstall()) {
            // pendingApk is cleared before install runs, and the early return keeps a worker from
            // starting while the installer screen opens.
            File apk = pendingApk;
            pendingApk = null;
            install(apk);
            return;
        }
        // Starts a normal check only when the game is not ready and no worker is alive, so coming
        // back from the storage or install permission screen retries on its own.
        if (!ready && (worker == null || !worker.isAlive())) startWork(false);
    }

    // immersive mode: hide the system bars
    private void hideBars() {
        // WindowInsetsController exists from API 30; older releases fall back to the system UI
        // visibility flags below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            android.view.WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(android.view.WindowInsets.Type.systemBars());
                // With this behaviour the bars reappear briefly on an edge swipe and then hide
                // again.
                c.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // IMMERSIVE_STICKY makes bars shown by a swipe hide again on older releases; onResume
            // calls this again because the flags can be lost while the activity is away.
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Below API 30 this returns true without checking any runtime permission; from API 30 it
     * requires the all-files access grant.
     */
    private boolean haveStorage() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager();
    }

    private void askStorage() {
        // The per-package settings screen is tried first; if starting it throws, the general
        // all-files access list is opened instead.
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
    }

    /**
     * Built fresh on each call; Ini also reads the file anew each time, so edits take effect on
     * the next lookup.
     */
    File settingsFile() { return new File(root, "Settings.ini"); }

    String serverIp() {
        String ip = Ini.get(settingsFile(), "Server", "IP0", "");
        // An empty or missing IP0 falls back to DEFAULT_IP; since probe calls this each round, a
        // changed IP is picked up within a minute.
        return ip.isEmpty() ? DEFAULT_IP : ip;
    }

    String patchBase() {
        String u = Ini.get(settingsFile(), "Mobile", "UpdateUrl", "");
        return u.isEmpty() ? "http://" + serverIp() + ":" + PATCH_PORT : u;
    }

    private void prepareRoot() throws IOException {
        // mkdirs returning false while the folder is still absent raises an IOException, which
        // work() shows as an error line.
        if (!root.isDirectory() && !root.mkdirs())
            throw new IOException("klasör oluşturulamadı: " + root);
        File s = settingsFile();
        // Settings.ini is seeded from the bundled default only when missing, so an existing file
        // with user edits is left alone.
        if (!s.exists()) {
            try (InputStream in = getAssets().open("Settings.ini.default");
                 OutputStream out = new FileOutputStream(s)) {
                copy(in, out);
            }
        }
    }

    /** Start the update worker. `repair` ignores the saved hash cache and
     *  checks every file again — the recovery path for bozuk (corrupt) files. */
    void startWork(boolean repair) {
        // A call while a worker is running has no effect.
        if (working) return;
        repairing = repair;
        // Clearing ready dims the start button for the whole run, including repair runs started
        // from an up-to-date state.
        ready = false;
        worker = new Thread(() -> work(repair), "launcher-update");
        worker.start();
    }

    /**
     * Can be called from any thread: the two volatile fields are written first and postInvalidate
     * then schedules a redraw on the UI thread.
     */
    private void set(String s, int colour) {
        state = s;
        stateColour = colour;
        view.postInvalidate();
    }

    /**
     * Steps run in a fixed order: emulator check, storage access, folder setup, log upload, list
     * fetch and merge, possible APK update, possible native library update, hash pass, downloads,
     * then the version write; every early return leaves ready false except the unreachable-server
     * case.
     */
    private void work(boolean repair) {
        // Set inside the thread; the finally block clears it on every exit, including the early
        // returns.
        working = true;
        try {
            // emülatörde oyun açılmaz; sebepler sunucuya bildirilir
            String emu = EmulatorCheck.reasons();
            // A non-empty reason string stops the run before any download, leaving ready false so
            // the start button stays disabled.
            if (!emu.isEmpty()) {
                set("Emülatörden oyuna giriş yapılamaz.", COL_RED);
                EmulatorCheck.report(serverIp(), emu);
                return;
            }
            if (!haveStorage()) {
                set("Dosya erişim izni gerekli: açılan ekranda DemoServer'a izin verin.", COL_AMBER);
                // askStorage starts an activity, so it is posted to the UI thread; after the user
                // returns, onResume starts a new worker because ready is still false.
                runOnUiThread(this::askStorage);
                return;
            }
            // Must precede the Ini and state calls below, since Settings.ini and the cache live
            // under the root folder.
            prepareRoot();
            // önceki oturumun günlüğünü gerekirse sunucuya yükle
            LogUpload.maybeUpload(root, serverIp(), patchBase(),
                installedVersionCode(), NativeUpdate.currentBuild(this));
            // Read before the network calls so the status panel can show the local version while
            // the check runs.
            localVersion = Ini.getInt(settingsFile(), "Version", "Files", 0);
            set("Güncelleme kontrol ediliyor...", Color.WHITE);

            String base = patchBase();
            Map<String, Entry> byPath = new LinkedHashMap<>();
            // One-element arrays act as out-parameters that parseList fills from the mobile list's
            // "apk" line.
            final int[] apkVersion = {0};
            final String[] apkSha = {null};
            final long[] apkSize = {0};
            List<Entry> pc = new ArrayList<>();
            int serverFiles;
            try {
                // Failure of the desktop list ends the update; its version number becomes
                // serverVersion and, later, Version/Files.
                serverFiles = parseList(httpText(base + "/files.txt"),
                    "IXRIBEX-FILES", pc, null, null, null, false);
            } catch (IOException e) {
                // sunucuya ulaşılamadı: Data.pkg varsa oyun yine başlatılabilir
                set("Sunucuya ulaşılamadı - güncelleme denetlenemedi. Oyunu yine de başlatabilirsiniz.", COL_AMBER);
                // With the server down, readiness rests only on Data.pkg existing, without any
                // hash check.
                ready = new File(root, "asset/Data.pkg").exists();
                return;
            }
            // mobil liste pc listesinin üstüne biner
            List<Entry> mobile = new ArrayList<>();
            // Cleared before the mobile list is parsed, because parseList sets this field as a
            // side effect.
            serverLib = null;
            try {
                // The mobile list reuses parseList with the mobile flag, which also picks up its
                // "lib" and "apk" lines.
                parseList(httpText(base + "/mobil/files.txt"),
                    "IXRIBEX-MOBIL", mobile, apkVersion, apkSha, apkSize, true);
            } catch (IOException e) {
                // mobil liste yoksa ya da bozuksa yalnız pc listesi kullanılır
                mobile.clear();
            }
            // Keys are lower-cased so a mobile entry overrides a desktop entry that differs only
            // in letter case; a path listed twice in the mobile list keeps its first position but
            // takes the later entry.
            for (Entry e : mobile) byPath.put(e.path.toLowerCase(Locale.ROOT), e);
            // phone gets everything the pc gets, minus the desktop-only
            // stuff, except where the mobile list has its own copy — that one wins
            List<Entry> merged = new ArrayList<>();
            // Example: "bin/tool.exe" is dropped by forPhone; "asset/Data.pkg" is kept unless the
            // mobile list also has "Asset/data.pkg", in which case only the mobile entry survives.
            for (Entry e : pc) {
                if (forPhone(e.path) && !byPath.containsKey(e.path.toLowerCase(Locale.ROOT)))
                    merged.add(e);
            }
            // Mobile entries follow all kept desktop entries, in the order they first appeared in
            // the mobile list.
            merged.addAll(byPath.values());
            // The mobile list's own version line is parsed but discarded; only the desktop list
            // version is shown and stored.
            serverVersion = serverFiles;

            // Taken only when the listed versionCode exceeds the installed one and an "apk" line
            // with a numeric size set the hash; otherwise no app update is attempted.
            if (apkVersion[0] > installedVersionCode() && apkSha[0] != null) {
                // The APK goes to the app-specific external files directory rather than the game
                // folder.
                File apk = new File(getExternalFilesDir(null), "IxriBex.apk");
                Entry a = new Entry(apkSha[0], apkSize[0], "IxriBex.apk",
                    base + "/mobil/IxriBex.apk");
                final long[] atot = {0}; // own progress space, not the asset total
                long t0 = System.currentTimeMillis();
                // download verifies the SHA-256 before moving the file into place, so a corrupt
                // APK never reaches the installer.
                download(a, apk, "Yeni uygulama sürümü indiriliyor", atot, apkSize[0], t0);
                set("Yeni sürüm hazır - kurulum ekranında \"Güncelle\"ye basın.", COL_AMBER);
                // install starts activities, so it is posted to the UI thread; returning here
                // leaves ready false, so the game cannot be started before the update.
                runOnUiThread(() -> install(apk));
                return;
            }
            // onarımda indirilmiş oyun kodunu at; NativeUpdate isterse sunucudakini indirip kur
            if (repair) NativeUpdate.discard(this);
            // The archive URL embeds the build from the "lib" line, for example build 42 gives
            // base + "/mobil/lib/libmain_42.so.gz".
            if (NativeUpdate.wanted(this, serverLib)) {
                File arch = new File(NativeUpdate.dir(this), "libmain.so.gz");
                Entry lib = new Entry(serverLib.gzSha, serverLib.gzSize,
                    "libmain.so.gz",
                    base + "/mobil/lib/libmain_" + serverLib.build + ".so.gz");
                // A fresh counter gives this download its own progress range, separate from the
                // asset byte total.
                download(lib, arch, "Oyun kodu güncelleniyor",
                    new long[]{0}, serverLib.gzSize, System.currentTimeMillis());
                NativeUpdate.install(this, arch, serverLib);
            }

            // Repair starts from an empty cache, so every present file of the right size is hashed
            // again.
            Map<String, String[]> st = repair ? new HashMap<>() : loadState();
            List<Entry> need = new ArrayList<>();
            long total = 0;
            for (int i = 0; i < merged.size(); i++) {
                Entry e = merged.get(i);
                File f = new File(root, e.path);
                percent = 100f * i / Math.max(1, merged.size());
                boolean same;
                // A missing file or a size mismatch marks the entry as needed without spending
                // time on hashing.
                if (!f.isFile() || f.length() != e.size) same = false;
                else {
                    String[] c = st.get(e.path);
                    String sha;
                    // The cached hash is reused only when both the length and the modification
                    // time still equal the cached values; any other change forces a rehash.
                    if (c != null && Long.parseLong(c[0]) == f.length()
                        && Long.parseLong(c[1]) == f.lastModified()) {
                        sha = c[2];
                    } else {
                        set("Dosyalar doğrulanıyor: " + e.path, Color.WHITE);
                        sha = sha256(f);
                        st.put(e.path, new String[]{String.valueOf(f.length()),
                            String.valueOf(f.lastModified()), sha});
                    }
                    // Compared case-insensitively because sha256 yields lowercase hex and the list
                    // may use uppercase.
                    same = sha.equalsIgnoreCase(e.sha);
                }
                if (!same) {
                    need.add(e);
                    // total sums only the bytes still to fetch, for the percentage and time
                    // estimate during downloads.
                    total += e.size;
                }
            }
            // Saved before downloading, so hashes computed in this pass survive a later failed
            // download.
            saveState(st);

            // One shared byte counter and one start time give an overall speed across all files,
            // not per file.
            long[] done = {0};
            long t0 = System.currentTimeMillis();
            for (int i = 0; i < need.size(); i++) {
                Entry e = need.get(i);
                File f = new File(root, e.path);
                download(e, f, "İndiriliyor (" + (i + 1) + "/" + need.size() + "): " + e.path,
                    done, total, t0);
                // The list hash is stored instead of rehashing, since download already verified
                // it; length and mtime come from the renamed file.
                st.put(e.path, new String[]{String.valueOf(f.length()),
                    String.valueOf(f.lastModified()), e.sha});
                // Flushes the cache after every twentieth file (i = 19, 39, ...), so an
                // interrupted run loses at most nineteen entries.
                if (i % 20 == 19) saveState(st);
            }
            saveState(st);

            // Reached only after every download succeeded, since any failure throws first; a
            // version that parsed as 0 is never written.
            if (serverFiles > 0 && serverFiles != localVersion) {
                Ini.set(settingsFile(), "Version", "Files", String.valueOf(serverFiles));
                localVersion = serverFiles;
            }
            percent = 100;
            info = "";
            set(need.isEmpty() ? "Oyun güncel." : "Güncelleme tamamlandı.", COL_GREEN);
            // ready is set last, after the status text, so the start button only enables once
            // everything above has finished.
            ready = true;
        } catch (Exception e) {
            set("Hata: " + e.getMessage(), COL_RED);
            // As in the unreachable case, the game may still start if Data.pkg exists.
            ready = new File(root, "asset/Data.pkg").exists();
        } finally {
            working = false;
            repairing = false;
            // Final redraw so the view reflects the cleared working and repairing flags.
            view.postInvalidate();
        }
    }

    /** Which pc-mirror paths the phone needs: desktop-only folders and
     *  Windows file types are skipped. */
    static boolean forPhone(String path) {
        // Matching is case-insensitive. Examples: "Bin/game.exe" is rejected by its folder;
        // "launcher.ini" and "launcher/x.png" are both rejected, since the prefix has no slash;
        // "Data/sound.wav" is kept.
        String p = path.toLowerCase(Locale.ROOT);
        if (p.startsWith("bin/") || p.startsWith("nexusacs/") || p.startsWith("x64/")
            || p.startsWith("launcher")) return false;
        for (String x : new String[]{".exe", ".dll", ".pdb", ".bat", ".cmd", ".ps1", ".lnk", ".ico"}) {
            if (p.endsWith(x)) return false;
        }
        return true;
    }

    /** files.txt şeması: satır1 imza, satır2 sürüm, ardından "sha boyut yol";
     *  mobil listede ayrıca "lib" ve "apk" satırları. */
    private int parseList(String text, String magic, List<Entry> out,
                          int[] apkVersionOut, String[] apkShaOut, long[] apkSizeOut,
                          boolean mobile)
        throws IOException {
        // Carriage returns are dropped first, so lists with CRLF or LF endings parse the same.
        String[] lines = text.replace("\r", "").split("\n");
        // Only the start of line one is checked, and a list shorter than two lines is rejected as
        // a whole.
        if (lines.length < 2 || !lines[0].startsWith(magic)) throw new IOException("liste bozuk: " + magic);
        // A non-numeric version line yields 0, which later keeps Version/Files from being written.
        int version = parseIntSafe(lines[1].trim());
        // Entries from the mobile list are fetched under /mobil/files/, entries from the desktop
        // list under /files/.
        String base = patchBase() + (mobile ? "/mobil/files/" : "/files/");
        for (int i = 2; i < lines.length; i++) {
            String ln = lines[i];
            if (ln.isEmpty()) continue;
            if (mobile && ln.startsWith("lib ")) {
                // A later "lib " line replaces an earlier one; NativeUpdate.parse decides what the
                // line holds.
                serverLib = NativeUpdate.parse(ln);
                continue;
            } else if (mobile && ln.startsWith("apk ")) {
                // Expected form is "apk <versionCode> <sha> <size>", for example "apk 12 <hash>
                // 5242880" gives version 12 and size 5242880; a non-numeric size drops the whole
                // line.
                String[] p = ln.split(" ");
                if (p.length >= 4 && p[3].matches("\\d+")) {
                    apkVersionOut[0] = parseIntSafe(p[1]);
                    apkShaOut[0] = p[2];
                    apkSizeOut[0] = Long.parseLong(p[3]);
                }
                continue;
            }
            // Only the first two spaces split the line, so paths may contain spaces: "abc 1024
            // asset/My File.pkg" gives sha "abc", size 1024, path "asset/My File.pkg".
            int sp1 = ln.indexOf(' '), sp2 = sp1 < 0 ? -1 : ln.indexOf(' ', sp1 + 1);
            // Lines without two spaces or with a non-digit size are skipped one by one rather than
            // failing the list.
            if (sp1 < 0 || sp2 < 0 || !ln.substring(sp1 + 1, sp2).matches("\\d+"))
                continue; // hasarlı satırı atla, listeyi düşürme
            String path = ln.substring(sp2 + 1);
            // insideRoot rejects entries such as "../x" that would resolve outside the game
            // folder.
            if (!insideRoot(path)) continue; // oyun klasörü dışına çıkan yolu atla
            out.add(new Entry(ln.substring(0, sp1), Long.parseLong(ln.substring(sp1 + 1, sp2)),
                path, base + encodePath(path)));
        }
        return version;
    }

    /** Yolun oyun klasörünün içinde kalıp kalmadığını denetler. */
    private boolean insideRoot(String path) throws IOException {
        // The trailing separator keeps a sibling folder sharing the prefix, such as ".../Game2"
        // next to ".../Game", from passing, and also rejects a path that resolves to the root
        // itself.
        String base = root.getCanonicalPath() + File.separator;
        // getCanonicalPath resolves "." and ".." segments and symbolic links before the prefix
        // test.
        return new File(root, path).getCanonicalPath().startsWith(base);
    }

    /** Yolu segment segment URL için kodlar; "/" ayraçları korunur. */
    static String encodePath(String path) throws IOException {
        // Each segment is encoded on its own so the slashes survive; for example "asset/My
        // File.pkg" becomes "asset/My%20File.pkg".
        StringBuilder sb = new StringBuilder();
        for (String seg : path.split("/")) {
            if (sb.length() > 0) sb.append('/');
            // boşluk "+" değil %20 olarak gitsin
            sb.append(URLEncoder.encode(seg, "UTF-8").replace("+", "%20"));
        }
        return sb.toString();
    }

    /**
     * Returns 0 instead of throwing on blank, non-numeric or out-of-range text, after trimming
     * spaces.
     */
    static int parseIntSafe(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** Metni UTF-8 olarak indirir, başındaki BOM'u ayıklar. */
    static String httpText(String url) throws IOException {
        // Reads the whole body into memory, so it suits small text lists and replies rather than
        // large files.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(8000);   // sunucu yoksa hızlı düşsün
        // The read timeout applies to each blocking read, not to the whole transfer.
        c.setReadTimeout(20000);
        try {
            // Any status other than 200 fails, with the status code and URL in the message.
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode() + " " + url);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                copy(in, bo);
                String s = new String(bo.toByteArray(), StandardCharsets.UTF_8);
                // The BOM is stripped so a list saved with one still passes the signature check on
                // line one.
                return s.startsWith("\uFEFF") ? s.substring(1) : s;
            }
        } finally {
            // Runs on success and on every exception, so the connection is released either way.
            c.disconnect();
        }
    }

    /**
     * Writes into dest plus ".ktmp", resuming a partial temp file with a Range request, checks its
     * SHA-256, then moves it over dest; done[0] is the caller's shared byte counter, advanced for
     * progress and rolled back when a hash check fails.
     */
    private void download(Entry e, File dest, String label,
                          long[] done, long total, long t0) throws IOException {
        File parent = dest.getParentFile();
        // Missing parent folders are created first; failure raises before any network traffic.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("klasör oluşturulamadı: " + parent);
        // The temp file sits next to its destination so the later rename stays within one folder.
        File tmp = new File(dest.getPath() + ".ktmp");
        // 2 tur: önce kaldığı yerden devam, bozuksa bir kez sıfırdan
        for (int attempt = 0; attempt < 2; attempt++) {
            // A temp file already at or past the expected size cannot be a valid partial and is
            // deleted; the second attempt always starts from scratch. Example: size 1000, temp 400
            // bytes gives "bytes=400-".
            if (attempt > 0 || tmp.length() >= e.size) tmp.delete();
            long resume = tmp.isFile() ? tmp.length() : 0;
            set(label, Color.WHITE);
            HttpURLConnection c = (HttpURLConnection) new URL(e.url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            if (resume > 0) c.setRequestProperty("Range", "bytes=" + resume + "-");
            int code = c.getResponseCode();
            // Statuses other than full (200) or partial (206) content fail the file at once,
            // without the second attempt.
            if (code != 200 && code != 206) {
                c.disconnect();
                throw new IOException("HTTP " + code + " " + e.path);
            }
            if (code == 200) resume = 0; // sunucu aralığı yok saydı, baştan
            // before holds the shared counter at this file's start; got begins at the resumed
            // length, so bytes already on disk count toward progress.
            long before = done[0];
            try (InputStream in = c.getInputStream();
                 RandomAccessFile out = new RandomAccessFile(tmp, "rw")) {
                // setLength cuts the temp file to the resume point, so a 200 reply that reset
                // resume to 0 discards the old partial data.
                out.setLength(resume);
                out.seek(resume);
                byte[] buf = new byte[65536];
                int n;
                long got = resume, last = 0;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    got += n;
                    long now = System.currentTimeMillis();
                    if (now - last > 200) { // arayüzü en çok 200 ms'de bir güncelle
                        last = now;
                        done[0] = before + got;
                        progress(done[0], total, t0, now);
                    }
                }
                // A last update after the loop, because the throttled updates may skip the final
                // chunk.
                done[0] = before + got;
            } finally {
                c.disconnect();
            }
            // Only a temp file whose hash matches the list entry replaces the destination.
            if (sha256(tmp).equalsIgnoreCase(e.sha)) {
                // The old file is deleted before the rename; either step failing raises an
                // IOException naming the path.
                if (dest.exists() && !dest.delete())
                    throw new IOException("eski dosya silinemedi: " + e.path);
                if (!tmp.renameTo(dest))
                    throw new IOException("dosya yerine konamadı: " + e.path);
                return;
            }
            done[0] = before; // ilerlemeyi bu dosyanın başına geri al
        }
        // Reached after two attempts whose hashes both mismatched.
        throw new IOException("dosya bozuk indi: " + e.path);
    }

    /**
     * Example: 50 MB done of 200 MB after 10 s gives 25 percent, a speed of 5 MB/s and 30 s
     * remaining.
     */
    private void progress(long done, long total, long t0, long now) {
        percent = total > 0 ? 100f * done / total : 0;
        // The 0.5 s floor keeps the first measurements from showing an absurd speed.
        double sec = Math.max(0.5, (now - t0) / 1000.0);
        double speed = done / sec;
        // With no bytes yet the speed is 0 and the estimate shows 0 instead of dividing by zero.
        long etaSec = speed > 0 ? (long) ((total - done) / speed) : 0;
        info = String.format(Locale.ROOT, "Hız: %s/sn     Kalan süre: %s     %s / %s",
            bytes((long) speed), duration(etaSec), bytes(done), bytes(total));
        view.postInvalidate();
    }

    /**
     * Uses 1024-based units; below 1 MiB it shows whole kilobytes rounded down, so 1536 gives "1
     * KB" and 3 MiB gives "3.0 MB".
     */
    static String bytes(long b) {
        if (b >= 1L << 30) return String.format(Locale.ROOT, "%.2f GB", b / 1073741824.0);
        if (b >= 1L << 20) return String.format(Locale.ROOT, "%.1f MB", b / 1048576.0);
        return String.format(Locale.ROOT, "%d KB", b >> 10);
    }

    /**
     * Examples: 3725 s gives "1 sa 2 dk", 125 s gives "2 dk 5 sn", 42 s gives "42 sn".
     */
    static String duration(long s) {
        if (s >= 3600) return String.format(Locale.ROOT, "%d sa %d dk", s / 3600, s % 3600 / 60);
        if (s >= 60) return String.format(Locale.ROOT, "%d dk %d sn", s / 60, s % 60);
        return s + " sn";
    }

    /** Duyuruları, sunucu ayarlarını ve port durumunu dakikada bir yoklar. */
    private void probe() {
        // Each round does network work and then sleeps 60 s, so after the activity finishes the
        // loop ends at its next check or at once on interrupt.
        while (!isFinishing()) {
            // Read each round so a changed IP0 in Settings.ini takes effect on the next poll.
            String ip = serverIp();
            try {
                String txt = httpText("http://" + ip + "/launcher_news.php");
                List<String[]> rows = new ArrayList<>();
                for (String ln : txt.replace("\r", "").split("\n")) {
                    // Blank and "#" lines are skipped, and once NEWS_ROWS rows are kept the rest
                    // are ignored.
                    if (ln.trim().isEmpty() || ln.startsWith("#") || rows.size() >= NEWS_ROWS) continue;
                    // "tag|title|extra" splits into at most three parts, so "|" inside the third
                    // field survives; a line without "|" becomes an untagged title.
                    String[] p = ln.split("\\|", 3);
                    rows.add(p.length == 1 ? new String[]{"", p[0], ""}
                        : new String[]{p[0], p[1], p.length > 2 ? p[2] : ""});
                }
                // The list is replaced in one volatile write, so the view sees the old list or the
                // new one, never a half-built one.
                news = rows;
            } catch (Exception e) {
                if (news == null) news = new ArrayList<>(); // listele, "duyuru yok" göster
            }
            // sunucu config: duyuru + bakım bayrağı + canlı oyuncu sayısı
            try {
                // Reply lines are key=value; lines without "=" and unknown keys are ignored, and
                // only homepage_url is trimmed.
                String txt = httpText("http://" + ip + "/launcher_config.php");
                String plain = "", mnt = "";
                boolean maint = false;
                for (String ln : txt.replace("\r", "").split("\n")) {
                    int eq = ln.indexOf('=');
                    if (eq < 0) continue;
                    String k = ln.substring(0, eq), v = ln.substring(eq + 1);
                    if (k.equals("notice")) plain = v;
                    else if (k.equals("notice_maint")) mnt = v;
                    else if (k.equals("maintenance")) maint = v.equals("1");
                    else if (k.equals("online")) online = parseIntOr(v, -1);
                    else if (k.equals("homepage_url")) homeUrl = v.trim();
                }
                maintenance = maint;
                // The maintenance notice is used only when maintenance is on and that notice is
                // non-empty; otherwise the plain notice shows.
                notice = maint && !mnt.isEmpty() ? mnt : plain;
            } catch (Exception e) { /* yanıt yoksa yoksay */ }
            // Login uses fixed port 15100; the game port from Settings.ini Server/GamePort
            // (default 15572) is tried only when login answered.
            loginUp = portOpen(ip, 15100) ? 1 : 0;
            gameUp = loginUp == 1
                ? (portOpen(ip, Ini.getInt(settingsFile(), "Server", "GamePort", 15572)) ? 1 : 0)
                : -1;
            // One redraw after all probes, so news, status and player count appear together.
            view.postInvalidate();
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                // An interrupt ends the loop at once instead of waiting out the sleep.
                return;
            }
        }
    }

    /** Must not run on the UI thread (NetworkOnMainThreadException). */
    static boolean portOpen(String ip, int port) {
        // Connects with a 4 s timeout; any failure, including an unknown host, returns false, and
        // try-with-resources closes the socket either way.
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(ip, port), 4000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads in 1 MiB chunks and returns 64 lowercase hex characters; the algorithm-missing case is
     * rethrown as IOException so callers handle one exception type.
     */
    static String sha256(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[1 << 20];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            // Masking with 0xFF stops sign extension, so each byte prints as exactly two hex
            // digits.
            for (byte b : md.digest()) sb.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Copies until end of stream and closes neither stream; callers manage both.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    /** Doğrulanmış dosyaların önbelleği ("yol|boyut|mtime|sha"). */
    File stateFile() { return new File(root, "Profiles/mobil_files.state"); }

    /**
     * Each line is "path|size|mtime|sha"; lines without exactly four fields are skipped, so a path
     * containing "|" is never cached, and a read error returns whatever was parsed so far.
     */
    Map<String, String[]> loadState() {
        Map<String, String[]> m = new HashMap<>();
        File f = stateFile();
        if (!f.isFile()) return m;
        try (BufferedReader r = new BufferedReader(
            new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            String ln;
            while ((ln = r.readLine()) != null) {
                String[] p = ln.split("\\|");
                if (p.length == 4) m.put(p[0], new String[]{p[1], p[2], p[3]});
            }
        } catch (IOException ignored) {
        }
        return m;
    }

    /**
     * Rewrites the whole file from the map; write errors are swallowed, so a lost save only costs
     * rehashing next time.
     */
    void saveState(Map<String, String[]> m) {
        File f = stateFile();
        // Creates the Profiles folder on first save, since loadState returns an empty map when the
        // file is absent.
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String[]> e : m.entrySet())
            sb.append(e.getKey()).append('|').append(e.getValue()[0]).append('|')
              .append(e.getValue()[1]).append('|').append(e.getValue()[2]).append('\n');
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    /**
     * From API 28 the long version code is cast down to int; if the lookup fails, 0 is returned.
     */
    int installedVersionCode() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    boolean canInstall() {
        return getPackageManager().canRequestPackageInstalls();
    }

    /** APK kurulum ekranını açar; kurulum izni yoksa önce izin ekranını açar. */
    void install(File apk) {
        // Without install permission the APK is parked in pendingApk and the per-app
        // unknown-sources screen opens; onResume installs it once the grant is in place.
        if (!canInstall()) {
            pendingApk = apk;
            set("Güncellemeyi kurmak için açılan ekranda \"Bu kaynaktan izin ver\"i açın.", COL_AMBER);
            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getPackageName())));
            return;
        }
        // APK, ApkProvider üzerinden content:// adresiyle verilir
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The intent carries ApkProvider.uri() with the package-archive MIME type rather than a
        // file path.
        i.setDataAndType(ApkProvider.uri(), "application/vnd.android.package-archive");
        // NEW_TASK plus the read grant let the installer open the content URI from its own task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(i);
    }

    /**
     * Example: " 42 " gives 42, while "", "n/a" or "4.5" give dflt.
     */
    static int parseIntOr(String s, int dflt) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return dflt; }
    }

    /** Ana sayfa butonu: sunucunun verdiği adres, yoksa varsayılan. */
    void openHomepage() {
        // Any value beginning with "http", including https addresses, is used; everything else
        // falls back to HOMEPAGE.
        String u = homeUrl.startsWith("http") ? homeUrl : HOMEPAGE;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)));
        } catch (Exception e) {
            // tarayıcı yoksa sessizce geç
        }
    }

    void startGame() {
        // oyunun açıldığını kaydet
        LogUpload.markLaunch(root);
        startActivity(new Intent(this, IxriBexActivity.class));
        // finishAndRemoveTask removes the launcher from recents, so Back from the game does not
        // return here.
        finishAndRemoveTask();
    }

    /** Assets içindeki ini'yi "BÖLÜM.ANAHTAR" → değer haritasına okur. */
    static Map<String, String> readAssetIni(Context ctx, String name) {
        // Section and key are upper-cased into "SECTION.KEY": "[News_Panel]" then "x = 361" yields
        // "NEWS_PANEL.X" = "361"; keys before any section get a leading dot, and a missing asset
        // gives an empty map so every default applies.
        Map<String, String> m = new HashMap<>();
        try (BufferedReader r = new BufferedReader(
            new InputStreamReader(ctx.getAssets().open(name), StandardCharsets.ISO_8859_1))) {
            String sec = "", ln;
            while ((ln = r.readLine()) != null) {
                ln = ln.trim();
                if (ln.startsWith("[") && ln.endsWith("]")) {
                    sec = ln.substring(1, ln.length() - 1).toUpperCase(Locale.ROOT);
                    continue;
                }
                int eq = ln.indexOf('=');
                // eq > 0 skips lines without "=" and lines starting with it, which also drops most
                // comment lines.
                if (eq > 0) m.put(sec + "." + ln.substring(0, eq).trim().toUpperCase(Locale.ROOT),
                    ln.substring(eq + 1).trim());
            }
        } catch (IOException ignored) {
        }
        return m;
    }

    /**
     * Missing and non-numeric values both fall back to dflt, so a bad ui.ini entry only reverts
     * that one coordinate.
     */
    static int iniInt(Map<String, String> m, String key, int dflt) {
        String v = m.get(key);
        if (v == null) return dflt;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /**
     * Everything is laid out in a fixed baseW by baseH design space, scaled uniformly to fit the
     * view and centred; touches are mapped back through the same transform.
     */
    final class LauncherView extends View {
        // yerleşim koordinatları assets/launcher/ui.ini'den okunur;
        // buradaki sayılar varsayılanlardır
        final int baseW, baseH;
        final int newsX, newsY, newsRow, newsRows, newsTagW, newsW;
        final int statX, statY, statRow, statLabelW, statW;
        final int startX, startY, repairX, repairY, hintX, hintW;
        final int closeX, closeY, homeX, homeY, barX, barY, stateY;
        final Paint img = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF dst = new RectF();
        final android.graphics.Rect src = new android.graphics.Rect();
        float scale = 1, ox = 0, oy = 0;
        int pressed = -1; // 0 start, 1 repair, 2 close, 3 homepage

        /**
         * Each button has one bitmap per visual state; any may be null when its asset is missing,
         * and image() skips null bitmaps.
         */
        final Bitmap bg, startN, startO, startD, repairN, repairO, repairD,
            closeN, closeD, homeN, homeD, barEmpty, barFull;

        LauncherView(Context ctx) {
            super(ctx);
            // Every coordinate below comes from ui.ini when present, otherwise from the default
            // given in each call.
            Map<String, String> ini = readAssetIni(ctx, "launcher/ui.ini");
            baseW = iniInt(ini, "LAUNCHER.WIDTH", 1338);
            baseH = iniInt(ini, "LAUNCHER.HEIGHT", 753);
            newsX = iniInt(ini, "NEWS_PANEL.X", 361);
            newsY = iniInt(ini, "NEWS_PANEL.Y", 379);
            newsRow = iniInt(ini, "NEWS_PANEL.ROW_H", 29);
            newsRows = iniInt(ini, "NEWS_PANEL.ROWS", 4);
            newsTagW = iniInt(ini, "NEWS_PANEL.TAG_W", 88);
            newsW = iniInt(ini, "NEWS_PANEL.WIDTH", 375);
            statX = iniInt(ini, "STATUS_PANEL.X", 778);
            statY = iniInt(ini, "STATUS_PANEL.Y", 379);
            statRow = iniInt(ini, "STATUS_PANEL.ROW_H", 23);
            statLabelW = iniInt(ini, "STATUS_PANEL.LABEL_W", 130);
            statW = iniInt(ini, "STATUS_PANEL.WIDTH", 344);
            startX = iniInt(ini, "START_BUTTON.X", 836);
            startY = iniInt(ini, "START_BUTTON.Y", 540);
            repairX = iniInt(ini, "REPAIR_BUTTON.X", 774);
            repairY = iniInt(ini, "REPAIR_BUTTON.Y", 480);
            hintX = iniInt(ini, "REPAIR_BUTTON.HINT_X", 968);
            hintW = iniInt(ini, "REPAIR_BUTTON.HINT_W", 154);
            closeX = iniInt(ini, "CLOSE_BUTTON.X", 1098);
            closeY = iniInt(ini, "CLOSE_BUTTON.Y", 268);
            homeX = iniInt(ini, "HOMEPAGE_BUTTON.X", 892);
            homeY = iniInt(ini, "HOMEPAGE_BUTTON.Y", 271);
            barX = iniInt(ini, "PROGRESSBAR.X", 347);
            barY = iniInt(ini, "PROGRESSBAR.Y", 562);
            stateY = iniInt(ini, "INFO_TEXT.Y", 540);

            // The background is loaded before fxInit, because the effect setup reads its pixels.
            bg = load("background.png");
            startN = load("StartMouseOut.png");
            startO = load("StartMouseOver.png");
            startD = load("StartMouseClick.png");
            repairN = load("RepairMouseOut.png");
            repairO = load("RepairMouseOver.png");
            repairD = load("RepairMouseClick.png");
            closeN = load("CloseMouseOut.png");
            closeD = load("CloseMouseClick.png");
            homeN = load("HomeMouseOut.png");
            homeD = load("HomeMouseClick.png");
            barEmpty = load("ProgressEmpty.png");
            barFull = load("ProgressValue.png");
            fxInit(ini);
            setBackgroundColor(Color.BLACK);
        }

        /**
         * Returns null when the asset cannot be opened; decodeStream may also return null for
         * undecodable data.
         */
        Bitmap load(String name) {
            try (InputStream in = getAssets().open("launcher/" + name)) {
                return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int ow, int oh) {
            // Example: a 2400 by 1080 view gives scale min(1.794, 1.434) = 1.434, a drawn width
            // near 1919 and ox near 240, with oy 0.
            scale = Math.min((float) w / baseW, (float) h / baseH); // oranı koru
            ox = (w - baseW * scale) / 2;
            oy = (h - baseH * scale) / 2;
        }

        /**
         * Maps design coordinates to screen pixels; hit() applies the inverse.
         */
        float X(float x) { return ox + scale * x; }
        float Y(float y) { return oy + scale * y; }

        /**
         * A bitmap is drawn at its own pixel size in design units, so artwork scales together with
         * the layout.
         */
        void image(Canvas c, Bitmap b, float x, float y) {
            if (b != null) c.drawBitmap(b, null,
                new RectF(X(x), Y(y), X(x + b.getWidth()), Y(y + b.getHeight())), img);
        }

        /** Dikeyde ortalanmış tek satır; sığmazsa "…" ile kısaltılır. */
        void row(Canvas c, String s, float x, float y, float w, float h,
                 float size, int colour, boolean bold) {
            // Text size is in design units and scaled like the images, so layout holds at any
            // resolution.
            text.setTextSize(scale * size);
            text.setColor(colour);
            text.setTypeface(bold ? android.graphics.Typeface.DEFAULT_BOLD
                : android.graphics.Typeface.DEFAULT);
            text.setTextAlign(Paint.Align.LEFT);
            String t = s;
            float max = scale * w;
            if (text.measureText(t) > max) {
                while (t.length() > 1 && text.measureText(t + "…") > max) t = t.substring(0, t.length() - 1);
                t += "…";
            }
            Paint.FontMetrics fm = text.getFontMetrics();
            // ascent is negative, so subtracting half of ascent plus descent centres the glyph box
            // on the row's middle.
            float base = Y(y + h / 2) - (fm.ascent + fm.descent) / 2;
            // The shadow stays set on the shared paint, so the percent label drawn later also gets
            // it.
            text.setShadowLayer(2f, 1f, 1f, Color.BLACK); // okunabilirlik için gölge
            c.drawText(t, X(x), base, text);
        }

        @Override
        protected void onDraw(Canvas c) {
            long now = System.nanoTime();
            // lastNs of 0 marks the first frame, which advances effects by zero.
            float dt = lastNs == 0 ? 0 : (now - lastNs) / 1e9f;
            lastNs = now;
            // Capping at 0.1 s keeps particles from leaping after the view was paused or off
            // screen.
            if (dt > 0.1f) dt = 0.1f; // arka plana dönüş atlaması
            fxStep(dt);
            image(c, bg, 0, 0);
            fxDraw(c);
            // duyuru paneli
            List<String[]> n = news;
            // want is 0 while loading, 1 for the empty message, otherwise up to newsRows entries.
            int want = n == null ? 0 : (n.isEmpty() ? 1 : Math.min(n.size(), newsRows));
            if (n == null || n.isEmpty()) {
                row(c, n == null ? "Duyurular yükleniyor..." : "Şu an duyuru yok.",
                    newsX, newsY, newsW, newsRow, 13, COL_GREY, false);
            } else for (int i = 0; i < want; i++) {
                float y = newsY + newsRow * i;
                float x = newsX;
                // A non-empty tag takes a fixed column and pushes the title right by newsTagW.
                if (!n.get(i)[0].isEmpty()) {
                    row(c, "[" + n.get(i)[0] + "]", x, y, newsTagW, newsRow, 11, COL_TAG, true);
                    x += newsTagW;
                }
                // The title gets whatever width is left up to the panel's right edge.
                row(c, n.get(i)[1], x, y, newsX + newsW - x, newsRow, 13, COL_TEXT, false);
            }
            // sunucu paneli — tıklanmaz, yalnız bilgi
            float y = statY;
            float xv = statX + statLabelW, wv = statW - statLabelW;
            String st;
            int sc;
            // Priority order: maintenance, login not yet probed, login down, game port open, else
            // game port closed.
            if (maintenance) { st = "●  BAKIMDA"; sc = COL_AMBER; }
            else if (loginUp < 0) { st = "Bağlanılıyor..."; sc = COL_GREY; }
            else if (loginUp == 0) { st = "●  GİRİŞ SUNUCUSU KAPALI"; sc = COL_RED; }
            else if (gameUp == 1) { st = "●  ÇEVRİMİÇİ"; sc = COL_GREEN; }
            else { st = "●  KAPALI / BAKIMDA"; sc = COL_RED; }
            row(c, "Sunucu Durumu", statX, y, statLabelW, statRow, 13, COL_LABEL, true);
            row(c, st, xv, y, wv, statRow, 14, sc, true);
            y += statRow;
            row(c, "Oyundaki Oyuncu", statX, y, statLabelW, statRow, 13, COL_LABEL, true);
            // oyundaki oyuncu sayısı — launcher_config'dan gelir
            row(c, online < 0 ? "-" : String.valueOf(online), xv, y, wv, statRow, 14, COL_TAG, true);
            y += statRow;
            row(c, "Sunucu", statX, y, statLabelW, statRow, 13, COL_LABEL, true);
            row(c, "DemoServer", xv, y, wv, statRow, 13, COL_TEXT, false);
            y += statRow;
            row(c, "İstemci Sürümü", statX, y, statLabelW, statRow, 13, COL_LABEL, true);
            String ver = String.valueOf(localVersion);
            int vc = COL_TEXT;
            // Up to date when the server version is known and not above the local one; otherwise
            // "local → server" in amber.
            if (serverVersion > 0 && localVersion >= serverVersion) { ver += "  (güncel)"; vc = COL_GREEN; }
            else if (serverVersion > 0) { ver = localVersion + "  →  " + serverVersion; vc = COL_AMBER; }
            row(c, ver, xv, y, wv, statRow, 13, vc, false);
            // butonlar
            img.setAlpha(working ? 120 : 255);
            image(c, pressed == 1 ? repairD : working ? repairN : repairO, repairX, repairY);
            img.setAlpha(255);
            // Falls back to 37 design units when the repair bitmap is missing, so the hint still
            // centres.
            int repH = repairN != null ? repairN.getHeight() : 37;
            row(c, repairing ? "Onarım sürüyor..." : "Bozuk dosyaları yeniden indirir.",
                hintX, repairY, hintW, repH, 11, repairing ? COL_AMBER : COL_GREY, false);
            image(c, pressed == 3 ? homeD : homeN, homeX, homeY);
            image(c, pressed == 2 ? closeD : closeN, closeX, closeY);
            // durum + ilerleme çubuğu + hız satırı
            int barW = barEmpty != null ? barEmpty.getWidth() : 467;
            int barH = barEmpty != null ? barEmpty.getHeight() : 20;
            // The status text is 60 units narrower than the bar to leave room for the
            // right-aligned percent.
            row(c, state, barX, stateY, barW - 60, 22, 13, stateColour, true);
            // Set only for the percent label; the next row() call resets alignment to left.
            text.setTextAlign(Paint.Align.RIGHT);
            text.setColor(COL_TAG);
            text.setTextSize(scale * 13);
            text.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            // The percent is truncated, so 99.9 shows as "%99" until the worker sets exactly 100.
            c.drawText("%" + (int) percent, X(barX + barW), Y(stateY + 16), text);
            image(c, barEmpty, barX, barY);
            fxBar(c, barW, barH, percent);
            // With info empty (before and after downloads) the server notice takes its place in
            // amber.
            row(c, info.isEmpty() ? notice : info, barX + 150, barY + barH + 3, barW - 150, 18,
                11, info.isEmpty() ? COL_AMBER : COL_GREY, false);
            // BAŞLAT
            img.setAlpha(ready ? 255 : 110);
            image(c, pressed == 0 && ready ? startD : ready ? startO : startN, startX, startY);
            img.setAlpha(255);
            // A self-scheduled redraw drives the animation only when effects are on; otherwise the
            // view redraws only on invalidate.
            if (fxOn) postInvalidateDelayed(33); // ~30 fps
        }

        /**
         * A null bitmap counts as zero size, so only the padding square around the anchor point
         * can be hit.
         */
        boolean in(Bitmap b, float x, float y, int bx, int by, int pad) {
            int w = b != null ? b.getWidth() : 0, h = b != null ? b.getHeight() : 0;
            return x >= bx - pad && x <= bx + w + pad && y >= by - pad && y <= by + h + pad;
        }

        /** -1 yok, 0 başlat, 1 onar, 2 kapat, 3 ana sayfa. `pad` dokunma
         *  alanını görselin çevresinde genişletir. */
        int hit(float px, float py) {
            // Undoes the X/Y transform so button bounds can be tested in design units.
            float x = (px - ox) / scale, y = (py - oy) / scale;
            // Tested in order, so where areas overlap the earlier button wins.
            if (in(startN, x, y, startX, startY, 0)) return 0;
            if (in(repairN, x, y, repairX, repairY, 4)) return 1;
            if (in(closeN, x, y, closeX, closeY, 10)) return 2;
            if (in(homeN, x, y, homeX, homeY, 6)) return 3;
            return -1;
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The target under the finger is recorded and shown pressed; the action waits
                    // for the release.
                    pressed = hit(e.getX(), e.getY());
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP: {
                    int h = hit(e.getX(), e.getY()), p = pressed;
                    pressed = -1;
                    invalidate();
                    if (h != p) return true; // dokunmada kaydırıldı = iptal
                    // Start is ignored until ready and repair is ignored while a worker runs, even
                    // if the button was hit.
                    if (h == 0 && ready) startGame();
                    else if (h == 1 && !working) startWork(true);
                    else if (h == 2) finishAffinity();
                    else if (h == 3) openHomepage();
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                    pressed = -1;
                    invalidate();
                    return true;
            }
            return true;
        }

        // =============== CANLI EFEKTLER ===============
        // Parçacıklar önceden ayrılmış dizilerde tutulur; ışık noktaları
        // renk başına bir kez üretilen sprite'lardan çizilir.
        static final int EMBER = 0, SPARK = 1, FLAME = 2, BREATH = 3, BARSPARK = 4;
        static final int MAX_PARTS = 900; // diziler önceden ayrılır
        /**
         * Off when FX.ENABLE is 0 or the background failed to load; fxStep and fxDraw then return
         * at once.
         */
        boolean fxOn = false;
        long lastNs = 0;
        /**
         * Advances only by clamped frame deltas, so effects pause while the view is not being
         * drawn.
         */
        float time = 0;
        final Random rnd = new Random();
        // arka plan koordinatları (ui.ini FX bölümü):
        int eyeX, eyeY, eyeR, gemX, gemY, gemR;           // göz ve taş
        int emberX0, emberX1, emberY0, emberY1;           // kor alanı
        int emberRate, sparkRate, fireX, fireY, fireAngle, fireScale;
        int gapMin, gapMax, lenMin, lenMax;               // alev püskürmesi arası/süresi (ms)
        int fireRate;                                     // püskürme sırasında parçacık/sn
        int[] hotX = new int[0], hotY = new int[0];       // ağız çevresindeki sıcak pikseller
        float hotCX, hotCY;                               // sıcak piksellerin ağırlık merkezi
        /**
         * Parallel arrays index one particle; the live ones are kept packed in slots 0 to parts -
         * 1.
         */
        final float[] px = new float[MAX_PARTS], py = new float[MAX_PARTS];
        final float[] pvx = new float[MAX_PARTS], pvy = new float[MAX_PARTS];
        final float[] plife = new float[MAX_PARTS], pmax = new float[MAX_PARTS];
        final float[] psize = new float[MAX_PARTS], pphase = new float[MAX_PARTS];
        final int[] pkind = new int[MAX_PARTS];
        int parts = 0;
        /**
         * Fractional spawn counters carry leftovers between frames so rates hold at any frame
         * rate.
         */
        float emberAcc, sparkAcc, breathAcc, flameAcc;
        /**
         * -1 means the bar has not been drawn yet, so the first fxBar call jumps straight to its
         * target.
         */
        float barShown = -1, barSparkAcc;
        float power = 0;            // anlık alev gücü (0..1)
        /**
         * Burst times are in seconds of the effect clock, not wall time.
         */
        double nextBurst = 1, burstStart, burstEnd;
        /**
         * Glow sprites keyed by a 12-bit quantised colour, built on first use and reused
         * afterwards.
         */
        final SparseArray<Bitmap> dots = new SparseArray<>();

        /** ui.ini'nin FX bölümü + bir kez: ağız çevresindeki sıcak pikselleri tara. */
        void fxInit(Map<String, String> ini) {
            fxOn = iniInt(ini, "FX.ENABLE", 1) != 0 && bg != null;
            eyeX = iniInt(ini, "FX.EYE_X", 1252); eyeY = iniInt(ini, "FX.EYE_Y", 193);
            eyeR = iniInt(ini, "FX.EYE_R", 11);
            gemX = iniInt(ini, "FX.GEM_X", 696); gemY = iniInt(ini, "FX.GEM_Y", 654);
            gemR = iniInt(ini, "FX.GEM_R", 16);
            emberX0 = iniInt(ini, "FX.EMBER_X0", 367); emberX1 = iniInt(ini, "FX.EMBER_X1", 1116);
            emberY0 = iniInt(ini, "FX.EMBER_Y0", 632); emberY1 = iniInt(ini, "FX.EMBER_Y1", 696);
            emberRate = iniInt(ini, "FX.EMBER_RATE", 18);
            sparkRate = iniInt(ini, "FX.SPARK_RATE", 10);
            fireX = iniInt(ini, "FX.FIRE_X", 0); fireY = iniInt(ini, "FX.FIRE_Y", 0);
            fireAngle = iniInt(ini, "FX.FIRE_ANGLE", 25); fireScale = iniInt(ini, "FX.FIRE_SCALE", 130);
            // The max calls keep each upper bound at or above its lower bound, so the rand ranges
            // never invert.
            gapMin = iniInt(ini, "FX.FIRE_GAP_MIN", 1200); gapMax = Math.max(gapMin, iniInt(ini, "FX.FIRE_GAP_MAX", 2800));
            lenMin = iniInt(ini, "FX.FIRE_LEN_MIN", 1300); lenMax = Math.max(lenMin, iniInt(ini, "FX.FIRE_LEN_MAX", 2200));
            fireRate = iniInt(ini, "FX.FIRE_RATE", 320);
            // Settings are read even when effects are off; only the pixel scan below is skipped.
            if (!fxOn) return;
            // ağız çevresindeki dikdörtgende sıcak pikselleri topla
            int mx = iniInt(ini, "FX.MOUTH_X", 1253), my = iniInt(ini, "FX.MOUTH_Y", 254);
            // The scan box runs from 45 left to 30 right and 45 above to 45 below the mouth,
            // clipped 4 px inside the bitmap so the 9 by 9 neighbourhood test stays in bounds.
            int x0 = Math.max(4, mx - 45), x1 = Math.min(bg.getWidth() - 5, mx + 30);
            int y0 = Math.max(4, my - 45), y1 = Math.min(bg.getHeight() - 5, my + 45);
            if (x1 <= x0 || y1 <= y0) return;
            // Adds a 4-pixel margin on each side plus one for the inclusive end.
            int w = x1 - x0 + 9, h = y1 - y0 + 9;
            int[] pix = new int[w * h];
            // The read starts 4 px up and left of the box so the margin pixels are available for
            // the neighbourhood test.
            bg.getPixels(pix, 0, w, x0 - 4, y0 - 4, w, h);
            int[] hx = new int[w * h], hy = new int[w * h];
            int k = 0; double sx = 0, sy = 0;
            for (int y = 4; y < h - 4; y++) for (int x = 4; x < w - 4; x++) {
                int p = pix[y * w + x];
                // A hot pixel needs red above 215, green above 90, blue below 110 and alpha at
                // least 128: (250,150,40) passes, (250,60,40) does not.
                if (Color.red(p) <= 215 || Color.green(p) <= 90 || Color.blue(p) >= 110
                    || Color.alpha(p) < 128) continue;
                // yalnız çevresi 4px boyunca opak olan pikseller sayılır
                boolean room = true;
                search:
                for (int dy = -4; dy <= 4; dy++) for (int dx = -4; dx <= 4; dx++) {
                    // The labelled break leaves both neighbourhood loops at the first translucent
                    // pixel.
                    if (Color.alpha(pix[(y + dy) * w + x + dx]) < 128) { room = false; break search; }
                }
                if (!room) continue;
                // Stores background coordinates and sums them for the centroid used by the
                // hot-area glow.
                hx[k] = x0 - 4 + x; hy[k] = y0 - 4 + y; sx += hx[k]; sy += hy[k]; k++;
            }
            // Trimmed to the hits found; with none, fxStep spawns no sparks or flames and the hot
            // glow is skipped.
            hotX = Arrays.copyOf(hx, k); hotY = Arrays.copyOf(hy, k);
            if (k > 0) { hotCX = (float) (sx / k); hotCY = (float) (sy / k); }
        }

        /**
         * Uniform in [a, b), since nextFloat is in [0, 1).
         */
        float rand(float a, float b) { return a + (b - a) * rnd.nextFloat(); }

        /** Doğrudan dizilere parçacık üret — `Particle` nesnesi yok. */
        void spawn(int kind, boolean burst) {
            // When the pool is full the request is dropped silently; callers do not check.
            if (parts >= MAX_PARTS) return;
            int i = parts++;
            pkind[i] = kind;
            // A random phase in 0..2π desynchronises each particle's sway and flicker.
            pphase[i] = rand(0, 6.283f);
            if (kind == EMBER) {
                px[i] = rand(emberX0, emberX1);
                py[i] = rand(emberY0, emberY1);
                pvx[i] = rand(-8, 8);            // yavaşça yukarı
                pvy[i] = rand(-48, -24);
                pmax[i] = rand(2.0f, 3.6f);
                psize[i] = rand(3, 7);
            } else if (kind == FLAME
                || (kind == SPARK && hotX.length > 0)) {
                // fxStep spawns FLAME and SPARK only when hot pixels exist, which keeps the
                // nextInt bound positive.
                int h = rnd.nextInt(hotX.length);
                px[i] = hotX[h] + rand(-0.5f, 0.5f);
                py[i] = hotY[h] + rand(-0.5f, 0.5f);
                if (kind == FLAME) {             // sıcak bölgeden alev
                    pvx[i] = rand(4, 22); pvy[i] = rand(-34, -12);
                    pmax[i] = rand(0.35f, 0.8f); psize[i] = rand(7, 15);
                } else {                         // hızlı, zıplayan kıvılcımlar
                    pvx[i] = rand(-22, 14); pvy[i] = rand(-70, -38);
                    pmax[i] = rand(0.8f, 1.6f); psize[i] = rand(3, 6);
                }
            } else if (kind == BREATH) {
                float s = fireScale / 100f;
                // Degrees turn to radians (0.0174533 ≈ π/180); bursts spread about ±0.23 rad, the
                // steady leak about ±0.6 rad.
                float a = fireAngle * 0.0174533f + (rnd.nextFloat() - 0.5f) * (burst ? 0.45f : 1.2f);
                // Speeds scale with FIRE_SCALE percent: at 130, bursts move 208 to 390 units per
                // second.
                float v = rand(burst ? 160 : 25, burst ? 300 : 70) * s;
                px[i] = fireX + rand(-3, 3) * s; py[i] = fireY + rand(-3, 3) * s;
                pvx[i] = (float) Math.cos(a) * v;
                pvy[i] = (float) Math.sin(a) * v;
                pmax[i] = burst ? rand(0.55f, 0.95f) : rand(0.7f, 1.2f);
                psize[i] = (burst ? rand(6, 12) : rand(2, 4)) * s;
            } else {
                // konum çağıran tarafından verilir (fxBar)
                px[i] = 0;
                py[i] = 0;
                pvx[i] = rand(-18, 10); pvy[i] = rand(-60, -25);
                pmax[i] = rand(0.35f, 0.8f); psize[i] = rand(3, 7);
            }
            // Life starts full; the draw code derives age as 1 - life/max, running from 0 to 1.
            plife[i] = pmax[i];
        }

        /**
         * Advances the clock, schedules fire bursts, spawns particles by rate, moves them and
         * removes expired ones.
         */
        void fxStep(float dt) {
            if (!fxOn) return;
            time += dt;
            float t = time;
            power = 0;
            // Breath particles exist only when FIRE_X is positive; the default 0 turns the fire
            // breath off.
            if (fireX > 0) {
                // aralıklı alev püskürmesi
                if (time > nextBurst) {
                    burstStart = time;
                    burstEnd = time + rand(lenMin, lenMax) / 1000.0;
                    nextBurst = burstEnd + rand(gapMin, gapMax) / 1000.0;
                }
                // Power ramps up over 0.18 s, fades over 0.35 s after the burst ends, and flickers
                // between 0.6 and 1.0 times its value.
                if (time < burstEnd + 0.35) {
                    float in = (float) ((time - burstStart) / 0.18);   // yükseliş
                    float out = (float) (((burstEnd + 0.35) - time) / 0.35); // sönme
                    power = Math.max(0, Math.min(1, Math.min(in, out)));
                    power *= 0.8f + 0.2f * (float) (Math.sin(23 * t) * Math.sin(t * 7.7));
                }
                // süreklilik dolgusu sıfır değil: zayıf bir sızıntı her zaman akar
                breathAcc += (fireRate * power + (1 - power) * 20) * dt;
                while (breathAcc >= 1) {
                    breathAcc -= 1;
                    // Each particle is burst-style with probability equal to the current power, so
                    // full bursts are all fast and narrow.
                    spawn(BREATH, rnd.nextFloat() < power);
                }
            }
            // Example: 18 embers per second at dt 0.033 adds 0.6 a frame, spawning roughly one
            // every other frame.
            emberAcc += emberRate * dt;
            while (emberAcc >= 1) {
                emberAcc -= 1;
                spawn(EMBER, false);
            }
            if (hotX.length > 0) {
                sparkAcc += sparkRate * dt;
                while (sparkAcc >= 1) {
                    sparkAcc -= 1;
                    spawn(SPARK, false);
                }
                // Flames from the hot area use a fixed rate of 70 per second, not a ui.ini
                // setting.
                flameAcc += 70 * dt;
                while (flameAcc >= 1) {
                    flameAcc -= 1;
                    spawn(FLAME, false);
                }
            }
            // Example: dt of 1/60 gives 0.985 per frame, dt of 1/30 gives about 0.970, the same
            // per second.
            float drag = (float) Math.pow(0.985, dt * 60); // kare hızından bağımsız sürtünme
            int i = 0;
            while (i < parts) {
                plife[i] -= dt;
                if (plife[i] <= 0) {
                    // sonuncuyu bu yuvaya taşı
                    int last = --parts;
                    px[i] = px[last]; py[i] = py[last];
                    pvx[i] = pvx[last]; pvy[i] = pvy[last];
                    plife[i] = plife[last]; pmax[i] = pmax[last];
                    psize[i] = psize[last]; pphase[i] = pphase[last];
                    pkind[i] = pkind[last];
                } else {
                    if (pkind[i] == BREATH) {
                        // sürüklenen, kıvrılan alev
                        px[i] += pvx[i] * dt; py[i] += pvy[i] * dt;
                        pvx[i] = pvx[i] * drag + (float) Math.sin(11 * t + pphase[i] * 3) * 60 * dt;
                        // Screen y grows downward, so subtracting 160·dt makes breath particles
                        // accelerate upward as they curl.
                        pvy[i] = pvy[i] * drag - 160 * dt + (float) Math.cos(9 * t + pphase[i] * 2) * 60 * dt;
                    } else {
                        // upward flow + lateral sway
                        float sway = (float) Math.sin((pkind[i] == FLAME ? 9f : 2.1f) * t + pphase[i])
                            * (pkind[i] == FLAME ? 10 : pkind[i] == EMBER ? 14 : 8);
                        px[i] += (pvx[i] + sway) * dt;
                        py[i] += pvy[i] * dt;
                        // Vertical speed decays about 15 percent per second for all kinds except
                        // bar sparks.
                        if (pkind[i] != BARSPARK) pvy[i] *= 1f - 0.15f * dt;
                    }
                    i++;
                }
            }
        }

        /** Radyal ışık noktası; renk 16 kademeye yuvarlanır ve her renk için
         *  32×32 sprite bir kez üretilir. */
        void dot(Canvas c, float cx, float cy, float size, float a, int r, int g, int b) {
            // Sprites that are nearly transparent or under one design unit wide are skipped.
            if (a <= 0.004f || size < 1) return;
            r = Math.max(0, Math.min(255, r));
            g = Math.max(0, Math.min(255, g));
            b = Math.max(0, Math.min(255, b));
            // Each channel keeps its top 4 bits: (255,170,50) becomes 15,10,3, key 0xFA3.
            int key = (r >> 4) << 8 | (g >> 4) << 4 | (b >> 4);
            Bitmap d = dots.get(key);
            if (d == null) {
                int[] pix = new int[32 * 32];
                // Multiplying by 17 maps 0..15 back onto 0..255.
                int cr = (r >> 4) * 17, cg = (g >> 4) * 17, cb = (b >> 4) * 17;
                for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) {
                    float dx = (x + 0.5f) / 32 * 2 - 1, dy = (y + 0.5f) / 32 * 2 - 1;
                    // Linear falloff from centre to edge; squaring it in the alpha gives a soft
                    // radial glow.
                    float k = 1 - (float) Math.sqrt(dx * dx + dy * dy);
                    if (k < 0) k = 0;
                    pix[y * 32 + x] = Color.argb((int) (255 * k * k), cr, cg, cb);
                }
                d = Bitmap.createBitmap(pix, 32, 32, Bitmap.Config.ARGB_8888);
                dots.put(key, d);
            }
            // Opacity comes from the paint, so one cached sprite serves every alpha.
            glow.setAlpha((int) (255f * Math.min(1f, a)));
            dst.set(X(cx - size / 2), Y(cy - size / 2), X(cx + size / 2), Y(cy + size / 2));
            // With additive blending, overlapping glows brighten each other instead of covering.
            c.drawBitmap(d, null, dst, glow);
        }

        /**
         * Shared by every dot call; the initializer block below sets its additive transfer mode.
         */
        final Paint glow = new Paint(Paint.FILTER_BITMAP_FLAG);
        {
            glow.setXfermode(new android.graphics.PorterDuffXfermode(
                android.graphics.PorterDuff.Mode.ADD));
        }

        /** Arka planın üzerine çizilir: parıltılar ve parçacıklar. */
        void fxDraw(Canvas c) {
            // Draws the pulsing gem and eye glows, the hot-area glow and all particle kinds except
            // bar sparks.
            if (!fxOn) return;
            float t = time;
            // taş: yavaş kırmızı nabız; göz: nabız + nadir parlama
            float k = (float) Math.sin(t * 1.4) * 0.5f + 0.5f;
            dot(c, gemX, gemY, gemR * (2.6f + 0.6f * k), 0.2f + 0.25f * k, 255, 60, 25);
            dot(c, gemX, gemY, gemR * 1.1f, 0.18f + 0.2f * k, 255, 170, 90);
            float pulse = (float) Math.sin(t * 2.3) * 0.5f + 0.5f;
            // sin raised to the 40th power is near 1 only in a short window, giving a brief flare
            // about every 17 s.
            float flare = (float) Math.pow(Math.max(0, Math.sin(t * 0.37)), 40);
            float glowAmt = Math.min(1, pulse + flare + power * 0.5f);
            dot(c, eyeX, eyeY, eyeR * (2.2f + 0.8f * glowAmt), 0.35f + 0.35f * glowAmt, 255, 70, 20);
            dot(c, eyeX, eyeY, eyeR * 0.9f, 0.45f + 0.45f * glowAmt, 255, 220, 140);
            // sıcak bölgenin parıltısı — yavaş soluma + titreme
            float inhale = (float) Math.sin(t * 1.1) * 0.45f + 0.55f;
            if (hotX.length > 0) {
                float flick = 0.75f + 0.25f * (float) (Math.sin(17 * t) * Math.sin(t * 5.3));
                glowAmt = Math.min(1, inhale * flick + power * 0.6f);
                dot(c, hotCX, hotCY, 70, glowAmt * 0.3f, 255, 90, 15);
                dot(c, hotCX, hotCY, 40, glowAmt * 0.35f, 255, 170, 50);
            }
            for (int i = 0; i < parts; i++) {
                float age = 1 - plife[i] / pmax[i];
                // Fades in over the first 15 percent of life and out over the rest; breath and
                // embers override this below.
                float a = age < 0.15f ? age / 0.15f : (1 - age) / 0.85f; // giriş/çıkış solması
                int kind = pkind[i];
                if (kind == FLAME) {         // sıcak bölgeden alev
                    a *= 0.6f + 0.4f * inhale;
                    dot(c, px[i], py[i], psize[i] * (1 - age * 0.3f), a * 0.55f,
                        255, (int) (235 - age * 150), (int) (150 - age * 150));
                } else if (kind == BREATH) { // ağızdan fışkıran alev
                    // yaşla beyazdan sarıya, sonra kırmızıya
                    int r, g, b;
                    // Age up to 0.2 goes from white toward yellow, to 0.55 toward orange, then
                    // toward dark red.
                    if (age < 0.2f) { r = 255; g = (int) (245 - age * 300); b = (int) (190 - age * 700); }
                    else if (age < 0.55f) { r = 255; g = (int) (185 - (age - 0.2f) * 300); b = 30; }
                    else { r = (int) (230 - (age - 0.55f) * 200); g = (int) (80 - (age - 0.55f) * 120); b = 20; }
                    // Replaces the generic fade with a very fast fade-in and a linear fade-out.
                    a = (1 - age) * (age < 0.08f ? age / 0.08f : 1) * 0.55f; // yaşlandıkça sön
                    dot(c, px[i], py[i], psize[i] * (1f + age * 2.4f), a, r, g, b);
                } else if (kind == EMBER || kind == SPARK) { // korlar ve kıvılcımlar
                    a = age < 0.12f ? age / 0.12f : (1 - age) / 0.88f;
                    a *= 0.65f + 0.35f * (float) Math.sin(23 * t + pphase[i] * 5);
                    dot(c, px[i], py[i], psize[i] * (1 - 0.4f * age), a * 0.9f,
                            255, (int) (220 - 170 * age), (int) (120 - 110 * age));
                    dot(c, px[i], py[i], psize[i] * 2.6f, a * 0.18f, 255, 90, 20);
                }
            }
            // püskürme sırasında ağız parıltısı
            if (power > 0) dot(c, fireX, fireY, fireScale * 46 / 100f, power * 0.45f, 255, 200, 90);
        }

        /** İlerleme çubuğu: dolum şeritler halinde dalgalanır, üstünde
         *  parıltılar, uçta kıvılcımlar. */
        void fxBar(Canvas c, int w, int h, float pct) {
            // Draws the fill, then, when effects are on, tip sparks, sliding glows and the tip
            // ember.
            if (barFull == null) return;
            // Percent is clamped to 0..100 and turned into a fill width in design units.
            float target = w * Math.max(0, Math.min(100, pct)) / 100f;
            // büyük geri düşüşte doğrudan atla, yoksa hedefe yumuşakça yaklaş
            if (barShown < 0 || target < barShown - w * 0.25f || !fxOn) barShown = target;
            barShown += (target - barShown) * 0.165f;
            float fill = barShown;
            float t = time;
            // Counts as full within one unit, so easing that never quite reaches w still stops the
            // tip effects.
            boolean full = fill >= w - 1;
            // dolumu beş şeritte çiz; her şeridin ucu ayrı dalgalanır
            int bands = h >= 12 ? 5 : 1;
            for (int b = 0; b < bands; b++) {
                // Integer band edges: h of 20 gives 0, 4, 8, 12, 16, 20.
                int top = h * b / bands, bottom = h * (b + 1) / bands;
                float end = fill;
                if (fxOn && !full && fill > 2) {
                    // Each band's end wobbles by up to about 4.5 units on its own phase.
                    end += 3 * (float) Math.sin(6 * t + b * 1.1) + 1.5f * (float) Math.sin(13 * t + b * 2.3);
                }
                end = Math.min(end, w);
                if (end < 1 || bottom <= top) continue;
                // The source is cropped to the same width, so the fill image is revealed from the
                // left rather than stretched.
                src.set(0, top, (int) end, bottom);
                dst.set(X(barX), Y(barY + top), X(barX + (int) end), Y(barY + bottom));
                c.drawBitmap(barFull, src, dst, img);
            }
            if (!fxOn || fill < 2) return;
            // çubuk dolmamışken uçtan kıvılcım çıkar
            if (!full) {
                // A fixed amount per frame, so the spark rate follows the frame rate, about 26 per
                // second at 30 fps.
                barSparkAcc += 0.858f;
                while (barSparkAcc >= 1) {
                    barSparkAcc -= 1;
                    if (parts < MAX_PARTS) {
                        spawn(BARSPARK, false);
                        // spawn appended the particle at parts - 1, so its position is set here at
                        // the bar tip.
                        px[parts - 1] = barX + fill + rand(-4, 2);
                        py[parts - 1] = barY + rand(0.15f, 0.6f) * h;
                    }
                }
            }
            // dolum boyunca kayan parıltı noktaları
            float cy = barY + h * 0.5f;
            // One glow per 26 units of fill, plus one.
            int blobs = (int) (fill / 26) + 1;
            for (int i = 0; i < blobs; i++) {
                float sp = 38 + (i % 3) * 9, off = i * 26 + (i * 37 % 11);
                // Each glow slides at its own speed and wraps within the filled length.
                float x = (t * sp + off) % fill;
                // Opacity drops to zero within 10 units of either end of the fill.
                float a = Math.min(1, Math.min(x, fill - x) / 10) * (0.55f + 0.45f
                    * (float) Math.sin((2.3f + i % 4 * 0.6f) * t + i * 1.9f));
                float yy = cy + h * 0.18f * (float) Math.sin(3.1f * t + i * 1.3f);
                float size = h * (0.9f + 0.4f * (float) Math.sin(1.7f * t + i));
                dot(c, barX + x, yy, size, a * 0.3f, 255, 170, 50);   // alev parıltısı
                dot(c, barX + x, yy, size * 0.45f, a * 0.35f, 255, 235, 150); // sıcak merkez
            }
            // uçtaki kor — ilerlerken
            if (!full) {
                float flick = 0.7f + 0.3f * (float) (Math.sin(19 * t) * Math.sin(t * 6.7));
                dot(c, barX + fill, cy, h * 2.6f, flick * 0.35f, 255, 110, 20);
                dot(c, barX + fill - 2, cy, h * 1.2f, flick * 0.55f, 255, 220, 120);
            }
            // Bar sparks are drawn here rather than in fxDraw, so they sit above the bar fill.
            for (int i = 0; i < parts; i++) if (pkind[i] == BARSPARK) {
                float age = 1 - plife[i] / pmax[i];
                float a = (age < 0.15f ? age / 0.15f : (1 - age) / 0.85f) * 0.85f;
                dot(c, px[i], py[i], psize[i] * (1 - age * 0.4f), a, 255, (int) (220 - 150 * age), (int) (110 - 100 * age));
            }
        }
    }

    /**
     * One file from a list: expected hex SHA-256, byte size, path relative to the game folder and
     * download URL.
     */
    static final class Entry {
        final String sha;
        final long size;
        final String path;
        final String url;

        Entry(String sha, long size, String path, String url) {
            this.sha = sha;
            this.size = size;
            this.path = path;
            this.url = url;
        }
    }

    /** Minimal "Settings.ini" için INI okuyucu/yazıcı. */
    static final class Ini {
        /**
         * Scans line by line; section and key match case-insensitively and the first match wins; a
         * missing file, read error or absent key returns dflt, and keys before any header belong
         * to section "".
         */
        static String get(File f, String section, String key, String dflt) {
            if (!f.isFile()) return dflt;
            try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), StandardCharsets.ISO_8859_1))) {
                String ln, sec = "";
                while ((ln = r.readLine()) != null) {
                    ln = ln.trim();
                    if (ln.startsWith("[") && ln.endsWith("]")) {
                        sec = ln.substring(1, ln.length() - 1);
                    } else {
                        int eq = ln.indexOf('=');
                        if (eq > 0 && sec.equalsIgnoreCase(section)
                            && ln.substring(0, eq).trim().equalsIgnoreCase(key)) {
                            return ln.substring(eq + 1).trim();
                        }
                    }
                }
            } catch (IOException ignored) {
            }
            return dflt;
        }

        /**
         * An absent or empty value gives dflt; a present but non-numeric value gives 0 through
         * parseIntSafe.
         */
        static int getInt(File f, String section, String key, int dflt) {
            String v = get(f, section, key, "");
            return v.isEmpty() ? dflt : parseIntSafe(v);
        }

        /** Anahtarı yerinde günceller; yoksa bölüm sonuna, bölüm de yoksa
         *  dosya sonuna ekler. */
        static void set(File f, String section, String key, String value) throws IOException {
            // The whole file is read into memory, edited, and written back.
            List<String> lines = new ArrayList<>();
            if (f.isFile()) {
                try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(new FileInputStream(f), StandardCharsets.ISO_8859_1))) {
                    String ln;
                    while ((ln = r.readLine()) != null) lines.add(ln);
                }
            }
            String sec = "";
            int secEnd = -1; // bölümün son dolu satırından sonraki indeks
            boolean done = false;
            for (int i = 0; i < lines.size() && !done; i++) {
                String ln = lines.get(i).trim();
                if (ln.startsWith("[") && ln.endsWith("]")) {
                    // The next header after the target section ends the scan, so a key that
                    // appears only in a later duplicate section is not found.
                    if (sec.equalsIgnoreCase(section)) break; // bölümün sonu
                    sec = ln.substring(1, ln.length() - 1);
                    // secEnd starts right after the header, so a key added to an empty section
                    // lands just below it.
                    if (sec.equalsIgnoreCase(section)) secEnd = i + 1;
                } else if (sec.equalsIgnoreCase(section)) {
                    // Blank lines do not move secEnd, so a new key goes before any blank lines
                    // that end the section.
                    if (!ln.isEmpty()) secEnd = i + 1;
                    int eq = ln.indexOf('=');
                    if (eq > 0 && ln.substring(0, eq).trim().equalsIgnoreCase(key)) {
                        // The replaced line uses the caller's key spelling and drops any spacing
                        // around "=".
                        lines.set(i, key + "=" + value);
                        done = true;
                    }
                }
            }
            if (!done) {
                if (secEnd < 0) { // bölümün kendisi yok: en sona ekle
                    lines.add("[" + section + "]");
                    lines.add(key + "=" + value);
                } else {          // bölüm sonuna sıkıştır
                    // Example: with "[Version]" at index 3 and "Files=5" at index 4, secEnd is 5
                    // and a new key is inserted at index 5.
                    lines.add(secEnd, key + "=" + value);
                }
            }
            StringBuilder sb = new StringBuilder();
            // Every line is written with CRLF endings, whatever the file used before.
            for (String ln : lines) sb.append(ln).append("\r\n");
            try (OutputStream out = new FileOutputStream(f)) {
                // Written in ISO-8859-1, the same charset used for reading, so bytes outside ASCII
                // round-trip unchanged.
                out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
            }
        }
    }
}
