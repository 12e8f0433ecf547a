package jp.welvimex.android.mars.core;

/**
 * Declares no methods; implementing it adds no obligations.
 */
public interface DownloadListener2 {
}
