/*
 * Holds a member's display name and id. Both are set only in the constructor, since there are no
 * setters.
 */
package pridenia.dungmy.com.vn.pridenia.model;

public class Member {
    private String name;
    private String id;

    public Member(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}
