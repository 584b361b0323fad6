package com.ixribex.mobile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.zip.GZIPInputStream;

/**
 * İmzalı katalogdan gelen oyun kodu (libmain.so) güncellemelerini doğrular,
 * kurar ve yüklenebilir önbelleği yönetir.
 */
final class NativeUpdate {

    /** Desteklenen yerel kod ABI sürümü. */
    static final int NATIVE_ABI = 1;

    /** Katalog imzalarını doğrulayan ECDSA P-256 açık anahtarı. */
    private static final String PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE3LMund5qcxs8DZb9B0BNZPPUpE+2TNij0UttZMOE4nfZu1PU/V3qE5seSVT52atkQ1C6seZP64U1lzwSeRaCfg==";

    /** Katalogdaki bir lib satırının alanları. */
    static final class Lib {
        /**
         * abi must equal NATIVE_ABI; build is compared against currentBuild.
         */
        int abi, build;
        String gzSha;
        long gzSize;
        String soSha;
        String signature;
    }

    private NativeUpdate() {
    }

    /** İndirilen oyun kodunun tutulduğu klasör. */
    static File dir(Context ctx) {
        return new File(ctx.getFilesDir(), "native");
    }

    static File libFile(Context ctx) {
        return new File(dir(ctx), "libmain.so");
    }

    private static File stateFile(Context ctx) {
        return new File(dir(ctx), "state.txt");
    }

    /** APK ile gelen kodun derleme numarası. */
    static int bundledBuild(Context ctx) {
        // versionCode × 100, so 57 gives 5700. Downloaded builds 5701–5799 rank above it, and the
        // next APK's 5800 ranks above them. Any failure gives 0.
        try {
            PackageInfo info = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            int code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? (int) info.getLongVersionCode() : info.versionCode;
            return code * 100;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Kurulu kodun derleme numarası ve hash'i; okunamazsa null. */
    private static String[] state(Context ctx) {
        // The file must be exactly "<build> <sha>" with one space; a missing, unreadable or
        // other-shaped file gives null.
        try (InputStream in = new FileInputStream(stateFile(ctx))) {
            byte[] b = new byte[256];
            int n = in.read(b);
            String[] parts = new String(b, 0, Math.max(0, n),
                    StandardCharsets.UTF_8).trim().split(" ");
            return parts.length == 2 ? parts : null;
        } catch (IOException ignored) {
            return null;
        }
    }

    /** Şu an geçerli oyun kodunun derleme numarası. */
    static int currentBuild(Context ctx) {
        String[] st = state(ctx);
        int bundled = bundledBuild(ctx);
        if (st != null && libFile(ctx).isFile()) {
            int build = LauncherActivity.parseIntSafe(st[0]);
            // After an APK update with a higher bundled build, the bundled code wins over the
            // stored one.
            return build > bundled ? build : bundled;
        }
        return bundled;
    }

    /** Yüklenebilir önbellek varsa yolunu döndürür; yoksa null. */
    static String loadable(Context ctx) {
        String[] st = state(ctx);
        File so = libFile(ctx);
        if (st == null || !so.isFile()) return null;
        // Kayıtlı sürüm APK ile gelenden yeni değilse önbellek silinir.
        if (LauncherActivity.parseIntSafe(st[0]) <= bundledBuild(ctx)) {
            discard(ctx);
            return null;
        }
        try {
            if (!LauncherActivity.sha256(so).equalsIgnoreCase(st[1])) {
                discard(ctx);
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return so.getAbsolutePath();
    }

    /** İndirilen kodu silip APK ile gelen koda döner. */
    static void discard(Context ctx) {
        libFile(ctx).delete();
        stateFile(ctx).delete();
    }

    /** Katalog kaydı geçerli koddan yeni ve imzası doğru mu? */
    static boolean wanted(Context ctx, Lib lib) {
        // The cheap checks come first, so the signature is verified only for newer entries with a
        // matching ABI.
        return lib != null && lib.abi == NATIVE_ABI
                && lib.build > currentBuild(ctx) && verify(lib);
    }

    /** Katalog kaydının imzasını gömülü açık anahtarla doğrular. */
    static boolean verify(Lib lib) {
        try {
            byte[] key = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
            PublicKey pub = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(key));
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initVerify(pub);
            // The signature covers only abi, build and the lowercase soSha; changing any of these
            // makes verify fail.
            sig.update(("IXRIBEX-LIB|" + lib.abi + "|" + lib.build + "|"
                    + lib.soSha.toLowerCase()).getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(lib.signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sıkıştırılmış dosyayı açar, .so'nun SHA-256'sını doğrular ve önbelleğe
     * kurar; doğrulama tutmazsa mevcut kod değişmez. Durum dosyası en son yazılır.
     */
    static void install(Context ctx, File gz, Lib lib) throws IOException {
        File directory = dir(ctx);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("klasör oluşturulamadı: " + directory);
        }
        File so = new File(directory, "libmain.so.tmp");
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        // The hash is taken over the decompressed bytes, so soSha describes the .so, not the .gz.
        try (InputStream in = new GZIPInputStream(new FileInputStream(gz), 65536);
             OutputStream out = new FileOutputStream(so)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                md.update(buf, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) hex.append(String.format("%02x", b));
        if (!hex.toString().equalsIgnoreCase(lib.soSha)) {
            so.delete();
            throw new IOException("oyun kodu doğrulanamadı");
        }
        // Order matters: the hash is checked, then the file is renamed into place, then the state
        // is written. If the process stops after the rename, the old state's hash no longer
        // matches the new file, and loadable discards it.
        so.setReadOnly();
        File dest = libFile(ctx);
        // File.renameTo is platform-dependent when the target exists, so the old file is deleted
        // first.
        dest.delete();
        if (!so.renameTo(dest)) {
            throw new IOException("oyun kodu yerine konamadı");
        }
        // Durum dosyası, kod yerine konduktan sonra yazılır.
        try (OutputStream out = new FileOutputStream(stateFile(ctx))) {
            out.write((lib.build + " " + lib.soSha.toLowerCase())
                    .getBytes(StandardCharsets.UTF_8));
        }
        // gz is deleted only after success; on every thrown error it stays where it is.
        gz.delete();
    }

    /** "lib <abi> <build> <gzSha> <gzSize> <soSha> <imza>" satırını çözer. */
    static Lib parse(String line) {
        // Fields are split on single spaces; columns after the seventh are ignored, and a
        // non-numeric gzSize rejects the line.
        String[] cols = line.split(" ");
        if (cols.length < 7 || !cols[0].equals("lib")) return null;
        Lib lib = new Lib();
        lib.abi = LauncherActivity.parseIntSafe(cols[1]);
        lib.build = LauncherActivity.parseIntSafe(cols[2]);
        lib.gzSha = cols[3];
        try {
            lib.gzSize = Long.parseLong(cols[4]);
        } catch (NumberFormatException e) {
            return null;
        }
        lib.soSha = cols[5];
        lib.signature = cols[6];
        return lib;
    }
}
