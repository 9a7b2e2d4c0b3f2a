public class PartyMember {
    public int charId;
    public Actor actor;
}
