/*
 * Represents a windowed function call in a query expression tree and computes it row by row
 * through a pluggable FunctionBase strategy held in the function field. bind() binds the primary
 * and extra arguments and then createFunction picks the strategy by a case-insensitive match on
 * the function name. For each row, bindRow() must run first so the strategy loads its running
 * StateValue from the row's column, or a fresh one when the row is too short. evaluateWindow()
 * then folds the current argument into that state, evaluateAll() reads it back through
 * finishState(), and buildFieldInfo() derives and caches the result column's type and frame
 * bounds.
 */
package WelraTec;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class WindowFunction extends FunctionExpression implements WindowExpression
{
	/**
	 * Shared by every instance; supplies the numeric suffix of generated aliases for rewritten '*'
	 * arguments, starting at 1 and incremented on each use.
	 */
	private static int        aliasCounter = 1;

	/**
	 * The call this node was built from; getAlias() reads its alias, and the constructor also adds
	 * it as the first extra argument.
	 */
	private FunctionCall      context;
	/**
	 * Primary argument passed to the strategy; a '*' column is replaced by the literal 1 in
	 * setArgument().
	 */
	private Expression       argument;
	/**
	 * Extra arguments, kept as null rather than an empty list when there are none.
	 */
	private List<Expression> arguments;
	/**
	 * Strategy created in bind(); stays null until then, so bindRow, evaluateWindow, evaluateAll,
	 * ignoresNulls, accumulate and buildFieldInfo all need bind() to have run.
	 */
	private FunctionBase      function;
	/**
	 * Set once a '*' column argument has been rewritten; createFunction then accepts only COUNT
	 * and SUM, and setChild() ignores later changes unless this is an OrderedWindowFunction.
	 */
	private boolean           starArg      = false;
	/**
	 * When false, evaluateWindow() passes a null argument, which leaves the state untouched.
	 */
	private boolean           overEnabled;
	private Row               lastRow;
	private int      frameStart;
	private int      frameEnd;
	/**
	 * Cached result of buildFieldInfo(); once set it is returned unchanged.
	 */
	private ColumnDef fieldInfo;


	/**
	 * To be used by implementors of different functions
	 */
	protected void enableOver()
	{
		overEnabled = true;
	} // enableOver()

	/**
	 * To be used by implementors of different functions
	 */
	protected void disableOver()
	{
		overEnabled = false;
	} // disableOver()

	/**
	 * Lets the current function validate the expressions it is bound to.
	 */
	protected void accumulate(QueryNode partition, QueryNode order)  throws Exception
	{
		// The primary argument is handed over as the expression to check; for NTILE this is what
		// must be a literal.
		this.function.validate(getFunctionName(), this.argument, partition, order);
	} // accumulate()

	public WindowFunction(FunctionCall context, QueryNode parent) {
		super(context.getName(), parent);
		
		this.context = context;
		
		// The call itself becomes the first extra argument, so evaluateArguments() and
		// getChildren() include it after the primary argument.
		addArgument(context);
		enableOver();
	} // WindowFunction()

	/**
	 * RANK strategy: ORDER BY is required, the state starts as RankState(0.0) and the result is
	 * typed DOUBLE.
	 */
	public class RankFunction extends FunctionBase
	{
		public RankFunction(ColumnDef rsmd, QueryContext qc)
		{
			super(rsmd, qc);
		} // RankFunction()

		@Override
		public StateValue getState(Row row, int i, boolean isNewRow)
		{
			// A row with no column at index i has no stored state yet, so a fresh one is made;
			// otherwise that column holds the running state.
			return (row.size() <= i) ? new RankState(0.0) : (StateValue) row.getColumn(i);
		} // getState()

		@Override
		public void validate(String fn, QueryNode f, QueryNode s,  QueryNode order) throws Exception
		{
			if (order == null)
				throwOrderByRequired(fn);
		} // validate()

		@Override
		public Value computeValue(StateValue state, Value arg, List<Value> arguments,
				int groupOffset, boolean groupChanged, int rowPosInGroup)
						throws Exception
						{
			RankState rank = (RankState) state;

			// The third flag is true only for a non-zero offset; getOffset() returns 0 in this
			// class, so it stays false unless a subclass overrides that hook.
			rank.update(rowPosInGroup, groupChanged, groupOffset != 0);

			return state;
						} // computeValue()

		@Override
		public boolean isIgnoreNulls() { return true; }

		@Override
		public int getPrecedence()
		{
			return Types.DOUBLE;
		} // getPrecedence()
	}

	/**
	 * NTILE strategy: ORDER BY is required and the bucket count comes from the argument value.
	 */
	public class NtileFunction extends FunctionBase
	{
		public NtileFunction(ColumnDef rsmd, QueryContext qc)
		{
			super(rsmd, qc);
		} // NtileFunction()

		@Override
		public StateValue getState(Row row, int i, boolean isNewRow)
		{
			return (row.size() <= i) ? new NtileState(1L) : (StateValue) row.getColumn(i);
		} // getState()

		@Override
		public void validate(String fn, QueryNode f, QueryNode s,  QueryNode order) throws Exception
		{
			if (order == null)
				throwOrderByRequired(fn);

			// The argument must be a LiteralExpression that also reports isAggregate(); failing
			// either test throws.
			if (!(f instanceof LiteralExpression) || !f.isAggregate())
				throw new Exception("Only an outer scope or standalone expressions and sub-queries are allowed in the function 'NTILE'");
		} // validate()

		@Override
		public Value computeValue(StateValue state, Value arg, List<Value> arguments,
				int groupOffset, boolean groupChanged, int rowPosInGroup)
						throws Exception
						{
			// Only INTEGER and BIGINT SQL types pass; any other type throws before the state is
			// touched.
			int type = arg.getSqlType();
			if (!(type == Types.INTEGER || type == Types.BIGINT))
				throw new Exception("Only constant integer value is allowed in the 'NTILE' argument.");

			NtileState ntile = (NtileState) state;
			// An Integer is widened to long and a Long is unboxed, so NTILE(4) yields nbuckets 4
			// for either type.
			long nbuckets = type == Types.INTEGER ? (Integer) arg.getObject() : (Long) arg.getObject();

			// Zero or a negative count, e.g. NTILE(0), throws before the state is updated.
			if (nbuckets <= 0)
				throw new Exception("Function 'NTILE' takes only positive integer values");

			ntile.update(nbuckets, rowPosInGroup, groupChanged);

			return state;
						} // computeValue()
	}

	/**
	 * Offset function variant with its own row number state.
	 */
	public class RowNumberFunction extends OffsetFunction
	{
		/**
		 * Passes isLast true, but getState() below supplies a RowNumberState instead of a
		 * LastOffsetState.
		 */
		public RowNumberFunction(ColumnDef rsmd, QueryContext qc)
		{
			super(rsmd, qc, true);
		} // RowNumberFunction()

		@Override
		public StateValue getState(Row row, int i, boolean isNewRow)
		{
			// The inherited computeValue casts this state to OffsetState, so that cast only
			// succeeds if RowNumberState is an OffsetState.
			return (row.size() <= i) ? new RowNumberState() :  (StateValue) row.getColumn(i);
		} // getState()
	} // RowNumberFunction()

	/**
	 * Offset strategy whose fresh state depends on isLast: LastOffsetState when true, OffsetState
	 * otherwise; ORDER BY is required and the result is typed BIGINT.
	 */
	public class OffsetFunction extends FunctionBase
	{
		private boolean isLast;
		public OffsetFunction(ColumnDef rsmd, QueryContext qc, boolean isLast)
		{
			super(rsmd, qc);
			this.isLast = isLast;
		} // OffsetFunction()

		@Override
		public void validate(String fn, QueryNode f, QueryNode s,  QueryNode order) throws Exception
		{
			if (order == null)
				throwOrderByRequired(fn);
		} // validate()

		@Override
		public StateValue getState(Row row, int i, boolean isNewRow)
		{

			return (row.size() <= i) ? (this.isLast ? new LastOffsetState() : new OffsetState()) :
				(StateValue) row.getColumn(i);
		} // getState()

		@Override
		public Value computeValue(StateValue state, Value arg, List<Value> arguments,
				int groupOffset, boolean groupChanged, int rowPosInGroup)
						throws Exception
						{
			OffsetState ofs = (OffsetState) state;

			// The state performs the work itself from the offset, the group-change flag and the
			// query context.
			ofs.update(groupOffset, groupChanged, getContext());

			return state;
						} // computeValue()

		@Override
		public int getPrecedence()
		{
			return Types.BIGINT;
		} // getPrecedence()
	} // class OffsetFunction

	/**
	 * No ORDER BY check is made here, and the result type comes from the column definition.
	 */
	public class LastValueFunction extends FunctionBase
	{
		public LastValueFunction(ColumnDef rsmd, QueryContext qc)
		{
			super(rsmd, qc);
		} // LastValueFunction()

		@Override
		public StateValue getState(Row row, int i, boolean isNewRow)
		{
			return (row.size() <= i) ? new LastValueState() :  (StateValue) row.getColumn(i);
		} // getState()

		@Override
		public Value computeValue(StateValue state, Value arg, List<Value> arguments,
				int groupOffset, boolean groupChanged, int rowPosInGroup)
						throws Exception
						{
			// Guards direct calls; the FunctionBase wrapper already skips null arguments before
			// reaching this method.
			if (arg.isNull())
				return state;

			LastValueState last = (LastValueState) state;

			last.update(arg, arguments, getContext());

			return state;
						} // computeValue()
	} // class LastValueFunction

	/**
	 * Fallback for names createFunction does not recognise: the state is returned untouched, so
	 * the result is whatever the fresh SimpleState(null) holds.
	 */
	public class IdentityFunction extends FunctionBase
	{
		public IdentityFunction(ColumnDef rsmd, QueryContext qc)
		{
			super(rsmd, qc);
		} // IdentityFunction()

		@Override
		public Value computeValue(StateValue state, Value arg, List<Value> arguments,
				int groupOffset, boolean groupChanged, int rowPosInGroup)
						throws Exception
						{
			return state;
						} // computeValue()
	}

	/**
	 * Built without a column definition, so the base getPrecedence() would give -99; INTEGER is
	 * reported instead.
	 */
	public class CountFunction extends FunctionBase
	{
		/**
		 * Written by getState() through setCurrentRow(), so it reflects the isNewRow flag of the
		 * most recently bound row.
		 */
		private boolean skip = false;

		public CountFunction(QueryContext qc)
		{
			super(null, qc);
		} // CountFunction()

		protected Object toValue(StateValue state)
		{
			// The count is narrowed to int to match the INTEGER type reported below.
			return (int) state.getCount();
		} // toValue()

		@Override
		public StateValue getState(Row row, int i, boolean isNewRow)
		{
			// Rows bound as new are counted as zero: computeValue returns the state untouched
			// while this is set.
			skip = isNewRow;

			// A fresh count starts at 0; e.g. three non-null arguments on rows not bound as new
			// give count 3 and value 3.
			return (row.size() <= i) ? new SimpleState(0) : (StateValue)
					row.getColumn(i);
		} // getState()

		@Override
		public Value computeValue(StateValue state, Value arg, List<Value> arguments,
				int groupOffset, boolean groupChanged, int rowPosInGroup)
						throws Exception
						{
			if (skip)
				return state;

			state.incrementCount();
			state.setValue(toValue(state));

			return state;
						} // computeValue()

		@Override
		public boolean isIgnoreNulls() { return true; }

		@Override
		public int getPrecedence()
		{
			return Types.INTEGER;
		} // getPrecedence()
	} // class CountFunction

	/**
	 * Counts exactly as CountFunction does; only the stored value's form and the reported type
	 * differ.
	 */
	public class SumFunction extends CountFunction
	{
		public SumFunction(QueryContext qc)
		{
			super(qc);
		} // SumFunction()


		@Override
		protected Object toValue(StateValue state)
		{
			// Stores the count without the int narrowing used by CountFunction, matching the
			// BIGINT type below.
			return state.getCount();
		} // toValue()

		@Override
		public int getPrecedence()
		{
			return Types.BIGINT;
		} // getPrecedence()
	} // class SumFunction


	/**
	 * Divides the accumulated value by the row count.
	 */
	public class AverageFunction extends AccumulateFunction
	{
		/**
		 * -99 marks "not computed yet", the same sentinel FunctionBase uses when no column
		 * definition exists.
		 */
		private int cachedPrecedence = -99;

		/**
		 * Denominator for finishState(); subclasses for sample statistics lower it by one.
		 */
		protected long toLong(StateValue state)
		{
			return state.getCount();
		} // toLong()

		protected Object toValue(Value quotient)
		{
			return quotient.getObject();
		} // toValue()


		@Override
		public Value finishState(StateValue state) throws Exception
		{
			// A missing or still-null state means no argument was accumulated, so there is nothing
			// to divide.
			if (state == null || state.isNull())
				return state;

			Value sum = state;
			// The accumulated sum is divided by the count, e.g. inputs 2, 4 and 9 give sum 15,
			// count 3 and quotient 5.
			Value quotient = Arithmetic.divide(
					sum, toLong(state));

			// The quotient overwrites the sum inside the same state object, passing first through
			// toValue(), which subclasses change.
			state.setValue(toValue(quotient));

			return state;
		} // finishState()

		@Override
		public int getPrecedence()
		{
			if (cachedPrecedence != -99)
				return cachedPrecedence;

			// super is AccumulateFunction, which widens small integer types; only a DECIMAL input
			// keeps DECIMAL and every other type averages as DOUBLE.
			cachedPrecedence = super.getPrecedence() == Types.DECIMAL ? Types.DECIMAL : Types.DOUBLE;

			return cachedPrecedence;
		} // getPrecedence()

		public AverageFunction(ColumnDef rsmd, QueryContext qc)
		{
			super(rsmd, qc);
		} // AverageFunction
	} // class AverageFunction

	/**
	 * Running-sum strategy: the first non-null argument seeds the state, later ones are added, and
	 * each call raises the count.
	 */
	public class AccumulateFunction extends FunctionBase
	{
		@Override
		public Value computeValue(StateValue state, Value arg, List<Value> arguments,
				int groupOffset, boolean groupChanged, int rowPosInGroup)
						throws Exception
						{
			// After seeding, addition goes through Arithmetic.add with the query context.
			if (!state.isNull())
				state.setValue(
						Arithmetic.add(state, arg, getContext()).getObject());
			else
			{
				Object val = arg.getObject();
				// The seed is widened to match getPrecedence(): INTEGER and SMALLINT become Long
				// and TINYINT becomes Integer, so e.g. INTEGER 5 then 7 gives 5L and then 12 with
				// count 2.
				if (arg.getDataType() == Arithmetic.ValueType.INTEGER.getCode())
					val = ((Integer) val).longValue();
				else if (arg.getDataType() == Arithmetic.ValueType.SMALLINT.getCode())
					val = ((Short) val).longValue();
				else if (arg.getDataType() == Arithmetic.ValueType.TINYINT.getCode())
					val = ((Byte) val).intValue();

				state.setValue(val);
			}

			// The count is raised on every call, which is what AverageFunction divides by.
			state.incrementCount();

			return state;
						} // computeValue()

		@Override
		public int getPrecedence()
		{
			int precedence = super.getPrecedence();

			switch (precedence)
			{
			case Types.TINYINT:
				return Types.INTEGER;

			case Types.INTEGER:
			case Types.SMALLINT:
				return Types.BIGINT;

			default:
				return precedence;
			}
		} // getPrecedence()

		@Override
		public int getEndBound(int precedence, boolean isCustomFrame)
		{
			// The caller's flag is overwritten: any precedence other than DECIMAL uses
			// FrameDefaults, while DECIMAL falls back to the column definition's bounds when one
			// exists.
			isCustomFrame = precedence != Types.DECIMAL;

			return super.getEndBound(precedence, isCustomFrame);
		} // getEndBound()

		@Override
		public int getFrameBound(int precedence, int endBound, boolean isCustomFrame)
		{
			// Same rule as getEndBound(); getStartBound() is not overridden, so it still honours
			// the caller's flag.
			isCustomFrame = precedence != Types.DECIMAL;

			return super.getFrameBound(precedence, endBound, isCustomFrame);
		} // getFrameBound()
		
		@Override
		public boolean isIgnoreNulls() { return true; }

		public AccumulateFunction(ColumnDef rsmd, QueryContext qc)
		{
			super(rsmd, qc);
		} // AccumulateFunction()
	} // class AccumulateFunction

	/**
	 * Package-private, unlike its siblings; it is only created through createFunction.
	 */
	class MaxFunction extends FunctionBase
	{
		@Override
		public Value computeValue(StateValue state, Value arg, List<Value> arguments,
				int groupOffset, boolean groupChanged, int rowPosInGroup)
						throws Exception
						{
			Value max = state;
			// The argument replaces the state when the state is still empty or compares below it;
			// on a tie the state is kept.
			max = state.isNull() || (state.compare(
					arg, getContext()) < 0) ? arg : max;


			state.setValue(max.getObject());

			return state;
						} // computeValue()

		@Override
		public boolean isIgnoreNulls() { return true; }

		public MaxFunction(ColumnDef rsmd, QueryContext qc)
		{
			super(rsmd, qc);
		} // MaxFunction()
	} // class MaxFunction

	public class MinFunction extends FunctionBase
	{
		@Override
		public Value computeValue(StateValue state, Value arg, List<Value> arguments,
				int groupOffset, boolean groupChanged, int rowPosInGroup)
						throws Exception
						{
			Value min = state;
			// Mirror of MaxFunction: the argument replaces the state when the state is empty or
			// compares above it.
			min = state.isNull() || (state.compare(
					arg, getContext()) > 0) ? arg : min;


			state.setValue(min.getObject());

			return state;
						} // computeValue()

		@Override
		public boolean isIgnoreNulls() { return true; }

		public MinFunction(ColumnDef rsmd, QueryContext qc)
		{
			super(rsmd, qc);
		} // MinFunction()
	} // class MinFunction

	/**
	 * Sums integral inputs into an IntegralSumState and finishes with AverageFunction's DECIMAL or
	 * DOUBLE precedence.
	 */
	public class IntegralSumFunction extends AverageFunction
	{
		/**
		 * Decided once from the first non-null argument this instance sees and kept for every
		 * later row and group.
		 */
		private boolean isIntegral   = false;
		private boolean firstRow     = true;

		@Override
		public StateValue getState(Row row, int i, boolean isNewRow)
		{
			return (row.size() <= i) ? new IntegralSumState() : (StateValue) row.getColumn(i);
		} // getState()

		@Override
		public Value computeValue(StateValue state, Value arg, List<Value> arguments,
				int groupOffset, boolean groupChanged, int rowPosInGroup)
						throws Exception
						{
			// Only the first non-null argument fixes the type; later arguments are not re-checked.
			if (this.firstRow && !arg.isNull())
			{
				int type = arg.getDataType();

				this.isIntegral =
						type == Arithmetic.ValueType.UNSIGNED_INTEGER.getCode() ||
						type == Arithmetic.ValueType.UNSIGNED_SMALLINT.getCode() ||
						type == Arithmetic.ValueType.UNSIGNED_TINYINT.getCode() ||
						type == Arithmetic.ValueType.INTEGER.getCode() ||
						type == Arithmetic.ValueType.BIGINT.getCode() ||
						type == Arithmetic.ValueType.TINYINT.getCode() ||
						type == Arithmetic.ValueType.SMALLINT.getCode();

				this.firstRow = false;
			}

			// Non-integral inputs, such as DOUBLE, are never accumulated, so the state stays as
			// first created.
			if (this.isIntegral)
				state.accumulate(arg);

			return state;
						} // computeValue()

		@Override
		public Value finishState(StateValue state) throws Exception
		{
			if (state == null || state.isNull())
				return state;

			IntegralSumState sum = (IntegralSumState) state;

			// The precedence passed is AverageFunction's cached DECIMAL or DOUBLE choice.
			sum.finish(getPrecedence(), getContext());

			return state;
		} // finishState()

		public IntegralSumFunction(ColumnDef rsmd, QueryContext qc)
		{
			super(rsmd, qc);
		} // IntegralSumFunction()
	} // class IntegralSumFunction

	/**
	 * Population variance from Welford's running mean and M2 term
	 */
	public class VariancePopFunction extends AverageFunction
	{
		/**
		 * Reuses AverageFunction.finishState(): the sum of squares stored as the state's value is
		 * divided by the count, giving M2 divided by n.
		 */
		@Override
		public StateValue getState(Row row, int i, boolean isNewRow)
		{
			return (row.size() <= i) ? new VarianceState() :  (
					StateValue) row.getColumn(i);
		} // getState()

		@Override
		public Value computeValue(StateValue state, Value arg, List<Value> arguments,
				int groupOffset, boolean groupChanged, int rowPosInGroup)
						throws Exception
						{
			VarianceState moment = (VarianceState) state;

			// The count has not been raised yet, so one is added to get n for this value.
			long count = (moment.getCount() + 1L);
			Value mean   = moment.getMean();

			// Equivalent to M(i-1) + [(x(i) - xbar(i-1))/i]
			Value delta = Arithmetic.subtract(arg, mean, getContext());

			// Update of the mean, e.g. mean 2 after one value and a new x of 4 gives n 2, delta 2
			// and new mean 3.
			mean = Arithmetic.add(
					mean, Arithmetic.divide(
							delta, count), getContext());

			moment.setMean(mean);

			// The deviation from the updated mean; in the example 4 minus 3 gives 1.
			Value newDelta = Arithmetic.subtract(arg, mean, getContext());

			Object deltaValue = delta.getObject();
			Object newDeltaValue  = newDelta.getObject();

			// Generalized M2 term
			Value deltaSquared;

			// Two BigDecimal deltas multiply exactly; any other mix is multiplied as doubles,
			// converting BigDecimal operands first.
			if (deltaValue instanceof BigDecimal && newDeltaValue instanceof BigDecimal)
				deltaSquared = new NumericValue(
						((BigDecimal) deltaValue).multiply((BigDecimal) newDeltaValue));
			else {
				double deltaDouble = (deltaValue instanceof BigDecimal) ?
						((BigDecimal) deltaValue).doubleValue() : (Double) deltaValue;

						double newDeltaDouble  = (newDeltaValue instanceof BigDecimal) ?
								((BigDecimal) newDeltaValue).doubleValue() : (Double) newDeltaValue;

								deltaSquared = new NumericValue(Double.valueOf(deltaDouble * newDeltaDouble));
			}

			// The state's own value holds M2; in the example 0 plus 2 gives 2, and dividing by the
			// count of 2 gives population variance 1.
			Value m2All = state.isNull() ?
					deltaSquared : Arithmetic.add(
							state, deltaSquared, getContext());

			state.setValue(m2All.getObject());
			// Raised only after M2 is updated, so the next call computes n from it correctly.
			state.incrementCount();

			return state;
						} // computeValue()

		@Override
		protected Object toValue(Value quotient)
		{
			return quotient.getObject();
		} // toValue()

		protected Object toSqrt(Value quotient)
		{
			// A null quotient stays null instead of reaching Math.sqrt.
			if (quotient.isNull())
				return null;

			Object value = quotient.getObject();

			// BigDecimal goes through double and back, so its square root has double precision; a
			// Double stays a Double.
			return value instanceof BigDecimal ?
					new BigDecimal(
							Math.sqrt(
									((BigDecimal) value).doubleValue()))
					: Math.sqrt(((Double) value).doubleValue());
		} // toSqrt()

		public VariancePopFunction(ColumnDef rsmd, QueryContext qc)
		{
			super(rsmd, qc);
		} // VariancePopFunction()
	}  // class VariancePopFunction

	/**
	 * Sample function uses one less in the denominator
	 */
	public class VarianceSampFunction extends VariancePopFunction
	{
		@Override
		protected long toLong(StateValue state)
		{
			// Dividing by count minus one gives the sample form, e.g. M2 of 2 over two values
			// yields 2 instead of 1.
			return state.getCount() - 1;
		} // toLong()

		public VarianceSampFunction(ColumnDef rsmd, QueryContext qc)
		{
			super(rsmd, qc);
		} // VarianceSampFunction()
	}

	public class StddevPopFunction extends VariancePopFunction
	{
		@Override
		protected Object toValue(Value quotient)
		{
			// finishState() stores the square root of M2 over n, e.g. sqrt(1) = 1 for the values 2
			// and 4.
			return toSqrt(quotient);
		} // toValue()

		public StddevPopFunction(ColumnDef rsmd, QueryContext qc)
		{
			super(rsmd, qc);
		} // StddevPopFunction()
	} // class StddevPopFunction

	public class StddevSampFunction extends VarianceSampFunction
	{
		@Override
		protected Object toValue(Value quotient)
		{
			// The square root of the sample variance, e.g. sqrt(2) for the values 2 and 4.
			return toSqrt(quotient);
		} // toValue()

		public StddevSampFunction(ColumnDef rsmd, QueryContext qc)
		{
			super(rsmd, qc);
		} // StddevSampFunction()
	} // class StddevSampFunction


	// Standard over function utils : Code below provides computation
	// at the grouped frame level
	public abstract static class FunctionBase {
		protected static void throwOrderByRequired(String fn)
				throws Exception
				{
			// Always throws; callers use it as the body of their null ORDER BY check.
			throw new Exception("ORDER BY is mandated in the OVER clause for the function " +
					fn + ".");
				} // throwOrderByRequired()

		/**
		 * Running state loaded by setCurrentRow() and used by the wrapper computeValue().
		 */
		private StateValue state;
		/**
		 * Column index that evaluate() reads the state back from.
		 */
		private int  currentRow;

		private QueryContext context;

		private ColumnDef fieldInfo;

		protected QueryContext getContext()
		{
			return context;
		} // getContext()


		/**
		 * Performs validations on expressions to be bound.
		 */
		public void validate(String fn, QueryNode f, QueryNode s, QueryNode order) throws Exception
		{
			/* No Op */
		} // validate()

		/**
		 * Receives the state explicitly; the public wrapper below calls it only for a non-null
		 * argument value.
		 */
		public abstract Value computeValue(StateValue state,
				Value arg, List<Value> arguments,
				int groupOffset, boolean groupChanged, int rowPosInGroup) throws Exception;

		public Value finishState(StateValue state) throws Exception
		{
			return state;
		} // finishState()

		public StateValue getState(Row row, int i, boolean isNewRow)
		{
			return (row.size() <= i) ? new SimpleState(null) : 
					 (StateValue) row.getColumn(i);
		} // getState()

		public Value computeValue(Value arg, List<Value> arguments,
				int groupOffset, boolean groupChanged, int rowPosInGroup)
						throws Exception
						{
			// A null argument or a null value leaves the state unchanged; aggregates therefore
			// skip SQL nulls.
			if (arg != null && !arg.isNull())
				return computeValue(this.state, arg, arguments, groupOffset, groupChanged, rowPosInGroup);

			return this.state;
						} // computeValue()

		public Value evaluate(Row row) throws Exception
		{
			// Reads the state from the row's column at the bound index rather than from the state
			// field, so that column must already hold this function's StateValue.
			return finishState((StateValue) row.getColumn(this.currentRow));
		} // evaluate()

		public int getPrecedence()
		{
			// -99 means no column definition was supplied.
			return (fieldInfo == null) ? -99 : fieldInfo.getPrecedence();
		} // getPrecedence()

		public int getStartBound(int precedence, boolean isCustomFrame)
		{
			// FrameDefaults is used when there is no column definition or the frame is custom;
			// otherwise the definition's stored bound is returned.
			return (fieldInfo == null || isCustomFrame) ? FrameDefaults.startBound(precedence) :
				fieldInfo.getStartBound();
		} // getStartBound()

		public int getFrameBound(int precedence, int endBound, boolean isCustomFrame)
		{
			return (fieldInfo == null || isCustomFrame) ? FrameDefaults.frameBound(precedence, endBound) :
				fieldInfo.getFrameBound();
		} // getFrameBound()

		public int getEndBound(int precedence, boolean isCustomFrame)
		{
			return (fieldInfo == null || isCustomFrame) ? FrameDefaults.endBound(precedence) :
				fieldInfo.getEndBound();
		} // getEndBound()

		public void setCurrentRow(Row currentRow, int i, boolean isNewRow)
		{
			this.currentRow = i;
			// Must run before computeValue for each row, since getState() may also record per-row
			// flags, as CountFunction does.
			this.state = getState(currentRow, i, isNewRow);
		} // setCurrentRow()

		public boolean isIgnoreNulls() { return false; }

		protected FunctionBase(ColumnDef rsmd, QueryContext qc)
		{
			this.fieldInfo  = rsmd;
			this.context = qc;
		} // FunctionBase()
	} // FunctionBase

	@Override
	protected Value evaluateWindow(Row row) throws Exception
	{
		// With OVER disabled the call carries a null argument, so the state comes back unchanged.
		if (!overEnabled)
			return this.function.computeValue(null, null, 0, false, -1);

		// Extra arguments, including the call added in the constructor, are evaluated before the
		// primary one.
		List<Value> arguments = evaluateArguments(row);
		Value val = evaluateArgument(row);
		
		// Positional mapping: getOffset() becomes groupOffset, isDescending() becomes groupChanged
		// and getFrameIndex() becomes rowPosInGroup; in this class they are 0, false and -1.
		return this.function.computeValue(
				val, arguments,
				getOffset(), isDescending(), getFrameIndex());
	} // evaluateWindow()

	@Override
	public Value evaluateAll(Row row)
			throws Exception
			{
		if (this.arguments != null)
		{
			// Extra arguments are evaluated first, then the state in the bound column is finished.
			for (Expression arg : this.arguments)
				arg.evaluateAll(row);
		}

		return this.function.evaluate(row);
			} // evaluateAll()

	/**
	 * Evaluates the primary argument; a '*' argument yields a fixed value.
	 */
	protected Value evaluateArgument(Row row) throws Exception
	{
		// Rows are not read for a '*' argument, and the primary expression is not evaluated.
		return starArg ? SpecialValues.STAR : this.argument.evaluate(row);
	} // evaluateArgument()

	/**
	 * Returns the group offset handed to the function
	 */
	protected int getOffset() throws Exception
	{
		// Hooks for subclasses; the defaults mean no offset, no group change and no row position.
		return 0;
	} // getOffset()

	protected boolean isDescending() throws Exception
	{
		return false;
	} // isDescending()

	protected int getFrameIndex() throws Exception
	{
		return -1;
	} // getFrameIndex()

	protected List<Value> evaluateArguments(Row row) throws Exception
	{
		// Stays null when there are no extra arguments; otherwise one value per argument, in list
		// order.
		List<Value> results = null;

		if (this.arguments != null)
		{
			results = new ArrayList<>();

			for (Expression arg : this.arguments)
			 results.add(arg.evaluate(row));
		}

		return results;
	} // evaluateArguments()


	/**
	 * Creates the function implementation matching this function's name
	 */
	protected FunctionBase createFunction(Expression f, QueryContext qc)
			throws Exception
			{
		// The column definition comes from the primary argument and is passed to each strategy
		// except COUNT and SUM.
		ColumnDef rsmd = f.getFieldInfo(-1, 0);

		// COUNT and SUM are tested before the '*' check, so they are the only names that accept a
		// '*' argument; any other name with '*' throws.
		if (Strings.equalsIgnoreCase(getFunctionName(), WindowFunctionNames.COUNT))
			return new CountFunction(qc);
		else if (Strings.equalsIgnoreCase(getFunctionName(), WindowFunctionNames.SUM))
			return new SumFunction(qc);
		else if (this.starArg)
			throw new Exception("Aggregate function " + getFunctionName().toUpperCase() + 
					 " cannot contain '*' argument");
		else if (Strings.equalsIgnoreCase(getFunctionName(), WindowFunctionNames.AVERAGE))
			return new AverageFunction(rsmd, qc);
		else if (Strings.equalsIgnoreCase(getFunctionName(), WindowFunctionNames.VARIANCE_SAMP))
			return new VarianceSampFunction(rsmd, qc);
		else if (Strings.equalsIgnoreCase(getFunctionName(), WindowFunctionNames.VARIANCE_POP))
			return new VariancePopFunction(rsmd, qc);
		else if (Strings.equalsIgnoreCase(getFunctionName(), WindowFunctionNames.STDDEV_POP))
			return new StddevPopFunction(rsmd, qc);
		else if (Strings.equalsIgnoreCase(getFunctionName(), WindowFunctionNames.STDDEV_SAMP))
			return new StddevSampFunction(rsmd, qc);
		else if (Strings.equalsIgnoreCase(getFunctionName(), WindowFunctionNames.MAX))
			return new MaxFunction(rsmd, qc);
		else if (Strings.equalsIgnoreCase(getFunctionName(), WindowFunctionNames.MIN))
			return new MinFunction(rsmd, qc);
		else if (Strings.equalsIgnoreCase(getFunctionName(), WindowFunctionNames.ACCUMULATE))
			return new AccumulateFunction(rsmd, qc);
		else if (Strings.equalsIgnoreCase(getFunctionName(), WindowFunctionNames.INTEGRAL_SUM))
			return new IntegralSumFunction(rsmd, qc);
		else if (Strings.equalsIgnoreCase(getFunctionName(), WindowFunctionNames.LAST_VALUE))
			return new LastValueFunction(rsmd, qc);
		else if (Strings.equalsIgnoreCase(getFunctionName(), WindowFunctionNames.FIRST_OFFSET))
			return new OffsetFunction(rsmd, qc, false);
		else if (Strings.equalsIgnoreCase(getFunctionName(), WindowFunctionNames.LAST_OFFSET))
			return new OffsetFunction(rsmd, qc, true);
		else if (Strings.equalsIgnoreCase(getFunctionName(), WindowFunctionNames.ROW_NUMBER))
			return new RowNumberFunction(rsmd, qc);
		else if (Strings.equalsIgnoreCase(getFunctionName(), WindowFunctionNames.NTILE))
			return new NtileFunction(rsmd, qc);
		else if (Strings.equalsIgnoreCase(getFunctionName(), WindowFunctionNames.RANK))
			return new RankFunction(rsmd, qc);

		// Names matching none of the above fall through to a strategy that leaves the state
		// untouched.
		return new IdentityFunction(rsmd, qc);
			} // createFunction()

	protected boolean ignoresNulls()
	{
		// Requires bind(), since function is null before it.
		return this.function.isIgnoreNulls();
	} // ignoresNulls()

	@Override
	public void bind(QueryContext qc) throws Exception
	{
		// setChild() must have supplied a primary argument before binding.
		Assert.isTrue(this.argument != null);

		this.argument.bind(qc);

		if (this.arguments != null)
		{
			for (Expression arg : arguments)
			{
				arg.bind(qc);
			}
		}

		// Created last, after the arguments are bound, because it reads field info from the bound
		// primary argument.
		function = createFunction(this.argument, qc);
	} // bind()

	@Override
	public void bindRow(Row row, int i, boolean isNewRow)
	{
		// Loads the running state for column i of this row; this must happen before
		// evaluateWindow() on the same row.
		this.function.setCurrentRow(row, i, isNewRow);
		this.lastRow = row;
	} // bindRow()

	private void setArgument(Expression argument)
	{
		/* Special case for COUNT(*), since it maps easily to COUNT(1) */
		if (argument != null && argument instanceof ColumnReference)
		{
			ColumnReference column = (ColumnReference) argument;
			if (Strings.equalsIgnoreCase(column.getColumnName(), "*"))
			{
				this.starArg = true;
				// The '*' column's own alias is kept; without one, a name plus counter such as
				// NAME_1, then NAME_2, is generated.
				String alias = column.getAlias();
				
				if (Strings.isNullOrEmpty(alias))
					alias = getFunctionName() + "_" + (aliasCounter++);

				// The literal 1 stands in for '*', with this node as its parent.
				argument = new LiteralExpression(new FieldExpression(LiteralType.NUMBER, "1"), this, alias);
			} // rewrite the argument
		}

		this.argument = argument;
	} // setArgument()

	/* Add an argument to the pool */
	private void addArgument(Expression argument)
	{
		if (this.arguments == null)
			this.arguments = new ArrayList<>();

		this.arguments.add(argument);
	} // addArgument()

	private void replaceArgument(Expression current, Expression replacement)
	{
		if (this.arguments == null)
			return;

		// Matches by reference, not equals(), and only the first match is replaced or removed.
		for (int i = 0; i < arguments.size();)
		{
			if (current != (this.arguments.get(i)))
			{
				++i;
				continue;
			}

			// A null replacement removes the entry instead of storing null.
			if (replacement == null)
				this.arguments.remove(i);
			else
				this.arguments.set(i, replacement);

			break;
		}

		// An emptied list becomes null so that every check for "no extra arguments" only tests for
		// null.
		if (this.arguments.size() == 0)
			this.arguments = null;
	} // replaceArgument()

	protected List<Expression> getArguments()
	{
		return this.arguments;
	} // getArguments()

	@Override
	public void setChild(Expression current, Expression replacement)
	{
		// Once '*' has been rewritten, only an OrderedWindowFunction accepts further child
		// changes.
		if (this.starArg && !(this instanceof OrderedWindowFunction))
			return;

		// A null current means append: the primary slot is filled first, then extra arguments.
		if (current == null)
		{
			if (this.argument == null)
				setArgument(replacement);
			else
				addArgument(replacement);
		} // add this
		else if (current == this.argument)
			setArgument(replacement);
		else
			replaceArgument(current, replacement);
	} // setChild()

	@Override
	public List<Expression> getChildren()
	{
		// Without a primary argument there are no children; otherwise a new list holds the primary
		// argument followed by the extras.
		if (this.argument == null)
			return null;

		ArrayList<Expression> data = new ArrayList<Expression>();

		data.add(this.argument);

		if (this.arguments != null)
			data.addAll(this.arguments);

		return data;
	} // getChildren()

	@Override
	public int hashCode()
	{
		return super.hashCode();
	} // hashCode()

	@Override
	public boolean isAggregate()
	{
		// Aggregation is judged from the primary argument only.
		return this.argument != null && this.argument.isAggregate();
	} // isAggregate()

	@Override
	public boolean isExists()
	{
		return false;
	} // isExists()

	@Override
	public boolean isDeterministic()
	{
		return true;
	} // isDeterministic()

	@Override
	public String getDisplayName() {
		return this.argument.getDisplayName();
	} // getDisplayName()

	@Override
	public boolean isSumLike()
	{
		// True for AverageFunction and its subclasses, including IntegralSum, variance and
		// standard deviation; false before bind().
		return this.function != null && (this.function instanceof AverageFunction);
	} // isSumLike()

	@Override
	public boolean isCountFunction()
	{
		// Compared case-insensitively with the literal text rather than with WindowFunctionNames.
		return Strings.equalsIgnoreCase(getFunctionName(), "COUNT");
	} // isCountFunction()

	@Override
	public String getAlias() {
		String alias = this.context.getAlias();

		// An empty or missing alias on the call is replaced by one built from the call itself.
		return (Strings.isNullOrEmpty(alias)) ? AliasBuilder.buildAlias(this.context) : alias;
	} // getAlias()

	@Override
	public int getFrameStart() {
		return this.frameStart;
	} // getFrameStart()

	@Override
	public void setFrameStart(int frameStart) {
		this.frameStart = frameStart;
	} // setFrameStart()

	@Override
	public int getFrameEnd() {
		return this.frameEnd;
	} // getFrameEnd()

	@Override
	public void setFrameEnd(int frameEnd) {
		this.frameEnd = frameEnd;
	}

	@Override
	public QueryNode[] asArray()
	{
		return new QueryNode[] { this };
	}

	@Override
	protected ColumnDef buildFieldInfo(
			int baseIdx, int offset)
	{
		// Computed once; later calls return the same object whatever indexes they are given.
		if (this.fieldInfo != null)
			return this.fieldInfo;

		// Needs bind() first; the custom-frame flag true makes the base bounds come from
		// FrameDefaults, while AccumulateFunction overrides the flag for its end and frame bounds.
		int precedence = this.function.getPrecedence();
		int startBound = this.function.getStartBound(precedence, true);
		int endBound = this.function.getEndBound(precedence, true);
		int frameBound = this.function.getFrameBound(precedence, endBound, true);

		// baseIdx becomes the column index and the function name and alias are recorded; the three
		// bounds go in start, frame, end order.
		this.fieldInfo = new ColumnInfo(
				baseIdx, "", "",
				"", "",
				getFunctionName(), getAlias(), precedence,
				0, startBound, frameBound, endBound,
				false, false, false, true, true,
				false, false, null, null, null);

		return this.fieldInfo;
	} // buildFieldInfo()

	@Override
	public Row getLastRow()
	{
		// Null until bindRow() has run at least once.
		return this.lastRow;
	}
} // WindowFunction
