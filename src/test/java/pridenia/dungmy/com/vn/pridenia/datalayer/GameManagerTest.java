/*
 * Tests GameManager against the in-memory database stub. Each test writes the nodes it needs
 * through db, calls a GameManager method with a Result that records the callback, and reads the
 * tree back with read. Each Result is checked straight after its call, which relies on the stub
 * running listeners and completions before it returns. The singleton manager keeps its current
 * user and team from one test to the next, so each test sets its own user first.
 */
package pridenia.dungmy.com.vn.pridenia.datalayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import pridenia.dungmy.com.vn.pridenia.model.GameRound;
import pridenia.dungmy.com.vn.pridenia.model.Member;
import pridenia.dungmy.com.vn.pridenia.model.Team;

/**
 * GameManager and the database are one per process, so each test uses ids of its own and writes the rounds it needs.
 */
@RunWith(RobolectricTestRunner.class)
public class GameManagerTest {
    private final GameManager manager = GameManager.getInstance();

    /** Records what a GameManager callback hands back. */
    public static class Result implements GameManager.OnTeamModifyCompleted, GameManager.OnUpdateCompleted,
            GameManager.OnGameRoundCreateCompleted {
        /**
         * Each field keeps only the last value handed back. Because onFailure never clears
         * succeeded, one Result should serve only one call.
         */
        public Team team;
        public GameRound round;
        public Error error;
        public boolean succeeded;

        public void onSuccess(Team team) {
            this.team = team;
            succeeded = true;
        }

        public void onSuccess() {
            succeeded = true;
        }

        public void onSuccess(GameRound round) {
            this.round = round;
            succeeded = true;
        }

        public void onFailure(Error error) {
            this.error = error;
        }
    }

    /**
     * Walks down from the root one child per name. db() with no names is the root, and db("teams",
     * "x") is teams/x.
     */
    public static DatabaseReference db(String... path) {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        for (String name : path)
            ref = ref.child(name);
        return ref;
    }

