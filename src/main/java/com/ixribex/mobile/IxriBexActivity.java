package com.ixribex.mobile;

import android.app.Activity;
import android.os.Bundle;

/**
 * Oyun ekranı: oyun kodunu (libmain.so) yükler. Oyunun kendisi, yerel kodu,
 * bu projenin parçası değildir.
 */
public class IxriBexActivity extends Activity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // indirilmiş kod geçerliyse o, yoksa APK ile gelen
        String path = NativeUpdate.loadable(this);
        if (path != null) System.load(path);
        else System.loadLibrary("main");
    }
}
