/*
 * Wraps an ORMLite DAO over a message table to store chat messages, delete them by openId, page
 * through conversations, count unread rows and mark them read. The constructor fetches the DAO
 * once from the shared DatabaseHelper, and every other method builds its statement on that field.
 * Failures are printed instead of thrown, so callers get null, zero, an empty list or nothing
 * back; create catches only SQLException. queryForPage marks a conversation read before it loads
 * the first page.
 */
package com.bratatix.syhelper.database.dao;

import android.content.Context;

import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.database.bean.Message;
import com.bratatix.syhelper.database.bean.SYMessage;
import com.bratatix.syhelper.utils.SYLog;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Message_Dao {

	private DatabaseHelper databaseHelper;
	private Dao<Message, Integer> messageDao;

	public Message_Dao(Context context) {
		super();
		try {
			databaseHelper = DatabaseHelper.getHelper(context);
			messageDao = (Dao<Message, Integer>) databaseHelper.getDao(SYMessage.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void create(Message message) {
		try {
			messageDao.create(message);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Deletes all rows whose openId column equals the argument; an id that matches nothing deletes
	 * nothing.
	 */
	public void delete(String openId) {
		try {
			DeleteBuilder<Message, Integer> deleteBuilder = messageDao.deleteBuilder();
			deleteBuilder.where().eq("openId", openId);
			deleteBuilder.delete();
			// prepareStatementString only rebuilds the SQL text for this log line, after the
			// delete has already run.
			SYLog.v("", "------------------------------ delete = " + deleteBuilder.prepareStatementString());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * pageIndex counts pages, not rows: the offset is pageIndex * 10, so page 0 returns rows 0 to
	 * 9 and page 2 skips 20 rows. Only rows sent by the current user with top = "no" are read, and
	 * which row stands for each syto group is left to the database. Returns null if the query
	 * fails.
	 */
	public List<Message> readMessageList(long pageIndex) {
		List<Message> messages = null;
		try {
			// one row per conversation partner, 10 per page
			QueryBuilder<Message, Integer> queryBuilder = messageDao.queryBuilder();			
			queryBuilder.where().eq("syfrom", SYApplication.getOpenId()).and().eq("top", "no");			
			queryBuilder.groupBy("syto").limit(10L).offset(pageIndex * 10L);	
			messages = queryBuilder.query();
			SYLog.v("", "------------------------------ query Friend = " + queryBuilder.prepareStatementString());
		} catch (Exception e) {
			e.printStackTrace();
		}			
		return messages;
	}

	/**
	 * Counts rows from syfrom to syto whose read column is "no"; countOf gives a long that is cast
	 * to int. Returns 0 when nothing matches or the query fails.
	 */
	public int queryNoReadNum(String syfrom, String syto) {
		int num = 0;
		try {
			QueryBuilder<Message, Integer> queryBuilder = messageDao.queryBuilder();
			queryBuilder.where().eq("syfrom", syfrom).and().eq("syto", syto).and().eq("read", "no");
			num = (int) queryBuilder.countOf();
			SYLog.v("", "------------------------------ queryForPage = " + queryBuilder.prepareStatementString() + " , num = " + num);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return num;
	}
	
	/**
	 * Same unread count, but over every partner of the current user's openId instead of one pair.
	 */
	public int queryNoReadNumForUser() {
		int num = 0;
		try {
			QueryBuilder<Message, Integer> queryBuilder = messageDao.queryBuilder();
			queryBuilder.where().eq("syFrom", SYApplication.getOpenId()).and().eq("read", "no");
			num = (int) queryBuilder.countOf();
			SYLog.v("", "------------------------------ queryForPage = " + queryBuilder.prepareStatementString() + " , num = " + num);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return num;
	}
	
	 /**
	  * Treats the row with the highest id as the latest one of the conversation. Returns null when
	  * the pair has no rows or the query fails.
	  */
	 public Message queryLatestMessage(String syFrom, String syTo) {
		 Message message = null;
		try {
			QueryBuilder<Message, Integer> queryBuilder = messageDao.queryBuilder();
			queryBuilder.where().eq("syfrom", syFrom).and().eq("syto", syTo);
			queryBuilder.orderBy("id", false);
			message = queryBuilder.queryForFirst();
			SYLog.v("", "------------------------------ queryLatestMessage = " + queryBuilder.prepareStatementString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return message;
		
	}
	 
	/**
	 * Pages one conversation newest first, 10 rows at a time. pageNum is a row offset, not a page
	 * index, so "20" skips 20 rows. maxId "0" means the first load: there is no id bound, and the
	 * conversation is marked read first. Any other maxId keeps only rows with id <= maxId, so
	 * messages stored after the first page do not shift later offsets. A non-numeric pageNum makes
	 * parseLong throw, which leaves the empty list as the result.
	 */
	public List<Message> queryForPage(String syFrom, String syTo, String maxId, String pageNum) {
		List<Message> list = new ArrayList<Message>();		
		try {
			QueryBuilder<Message, Integer> queryBuilder = messageDao.queryBuilder();
			if ("0".equals(maxId)) {
				queryBuilder.where().eq("syfrom", syFrom).and().eq("syto", syTo);
				// The update runs before query(), so the rows returned on this path already carry
				// read = "yes".
				updateReaded(syFrom, syTo);
			} else {
				queryBuilder.where().eq("syfrom", syFrom).and().eq("syto", syTo).and().le("id", maxId);
			}
			queryBuilder.orderBy("id", false);
			queryBuilder.limit(10L);
			queryBuilder.offset(Long.parseLong(pageNum));
			list = queryBuilder.query();
			SYLog.v("", "------------------------------ queryForPage = " + queryBuilder.prepareStatementString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Sets read to "yes" on every row from syFrom to syTo. Afterwards queryNoReadNum for the same
	 * pair returns 0.
	 */
	public void updateReaded(String syFrom, String syTo) {
		try {
			UpdateBuilder<Message, Integer> updateBuilder = messageDao.updateBuilder();
			updateBuilder.updateColumnValue("read", "yes");
			updateBuilder.where().eq("syfrom", syFrom).and().eq("syto", syTo);
			updateBuilder.update();
			SYLog.v("", "------------------------------ updateReaded = " + updateBuilder.prepareStatementString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
