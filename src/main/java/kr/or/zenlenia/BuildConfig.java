package kr.or.zenlenia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
