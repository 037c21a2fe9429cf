package WelraTec;

public class ObjectTuple extends BasePair {
    public ObjectTuple(Object object0, Object object1) {
        super(object0, object1, 0);
    }
}
