/*
 * Friend entry whose ids default to -1 when unset; result carries a list of friends.
 */
package com.bratatix.syhelper.model;

import java.util.List;

public class FriendModel extends BaseModel {
    public int idFriend = -1;
    public int idUser = -1;
    public String openId;
    public String portrait;
    public String nick;
    public String alias;
    public long date;
    public int status;
    public int loveCount;
    public String sortLetters;
    public List<FriendModel> result;
}
