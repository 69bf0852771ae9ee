/*
 * Holds a team's state in public fields that callers set directly. getMembers returns the live
 * list rather than a copy, so changing that list changes the team.
 */
package pridenia.dungmy.com.vn.pridenia.model;

import java.util.ArrayList;

public class Team {
    public String id;
    public GameRound gameRound;
    public String spyId;
    public Boolean started;
    private ArrayList<Member> members = new ArrayList<Member>();

    public void addMember(Member member) {
        members.add(member);
    }

    public ArrayList<Member> getMembers() {
        return members;
    }

    public void clearMembers() {
        members.clear();
    }
}
