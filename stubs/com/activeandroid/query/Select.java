// A small replacement of the ActiveAndroid ORM, written for this project: the start of a SELECT.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
	private boolean mDistinct;

	public Select all() {
		mDistinct = false;
		return this;
	}

	public Select distinct() {
		mDistinct = true;
		return this;
	}

	public <T extends Model> From<T> from(Class<T> table) {
		return new From<T>(table, mDistinct, false);
	}
}
