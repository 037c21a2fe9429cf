package WelraTec;

/**
 * A bare keyword standing as an argument, e.g. the date part of DATEADD(day, 1, d).
 */
public class ReferenceExpression extends Expression {

	private final String referenceName;

	public ReferenceExpression(String referenceName) {
		this.referenceName = referenceName;
	}

	public String getReferenceName() {
		return referenceName;
	}

	@Override
	public String getDisplayName() {
		return referenceName;
	}
}
