/*
 * Serializable user profile: account and login fields, personal and school fields, coordinates
 * kept as strings, counters, push token and dates. Several numbers start at -1, so an unset value
 * differs from zero. The fields after the extra marker hold display names and relation status.
 */
package com.bratatix.syhelper.model;

public class UserProfile extends BaseModel {
    public String openId;
    public String nick;
    public String mobile;
    public String password;
    public String portrait;
    public String signature;
    public String gender;
    public int isCoded = -1;
    public long birthday = -1;
    public int idUser = -1;
    public int areaIdHome = -1;
    public int schoolIdSchool;
    public int schoolIdDepart;
    public String lng;
    public String lat;
    public int loveCount;
    public int goodCount;
    public long inSchoolYear;
    public String deviceToken;//	用户Push 设备token
    public String code;
    public double loginDate = -1;
    public double regDate = -1;

    //	extra
    public String schoolName;
    public String departName;
    public String areaHomeName;
    public int friendStatus;
    public int loveStatus;
}
