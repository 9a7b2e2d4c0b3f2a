public class ClassInfo {
    public int id;
}
