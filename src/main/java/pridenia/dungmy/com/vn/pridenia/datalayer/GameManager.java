/*
 * Keeps one shared game session on top of the Firebase Realtime Database: the signed-in member,
 * the team they are in, and a shuffled deck of game rounds read from the "contents" node. Team
 * operations write under teams/<teamId> and report back through the callback interfaces once the
 * database write completes, and the create, join and leave methods change currentTeam only on
 * success. A usual order is setCurrentUser, then createTeam or joinTeam, then fetchGameRounds
 * before nextRound, which draws from the loaded deck. observeTeamUpdated watches the team node and
 * re-reads it through fetchTeamData, which hands the refreshed team to teamUpdateListener.
 */
package pridenia.dungmy.com.vn.pridenia.datalayer;

import android.util.Log;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import pridenia.dungmy.com.vn.pridenia.model.GameRound;
import pridenia.dungmy.com.vn.pridenia.model.Member;
import pridenia.dungmy.com.vn.pridenia.model.Team;

/**
 * Singleton reached through getInstance; the private constructor keeps every caller on the same
 * session state.
 */
public class GameManager {
    /**
     * Null means nobody is signed in; createTeam, joinTeam and leaveTeam then report an
     * "Authentication's required" Error right away, before any database call.
     */
    private Member currentUser;

    /**
     * Child names in the database: teams/<teamId> holds members/<userId>/displayName plus roundId,
     * spyId and started, and contents/<roundId> holds imageUrl, place and place_vn.
     */
    static String firebase_db_key_teams = "teams";
    static String firebase_db_key_members = "members";
    static String firebase_db_key_displayName = "displayName";
    static String firebase_db_key_contents = "contents";
    static String firebase_db_key_roundId = "roundId";
    static String firebase_db_key_place = "place";
    static String firebase_db_key_place_vi = "place_vn";
    static String firebase_db_key_imageUrl = "imageUrl";
    static String firebase_db_key_spyId = "spyId";
    static String firebase_db_key_didStarted = "started";

    /**
     * Used by createTeam, joinTeam and teamUpdateListener; failures carry the database error
     * message wrapped in a java.lang.Error.
     */
    public interface OnTeamModifyCompleted {
        void onSuccess(Team team);
        void onFailure(Error error);
    }

    /**
     * Used by leaveTeam and fetchGameRounds, where success carries no data.
     */
    public interface OnUpdateCompleted {
        void onSuccess();
        void onFailure(Error error);
    }


    /**
     * Used by nextRound; success hands back the round that was written to the team.
     */
    public interface OnGameRoundCreateCompleted {
        void onSuccess(GameRound gameRound);
        void onFailure(Error error);
    }

    public Member getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(Member currentUser) {
        this.currentUser = currentUser;
    }

    /**
     * Null while the user is in no team; replaced by createTeam and joinTeam, set to null by
     * leaveTeam, and refreshed in place by fetchTeamData.
     */
    private Team currentTeam;
    /**
     * Position of the next round to hand out in gameRounds; it moves forward only after
     * nextRound's write succeeds and goes back to 0 when the deck is reshuffled.
     */
    private Integer gameRoundIndex = 0;
    /**
     * Filled by fetchGameRounds; nextRound draws from it and fetchTeamData looks up the team's
     * roundId in it.
     */
    private ArrayList<GameRound> gameRounds = new ArrayList<GameRound>() ;

    public Team getCurrentTeam() {
        return currentTeam;
    }

    /**
     * Created eagerly when the class loads, so the root database reference is taken at that
     * moment.
     */
    private static final GameManager ourInstance = new GameManager();

    private DatabaseReference dataRef;

    public static GameManager getInstance() {
        return ourInstance;
    }

