/*
 * Holds one round's image URL and place names, where equality and hashing depend on id alone.
 */
package pridenia.dungmy.com.vn.pridenia.model;

public class GameRound {
    public String id;
    public String imageUrl;
    public String placeName;
    public String placeNameVi;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GameRound))
            return false;
        GameRound round = (GameRound) obj;
        // Other fields are ignored, so two rounds with id "a" but different imageUrl are equal, as
        // are two rounds whose ids are both null.
        if (round.id == null ? this.id == null : round.id.equals(this.id)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which keeps the hash consistent with equals.
        return id == null ? 0 : id.hashCode();
    }
}
