public interface Renderer {
    void flush();
}
