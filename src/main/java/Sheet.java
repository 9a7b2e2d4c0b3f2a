/**
 * Holds a sheet's frames as untyped objects that callers cast.
 */
public class Sheet {
    public Object[] frames;
}
