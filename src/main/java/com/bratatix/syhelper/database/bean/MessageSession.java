/*
 * Maps one conversation to an ORMLite table row, holding the peer's openId, the last message's
 * time, type and text, and the read, pinned and unread-count state. MessageSessionDao finds rows
 * by the literal column names openId, isRead, dateTime, type, data and unReadCount, which ORMLite
 * takes from these field names, so renaming a field breaks those queries.
 */
package com.bratatix.syhelper.database.bean;

import com.bratatix.syhelper.model.BaseModel;
import com.bratatix.syhelper.utils.FaceUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

/**
 * define: 消息会话数据库，一行即为一个会话
 */
@DatabaseTable
public class MessageSession extends BaseModel {
    //主键（自增）
    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField
    public String openId;

    @DatabaseField
    public String dateTime;

    @DatabaseField
    public String type;

    @DatabaseField
    public String data;

    @DatabaseField
    public boolean isRead = false;

    @DatabaseField
    public boolean isTop = false;

    @DatabaseField
    public int unReadCount;

    public ArrayList<FaceUtils.FaceModel> faceModels;

    public MessageSession() {
    }

    /**
     * Leaves id at 0 so that ORMLite generates it on create; in the argument order, isRead and
     * isTop come after unReadCount.
     */
    public MessageSession(String openId,
                          String dateTime,
                          String type,
                          String data,
                          int unReadCount,
                          boolean isRead,
                          boolean isTop) {
        this.openId = openId;
        this.dateTime = dateTime;
        this.type = type;
        this.data = data;
        this.unReadCount = unReadCount;
        this.isRead = isRead;
        this.isTop = isTop;
    }

}
