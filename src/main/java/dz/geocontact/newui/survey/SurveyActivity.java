/*
 * Runs a questionnaire as a multi-page form. Field sets are sorted by "ordre" and each becomes a
 * NewFormPage in a ViewPager, and menu buttons move between pages after the current page
 * validates. In new mode a Survey is built from the intent's questionnaire, entity and
 * coordinates. Otherwise the passed survey is used and its questionnaire is looked up by questId.
 * Saving merges every page's widget values into one JSON on the survey, links child surveys
 * started from the menu, returns the survey as the activity result, and requests an upload sync
 * for a top-level survey. The static mode, switched by setMode, is also read by the pages when
 * they build their views.
 */
package dz.geocontact.newui.survey;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.activeandroid.query.Select;

import dz.geocontact.R;
import dz.geocontact.newui.widget.AbstractWidget;
import dz.geocontact.pro.database.Entity;
import dz.geocontact.pro.database.Questionnaire;
import dz.geocontact.pro.database.Survey;
import dz.geocontact.util.GeoContactUtil;
import dz.geocontact.util.SimpleListener;
import dz.geocontact.util.UuidConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.norlalix.Location;
import net.norlalix.plus.OsmandApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class SurveyActivity extends AppCompatActivity {
	private static final String TAG = SurveyActivity.class.getName();
	public static final String READ_ONLY = "READ_ONLY";
	public static final String QUESTIONNAIRE = "QUESTIONNAIRE";
	public static final String ENTITY = "ENTITY";
	public static final String JSON = "JSON";
	public static final String LATITUDE = "LATITUDE";
	public static final String LONGITUDE = "LONGITUDE";
	public static final String SURVEY = "SURVEY";
	public static final String MODE = "MODE";
	public static final String CHILD = "CHILD";
	private static final String IS_CHILD = "IS_CHILD";
	private Questionnaire questionnaire;
	private List<String> fieldSets;
	private double latitude;
	private double longitude;
	private Survey survey;
	MyAdapter mAdapter;
	ViewPager mPager;
	private MenuItem next;
	private MenuItem ok;
	private Date date;
	private int position;
	/**
	 * This is static, so it is shared by every instance of this activity and read directly by
	 * NewFormPage.
	 */
	public static int mode;
	public static final int MODE_VIEW = 0;
	public static final int MODE_NEW = 1;
	public static final int MODE_EDIT = 2;
	private static final String EDIT_VALUES = "EDIT_VALUES";
	/**
	 * Request code for child survey activities. Results with any other code are passed to the
	 * current page's widgets.
	 */
	public final static int CODE = 12642;
	/**
	 * Surveys returned by child activities. save gives each one this survey's uuid as parent.
	 */
	private List<Survey> children = new ArrayList<Survey>();
	public static final String AFTER_SAVE_ACTION = "AFTER_SAVE_ACTION";
	public static final int ACTION_VIEW = 10;
	public static final int ACTION_FINISH = 11;
	private int afterSaveAction;
	private boolean readOnly;
	private boolean isChild;
	private MenuItem prev;

	// Stores the current values into the survey while it is still being edited
	private SimpleListener saveListener = new SimpleListener() {
		@Override
		public void onDone() {
			if (survey != null && survey.isCurrent()) {
				survey.setJson(collectValues().toString());
				survey.save();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_pager);

		Bundle bundle = this.getIntent().getExtras();

		afterSaveAction = bundle.getInt(AFTER_SAVE_ACTION, ACTION_FINISH);
		readOnly = bundle.getBoolean(READ_ONLY, false);
		isChild = bundle.getBoolean(IS_CHILD, false);
		survey = (Survey) bundle.getSerializable(SurveyActivity.SURVEY);

		// The intent sets the starting mode, but saved state wins. A recreated activity therefore
		// keeps a mode changed by setMode, for example view mode after an ACTION_VIEW save.
		mode = bundle.getInt(MODE, SurveyActivity.MODE_VIEW);

		if (savedInstanceState != null) {
			mode = savedInstanceState.getInt(MODE, MODE_VIEW);
		}
		StringBuilder title = new StringBuilder();

		// New mode requires QUESTIONNAIRE in the extras, while ENTITY is optional. The title is
		// the entity's display text, or else the questionnaire name.
		if (mode == SurveyActivity.MODE_NEW) {
			questionnaire = (Questionnaire) bundle
					.getSerializable(QUESTIONNAIRE);
			Entity entity = (Entity) bundle.getSerializable(ENTITY);
			latitude = bundle.getDouble(LATITUDE);
			longitude = bundle.getDouble(LONGITUDE);

			survey = new Survey();

			if (entity != null) {
				title.append(entity.getToShow());
				survey.setEntityUUID(entity.getUuid());
				survey.setEntityName(entity.getToShow());
			} else {
				title.append(questionnaire.getName());
			}

			Location lastKnownLocation = ((OsmandApplication) getApplicationContext())
					.getLocationProvider().getLastKnownLocation();

			survey.setQuestId(questionnaire.getQuestId());
			survey.setLatitude(latitude);
			survey.setLongitude(longitude);
			survey.setUuid(UuidConverter.randomUUID());

			// Without a last known fix, the creation coordinates are left unset here. save tries
			// to fill them again.
			if (lastKnownLocation != null) {
				survey.setCreationLatitude(lastKnownLocation.getLatitude());
				survey.setCreationLongitude(lastKnownLocation.getLongitude());
			}
			survey.setDate(date);

		} else {

			// Other modes require a SURVEY extra. Its questionnaire is looked up by questId, and
			// the title comes from the linked entity or the stored questionnaire name.
			questionnaire = new Select().from(Questionnaire.class)
					.where("questId = ?", survey.getQuestId()).executeSingle();
			latitude = survey.getLatitude();
			longitude = survey.getLongitude();
			if (survey.getEntityUUID() != null) {
				title.append(new Select().from(Entity.class)
						.where("uuid = ?", survey.getEntityUUID())
						.executeSingle().getToShow());
			} else {
				title.append(survey.getQuestName());
			}
			// When editing is allowed, the row is reloaded by id so changes are made to the stored
			// record rather than to the deserialized copy.
			if (!readOnly) {
				survey = Survey.load(Survey.class, survey.getId());
			}
		}
		setTitle(title.toString());

		// The current flag is set only in memory here. save clears it when the survey is stored.
		survey.setCurrent(true);
		fieldSets = questionnaire.getFieldSets();
		// getItem indexes fieldSets by pager position, so this sort decides page order.
		Collections.sort(fieldSets,
				new FieldSetComparator());

		mAdapter = new MyAdapter(getSupportFragmentManager());

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		// Keeping every page alive lets collectValues, setMode and discard see every page's
		// widgets, not only those near the shown page.
		mPager.setOffscreenPageLimit(fieldSets.size());

		date = new Date();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(MODE, mode);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The mode is re-applied to pages already attached, and the button state is derived from
		// the pager's actual page. This keeps things correct after recreation.
		setMode(mode);

		this.position = mPager.getCurrentItem();

		try {
			// The children JSON maps a child questionnaire id, stored as the key string, to its
			// menu label. Each entry becomes an overflow menu item.
			JSONObject children = new JSONObject(questionnaire.getChildren());
			Iterator<String> it = children.keys();

			if (children != null) {
				while (it.hasNext()) {
					String tmp = it.next();
					Long id = Long.parseLong(tmp);
					MenuItem item = menu.add(children.getString(tmp));
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
					item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Opens another SurveyActivity in new mode as a child, using this
							// survey's coordinates and finishing after save. IS_CHILD makes that
							// save skip the sync request, and the saved child comes back through
							// onActivityResult with CODE.
							Intent intent = new Intent(SurveyActivity.this,
									SurveyActivity.class);

							Questionnaire q = new Select()
									.from(Questionnaire.class)
									.where("questId = ?", id).executeSingle();

							Bundle bundle = new Bundle();
							bundle.putSerializable(QUESTIONNAIRE, q);
							bundle.putDouble(SurveyActivity.LATITUDE, latitude);
							bundle.putDouble(SurveyActivity.LONGITUDE,
									longitude);
							bundle.putBoolean(IS_CHILD, true);
							bundle.putInt(MODE, MODE_NEW);
							bundle.putInt(SurveyActivity.AFTER_SAVE_ACTION,
									SurveyActivity.ACTION_FINISH);
							intent.putExtras(bundle);
							startActivityForResult(intent, CODE);
							return true;
						}
					});
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Button Go Back
		prev = menu.add("<");
		prev.setIcon(R.drawable.a_1_navigation_previous_item_dark)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						NewFormPage page = mAdapter.getCurrentFragment();
						// validate always runs, but in view mode the move happens even if it
						// fails. Stepping back always leaves the last page, so next is shown and
						// ok hidden.
						if (page.validate() || mode == MODE_VIEW) {
							position--;
							mPager.setCurrentItem(position);
							if (position <= 0) {
								prev.setVisible(false);
							}
							next.setVisible(true);
							ok.setVisible(false);
						}

						return true;
					}

				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		prev.setVisible(false);

		next = menu.add(">");
		next.setIcon(R.drawable.a_1_navigation_next_item_dark)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {

						NewFormPage page = mAdapter.getCurrentFragment();
						if (page.validate() || mode == MODE_VIEW) {
							position++;
							mPager.setCurrentItem(position);
							// Example with 3 field sets: moving from position 1 to 2 gives 2 >= 2,
							// so next is hidden and ok is shown.
							if (position >= questionnaire.getFieldSets().size() - 1) {
								next.setVisible(false);
								ok.setVisible(true);
							}

							prev.setVisible(true);
						}

						return true;
					}

				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		ok = menu.add("Ok");
		ok.setIcon(R.drawable.a_1_navigation_accept_dark)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// After finish in view mode the handler keeps running, but the mode check
						// below prevents a save.
						if (mode == MODE_VIEW) {
							finish();
						}

						NewFormPage page = mAdapter.getCurrentFragment();
						if (page.validate() && mode != MODE_VIEW) {
							userVaidation();
						}

						return true;
					}

				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Example for a one-page questionnaire: size - 1 == 0 == position, so next is hidden and
		// ok is visible from the start.
		if (position > 0) {
			prev.setVisible(true);
		}

		if (questionnaire.getFieldSets().size() - 1 == position) {
			next.setVisible(false);
		} else {
			ok.setVisible(false);
		}

		return true;
	}

	/**
	 * validateSurvey marks the survey valid and stamps a validation date. Outside new mode the
	 * survey is reloaded by id before its fields are overwritten, so in-memory changes to the
	 * object are replaced by the stored row.
	 */
	protected JSONObject save(Boolean validateSurvey) {

		JSONObject data = new JSONObject();

		boolean success = true;

		Location lastKnownLocation = ((OsmandApplication) getApplicationContext())
				.getLocationProvider().getLastKnownLocation();

		if (mode == MODE_NEW) {
			if (lastKnownLocation != null) {
				survey.setCreationLatitude(lastKnownLocation.getLatitude());
				survey.setCreationLongitude(lastKnownLocation.getLongitude());
			}
		} else {
			survey = Survey.load(Survey.class, survey.getId());
		}

		if (validateSurvey) {
			survey.setValidationDate(new Date());
		}

		survey.setDate(new Date());
		survey.setQuestName(questionnaire.getName());
		survey.setCurrent(false);
		// The JSON holds the widget values of every page, merged by collectValues. The synch flag
		// is cleared before the row is saved.
		survey.setJson(collectValues().toString());
		survey.setValid(validateSurvey);
		survey.setSynch(false);
		survey.save();

		// Children are linked only at save time. Until then they exist as rows without a parent
		// uuid.
		for (Survey child : children) {
			child.setParentUuid(survey.getUuid());
			child.save();
		}

		Intent returnIntent = new Intent();
		// The saved survey is returned under CHILD so a parent activity can reload it by id.
		returnIntent.putExtra(CHILD, survey);
		setResult(RESULT_OK, returnIntent);

		// Only a top-level survey asks for an expedited upload sync on the app account.
		if (!isChild) {
			Bundle bundle = new Bundle();
			bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			bundle.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);

			ContentResolver.requestSync(
					GeoContactUtil.getAccount(),
					"dz.geocontact.sync.survey", bundle);
		}

		// This runs after setResult because ACTION_FINISH calls finish, and the result must
		// already be set for the caller to receive it.
		afterSaveAction();

		if (success) {
			Log.i(TAG, "Save success " + data.toString());
		} else {
			data = null;
		}

		return data;

	}

	/**
	 * Every fragment in the manager is cast to NewFormPage, so it must hold only pages. All
	 * widgets write into one object, and a key written twice keeps the value from the later
	 * widget.
	 */
	private JSONObject collectValues() {
		JSONObject tmp = new JSONObject();

		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			NewFormPage page = ((NewFormPage) fragment);
			Collection<AbstractWidget> widgets = page.getWidgets();
			if (widgets != null) {
				for (AbstractWidget widget : widgets) {
					widget.save(tmp);
				}
			}
		}

		return tmp;
	}

	/**
	 * The current page is checked again before asking. Yes saves as validated, and no still saves
	 * but marks the survey as not valid.
	 */
	public void userVaidation() {
		if (mAdapter.getCurrentFragment().validate()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.validateSurveysDialog);
			builder.setMessage(R.string.validateSurveysConfirmation);
			builder.setPositiveButton(R.string.default_buttons_yes,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							save(true);
						}
					});

			builder.setNegativeButton(R.string.default_buttons_no,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							save(false);
						}
					});

			builder.show();
		}
	}

	/**
	 * ACTION_VIEW keeps the activity open. It rewrites the intent extras to view mode with the
	 * saved survey and disables editing. Any value other than the two actions does nothing.
	 */
	private void afterSaveAction() {
		switch (afterSaveAction) {
		case ACTION_VIEW:
			getIntent().putExtra(SurveyActivity.MODE, SurveyActivity.MODE_VIEW);
			getIntent().putExtra(SurveyActivity.SURVEY, survey);
			setMode(SurveyActivity.MODE_VIEW);
			break;

		case ACTION_FINISH:
			finish();
			break;

		default:

			break;
		}

	}

	/**
	 * Only pages already created are switched here. Pages created later read the static mode in
	 * onCreateView.
	 */
	public void setMode(int mode) {
		SurveyActivity.mode = mode;

		switch (mode) {
		case MODE_VIEW:
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				NewFormPage page = ((NewFormPage) fragment);
				Collection<AbstractWidget> widgets = page.getWidgets();
				if (widgets != null) {
					for (AbstractWidget widget : widgets) {
						widget.disableEditMode();
					}
				}
			}
			break;
		case MODE_NEW:
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				NewFormPage page = ((NewFormPage) fragment);
				Collection<AbstractWidget> widgets = page.getWidgets();
				if (widgets != null) {
					for (AbstractWidget widget : widgets) {
						widget.enableEditMode();
					}
				}
			}
			break;
		case MODE_EDIT:
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				NewFormPage page = ((NewFormPage) fragment);
				Collection<AbstractWidget> widgets = page.getWidgets();
				if (widgets != null) {
					for (AbstractWidget widget : widgets) {
						widget.enableEditMode();
					}
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Every widget on every attached page reverts its changes before the optional finish.
	 */
	private void discard(boolean finishActivity) {
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			NewFormPage page = ((NewFormPage) fragment);
			Collection<AbstractWidget> widgets = page.getWidgets();
			if (widgets != null) {
				for (AbstractWidget widget : widgets) {
					widget.discardChanges();
				}
			}
		}

		if (finishActivity) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The child is reloaded by id so the list holds the stored row, not the serialized copy.
		if (requestCode == CODE) {
			// A child survey left without saving returns no data
			if (data != null) {
				Survey tmp = (Survey) data.getSerializableExtra(CHILD);
				children
						.add(Survey.load(Survey.class, tmp.getId()));
			}

		} else {
			NewFormPage page = mAdapter.getCurrentFragment();
			Collection<AbstractWidget> widgets = page.getWidgets();
			boolean collected = false;
			if (widgets != null) {
				for (AbstractWidget widget : widgets) {
					// Once one widget returns true, the short-circuit stops calling
					// onActivityResult on the later widgets, so the first widget to accept a
					// result consumes it.
					if (collected || widget
							.onActivityResult(requestCode, resultCode, data)) {
						collected = true;
					}

				}
			}

			// Activity results arrive before onResume. The snapshot must be refreshed now, or
			// setValues would put back the pre-result values.
			if (collected) {
				page.collectValuesOnPause();
			}
		}
	}

	// Orders field sets by their "ordre" value
	class FieldSetComparator implements Comparator<String> {
		/**
		 * Returns -1 when item1's "ordre" is less than or equal to item2's, otherwise 1, and 1 on
		 * a parse error. Example: "ordre" 2 against 5 gives -1, so the first item sorts earlier.
		 */
		@Override
		public int compare(String item1, String item2) {
			int result = 1;
			
			JSONObject obj1 = null;
			JSONObject obj2 = null;
			
			try {
				 obj1 = new JSONObject(item1);
				 obj2 = new JSONObject(item2);
				if(obj1.getInt("ordre") <= obj2.getInt("ordre")) {
					result = -1;
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}
		
	}

	public class MyAdapter extends FragmentPagerAdapter {
		NewFormPage mCurrentFragment;

		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Tracks the page the pager shows, which the menu buttons use. It is null until the pager
		 * sets its first primary item.
		 */
		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			if (getCurrentFragment() != object) {
				mCurrentFragment = ((NewFormPage) object);
			}
			super.setPrimaryItem(container, position, object);
		}

		public NewFormPage getCurrentFragment() {
			return mCurrentFragment;
		}

		@Override
		public int getCount() {
			return questionnaire.getFieldSets().size();
		}

		/**
		 * FragmentPagerAdapter calls this only for positions with no existing fragment. Each new
		 * page receives the survey's stored JSON as its initial values.
		 */
		@Override
		public NewFormPage getItem(int position) {
			return NewFormPage.newInstance(fieldSets.get(
					position), readOnly, survey.getJson());
		}
	}


	public Survey getSurvey() {
		return survey;
	}

	@Override
	public void onBackPressed() {

		// Outside view mode, leaving asks for confirmation. Yes discards widget changes and
		// finishes, and no keeps the form open.
		if (mode != MODE_VIEW) {
			AlertDialog.Builder ab = new AlertDialog.Builder(SurveyActivity.this);

			ab.setTitle("Quitter")
					.setMessage("Êtes-vous sur de vouloir quitter sans enregistrer ?");

			ab.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					discard(true);
				}
			});
			ab.setNegativeButton("Non", null);
			ab.show();
		} else {
			super.onBackPressed();
		}
	}
}
