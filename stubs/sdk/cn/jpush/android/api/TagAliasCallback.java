/*
 * Stand-in for the push SDK (not served by any registry), written from the app's calls.
 */
package cn.jpush.android.api;

import java.util.Set;

/** Answer to JPushInterface.setAliasAndTags; code 0 means success. */
public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
