// A small replacement of the ActiveAndroid ORM, written for this project: the FROM part, its conditions and its results.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class From<T extends Model> {
	private final Class<T> mType;
	private final TableInfo mTable;
	private final boolean mDistinct;
	private final boolean mDelete;
	private final StringBuilder mJoins = new StringBuilder();
	private final List<String> mWhere = new ArrayList<String>();
	private final List<Object> mArgs = new ArrayList<Object>();
	private String mOrderBy;

	From(Class<T> type, boolean distinct, boolean delete) {
		mType = type;
		mTable = Cache.getTableInfo(type);
		mDistinct = distinct;
		mDelete = delete;
	}

	From<T> join(String join) {
		mJoins.append(join);
		return this;
	}

	public Join<T> innerJoin(Class<? extends Model> table) {
		return new Join<T>(this, table, "INNER");
	}

	/** Every where() and and() adds a condition; all of them must hold. */
	public From<T> where(String clause) {
		mWhere.add("(" + clause + ")");
		return this;
	}

	public From<T> where(String clause, Object... args) {
		where(clause);
		Collections.addAll(mArgs, args);
		return this;
	}

	public From<T> and(String clause) {
		return where(clause);
	}

	public From<T> orderBy(String orderBy) {
		mOrderBy = orderBy;
		return this;
	}

	private String whereSql() {
		return mWhere.isEmpty() ? null : TextUtils.join(" AND ", mWhere);
	}

	static String[] toStrings(List<Object> args) {
		String[] strings = new String[args.size()];
		for (int i = 0; i < strings.length; i++) {
			Object v = TableInfo.toSql(args.get(i));
			strings[i] = v == null ? null : v.toString();
		}
		return strings;
	}

	private Cursor query(String suffix) {
		String where = whereSql();
		String sql = "SELECT " + (mDistinct ? "DISTINCT " : "") + "* FROM " + mTable.name + mJoins
				+ (where == null ? "" : " WHERE " + where) + (mOrderBy == null ? "" : " ORDER BY " + mOrderBy) + suffix;
		return Cache.openDatabase().rawQuery(sql, toStrings(mArgs));
	}

	/** The rows as models (a new, mutable list); for a Delete, removes the rows and returns an empty list. */
	public List<T> execute() {
		List<T> result = new ArrayList<T>();
		// For a Delete this stub returns an empty list, whereas ActiveAndroid's From.execute
		// returns null after running the delete.
		if (mDelete) {
			Cache.openDatabase().delete(mTable.name, whereSql(), toStrings(mArgs));
			Model.notifyChange(mType, null);
			return result;
		}
		Cursor cursor = query("");
		try {
			while (cursor.moveToNext())
				result.add(mTable.<T>fromCursor(cursor));
		} finally {
			cursor.close();
		}
		return result;
	}

	/** The first row, or null. */
	public T executeSingle() {
		Cursor cursor = query(" LIMIT 1");
		try {
			return cursor.moveToFirst() ? mTable.<T>fromCursor(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	public boolean exists() {
		Cursor cursor = query(" LIMIT 1");
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}
}
