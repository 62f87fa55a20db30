package co.kr.evvirel.linkchecker;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
