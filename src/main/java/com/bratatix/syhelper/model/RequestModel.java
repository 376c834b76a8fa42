/*
 * Request record with requester details, route, reward, voice clip and distance; gender defaults
 * to "F", and result carries a list of requests.
 */
package com.bratatix.syhelper.model;

import java.util.List;

public class RequestModel extends BaseModel {
	public int idRequest;
	public int idUser;
	public String nick;
	public String gender = "F";
	public String portrait;
	public String beginAddress;
	public String endAddress;
	public String openId;
	public String reward;
	public long date;
	public int loveCount;
	public int goodCount;
	public String voicePath;
	public int voiceTime;
	public int distance;
	public List<RequestModel> result;

}
