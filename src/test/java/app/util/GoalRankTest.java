/*
 * Builds goal trees with insertGoal, giving each goal a category, a rank and a parent id. It then
 * moves a goal with GoalRank.saveGoal or asks canAdd, and reads parent, rank and category back. In
 * these trees a child's rank is its parent's rank plus one.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;

/** Moving a goal under another parent carries its sub-goals along; the depth limit of 10 holds. */
@RunWith(RobolectricTestRunner.class)
public class GoalRankTest {

	Context ctx = RuntimeEnvironment.getApplication();
	EgoTimerDatabase db = new EgoTimerDatabase(ctx).open();
	AppController app = new AppController(ctx);

	String goal(String title, String category, int rank, String parent) {
		// The parent comes in as a string id and is parsed; "0" means the goal has no parent.
		return Long.toString(db.insertGoal(title, "", "myGoals", category, 0, rank, Integer.parseInt(parent)));
	}

	@Test
	public void movingUnderAnotherParentShiftsTheSubtree() {
		String work = goal("Work top", "Work", 1, "0");
		String mid = goal("Work mid", "Work", 2, work);
		String leaf = goal("Work leaf", "Work", 3, mid);
		String deep = goal("Work deep", "Work", 4, leaf);
		String home = goal("Home top", "Home", 1, "0");
		String homeSub = goal("Home sub", "Home", 2, home);

		// leaf (rank 3) moves under homeSub (rank 2), so it keeps rank 3 and deep keeps 4. The
		// subtree's category changes to Home all the way down to deep.
		new GoalRank(leaf, db, app).saveGoal(homeSub);
		assertEquals(homeSub, db.getGoalParent(leaf));
		assertEquals("3", db.getGoalRank(leaf));
		assertEquals("4", db.getGoalRank(deep));
		assertEquals("Home", db.getGoalCategory(deep));

		// Under home (rank 1), leaf becomes 2 and deep becomes 3, while mid, left behind, stays 2.
		new GoalRank(leaf, db, app).saveGoal(home);
		assertEquals("2", db.getGoalRank(leaf));
		assertEquals("3", db.getGoalRank(deep));
		assertEquals("2", db.getGoalRank(mid));
	}

	@Test
	public void refusesAMoveThatWouldNestDeeperThanTen() {
		String top = goal("Deep top", "Work", 2, "0");
		String a = goal("Deep a", "Work", 3, top);
		goal("Deep b", "Work", 4, a);
		// The subtree top, a, b spans three ranks. canAdd accepts 8 and refuses 9: starting at 9,
		// the two levels below top would reach 11, past the limit of 10.
		GoalRank rank = new GoalRank(top, db, app);
		assertTrue(rank.canAdd("8"));
		assertFalse(rank.canAdd("9"));
	}
}
