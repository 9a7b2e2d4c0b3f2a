public class CooldownPart {
}