    private GameManager() {
        dataRef = FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Runs two writes in sequence: first it deletes teams/<userId>, then it writes a fresh node
     * with the creator as the only member, so any earlier roundId, spyId, started flag or members
     * stored under that id are gone. A failure in either step goes to onFailure and leaves
     * currentTeam unchanged.
     */
    public void createTeam(final OnTeamModifyCompleted completed) {
        if (currentUser == null)
            completed.onFailure(new Error("Authentication's required"));
        else {
            Log.e("100", "[GAMEMANAGER - CREATE TEAM");
            // The creator's user id doubles as the team id
            final String teamId = currentUser.getId();
            dataRef.child(firebase_db_key_teams).child(teamId).removeValue(new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError != null) {
                        Log.e("100", "[GAMEMANAGER - CREATE TEAM FAILURE 1 " + databaseError.getMessage());
                        completed.onFailure(new Error(databaseError.getMessage()));
                    }
                    else {

                        Log.e("100","[GAMEMANAGER - CREATE TEAM COMPLETED 1");

                        // The nested maps build {members: {<userId>: {displayName: <name>}}}, the
                        // same member shape that joinTeam writes and fetchTeamData reads.
                        HashMap<String, Object> teamData = new HashMap<String, Object>() {{
                            put(firebase_db_key_members, new HashMap<String, Object>() {{
                                    put(currentUser.getId(), new HashMap<String, String>() {{
                                        put(firebase_db_key_displayName, currentUser.getName());
                                    }});
                            }});
                        }};

                        // setValue replaces the whole team node with teamData.
                        dataRef.child(firebase_db_key_teams).child(teamId).setValue(teamData, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                Log.e("100","[GAMEMANAGER - CREATE TEAM COMPLETED 2");
                                if (databaseError != null) {
                                    Log.e("100", "[GAMEMANAGER - CREATE TEAM FAILURE 2 " + databaseError.getMessage());
                                    completed.onFailure(new Error(databaseError.getMessage()));
                                }
                                else {
                                    Log.e("100","[GAMEMANAGER - CREATE TEAM COMPLETED 3");
                                    // The local Team is built from currentUser rather than read
                                    // back from the database, so at this point it holds just the
                                    // creator.
                                    Team team = new Team();
                                    team.id = currentUser.getId();
                                    team.addMember(currentUser);
                                    currentTeam = team;
                                    completed.onSuccess(currentTeam);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Adds the current user under teams/<teamId>/members and only then makes that team current.
     * The local team starts with just this user; the other members appear once fetchTeamData reads
     * the node.
     */
    public void joinTeam(final String teamId, final OnTeamModifyCompleted completed) {
        if (currentUser == null)
            completed.onFailure(new Error("Authentication's required"));
        else {
            HashMap<String, String> memberData = new HashMap<String, String>() {{
                put(firebase_db_key_displayName, currentUser.getName());
            }};
            dataRef.child(firebase_db_key_teams).child(teamId).child(firebase_db_key_members).child(currentUser.getId()).setValue(memberData, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError != null)
                        completed.onFailure(new Error(databaseError.getMessage()));
                    else {
                        Team team = new Team();
                        team.id = teamId;
                        team.addMember(currentUser);
                        currentTeam = team;
                        completed.onSuccess(currentTeam);
                    }
                }
            });
        }
    }

    /**
     * With no current team there is nothing to remove, so it reports success without touching the
     * database.
     */
    public void leaveTeam(final OnUpdateCompleted completed) {
        if (currentUser == null)
            completed.onFailure(new Error("Authentication's required"));
        else {
            if (currentTeam == null)
                completed.onSuccess();
            else {
                String teamId = currentTeam.id;
                String userId = currentUser.getId();
                // The owner leaving removes the whole team; others only remove themselves
                if (teamId.equals(userId)) {
                    dataRef.child(firebase_db_key_teams).child(teamId).removeValue(new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError != null)
                                completed.onFailure(new Error(databaseError.getMessage()));
                            else {
                                currentTeam = null;
                                // In the owner branch the update listener is dropped along with
                                // the team.
                                teamUpdateListener = null;
                                completed.onSuccess();
                            }
                        }
                    });
                }
                else {
                    dataRef.child(firebase_db_key_teams).child(teamId).
                            child(firebase_db_key_members).child(userId).removeValue(new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError != null)
                                completed.onFailure(new Error(databaseError.getMessage()));
                            else {
                                currentTeam = null;
                                completed.onSuccess();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Needs a current team with at least one member. It takes the next round from the deck, picks
     * a random spy from the local member list, and writes roundId, spyId and started=true to the
     * team. The index moves on only after the write succeeds, so a failed write means the same
     * round is offered again on the next call.
     */
    public void nextRound(final OnGameRoundCreateCompleted completed) {
        if (currentTeam == null || currentTeam.getMembers().isEmpty())
        {
            completed.onFailure(new Error("You aren't in any team"));
        }
        else {
            // The deck has run out, so it is reshuffled and restarted; for example, with 5 rounds
            // and the index at 5, the rounds are shuffled and the index goes back to 0.
            if (gameRoundIndex >= gameRounds.size()) {
                Collections.shuffle(gameRounds);
                gameRoundIndex = 0;
            }
            final GameRound gameRound = gameRounds.get(gameRoundIndex);
            DatabaseReference teamRef = dataRef.child(firebase_db_key_teams).child(currentTeam.id);

            Integer spyIndex = 0;
            if (currentTeam.getMembers().size() > 0) {
                // nextInt(size) returns 0 to size-1; with 4 members the spy index is 0, 1, 2 or 3.
                spyIndex = new Random().nextInt(currentTeam.getMembers().size());
            }

            Log.e("100","[GAMEMANAGER - SPYINDEX = " + spyIndex);

            // The spy comes from the locally held members, which match the database only as far as
            // the last fetchTeamData call.
            final Member spyMember = currentTeam.getMembers().get(spyIndex);

            // updateChildren merges just these three keys, so the members subtree is kept.
            teamRef.updateChildren(new HashMap<String, Object>() {
                {
                    put(firebase_db_key_roundId, gameRound.id);
                    put(firebase_db_key_spyId, spyMember.getId());
                    put(firebase_db_key_didStarted, true);
                }
            }, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError != null)
                        completed.onFailure(new Error(databaseError.getMessage()));
                    else {
                        gameRoundIndex += 1;
                        completed.onSuccess(gameRound);
                    }
                }
            });
        }
    }

    /**
     * Reads "contents" once and rebuilds the deck from it. Each child's key becomes the round id,
     * and a field missing in the database comes through as null. The deck is shuffled before
     * success is reported, and gameRoundIndex is not changed here.
     */
    public void fetchGameRounds(final OnUpdateCompleted completed) {
        dataRef.child(firebase_db_key_contents).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Clearing first makes a repeated fetch replace the deck instead of appending
                // duplicate rounds.
                gameRounds.clear();
                Iterator<DataSnapshot> cItr = dataSnapshot.getChildren().iterator();
                while (cItr.hasNext()) {
                    DataSnapshot sn = cItr.next();
                    String id = sn.getKey();
                    String imageUrl = (String)sn.child(firebase_db_key_imageUrl).getValue();
                    String place = (String)sn.child(firebase_db_key_place).getValue();
                    String place_vn = (String)sn.child(firebase_db_key_place_vi).getValue();
                    GameRound round = new GameRound();
                    round.id = id;
                    round.placeName = place;
                    round.imageUrl = imageUrl;
                    round.placeNameVi = place_vn;
                    gameRounds.add(round);
                }
                Collections.shuffle(gameRounds);
                completed.onSuccess();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                completed.onFailure(new Error(databaseError.getMessage()));
            }
        });
    }

    /**
     * Does nothing when there is no current team. Otherwise it reads the team node once, rebuilds
     * the member list in place, copies roundId, spyId and started into currentTeam, and then
     * notifies teamUpdateListener when one is set.
     */
    public void fetchTeamData() {
        if (currentTeam != null) {
            Log.e("100", "[GAMEMANAGER - TEAM NOT NULL");
            DatabaseReference teamRef = dataRef.child(firebase_db_key_teams).child(currentTeam.id);

            teamRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The member may have left the team while this read was under way.
                    if (currentTeam == null)
                        return;
                    /* Update team members */
                    currentTeam.clearMembers();
                    // Members are added in the snapshot's child order; each child's key is the
                    // member id and its displayName is the name.
                    DataSnapshot snapshot = dataSnapshot.child(firebase_db_key_members);
                    Iterator<DataSnapshot> cItr = snapshot.getChildren().iterator();
                    Log.e("100","[GAMEMANAGER - UPDATE MEMBERS");
                    while (cItr.hasNext()) {
                        DataSnapshot sn = cItr.next();
                        String id = sn.getKey();
                        String displayName = (String)sn.child(firebase_db_key_displayName).getValue();
                        Member member = new Member(displayName, id);
                        currentTeam.addMember(member);
                        Log.e("100","[GAMEMANAGER - ADD MEMBER");
                    }
                    /* Update other data */
                    String roundId = (String)dataSnapshot.child(firebase_db_key_roundId).getValue();
                    Log.e("100","[GAMEMANAGER - ROUND ID " + roundId);
                    // If roundId is null, or no loaded round matches it (for example, before
                    // fetchGameRounds has run), currentTeam.gameRound keeps whatever value it had
                    // before.
                    for (GameRound round : gameRounds ) {
                        if (round.id.equals(roundId)) {
                            Log.e("100","[GAMEMANAGER - RETRIVE " + round.id);
                            currentTeam.gameRound = round;
                            Log.e("100","[GAMEMANAGER - FOUND ROUND " + currentTeam.gameRound.id);
                            break;
                        }
                    }
                    // Null when the team has no spyId stored yet, as after createTeam.
                    currentTeam.spyId = (String)dataSnapshot.child(firebase_db_key_spyId).getValue();
                    // A missing "started" value reads as null and is turned into false, so callers
                    // get false instead of null.
                    currentTeam.started = (Boolean) dataSnapshot.child(firebase_db_key_didStarted).getValue();
                    if (currentTeam.started == null)
                        currentTeam.started = false;

                    if (teamUpdateListener != null) {
                        Log.e("100","[GAMEMANAGER - CALLBACK UPDATE");
                        teamUpdateListener.onSuccess(currentTeam);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read reaches the listener as an Error; without a listener it is
                    // dropped.
                    if (teamUpdateListener != null)
                        teamUpdateListener.onFailure(new Error(databaseError.getMessage()));
                }
            });
        }
    }

    /**
     * Set by callers. After each fetchTeamData it receives the refreshed currentTeam, or the error
     * when the team can't be read.
     */
    public OnTeamModifyCompleted teamUpdateListener;

    /**
     * Has an effect only once currentTeam is set, so it belongs after createTeam or joinTeam
     * succeeds. Every child of the team node that is added, changed or removed (members, roundId,
     * spyId, started) triggers a full re-read through fetchTeamData, and the Firebase SDK also
     * reports each existing child as added when the listener attaches, so the first data arrives
     * without waiting for a change.
     */
    public void observeTeamUpdated() {
        Log.e("100", "[GAMEMANAGER - CHECK TEAM NULL");
        if (currentTeam != null) {
            Log.e("100","[GAMEMANAGER - TEAM NOT NULL");
            DatabaseReference teamRef = dataRef.child(firebase_db_key_teams).child(currentTeam.id);
            teamRef.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    Log.e("100","[GAMEMANAGER - ON ADD");
                    // A child appearing, such as the first roundId or spyId written by nextRound,
                    // triggers a full re-read of the team.
                    fetchTeamData();
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                    Log.e("100","[GAMEMANAGER - DID CHANGE");
                    // The members subtree counts as one child, so a member joining or leaving
                    // arrives here and causes a full re-read.
                    fetchTeamData();
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    Log.e("100","[GAMEMANAGER - DID REMOVE");
                    // Removing a child, such as the whole members subtree, also causes a full
                    // re-read of the team.
                    fetchTeamData();
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                    // Moves change only child order, which fetchTeamData does not use, so nothing
                    // is re-read.
                    Log.e("100","[GAMEMANAGER - DID MOVE");
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Cancellation is forwarded to teamUpdateListener like a failed read in
                    // fetchTeamData.
                    if (teamUpdateListener != null)
                        teamUpdateListener.onFailure(new Error(databaseError.getMessage()));
                }
            });
        }
    }
}
