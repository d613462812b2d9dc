// A small replacement of the ActiveAndroid ORM, written for this project: a join, completed by its ON clause.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

public final class Join<T extends Model> {
	private final From<T> mFrom;
	private final String mJoin;

	Join(From<T> from, Class<? extends Model> table, String kind) {
		mFrom = from;
		mJoin = " " + kind + " JOIN " + Cache.getTableInfo(table).name;
	}

	public From<T> on(String on) {
		return mFrom.join(mJoin + " ON " + on);
	}
}
