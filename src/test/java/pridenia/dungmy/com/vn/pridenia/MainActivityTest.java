/*
 * Checks that launching MainActivity loads the rounds stored under contents. The test writes two
 * rounds, builds the activity through Robolectric, then creates a team and deals one round. It
 * reuses the database helpers and the callback recorder from GameManagerTest.
 */
package pridenia.dungmy.com.vn.pridenia;

import static org.junit.Assert.assertTrue;
import static pridenia.dungmy.com.vn.pridenia.datalayer.GameManagerTest.db;
import static pridenia.dungmy.com.vn.pridenia.datalayer.GameManagerTest.round;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.Set;

import pridenia.dungmy.com.vn.pridenia.datalayer.GameManager;
import pridenia.dungmy.com.vn.pridenia.datalayer.GameManagerTest.Result;
import pridenia.dungmy.com.vn.pridenia.model.Member;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void theStartLoadsTheRoundsThatNextRoundDeals() {
        db("contents").setValue(Map.of("start-r1", round("Beach", "Bãi biển"), "start-r2", round("School", "Trường học")), null);
        // setup() drives the activity through onCreate, which starts fetching the rounds written
        // just above.
        Robolectric.buildActivity(MainActivity.class).setup();

        GameManager manager = GameManager.getInstance();
        manager.setCurrentUser(new Member("Owner", "start-owner"));
        manager.createTeam(new Result());
        Result dealt = new Result();
        manager.nextRound(dealt);
        // Which of the two rounds gets dealt is not fixed, so the check accepts either id.
        assertTrue(Set.of("start-r1", "start-r2").contains(dealt.round.id));
    }
}
