/**
 * Names, by sheetId, the SkillEffect that Actor.playEffect plays; a sheetId of 0 or less plays
 * nothing.
 */
public class Effect {
    public int sheetId;
}
