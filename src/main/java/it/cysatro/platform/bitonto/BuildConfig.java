package it.cysatro.platform.bitonto;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
