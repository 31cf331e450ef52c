package com.umeng.socialize.bean;

/**
 * Stand-in for Umeng's share SDK (not served): the platforms the share board names.
 */
public enum SHARE_MEDIA {
    WEIXIN_CIRCLE, WEIXIN, QQ, QZONE, SINA
}
