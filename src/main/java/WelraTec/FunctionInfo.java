package WelraTec;

import java.util.BitSet;

/**
 * A function the N1QL writer knows: its N1QL name, its java.sql.Types result (-99: the type of its
 * first argument), its argument counts (max -1: any), the arguments that may be left out, and
 * whether its arguments are read as numbers.
 */
public class FunctionInfo {

	public final String name;
	public final int sqlType;
	public final int minArgs;
	public final int maxArgs;
	public boolean numeric;
	private final BitSet optional = new BitSet();

	public FunctionInfo(String name, int sqlType, int minArgs, int maxArgs) {
		this.name = name;
		this.sqlType = sqlType;
		this.minArgs = minArgs;
		this.maxArgs = maxArgs;
	}

	/**
	 * Marks the argument at the index as one that may be given as null, and is then left out.
	 */
	public FunctionInfo optionalArg(int index) {
		optional.set(index);
		return this;
	}

	public boolean isOptional(int index) {
		return optional.get(index);
	}

	public FunctionInfo numericArgs() {
		numeric = true;
		return this;
	}
}
