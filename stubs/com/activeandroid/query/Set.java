// A small replacement of the ActiveAndroid ORM, written for this project: the SET and WHERE of an UPDATE, and its run.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Set {
	private final Class<? extends Model> mType;
	private final String mSet;
	private String mWhere;
	private final List<Object> mArgs = new ArrayList<Object>();

	Set(Class<? extends Model> type, String set, Object... args) {
		mType = type;
		mSet = set;
		Collections.addAll(mArgs, args);
	}

	/**
	 * A second where() is ANDed onto the first in this stub, whereas ActiveAndroid's Set replaces
	 * the earlier clause and its arguments.
	 */
	public Set where(String where, Object... args) {
		mWhere = mWhere == null ? "(" + where + ")" : mWhere + " AND (" + where + ")";
		Collections.addAll(mArgs, args);
		return this;
	}

	public void execute() {
		Object[] args = new Object[mArgs.size()];
		for (int i = 0; i < args.length; i++)
			args[i] = TableInfo.toSql(mArgs.get(i));
		Cache.openDatabase().execSQL("UPDATE " + Cache.getTableInfo(mType).name + " SET " + mSet
				+ (mWhere == null ? "" : " WHERE " + mWhere), args);
		Model.notifyChange(mType, null);
	}
}
