// A small replacement of the ActiveAndroid ORM, written for this project: loads all rows of a model, again when they change.
package com.activeandroid.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.List;

public class ModelLoader<T extends Model> extends AsyncTaskLoader<List<T>> {
	private final Class<T> mType;
	private final boolean mUpdateOnRelationshipChanges;
	private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
	private List<T> mResult;
	private boolean mObserving;

	/** With updateOnRelationshipChanges, a change to a model that a column refers to reloads too. */
	public ModelLoader(Context context, Class<T> type, boolean updateOnRelationshipChanges) {
		super(context);
		mType = type;
		mUpdateOnRelationshipChanges = updateOnRelationshipChanges;
	}

	@Override
	public List<T> loadInBackground() {
		return new Select().from(mType).execute();
	}

	@Override
	public void deliverResult(List<T> result) {
		mResult = result;
		if (isStarted())
			super.deliverResult(result);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onStartLoading() {
		if (!mObserving) {
			mObserving = true;
			observe(mType);
			if (mUpdateOnRelationshipChanges)
				for (Field f : mType.getDeclaredFields())
					if (f.isAnnotationPresent(Column.class) && Model.class.isAssignableFrom(f.getType()))
						observe((Class<? extends Model>) f.getType());
		}
		if (mResult != null)
			deliverResult(mResult);
		if (takeContentChanged() || mResult == null)
			forceLoad();
	}

	private void observe(Class<? extends Model> type) {
		getContext().getContentResolver().registerContentObserver(ContentProvider.createUri(type, null), true, mObserver);
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		onStopLoading();
		mResult = null;
		if (mObserving)
			getContext().getContentResolver().unregisterContentObserver(mObserver);
		mObserving = false;
	}
}
