/*
 * ActiveAndroid model for table "Questionnaire" holding begin and end dates, a JSON string, a
 * name, a type id, a unique questId and a children string. getFieldSets reads the JSON as an array
 * and returns each element serialized back to text. If parsing fails, it prints the stack trace
 * and returns whatever elements it had already collected.
 */
package dz.geocontact.pro.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = Questionnaire.TABLE_NAME, id = "_id")
public class Questionnaire extends Model {

	private static final long serialVersionUID = 4028400852208725351L;

	@Column(name = BEGIN)
	private Date begin;

	@Column(name = JSON)
	private String json;

	/**
	 * This column is named by the literal "end"; the END constant below is not used for it.
	 */
	@Column(name = "end")
	private Date end;

	@Column(name = NAME)
	private String name;
	
	@Column(name = TYPE_ID)
	private Long typeId;
	
	@Column(name = QUEST_ID, unique = true)
	private Long questId;
	
	@Column(name = CHILDREN)
	private String children;

	/**
	 * No setup is done here; Model's no-argument constructor runs implicitly.
	 */
	public Questionnaire() {
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public Date getBegin() {
		return begin;
	}

	public void setBegin(Date begin) {
		this.begin = begin;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getQuestId() {
		return questId;
	}

	public void setQuestId(Long formId) {
		this.questId = formId;
	}

	public Long getTypeId() {
		return typeId;
	}

	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}

	public void setChildren(String children) { this.children = children; }

	public String getChildren() { return children; }

	/**
	 * Recupere les fildsets
     */
	public List<String> getFieldSets() {
		List<String> toReturn = new ArrayList<String>();
		try {
			// Example: [{"a":1},{"b":2}] yields the two strings {"a":1} and {"b":2}.
			JSONArray jsonModelArray = new JSONArray(getJson());
			for (int i = 0; i < jsonModelArray.length(); i++) {
				// An element that is not an object throws, which ends the loop; elements added
				// before it stay in the result.
				JSONObject obj = jsonModelArray.getJSONObject(i);
				toReturn.add(obj.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return toReturn;
	}

	public static final String TABLE_NAME = "Questionnaire";

	public static final String JSON = "json";

	/**
	 * Holds "json", the same value as JSON, not the name of the end column.
	 */
	public static final String END = "json";

	public static final String BEGIN = "begin";

	public static final String NAME = "name";
	
	public static final String QUEST_ID = "questId";
	
	public static final String TYPE_ID = "typeId";


	public static final String CHILDREN = "children";

}
