/*
 * Holds the table and constraint references for an ADD_CONSTRAINT schema operation. The
 * single-argument constructor leaves the table null, so callers of getTable must handle null.
 */
package WelraTec;

public final class AddConstraintAction extends SchemaOperation {
    private final TableRef table;
    private final ConstraintRef constraint;

    public AddConstraintAction(TableRef tableRef, ConstraintRef constraintRef) {
        super(OperationType.ADD_CONSTRAINT);
        this.table = tableRef;
        this.constraint = constraintRef;
    }

    public AddConstraintAction(ConstraintRef constraintRef) {
        this(null, constraintRef);
    }

    public ConstraintRef getConstraint() {
        return constraint;
    }

    public TableRef getTable() {
        return table;
    }
}
