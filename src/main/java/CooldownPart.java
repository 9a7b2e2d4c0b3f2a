/**
 * A part of a Cooldown (Cooldown.parts); the skill bar's cooldowns have none.
 */
public class CooldownPart {
}
