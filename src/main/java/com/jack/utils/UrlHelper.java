/*
 * Builds the user-info URL with the id as uid, e.g. uid 42 gives "?uid=42".
 */
package com.jack.utils;

import com.welvivel.ilvb.avsdk.HttpUtil;

public class UrlHelper {
    public static String getUserInfo(int uid) {
        return HttpUtil.UserInfoUrl + "?uid=" + uid;
    }
}
