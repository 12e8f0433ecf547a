package jp.welvimex.android.mars.core;

/**
 * The listener told when the page-count cache changes (MarsView.setPageCountsCacheChangeListener);
 * PageCacheReader hands it the cache read from the core.
 */
public interface Tag {
}
