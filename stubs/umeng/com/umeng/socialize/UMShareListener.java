package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Stand-in for Umeng's share SDK (not served): told when a share is done.
 */
public interface UMShareListener {
    void onResult(SHARE_MEDIA platform);
}
