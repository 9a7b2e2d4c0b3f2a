/**
 * A member of the own party; actor is the member on this map (null when not seen here).
 */
public class PartyMember {
    /**
     * Still identifies the member while actor is null.
     */
    public int charId;
    public Actor actor;
}
