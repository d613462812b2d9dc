/*
 * Declares an empty class with no fields or methods.
 */
package dz.geocontact.pro.database;

public class SurveyStatus {

}
