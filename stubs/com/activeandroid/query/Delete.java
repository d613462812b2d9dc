// A small replacement of the ActiveAndroid ORM, written for this project: the start of a DELETE.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
	public <T extends Model> From<T> from(Class<T> table) {
		return new From<T>(table, false, true);
	}
}
