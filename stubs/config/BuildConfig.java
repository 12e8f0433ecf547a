// Stand-in for the BuildConfig class that the Android build generates: this build is a release build.
package config;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
