/*
 * Serializable holder for a suggestion's title, row id, notes (default empty), priority and
 * timestamps, with no behaviour of its own.
 */
package com.selnevik.egoTimer.SideActivities;

import java.io.Serializable;

public class SuggestionState implements Serializable {

	String title;
	long rowId;
	String notes = "";
	int priority;
	long createdAt;
	long updatedAt;
	long lastUsed;

}
