// A small replacement of the ActiveAndroid ORM, written for this project: the table read off a model's annotations.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo {
	public final String name;
	public final String idName;
	private final Class<? extends Model> type;
	private final Map<Field, Column> columns = new LinkedHashMap<Field, Column>();

	TableInfo(Class<? extends Model> type) {
		Table table = type.getAnnotation(Table.class);
		// A class without @Table is rejected in this stub, whereas ActiveAndroid falls back to the
		// class's simple name as the table name.
		if (table == null)
			throw new IllegalArgumentException(type + " has no @Table");
		this.type = type;
		name = table.name();
		idName = table.id();
		for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				Column column = f.getAnnotation(Column.class);
				if (column != null) {
					f.setAccessible(true);
					columns.put(f, column);
				}
			}
		}
	}

	String createSql() {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (")
				.append(idName).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Map.Entry<Field, Column> e : columns.entrySet()) {
			sql.append(", ").append(e.getValue().name()).append(' ').append(sqlType(e.getKey().getType()));
			if (e.getValue().unique())
				sql.append(" UNIQUE");
		}
		return sql.append(')').toString();
	}

	private static String sqlType(Class<?> t) {
		if (t == double.class || t == float.class || t == Double.class || t == Float.class)
			return "REAL";
		if (t.isPrimitive() || Number.class.isAssignableFrom(t) || t == Boolean.class || t == Date.class
				|| Model.class.isAssignableFrom(t))
			return "INTEGER";
		return t == byte[].class ? "BLOB" : "TEXT";
	}

	/** The value a column stores for a field value, also used to bind query arguments. */
	public static Object toSql(Object v) {
		if (v instanceof Boolean)
			return ((Boolean) v) ? 1 : 0;
		if (v instanceof Date)
			return ((Date) v).getTime();
		if (v instanceof Model)
			return ((Model) v).getId();
		if (v instanceof Enum)
			return ((Enum<?>) v).name();
		return v;
	}

	ContentValues toValues(Model model) {
		ContentValues values = new ContentValues();
		try {
			for (Map.Entry<Field, Column> e : columns.entrySet()) {
				Object v = toSql(e.getKey().get(model));
				String column = e.getValue().name();
				if (v == null)
					values.putNull(column);
				else if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte)
					values.put(column, ((Number) v).longValue());
				else if (v instanceof Number)
					values.put(column, ((Number) v).doubleValue());
				else if (v instanceof byte[])
					values.put(column, (byte[]) v);
				else
					values.put(column, v.toString());
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	/** Makes a model of this table from the cursor's current row. The first column of a name wins (joins). */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public <T extends Model> T fromCursor(Cursor cursor) {
		List<String> names = Arrays.asList(cursor.getColumnNames());
		try {
			// Each call builds a new instance, and so does each referenced model loaded below.
			// ActiveAndroid keeps loaded models in an entity cache, so the same row gives back the
			// same object there.
			Model model = type.getConstructor().newInstance();
			int i = names.indexOf(idName);
			model.setId(i < 0 || cursor.isNull(i) ? null : cursor.getLong(i));
			for (Map.Entry<Field, Column> e : columns.entrySet()) {
				i = names.indexOf(e.getValue().name());
				if (i < 0)
					continue;
				Field f = e.getKey();
				Class<?> t = f.getType();
				if (cursor.isNull(i)) {
					if (!t.isPrimitive())
						f.set(model, null);
				} else if (t == long.class || t == Long.class)
					f.set(model, cursor.getLong(i));
				else if (t == int.class || t == Integer.class)
					f.set(model, cursor.getInt(i));
				else if (t == short.class || t == Short.class)
					f.set(model, cursor.getShort(i));
				else if (t == double.class || t == Double.class)
					f.set(model, cursor.getDouble(i));
				else if (t == float.class || t == Float.class)
					f.set(model, cursor.getFloat(i));
				else if (t == boolean.class || t == Boolean.class)
					f.set(model, cursor.getInt(i) != 0);
				else if (t == Date.class)
					f.set(model, new Date(cursor.getLong(i)));
				else if (t == byte[].class)
					f.set(model, cursor.getBlob(i));
				else if (Model.class.isAssignableFrom(t))
					f.set(model, Model.load((Class<? extends Model>) t, cursor.getLong(i)));
				else if (t.isEnum())
					f.set(model, Enum.valueOf((Class<? extends Enum>) t, cursor.getString(i)));
				else
					f.set(model, cursor.getString(i));
			}
			return (T) model;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot make " + type + " from a row", e);
		}
	}

	Class<? extends Model> getType() {
		return type;
	}
}
