/*
 * Runs the reads and writes for SYMessage rows through one ORMLite Dao taken from DatabaseHelper.
 * A conversation is the set of rows that share one syfrom and syto pair, and the read and pinned
 * states live in the text columns read and top as "yes" or "no". queryMessageSessionList builds
 * the conversation list from these rows: it calls queryFriendForTop for the pinned peer and
 * queryNoReadNum for each row. queryForPage, updateReaded and updateTop page through or change a
 * single conversation. Failures are printed and turned into fallback results such as -1, 0, null
 * or an empty list, so callers cannot tell failure from no data.
 */
package com.bratatix.syhelper.database.dao;

import android.content.Context;

import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.database.bean.SYMessage;
import com.bratatix.syhelper.utils.SYLog;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MessageDao {
    /**
     * Stays null if the lookup in the constructor fails, and then every method below fails when it
     * first uses it.
     */
    private Dao<SYMessage,Integer> _messageDao;
    private DatabaseHelper _helper;

    public MessageDao(Context context) {
        try {
            _helper = DatabaseHelper.getHelper(context);
            _messageDao = _helper.getDao(SYMessage.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 新增一条信息
     *
     * @param syMessage
     */
    public int add(SYMessage syMessage) {
        // -1 marks failure; on success, create returns the number of rows inserted.
        int result = -1;
        try {
            result = _messageDao.create(syMessage);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        SYLog.i("message dao","message dao create a message result=> "+result);
        return result;
    }

    /**
     * 删除某好友的消息
     */
    public void delete(String syFrom, String syTo) {
        // Removes every message of one direction, syFrom to syTo; messages stored with the two
        // values swapped are left in place.
        try {
            DeleteBuilder<SYMessage, Integer> deleteBuilder = _messageDao
                    .deleteBuilder();
            Where<SYMessage, Integer> where = deleteBuilder.where();
            where.eq("syfrom", syFrom).and().eq("syto", syTo);
            deleteBuilder.delete();
            SYLog.v("",
                    "------------------------------ delete = "
                            + deleteBuilder.prepareStatementString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 分页查询消息
     *
     * @param syFrom
     * @param syTo
     * @param maxId
     * @param offset
     */
    public List<SYMessage> queryForPage(String syFrom, String syTo, String maxId,
                                        String offset) {
        List<SYMessage> list = new ArrayList<SYMessage>();
        try {
            QueryBuilder<SYMessage, Integer> queryBuilder = _messageDao
                    .queryBuilder();
            Where<SYMessage, Integer> where = queryBuilder.where();
            // "0" means the first page: no id upper bound is applied, and the whole conversation
            // is marked read before the query runs, so the returned rows already have read = yes.
            // Any other maxId ties paging to ids at or below it, so messages added later do not
            // shift the pages.
            if (("0").equals(maxId)) {
                where.eq("syfrom", syFrom).and().eq("syto", syTo);
                updateReaded(syFrom, syTo);// 取0时更新该会话消息为已读
            } else {
                where.eq("syfrom", syFrom).and().eq("syto", syTo).and()
                        .le("id", maxId);
            }
            queryBuilder.orderBy("id", false);
            queryBuilder.limit((long) 10);
            // offset must be a decimal string; anything else throws NumberFormatException, which
            // is caught and leaves the empty list. Example: maxId "120" and offset "10" return the
            // 11th to 20th rows with id at most 120, newest first.
            queryBuilder.offset(Long.parseLong(offset));
            list = queryBuilder.query();// 返回id 从大到小排列的记录
            SYLog.v("",
                    "------------------------------ queryForPage = "
                            + queryBuilder.prepareStatementString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }


    /**
     * 查询消息会话列表(group by syto，条件：syFrom=当前openId)
     */
    public List<SYMessage> queryMessageSessionList(long offset) {
        List<SYMessage> list = null;
        try {
            SYMessage syMessage = queryFriendForTop();

            QueryBuilder<SYMessage, Integer> queryBuilder = _messageDao
                    .queryBuilder();
            // The pinned conversation is kept out of the paged query so it does not show up twice;
            // it is appended separately below, to the first page.
            if (syMessage == null) {
                queryBuilder.where().eq("syfrom", SYApplication.getOpenId())
                        .and().eq("top", "no");
            } else {
                queryBuilder.where().eq("syfrom", SYApplication.getOpenId())
                        .and().eq("top", "no").and()
                        .ne("syto", syMessage.getSyto());
            }
            // HAVING id = MAX(id) keeps only the highest-id row for each syto; pages hold 10
            // groups in ascending sydate order, so offset 2 skips 20 groups and returns groups 21
            // to 30.
            list = queryBuilder.groupBy("syto").having("id = MAX(id)").orderBy("sydate", true) // each peer's last message
                    .limit((long) 10).offset(offset * 10).query();
            // Page 0 can therefore return 11 rows, and the pinned row comes from the grouping in
            // queryFriendForTop, not from the MAX(id) rule above.
            if (null != syMessage && offset == 0) {
                // The pinned row is appended to the first page only, as its last row.
                list.add(syMessage);
            }
            SYLog.v("",
                    "------------------------------ query Friend = "
                            + queryBuilder.prepareStatementString());
            // Each row costs one more count query, for that row's own syfrom and syto pair.
            for (SYMessage friend : list) {
                int num = queryNoReadNum(friend.getSyfrom(),
                        friend.getSyto());
                friend.setNoReadNum(num);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including one in the unread counts, discards the whole list and returns
            // null, unlike queryForPage, which returns a list.
            list = null;
        }

        return list;
    }

    /**
     * 查询位于顶部的聊天好友
     */
    private SYMessage queryFriendForTop() {
        try {
            // 先查出所有TOP为yes的SYTO
            SYLog.v("",
                    "------------------------------ queryFriendForTop !! ");
            // Subquery of every syto that has a row with top = yes, from any sender; the IN clause
            // below uses it.
            QueryBuilder<SYMessage, Integer> myTopMessage = _messageDao
                    .queryBuilder();
            myTopMessage.where().eq("top", "yes");
            myTopMessage.groupBy("syto");
            myTopMessage.selectColumns("syto");

            QueryBuilder<SYMessage, Integer> queryBuilder = _messageDao
                    .queryBuilder();
            queryBuilder.where().eq("syfrom", SYApplication.getOpenId())
                    .and().in("syto", myTopMessage);
            // Groups by syto without an aggregate or ordering, so nothing here picks which of the
            // peer's rows comes back; only the first group is used, and after updateTop only one
            // pair carries top = yes.
            List<SYMessage> topList = queryBuilder.groupBy("syto").query();
            SYLog.v("",
                    "------------------------------ queryFriendForTop = "
                            + queryBuilder.prepareStatementString());
            if (topList.size() > 0) {
                return topList.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // null means there is no pinned peer or an error occurred; the caller then queries without
        // excluding any syto.
        return null;
    }

    /**
     * 查询某好友未读消息数目
     */
    public int queryNoReadNum(String syFrom, String syTo) {
        int num = 0;
        try {
            QueryBuilder<SYMessage, Integer> queryBuilder = _messageDao
                    .queryBuilder();
            // Counts only the rows whose read column is the text "no"; countOf returns a long,
            // which is cast to int here.
            queryBuilder.where().eq("syfrom", syFrom).and().eq("syto", syTo)
                    .and().eq("read", "no");
            num = (int) queryBuilder.countOf();
            SYLog.v("",
                    "------------------------------ queryForPage = "
                            + queryBuilder.prepareStatementString()
                            + " , num = " + num);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return num;
    }

    /**
     * 获取当前用户未读消息数目(syFrom = 当前openId)
     */
    public int queryNoReadNumForUser() {
        int num = 0;
        try {
            QueryBuilder<SYMessage, Integer> queryBuilder = _messageDao
                    .queryBuilder();
            // Totals the unread rows across every syto for the current openId, not for a single
            // conversation.
            queryBuilder.where().eq("syFrom", SYApplication.getOpenId()).and().eq("read", "no");
            num = (int) queryBuilder.countOf();
            SYLog.v("",
                    "------------------------------ queryForPage = "
                            + queryBuilder.prepareStatementString()
                            + " , num = " + num);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return num;
    }

    /**
     * 获取该好友最新的一条消息
     */
    public SYMessage queryLatestMessage(String syFrom, String syTo) {
        try {
            QueryBuilder<SYMessage, Integer> queryBuilder = _messageDao
                    .queryBuilder();
            queryBuilder.where().eq("syfrom", syFrom).and().eq("syto", syTo);
            // The highest id is taken as the newest message; the result is null when the pair has
            // no rows or on error.
            queryBuilder.orderBy("id", false);
            SYMessage syMessage = queryBuilder.queryForFirst();
            SYLog.v("",
                    "------------------------------ queryLatestMessage = "
                            + queryBuilder.prepareStatementString());
            return syMessage;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 更新某好友的消息为已读
     */
    public void updateReaded(String syFrom, String syTo) {
        try {
            UpdateBuilder<SYMessage, Integer> updateBuilder = _messageDao
                    .updateBuilder();
            // Sets every row of the one-way pair to read, including rows that were already read;
            // the reverse direction is untouched.
            updateBuilder.updateColumnValue("read", "yes");
            Where<SYMessage, Integer> where = updateBuilder.where();
            where.eq("syfrom", syFrom).and().eq("syto", syTo);
            updateBuilder.update();
            SYLog.v("",
                    "------------------------------ updateReaded = "
                            + updateBuilder.prepareStatementString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 置顶
     * 1、TOP字段全置为no
     * 2、将 syfrom == syFrom && syto == syTo 的TOP，置为yes
     */
    public void updateTop(String syFrom, String syTo) {
        try {
            UpdateBuilder<SYMessage, Integer> updateBuilderNoTop = _messageDao
                    .updateBuilder();
            // Has no WHERE clause, so it clears top on every row in the table, whatever the
            // sender, before the chosen pair is set.
            updateBuilderNoTop.updateColumnValue("top", "no");
            updateBuilderNoTop.update();
            SYLog.v("",
                    "------------------------------ updateBuilderNoTop = "
                            + updateBuilderNoTop.prepareStatementString());

            // The two updates run separately, not in a transaction, so if this one fails, every
            // row is left with top = no and nothing is pinned.
            UpdateBuilder<SYMessage, Integer> updateBuilder = _messageDao
                    .updateBuilder();
            updateBuilder.updateColumnValue("top", "yes");
            updateBuilder.where().eq("syfrom", syFrom).and().eq("syto", syTo);
            updateBuilder.update();
            SYLog.v("",
                    "------------------------------ updateReaded = "
                            + updateBuilder.prepareStatementString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
