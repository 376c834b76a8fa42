/*
 * Maps a message user to an ORMLite table row with nickname, gender, photo path, openId and
 * userId; ORMLite persists the private fields too, reading them by reflection.
 */
package com.bratatix.syhelper.database.bean;

import com.bratatix.syhelper.model.BaseModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * define: 消息用户数据库
 */
@DatabaseTable
public class MessageUser extends BaseModel {
    //主键（自增）
    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField
    private String nickName;

    @DatabaseField
    private String gender;

    @DatabaseField
    private String photoPath;

    @DatabaseField
    public String openId;

    @DatabaseField
    public String userId;

}
