package tw.soltatra.trackerVair;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