    static Object read(String... path) {
        // The one-element array lets the anonymous listener pass a value out. This works only
        // because the stub calls onDataChange before addListenerForSingleValueEvent returns;
        // otherwise read would return null.
        Object[] value = new Object[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            public void onCancelled(DatabaseError databaseError) {
            }
        });
        return value[0];
    }

    /**
     * Builds the three fields a round node holds. The image URL is built from the place name,
     * which the fetch test checks.
     */
    public static Map<String, Object> round(String place, String placeVi) {
        return Map.of("place", place, "place_vn", placeVi, "imageUrl", "https://img/" + place + ".png");
    }

    /**
     * Replaces the whole contents node, so rounds left by earlier tests are dropped. It then
     * refetches and fails the test unless the fetch reports success.
     */
    private void loadRounds(Map<String, Object> rounds) {
        db("contents").setValue(rounds, null);
        assertTrue(call(manager::fetchGameRounds).succeeded);
    }

    /**
     * Signs in the owner first, because the tests expect the team node and the team id to take the
     * current user's id.
     */
    private Result createTeam(String ownerId) {
        manager.setCurrentUser(new Member("Owner", ownerId));
        return call(manager::createTeam);
    }

    private Result call(Consumer<Result> method) {
        Result result = new Result();
        method.accept(result);
        return result;
    }

    @Test
    public void createTeamClearsTheNodeAndWritesTheOwner() {
        // A leftover field under the owner's node. The exact-map assertion below shows that
        // createTeam replaces the node rather than merging into it.
        db("teams", "create-owner", "spyId").setValue("from-an-old-game", null);
        Result created = createTeam("create-owner");
        assertEquals(Map.of("members", Map.of("create-owner", Map.of("displayName", "Owner"))),
                read("teams", "create-owner"));
        assertEquals("create-owner", created.team.id);
        // Member does not override equals, so this passes only if the team holds the very Member
        // object that was signed in.
        assertEquals(List.of(manager.getCurrentUser()), created.team.getMembers());
    }

    @Test
    public void teamCallsNeedASignedInMember() {
        manager.setCurrentUser(null);
        // A snapshot taken before the calls. The stub replaces maps instead of changing them, so
        // comparing against it afterwards shows that nothing was written.
        Object teams = read("teams");
        for (Result result : List.of(call(manager::createTeam), call(r -> manager.joinTeam("any-team", r)),
                call(manager::leaveTeam)))
            assertEquals("Authentication's required", result.error.getMessage());
        assertEquals(teams, read("teams"));
    }

    @Test
    public void joinTeamWritesOnlyTheJoiningMember() {
        createTeam("join-owner");
        // The owner's roundId must survive the join. That proves the join writes only the guest's
        // member entry and not the whole node.
        db("teams", "join-owner", "roundId").setValue("join-r1", null);
        manager.setCurrentUser(new Member("Guest", "join-guest"));
        Result joined = call(r -> manager.joinTeam("join-owner", r));
        assertEquals(Map.of("join-owner", Map.of("displayName", "Owner"), "join-guest", Map.of("displayName", "Guest")),
                read("teams", "join-owner", "members"));
        assertEquals("join-r1", read("teams", "join-owner", "roundId"));
        assertEquals("join-owner", joined.team.id);
        assertEquals(List.of(manager.getCurrentUser()), joined.team.getMembers());
    }

    @Test
    public void leaveTeamRemovesTheWholeTeamOnlyForItsOwner() {
        createTeam("leave-owner");
        manager.setCurrentUser(new Member("Guest", "leave-guest"));
        manager.joinTeam("leave-owner", new Result());
        // The guest is the current user here, so leaving must remove only the guest's entry and
        // still count as a success.
        assertTrue(call(manager::leaveTeam).succeeded);
        assertNull(manager.getCurrentTeam());
        assertEquals(Map.of("leave-owner", Map.of("displayName", "Owner")), read("teams", "leave-owner", "members"));
        assertTrue("not being in a team is a success", call(manager::leaveTeam).succeeded);

        manager.setCurrentUser(new Member("Owner", "leave-owner"));
        manager.joinTeam("leave-owner", new Result());
        db("teams", "leave-owner", "members", "leave-guest", "displayName").setValue("Guest", null);
        // Set so the test can check that the owner leaving also clears the listener.
        manager.teamUpdateListener = new Result();
        assertTrue(call(manager::leaveTeam).succeeded);
        // When the owner leaves, the whole team node goes, including the guest entry written back
        // above.
        assertNull(read("teams", "leave-owner"));
        assertNull(manager.getCurrentTeam());
        assertNull(manager.teamUpdateListener);
    }

    @Test
    public void fetchGameRoundsReadsEachChildOfContents() {
        // With a single round, nextRound can deal only that one. This lets the test check how
        // place, place_vn and imageUrl map onto the GameRound fields.
        loadRounds(Map.of("fetch-r1", round("Beach", "Bãi biển")));
        createTeam("fetch-owner");
        GameRound dealt = call(manager::nextRound).round;
        assertEquals("fetch-r1", dealt.id);
        assertEquals("Beach", dealt.placeName);
        assertEquals("Bãi biển", dealt.placeNameVi);
        assertEquals("https://img/Beach.png", dealt.imageUrl);
    }

    @Test
    public void nextRoundDealsEachRoundOnceWithASpyFromTheTeam() {
        createTeam("deal-owner");
        // A second member is written straight to the database, and fetchTeamData reloads the team,
        // so the spy can be either of two ids.
        db("teams", "deal-owner", "members", "deal-guest", "displayName").setValue("Guest", null);
        manager.fetchTeamData();
        // With no rounds loaded nextRound throws, as its comment says, and the deal restarts at index 0.
        loadRounds(Map.of());
        // loadRounds(Map.of()) deletes contents, because the stub stores an empty map as no node.
        // The fetch still succeeds, with zero rounds.
        assertThrows(IndexOutOfBoundsException.class, () -> manager.nextRound(new Result()));

        Map<String, Object> rounds = Map.of("deal-r1", round("Beach", "Bãi biển"), "deal-r2",
                round("School", "Trường học"), "deal-r3", round("Hospital", "Bệnh viện"));
        loadRounds(rounds);
        // A HashSet of rounds relies on GameRound's equals and hashCode. The contains check
        // further down shows they match by id.
        Set<GameRound> dealt = new HashSet<>();
        // Three deals from three rounds must all differ. Each deal must write roundId, a spyId
        // chosen from the two members, and started true.
        for (int i = 0; i < 3; i++) {
            GameRound round = call(manager::nextRound).round;
            assertTrue("dealt twice: " + round.id, dealt.add(round));
            assertEquals(round.id, read("teams", "deal-owner", "roundId"));
            assertTrue(Set.of("deal-owner", "deal-guest").contains(read("teams", "deal-owner", "spyId")));
            assertEquals(true, read("teams", "deal-owner", "started"));
        }
        // A reload makes new rounds, which match the dealt ones by id, and a round matches nothing else.
        loadRounds(rounds);
        GameRound again = call(manager::nextRound).round;
        assertTrue(dealt.contains(again));
        assertFalse(again.equals(null));
        assertFalse(again.equals(again.id));

        manager.leaveTeam(new Result());
        assertEquals("You aren't in any team", call(manager::nextRound).error.getMessage());
    }

    @Test
    public void fetchTeamDataRebuildsTheTeamFromTheDatabase() {
        loadRounds(Map.of("team-r1", round("Beach", "Bãi biển"), "team-r2", round("School", "Trường học")));
        createTeam("team-owner");
        // A guest, a round and a spy are written without going through the manager. fetchTeamData
        // must rebuild all of them into the Team it hands to the listener.
        db("teams", "team-owner", "members", "team-guest", "displayName").setValue("Guest", null);
        db("teams", "team-owner").updateChildren(Map.of("roundId", "team-r2", "spyId", "team-guest"), null);
        Result update = new Result();
        manager.teamUpdateListener = update;
        manager.fetchTeamData();
        Team team = update.team;
        // The expected order follows the stub's key order, in which "team-guest" sorts before
        // "team-owner".
        assertEquals("team-guest", team.getMembers().get(0).getId());
        assertEquals("Guest", team.getMembers().get(0).getName());
        assertEquals("team-owner", team.getMembers().get(1).getId());
        assertEquals("team-r2", team.gameRound.id);
        assertEquals("team-guest", team.spyId);
        // started was never written, and assertFalse unboxes it. The rebuilt team must therefore
        // hold false, not null.
        assertFalse(team.started);
    }

    @Test
    public void observeTeamUpdatedReloadsTheTeamWhenAnotherPhoneWrites() {
        loadRounds(Map.of("watch-r1", round("Beach", "Bãi biển")));
        createTeam("watch-owner");
        Result update = new Result();
        manager.teamUpdateListener = update;
        manager.observeTeamUpdated();
        // A direct write, like one from another phone, must reach the listener and give a team of
        // two members.
        db("teams", "watch-owner", "members", "watch-guest", "displayName").setValue("Guest", null);
        assertEquals(2, update.team.getMembers().size());
        // nextRound's own writes must also arrive, marking the team started with the only loaded
        // round.
        manager.nextRound(new Result());
        assertTrue(update.team.started);
        assertEquals("watch-r1", update.team.gameRound.id);
    }
}
