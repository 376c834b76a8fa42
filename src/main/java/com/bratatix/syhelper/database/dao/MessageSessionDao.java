/*
 * Reads and writes conversation rows through an ORMLite Dao for MessageSession, using openId as
 * the lookup key for delete and update. create does not check for an existing openId, so duplicate
 * rows can be inserted, and delete or update then act on all of them. Errors are printed and
 * swallowed, and read returns null on failure.
 */
package com.bratatix.syhelper.database.dao;

import android.content.Context;

import com.bratatix.syhelper.database.bean.MessageSession;
import com.bratatix.syhelper.utils.SYLog;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

/**
 * define: 消息会话数据库操纵类
 */
public class MessageSessionDao {

    private DatabaseHelper mDatabaseHelper;
    /**
     * Stays null if the lookup in the constructor fails.
     */
    private Dao<MessageSession, Integer> mMessageSessionDao;

    public MessageSessionDao(Context context) {
        try {
            mDatabaseHelper = DatabaseHelper.getHelper(context);
            mMessageSessionDao = mDatabaseHelper.getDao(MessageSession.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 新增
     */
    public void create(MessageSession messageSession) {
        try {
            mMessageSessionDao.create(messageSession);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取
     */
    public List<MessageSession> read() {
        List<MessageSession> list = null;
        QueryBuilder<MessageSession, Integer> queryBuilder;
        try {
            queryBuilder = mMessageSessionDao.queryBuilder();
            // Orders by insertion id, newest first, not by dateTime; because update changes rows
            // in place, a session that gets a new message keeps its old position.
            queryBuilder.orderBy("id", false);
            list = queryBuilder.query();
            SYLog.i("", "------ querytMessageSession : " + queryBuilder.prepareStatementString());
        } catch (Exception e) {
            e.printStackTrace();
            list = null;
        }

        return list;
    }

    /**
     * 删除
     */
    public void delete(String openId) {
        try {
            DeleteBuilder<MessageSession, Integer> deleteBuilder = mMessageSessionDao.deleteBuilder();
            deleteBuilder.where().eq("openId", openId);
            deleteBuilder.delete();
            SYLog.i("", " ------ delete : " + deleteBuilder.prepareStatementString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新
     */
    public void update(String openId, String type, boolean isRead, String dataTime, String data, int unReadCount) {
        try {
            UpdateBuilder<MessageSession, Integer> updateBuilder = mMessageSessionDao.updateBuilder();
            // Overwrites type, read flag, time, text and count together but leaves isTop
            // unchanged, so a pinned session stays pinned; an openId with no row changes nothing
            // and creates nothing.
            updateBuilder.updateColumnValue("type", type);
            updateBuilder.updateColumnValue("isRead", isRead);
            updateBuilder.updateColumnValue("dateTime", dataTime);
            updateBuilder.updateColumnValue("data", data);
            updateBuilder.updateColumnValue("unReadCount", unReadCount);
            updateBuilder.where().eq("openId", openId);
            updateBuilder.update();
            SYLog.v("", " ------ update : " + updateBuilder.prepareStatementString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
