/*
 * An ActiveAndroid content provider used as-is for the questionnaire sync.
 */
package dz.geocontact.sync.quest;

import com.activeandroid.content.ContentProvider;

public class QuestContentProvider extends ContentProvider {

}
