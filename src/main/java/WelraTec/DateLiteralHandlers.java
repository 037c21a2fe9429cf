/*
 * Resolves function calls whose names start with "L_" to date-literal handlers, building one
 * shared handler list the first time it is needed. parseLiteral strips the prefix, calls
 * initHandlers, compares the rest of the name case-insensitively with each handler's name, and
 * returns either the shared handler or a copy that carries a numeric parameter.
 */
package WelraTec;

import java.util.ArrayList;

/**
 * Helper class for parsing variadic date/time/timestamp expressions
 * that are distributed across several SQL literals.
 */
class DateLiteralHandlers {

	private static Object lock = new Object();
	protected static volatile ArrayList<DateLiteralHandler> handlers;

	protected static void initHandlers(SqlEnvironment env) throws Exception {
		// Fast path without locking; because the field is volatile, a list published by another
		// thread is seen here.
		if (handlers != null) {
			return;
		}
		// An absent AllowDateLiterals setting means "All". An empty value leaves handlers null,
		// and so does any value other than "All", so the check repeats on each call.
		String datePatterns = java.util.Objects.requireNonNullElse(NamedSettings.getInstance("SqlEngine").get("AllowDateLiterals"), "All");
		if (Strings.isNullOrEmpty(datePatterns)) {
			return;
		}
		synchronized (lock) {
			// The second test inside the lock keeps two threads that both passed the fast path
			// from building the list twice.
			if (handlers == null) {
				if (Strings.equalsIgnoreCase("All", datePatterns)) {
					// filled before it is published, so that no other thread reads a half-filled list
					ArrayList<DateLiteralHandler> handlers = new ArrayList<DateLiteralHandler>();
					handlers.add(new DateMmddyyyyOrMm1ddyyyyHh24miLiteral(env));
					handlers.add(new DateMmddyyyyOrM1ddyyyyLiteral(env));
					handlers.add(new DateMmddLiteral(env));
					handlers.add(new MmDdYyyyDashesLiteral(env));
					handlers.add(new DateYyyymmddLiteral(env));
					handlers.add(new YyyyMmDdDashesLiteral(env));
					handlers.add(new MmYyyySlashLiteral(env));
					handlers.add(new DateDdmonyyyyLiteral(env));
					handlers.add(new DdMonYyyyDashesLiteral(env));
					handlers.add(new MDYyyySlashLiteral(env));
					handlers.add(new DateDdmonyyLiteral(env));
					handlers.add(new DdMonYyDashesLiteral(env));
					handlers.add(new MYyyySlashLiteral(env));
					handlers.add(new DateMonthdyyyyLiteral(env));
					handlers.add(new DdMonthYyyyDashesLiteral(env));
					handlers.add(new MmDYyyySlashLiteral(env));
					handlers.add(new MonthDYyyyDashesLiteral(env));
					handlers.add(new MmDSlashLiteral(env));
					handlers.add(new MonthDDashesLiteral(env));
					handlers.add(new MonDSlashLiteral(env));
					handlers.add(new MonDYyyyDashesLiteral(env));
					handlers.add(new TimestampMmddyyyyHh24missSlashLiteral(env));
					handlers.add(new TimestampMmddyyyyHh24missDashesLiteral(env));
					handlers.add(new MonDHmiSlashLiteral(env));
					handlers.add(new MonDHmiDashesLiteral(env));
					handlers.add(new TimestampMmddyyyyHmiaSlashLiteral(env));
					handlers.add(new TimestampMmddyyyyHmiaDashesLiteral(env));
					DateLiteralHandlers.handlers = handlers;
				}
			}
		}
	}

	protected static DateLiteralHandler parseLiteral(FunctionCall func, SqlEnvironment env) throws Exception {
		if (func == null || func.getName() == null) {
			return null;
		}
		String spec = func.getName();
		if (!Strings.startsWith(spec, "L_")) {
			return null;
		}
		// For example, the name "L_XYZ" gives the pattern name "XYZ".
		String patternName = spec.substring(2, spec.length());
		initHandlers(env);
		if (handlers != null) {
			for (int i = 0; i < handlers.size(); i++) {
				DateLiteralHandler handler = handlers.get(i);
				if (Strings.equalsIgnoreCase(patternName, handler.getName())) {
					ArgumentList<Expression> args = func.getArguments();
					// With arguments, exactly one positive numeric literal is required, and
					// anything else throws; without arguments, the shared handler itself is
					// returned.
					if (args.size() > 0) {
						ExpressionValue value = args.get(0).getValue();
						if (args.size() != 1 || value.getType() != LiteralType.NUMBER || value.getNumber(0) <= 0) {
							throw new Exception(String.format(Messages.get("Invalid parameter in literal '%s'"), func.getName()));
						}
						handler = handler.copy(); // each call gets its own parameter
						handler.setParameter(value.getNumber(1));
					}
					return handler;
				}
			}
		}
		// Reached when date literals are disabled or when no handler name matches the pattern
		// name.
		return null;
	}

}
