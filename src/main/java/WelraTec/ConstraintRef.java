package WelraTec;

/**
 * A constraint named in {@code ALTER TABLE ... ADD CONSTRAINT}.
 */
public class ConstraintRef {
}
