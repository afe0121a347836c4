package jp.co.obraria.appli.android.ozs;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
