/*
 * Stores and reads SYNotify rows through an ORMLite DAO that the constructor takes from the shared
 * DatabaseHelper. add inserts a notification, delete removes one by its integer id, and query
 * returns the rows whose syfrom equals the current user's openId. Errors are printed, not thrown,
 * so query returns null when it fails.
 */
package com.bratatix.syhelper.database.dao;

import android.content.Context;

import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.database.bean.SYNotify;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class NotifyDao {
	private DatabaseHelper _helper;
	private Dao<SYNotify, Integer> _notifyDao;

	public NotifyDao(Context context) {
		super();
		try {
			_helper = DatabaseHelper.getHelper(context);
			_notifyDao = (Dao<SYNotify, Integer>) _helper.getDao(SYNotify.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*添加通知*/
	public void add(SYNotify notify) {
		try {
			_notifyDao.create(notify);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/*删除通知*/
	public void delete(int autoId) {
		try {
			_notifyDao.deleteById(autoId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*查询自己的通知*/
	public List<SYNotify> query() {
		List<SYNotify> notifyList = null;
		try {
			QueryBuilder<SYNotify, Integer> queryBuilder = _notifyDao.queryBuilder();
			queryBuilder.where().eq("syfrom", SYApplication.getOpenId());
			notifyList = queryBuilder.query();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return notifyList;
	}

}
