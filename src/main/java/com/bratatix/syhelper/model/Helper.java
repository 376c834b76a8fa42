/*
 * Record that joins a user and a request: nick, gender, reward, route, voice clip path and length,
 * distance and like state. Three boolean flags start false, and result carries a list of the same
 * type.
 */
package com.bratatix.syhelper.model;

import java.util.List;

public class Helper extends BaseModel {
	
	public int idUser;
	public int idRequest;
	public String nick;
	public String gender;
	public String portrait;
	public String reward;
	public String beginAddress;
	public String endAddress;
	public String openId;
	public long date;
	public int loveCount;
	public int friendRel;
	public int requestIdUser; //求助用户id
	public int responseIdUser;//相应用户id
	public boolean selected = false;
	public boolean isShow = false;
	public String voicePath;
	public int voiceTime;
	public int isLike;
	public int distance;
	public List<Helper> result;
	public boolean isCurrent = false;
	
}
