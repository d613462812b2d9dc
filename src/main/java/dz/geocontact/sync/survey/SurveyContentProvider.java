/*
 * Exposes the ActiveAndroid database through the inherited content provider, adding nothing of its
 * own.
 */
package dz.geocontact.sync.survey;

import com.activeandroid.content.ContentProvider;

public class SurveyContentProvider extends ContentProvider {
}
