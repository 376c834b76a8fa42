/*
 * Maps one chat message to an ORMLite table row: its identifiers, type, text, send time, sender
 * and receiver, owner ids, remote resource path, read and pinned flags, unread count, user data
 * and send status. Each field marked with DatabaseField becomes a column named after the field,
 * and ORMLite fills in id when the row is created.
 */
package com.bratatix.syhelper.database.bean;

import com.bratatix.syhelper.model.BaseModel;
import com.bratatix.syhelper.utils.FaceUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

/**
 * define: 消息数据库，一行即为一条消息
 */
@DatabaseTable
public class Message extends BaseModel{

    /*
     * 主键id
     */
    @DatabaseField(generatedId = true)
    public int id;


    /*
     * 消息id
     */
    @DatabaseField
    public String messageId;


    /*
     * 消息类型
     */
    @DatabaseField
    public String type;


    /*
     * 消息文本
     */
    @DatabaseField
    public String data;

    /*
     * 发送日期
     */
    @DatabaseField
    public String dateTime;



    /*
     * 消息发送者
     */
    @DatabaseField
    public String sender;


    /*
     * 消息接受者
     */
    @DatabaseField
    public String receiver;


    /*
     * 用户id
     */
    @DatabaseField
    public String userId;

    /*
     * 远程资源路径
     */
    @DatabaseField
    public String remoteUrl;

    /*
     * 用户openid
     */
    @DatabaseField
    public String openId;



    /*
     * 是否信息已读
     */
    @DatabaseField
    public boolean isRead = false;


    /*
     * 是否置顶
     */
    @DatabaseField
    public boolean isTop = false;


    /*
     * 未读信息的计数
     */
    @DatabaseField
    public int noReadCount;


    /*
     * 用户数据
     */
    @DatabaseField
    public String userData;

    /*
     * 消息发送状态
     */
    @DatabaseField
    public String sendStatus;


    /**
     * Has no DatabaseField annotation, so it is never written to or read from the table, and it
     * stays null on loaded rows until code sets it.
     */
    public ArrayList<FaceUtils.FaceModel> faceModels;

}
