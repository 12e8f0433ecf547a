package jp.welvimex.android.mars.core;

/**
 * BookPageView's page-count cache listener (NoopListener) is a Tag: MarsView takes it as the
 * page-counts cache change listener, and PageCacheReader hands it the cache.
 */
public interface NavigationNotificationListener extends Tag {
}
