public class MobTemplate {
    public int baseHp;
}
