/*
 * Keeps goal ranks consistent when a goal moves. setGoal caches the goal's rank and the highest
 * rank in its subtree, canAdd checks a proposed rank against a limit of 10, and saveGoal or
 * moveToTop shift every descendant by the goal's own change. Ranks are stored as numeric strings.
 * The cache is loaded only by setGoal, so it must run first and again after a save.
 */
package app.util;

import android.database.Cursor;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cloud.CloudSync.SyncTable;
import com.selnevik.egoTimer.EgoTimerDatabase;

import java.util.List;

// Ranks a goal and shifts the ranks of its descendants accordingly
public class GoalRank {

	EgoTimerDatabase database;

	String goalId;

	String currentRank = "";
	int rankCount = 0;

	AppController settings;

	public GoalRank(EgoTimerDatabase database, AppController settings) {
		this.database = database;
		this.settings = settings;
	}

	public GoalRank(String goal, EgoTimerDatabase database, AppController settings) {
		this.database = database;
		this.settings = settings;
		setGoal(goal);
	}

	/**
	 * Returns the larger of the goal's own rank and its descendants' ranks, counting only
	 * descendant ranks 2 to 11; own rank 2 with descendants at 3 and 4 gives 4.
	 */
	private int calculateRank(String goal) {
		int out = 1;

		try {
			out = DateTimeUtils.parseIntOrZero(currentRank);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		List<String> ids = database.collectDescendantIds(goal);

		for (String s : ids) {

			String descendantRank = database.getGoalRank(s);

			if (descendantRank.equals("2")) {
				if (out < 2)
					out = 2;
			} else if (descendantRank.equals("3")) {
				if (out < 3)
					out = 3;
			} else if (descendantRank.equals("4")) {
				if (out < 4)
					out = 4;
			} else if (descendantRank.equals("5")) {
				if (out < 5)
					out = 5;
			} else if (descendantRank.equals("6")) {
				if (out < 6)
					out = 6;
			} else if (descendantRank.equals("7")) {
				if (out < 7)
					out = 7;
			} else if (descendantRank.equals("8")) {
				if (out < 8)
					out = 8;
			} else if (descendantRank.equals("9")) {
				if (out < 9)
					out = 9;
			} else if (descendantRank.equals("10")) {
				if (out < 10)
					out = 10;
			} else if (descendantRank.equals("11")) {
				if (out < 11)
					out = 11;
			}

		}

		return out;

	}

	public static String nextRank(String currentRank) {
		int toInt = DateTimeUtils.parseIntOrZero(currentRank);
		toInt = toInt + 1;
		String next = Integer.toString(toInt);
		return next;
	}

	private String addToRank(String currentRank, int toAdd) {
		int toInt = DateTimeUtils.parseIntOrZero(currentRank);
		toInt = toInt + toAdd;
		String next = Integer.toString(toInt);
		return next;
	}

	private int rankDifference(String rank1, String rank2) {
		int rank11 = 1;
		try {
			rank11 = DateTimeUtils.parseIntOrZero(rank1);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		int rank22 = 1;

		try {
			rank22 = DateTimeUtils.parseIntOrZero(rank2);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return rank22 - rank11;
	}

	private void refreshRank() {
		currentRank = database.getGoalRank(goalId);
		rankCount = calculateRank(goalId);
	}

	/**
	 * rankCount + rankToAdd - currentRank is the deepest rank the subtree reaches once the goal
	 * sits at rankToAdd; a goal at 3 with deepest 5 placed at 7 gives 9 (allowed), placed at 9
	 * gives 11 (refused).
	 */
	public boolean canAdd(String rankToAdd) {
		boolean out = false;

		int toInt = DateTimeUtils.parseIntOrZero(rankToAdd);
		int currInt = DateTimeUtils.parseIntOrZero(currentRank);

		int mergedRank = rankCount + toInt - currInt;

		if (mergedRank <= 10) {
			out = true;
		} else {
			out = false;
		}

		return out;
	}

	/**
	 * Before the goal becomes a top goal (rank 1) of the given category: its descendants shift by
	 * the same difference and move to that category.
	 */
	public void moveToTop(String category) {
		int diff = rankDifference(currentRank, "1");
		for (String c1 : database.collectDescendantIds(goalId)) {
			database.updateGoalRankAndCategory(c1, addToRank(database.getGoalRank(c1), diff), category);
		}
	}

	public void setGoal(String goalId) {
		this.goalId = goalId;
		refreshRank();
	}

	/**
	 * Puts the goal one rank below parent and in parent's category; if parent is not found, rank
	 * goes from 1 to 2 with an empty category. Descendants shift by the same difference: a goal at
	 * 2 placed under a rank-3 parent moves every descendant down by 2. The goals table is then
	 * pushed to cloud sync.
	 */
	public void saveGoal(String parent) {
		String rank = "1";
		String categoryRank = "";
		Cursor c = database.getGoalById(parent);
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				rank = c.getString(c.getColumnIndex("rank"));
				categoryRank = c.getString(c.getColumnIndex("category"));
			}
			c.close();
		}

		String goalStatus = database.getGoalStatus(goalId);

		rank = GoalRank.nextRank(rank);

		int diff = rankDifference(currentRank, rank);

		database.updateGoalCategory(parent, rank, categoryRank, goalId);

		settings.resortItems(parent, categoryRank, rank, goalStatus);

		List<String> child = database.collectDescendantIds(goalId);

		for (String c1 : child) {
			String currentRank = database.getGoalRank(c1);
			String newRank = addToRank(currentRank, diff);

			database.updateGoalRankAndCategory(c1, newRank, categoryRank);
		}

		settings.pushCloudTable(SyncTable.GOALS);
	}

}
