package pridenia.dungmy.com.vn.pridenia.model;

public class GameRound {
    public String id;
    public String imageUrl;
    public String placeName;
    public String placeNameVi;

    @Override
    public boolean equals(Object obj) {
        GameRound round = (GameRound) obj;
        // Rounds match by id alone; two null ids count as equal.
        if (round.id == null ? this.id == null : round.id.equals(this.id)) {
            return true;
        } else {
            return false;
        }
    }
}
