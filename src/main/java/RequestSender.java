public class RequestSender {
    public static RequestSender getInstance() { return null; }
    public void requestSkillEffect(short a0) {}
}
