/*
 * Groups the parameters the app reads at start as strings: an upload domain and token, a messaging
 * app id and token, the location update period, and request distance and timeout. The inner
 * classes are not static, so each instance belongs to an AppParams.
 */
package com.bratatix.syhelper.model;

public class AppParams {

    public AppQiniu qiniu;
    public AppYTX ytx;
    public AppUser user;
    public AppRequest request;

    public class AppQiniu {
        public String domain;
        public String upToken;
    }

    public class AppYTX {
        public String appId;
        public String appToken;
    }

    public class AppUser {
        public String updateLngLatPeriod;
    }

    public class AppRequest {
        public String distance;
        public String timeout;
    }


}
