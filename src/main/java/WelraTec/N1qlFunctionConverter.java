/*
 * Rewrites SQL-style function calls from a parsed expression tree into N1QL query text.
 * convertFunctionCall lowercases the call name and walks a fixed chain of special cases:
 * no-argument clock functions, aggregates, EXPR, math and string rewrites, date functions, and
 * then date-part shorthands such as YEAR(x). Each case returns at once, or throws SchemaException
 * when the argument count is wrong. Arguments are turned into text by the shared
 * SqlExpressionWriter and are usually wrapped in TONUMBER or TOSTRING. The static FUNCTIONS
 * registry is consulted only after every special case has been ruled out. Names no branch matches
 * produce an empty string.
 */
package WelraTec;

import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Each instance is bound to one SqlExpressionWriter. FUNCTIONS is static: it is filled once by the
 * static initializer and shared by every instance.
 */
public class N1qlFunctionConverter
{
  /**
   * Turns argument expressions into N1QL text and reports their SQL type. Every argument of every
   * rewrite passes through it, and DATEADD uses the type to choose its output form.
   */
  private SqlExpressionWriter translator;
  
  /**
   * Keyed by uppercase function name, which matches the name.toUpperCase() lookup in
   * convertFunctionCall. Of each FunctionInfo, this class reads only the numeric flag.
   */
  public static final HashMap<String, FunctionInfo> FUNCTIONS = new HashMap<String, FunctionInfo>();
  
  /**
   * Whitelist of binary operators accepted by EXPR. The match is exact against the trimmed
   * operator text, so a value such as "AND" or "<=>" is rejected.
   */
  private static final List<String> EXPR_OPERATORS = Arrays.asList(
    "+", "-", "*", "/", "%", "||", "=", "==", "!=", "<>", "<", "<=", ">", ">=");
  
  public N1qlFunctionConverter(SqlExpressionWriter translator)
  {
    this.translator = translator;
  }
  
  /**
   * Writes TOSTRING(<translated arg>) into b. String rewrites wrap their operands this way so N1QL
   * string functions always receive a string, even when the operand is a number or a field of
   * unknown type.
   */
  private void appendToString(StringBuilder b, Expression arg)
  throws Exception
  {
    b.append("TOSTRING(");
    b.append(translator.translate(arg));
    b.append(")");
  }
  
  /**
   * Writes TONUMBER(<translated arg>) into b. Arithmetic rewrites wrap operands this way so that a
   * numeric string such as '12' is evaluated as the number 12.
   */
  private void appendToNumber(StringBuilder b, Expression arg)
  throws Exception
  {
    b.append("TONUMBER(");
    b.append(translator.translate(arg));
    b.append(")");
  }
  
  /**
   * Returns the N1QL text for one call, or throws SchemaException when an argument count is wrong
   * or a date part is unknown. Branches are tested in source order, and the first match wins. This
   * is why CEILING, ROUND and LOCATE never reach the registry fallback at the end. Exceptions from
   * the translator propagate unchanged.
   */
  public String convertFunctionCall(FunctionCall function)
  throws Exception
  {
    // Every branch compares against lowercase literals, so GetDate, GETDATE and getdate all take
    // the same path.
    String name = function.getName().toLowerCase();
    ArgumentList<Expression> args = function.getArguments();
    // The registry lookup happens up front, but the result is used only by the numeric fallback
    // after all special cases.
    FunctionInfo fi = FUNCTIONS.get(name.toUpperCase());
    
    // ------------------------------------------------------------------------
    // Special case functions with no parameters
    // ------------------------------------------------------------------------
    if (name.equals("getdate"))
    {
      // For these six clock names no arguments are checked or translated: any arguments given are
      // dropped. The local-time names map to NOW_STR() and the UTC names to NOW_UTC().
      return "NOW_STR()";
    }
    if (name.equals("sysdatetime"))
    {
      return "NOW_STR()";
    }
    if (name.equals("getutcdate"))
    {
      return "NOW_UTC()";
    }
    if (name.equals("sysutcdatetime"))
    {
      return "NOW_UTC()";
    }
    if (name.equals("current_date"))
    {
      return "NOW_STR()";
    }
    if (name.equals("current_timestamp"))
    {
      return "NOW_UTC()";
    }

    // A single builder is shared by all the remaining branches. Each branch fills it and returns
    // it, so text is never carried over from one branch to the next.
    StringBuilder b = new StringBuilder();
    
    // ------------------------------------------------------------------------
    // Special case functions that have a single parameter
    // ------------------------------------------------------------------------
    if (name.equals("sum") || name.equals("avg"))
    {
      // SUM and AVG need exactly one argument. The DISTINCT wrapper, if present, counts as that
      // one argument.
      if (args.size() != 1)
      {
        throw new SchemaException("Couchbase", name.toUpperCase() + " function requires 1 parameter");
      }
      b.append(name.toUpperCase());
      b.append("(");
      Expression arg = args.get(0);
      // SUM(DISTINCT x) arrives as a nested call named distinct. Its keyword is written, and only
      // that call's first argument is kept as the operand.
      if (arg instanceof FunctionCall)
      {
        if (Strings.equalsIgnoreCase("distinct", ((FunctionCall)arg).getName()))
        {
          b.append("DISTINCT ");
          arg = ((FunctionCall)arg).getArguments().get(0);
        }
      }
      // The operand is always cast. For example, SUM(DISTINCT price) becomes SUM(DISTINCT
      // TONUMBER(price)), and AVG(qty) becomes AVG(TONUMBER(qty)).
      appendToNumber(b, arg);
      b.append(")");
      return b.toString();
    }
    
    // ------------------------------------------------------------------------
    // Special case functions that have three parameters
    // ------------------------------------------------------------------------
    if (name.equals("expr"))
    {
      if (args.size() != 3)
      {
        throw new SchemaException("Couchbase", "EXPR function requires 3 parameters");
      }
      // The operator must be a non-null string literal, because it is copied verbatim into the
      // query text. A column or a computed value in this position is rejected.
      ExpressionValue op = (args.get(0)).getValue();
      if (!(args.get(0)).isConstant() || op.getType() != LiteralType.STRING)
      {
        throw new SchemaException("Couchbase", "EXPR op must be a non-null string constant");
      }
      // Surrounding spaces are trimmed, so ' + ' is accepted as '+'.
      String sop = op.asString("").trim();
      if (!EXPR_OPERATORS.contains(sop))
      {
        throw new SchemaException("Couchbase", "EXPR op is not a supported binary operator");
      }
      // Only || is treated as string concatenation. Every other operator, comparisons included,
      // casts both sides to numbers. For example, EXPR('+', a, b) gives (TONUMBER(a) +
      // TONUMBER(b)), while EXPR('||', a, b) gives (TOSTRING(a) || TOSTRING(b)).
      boolean isNumeric = (!sop.equals("||"));
      b.append("(");
      if (isNumeric)
      {
        appendToNumber(b, args.get(1));
      }
      else
      {
        appendToString(b, args.get(1));
      }
      b.append(" ").append(sop).append(" ");
      if (isNumeric)
      {
        appendToNumber(b, args.get(2));
      }
      else
      {
        appendToString(b, args.get(2));
      }
      b.append(")");
      return b.toString();
    }
    
    // ------------------------------------------------------------------------
    // Special case functions that are rewritten into other N1QL expressions
    // ------------------------------------------------------------------------
    if (name.equals("mod"))
    {
      // MOD(a, b) becomes (TONUMBER(a) % TONUMBER(b)). The outer parentheses keep the modulo bound
      // together when the result is nested in a larger expression.
      if (args.size() != 2)
      {
        throw new SchemaException("Couchbase", "MOD function requires 2 parameters");
      }
      b.append("(");
      appendToNumber(b, args.get(0));
      b.append(" % ");
      appendToNumber(b, args.get(1));
      b.append(")");
      return b.toString();
    }
    if (name.equals("negate"))
    {
      if (args.size() != 1)
      {
        throw new SchemaException("Couchbase", "NEGATE function requires 2 parameters");
      }
      // A unary minus is written directly before the cast, so NEGATE(x) becomes -TONUMBER(x).
      b.append("-");
      appendToNumber(b, args.get(0));
      return b.toString();
    }
    if (name.equals("log10"))
    {
      if (args.size() != 1)
      {
        throw new SchemaException("Couchbase", "LOG10 function requires 1 parameter");
      }
      // SQL LOG10 maps to N1QL LOG, which is base 10.
      b.append("LOG(");
      appendToNumber(b, args.get(0));
      b.append(")");
      return b.toString();
    }
    if (name.equals("log"))
    {
      if (args.size() != 1)
      {
        throw new SchemaException("Couchbase", "LOG function requires 1 parameter");
      }
      // SQL LOG here is the natural logarithm, so it maps to N1QL LN.
      b.append("LN(");
      appendToNumber(b, args.get(0));
      b.append(")");
      return b.toString();
    }
    if (name.equals("round"))
    {
      // With one argument, the call passes straight through as ROUND(TONUMBER(x)).
      if (args.size() == 1)
      {
        b.append("ROUND(");
        appendToNumber(b, args.get(0));
        b.append(")");
      }
      else if (args.size() == 2)
      {
        // With two arguments, the digit count becomes the scale factor 10^n. That factor is built
        // once and written twice, before and after the rounding. For example, ROUND(3.14159, 2)
        // gives (ROUND(TONUMBER(3.14159)*POWER(10,TONUMBER(2)))/POWER(10,TONUMBER(2))), which is
        // ROUND(314.159)/100 = 3.14.
        String d = "POWER(10,TONUMBER(" + translator.translate(args.get(1)) + "))";
        b.append("(ROUND(");
        appendToNumber(b, args.get(0));
        b.append("*");
        b.append(d);
        b.append(")/");
        b.append(d);
        b.append(")");
      }
      else
      {
        throw new SchemaException("Couchbase", "ROUND function requires 1 or 2 parameters");
      }
      return b.toString();
    }
    if (name.equals("ceiling"))
    {
      if (args.size() != 1)
      {
        throw new SchemaException("Couchbase", "CEILING function requires 1 parameter ");
      }
      // N1QL spells the function CEIL, so CEILING(x) becomes CEIL(TONUMBER(x)).
      b.append("CEIL(");
      appendToNumber(b, args.get(0));
      b.append(")");
      return b.toString();
    }
    if (name.equals("cot"))
    {
      if (args.size() != 1)
      {
        throw new SchemaException("Couchbase", "COT function requires 1 parameter ");
      }
      // The cotangent is expressed as the reciprocal of the tangent: COT(x) becomes
      // (1/tan(TONUMBER(x))).
      b.append("(1/tan(");
      appendToNumber(b, args.get(0));
      b.append("))");
      return b.toString();
    }
    if (name.equals("square"))
    {
      if (args.size() != 1)
      {
        throw new SchemaException("Couchbase", "SQUARE function requires 1 parameter ");
      }
      // The argument is translated twice and appears twice in the output. For example, SQUARE(3)
      // gives (TONUMBER(3)*TONUMBER(3)) = 9.
      b.append("(");
      appendToNumber(b, args.get(0));
      b.append("*");
      appendToNumber(b, args.get(0));
      b.append(")");
      return b.toString();
    }
    if (name.equals("left"))
    {
      if (args.size() != 2)
      {
        throw new SchemaException("Couchbase", "LEFT function requires 2 parameters");
      }
      // N1QL SUBSTR positions start at 0, so a start of 0 and a length of n keep the first n
      // characters. For example, LEFT('hello', 2) gives SUBSTR(TOSTRING('hello'),0,TONUMBER(2)) =
      // 'he'.
      b.append("SUBSTR(");
      appendToString(b, args.get(0));
      b.append(",0,");
      appendToNumber(b, args.get(1));
      b.append(")");
      return b.toString();
    }
    if (name.equals("right"))
    {
      if (args.size() != 2)
      {
        throw new SchemaException("Couchbase", "RIGHT function requires 2 parameters");
      }
      // Both operands are translated once and reused as text several times. A negative SUBSTR
      // start counts back from the end, so RIGHT('hello', 3) takes SUBSTR(s, -3) = 'llo'. The CASE
      // returns the whole string when n is at least its length: RIGHT('hi', 5) gives 'hi'.
      String ss = "TONUMBER(" + translator.translate(args.get(1)) + ")";
      String s = "TOSTRING(" + translator.translate(args.get(0)) + ")";
      b.append("(CASE WHEN LENGTH(");
      b.append(s);
      b.append(") <= ");
      b.append(ss);
      b.append(" THEN ");
      b.append(s);
      b.append(" ELSE SUBSTR(");
      b.append(s);
      b.append(",-1*");
      b.append(ss);
      b.append(") END)");
      return b.toString();
    }
    if (name.equals("concat"))
    {
      // Every argument is cast to string and the list is passed through unchanged. No count check
      // is made here.
      b.append("CONCAT(");
      for (int i=0;i<args.size();i++)
      {
        if (i > 0)
        {
          b.append(",");
        }
        appendToString(b, args.get(i));
      }
      b.append(")");
      return b.toString();
    }
    if (name.equals("char_length") || name.equals("len"))
    {
      if (args.size() != 1)
      {
        throw new SchemaException("Couchbase", "CHAR_LENGTH / LEN function requires 1 parameter");
      }
      // CHAR_LENGTH and LEN both become LENGTH(TOSTRING(x)).
      b.append("LENGTH(");
      appendToString(b, args.get(0));
      b.append(")");
      return b.toString();
    }
    if (name.equals("space"))
    {
      if (args.size() != 1)
      {
        throw new SchemaException("Couchbase", "SPACE function requires 1 parameter");
      }
      // SPACE(n) builds n blanks by repeating a single space, so SPACE(3) gives '   '.
      b.append("REPEAT(' ',");
      appendToNumber(b, args.get(0));
      b.append(")");
      return b.toString();
    }
    if (name.equals("locate") || name.equals("charindex"))
    {
      // LOCATE returns 1-based positions with 0 for not found. CHARINDEX keeps N1QL's 0-based
      // positions with -1 for not found. zeroval holds the not-found value each form must return.
      boolean plusone = name.equals("locate");
      String zeroval = plusone ? "0" : "-1";
      if (args.size() == 2)
      {
        // Both functions take (needle, haystack), but POSITION takes (haystack, needle), so the
        // arguments are swapped. For example, LOCATE('l', 'hello') gives POSITION(...)+1 = 2+1 =
        // 3. A miss gives -1+1 = 0.
        b.append("(POSITION(");
        appendToString(b, args.get(1));
        b.append(",");
        appendToString(b, args.get(0)); 
        if (plusone)
        {
          b.append(")+1)");
        }
        else
        {
          b.append("))");
        }
      }
      else if (args.size() == 3)
      {
        // With a start argument, each operand is translated once and its text reused, because n3
        // and s2 appear several times in the CASE.
        String s1 = "TOSTRING(" + translator.translate(args.get(0)) + ")";
        String s2 = "TOSTRING(" + translator.translate(args.get(1)) + ")";
        String n3 = "TONUMBER(" + translator.translate(args.get(2)) + ")";
        StringBuilder b2 = new StringBuilder();
        b2.append("POSITION(SUBSTR(");
        b2.append(s2);
        b2.append(",");
        b2.append(n3);
        // LOCATE's start is 1-based, so it is shifted down by one before being used as a SUBSTR
        // offset. CHARINDEX's start is used as given.
        if (plusone)
        {
          b2.append("-1),");
        }
        else
        {
          b2.append("),");
        }
        b2.append(s1);
        b2.append(")");
        String position = b2.toString();
        // The CASE has three outcomes. A start past the end yields the not-found value. A miss in
        // the tail also yields that value. Otherwise the position within the tail is shifted back
        // by the start.
        b.append("(CASE WHEN ");
        b.append(n3);
        b.append(" > LENGTH(");
        b.append(s2);
        b.append(") THEN ").append(zeroval).append(" WHEN ");
        b.append(position);
        b.append(" = -1 THEN ").append(zeroval).append(" ELSE ");
        b.append(position);
        // The hit position is relative to the tail, so the start is added back. For example,
        // LOCATE('l', 'hello', 4): the tail is SUBSTR('hello', 3) = 'lo', the position is 0, and
        // the result is 0+4 = 4. CHARINDEX('l', 'hello', 3): the tail is 'lo', and the result is
        // 0+3 = 3.
        b.append("+");
        b.append(n3);
        b.append(" END)");
      }
      else
      {
        throw new SchemaException("Couchbase", "LOCATE / CHARINDEX function requires 2 or 3 parameters");
      }
      return b.toString();
    }
    if (name.equals("startswith"))
    {
      if (args.size() != 2)
      {
        throw new SchemaException("Couchbase", "STARTSWITH function requires 2 parameters");
      }
      // POSITION gives the first occurrence, so it equals 0 exactly when the string starts with
      // the prefix. For example, STARTSWITH('report', 're') is true.
      b.append("(POSITION(");
      appendToString(b, args.get(0));
      b.append(",");
      appendToString(b, args.get(1));
      b.append(") = 0)");
      return b.toString();
    }
    if (name.equals("endswith"))
    {
      if (args.size() != 2)
      {
        throw new SchemaException("Couchbase", "ENDSWITH function requires 2 parameters");
      }
      // the string ends with the suffix when its reverse starts with the suffix's reverse
      b.append("(POSITION(REVERSE(");
      appendToString(b, args.get(0));
      b.append("),REVERSE(");
      appendToString(b, args.get(1));
      // For example, ENDSWITH('report', 'port') compares 'troper' with 'trop'. The reversed suffix
      // is found at 0, so the result is true.
      b.append(")) = 0)");
      return b.toString();
    }
    if (name.equals("substring"))
    {
      // The string and start texts are built before the count check, and are null when their
      // argument is absent. They are only used after the count is confirmed to be 2 or 3.
      String s1 = args.isEmpty() ? null : "TOSTRING(" + translator.translate(args.get(0)) + ")";
      String n1 = args.size() < 2 ? null : "TONUMBER(" + translator.translate(args.get(1)) + ")";
      if (args.size() == 2)
      {
        // SQL SUBSTRING is 1-based, so n1-1 converts the start to N1QL's 0-based offset. A start
        // past the end returns '' directly. For example, SUBSTRING('hello', 2) gives SUBSTR(s, 1)
        // = 'ello'.
        b.append("(CASE WHEN ");
        b.append(n1);
        b.append(" > LENGTH(");
        b.append(s1);
        b.append(") THEN '' ELSE SUBSTR(");
        b.append(s1);
        b.append(",");
        b.append(n1);
        b.append("-1) END)");
      }
      else if (args.size() == 3)
      {
        b.append("(CASE WHEN ");
        b.append(n1);
        b.append(" > LENGTH(");
        b.append(s1);
        b.append(") THEN '' ELSE SUBSTR(");
        b.append(s1);
        b.append(",");
        b.append(n1);
        b.append("-1,");
        // The third argument is the length. For example, SUBSTRING('hello', 2, 3) gives SUBSTR(s,
        // 2-1, 3) = 'ell'.
        appendToNumber(b, args.get(2));
        b.append(") END)");
      }
      else
      {
        throw new SchemaException("Couchbase", "SUBSTRING function requires 2 or 3 parameters");
      }
      return b.toString();
    }
    if (name.equals("position"))
    {
      if (args.size() != 2)
      {
        throw new SchemaException("Couchbase", "POSITION function requires 2 parameters");
      }
      // The arguments arrive as (substring, string), but N1QL takes (string, substring), so they
      // are swapped. The result is N1QL's 0-based position, or -1 when there is no match.
      b.append("POSITION(");
      appendToString(b, args.get(1));
      b.append(", ");
      appendToString(b, args.get(0));
      b.append(")");
      return b.toString();
    }
    if (name.equals("trim"))
    {
      if (args.size() == 1)
      {
        return "";
      }
      if (args.size() != 3 && args.size() != 2)
      {
        throw new SchemaException("Couchbase", "SQL-92 TRIM function requires 2 or 3 parameters");
      }
      // The first argument names the trim side. When it has no string value, asString falls back
      // to "both". Anything other than leading or trailing produces a two-sided TRIM.
      String type = (args.get(0)).getValue().asString("both").toLowerCase();
      if (type.equals("leading"))
      {
        b.append("LTRIM(");
      }
      else if (type.equals("trailing"))
      {
        b.append("RTRIM(");
      }
      else
      {
        b.append("TRIM(");
      }
      // operand indexes the string to trim and pattern indexes the characters to remove. With 3
      // arguments, the string is the third argument and a non-null second argument supplies the
      // characters. With 2 arguments, only the string is given, so default whitespace trimming
      // applies.
      int operand = -1;
      int pattern = -1;
      if (args.size() == 3)
      {
        operand = 2;
        if (args.get(1) != null)
        {
          pattern = 1;
        }
      }
      else if (args.size() == 2)
      {
        operand = 1;
      }
      
      // For example, TRIM(leading, 'x', col) gives LTRIM(TOSTRING(col), TOSTRING('x')).
      appendToString(b, args.get(operand));
      if (pattern != -1)
      {
        b.append(", ");
        appendToString(b, args.get(pattern));
      }
      b.append(")");
      return b.toString();
    }
    if (name.equals("datepart") || name.equals("extract"))
    {
      if (args.size() != 2)
      {
        throw new SchemaException("Couchbase", "DATEPART function requires 2 parameters");
      }
      // The part must be written as a bare name, such as DATEPART(month, d). It is normalized in
      // reading mode, so dayofweek and weekday keep their own part, day_of_week.
      String rawPart = extractDatePartName(args.get(0));
      String partName = normalizeDatePart(rawPart, false);
      if (partName == null)
      {
        throw new SchemaException("Couchbase", "DATEPART does not accept part " + rawPart);
      }
      b.append("DATE_PART_STR(");
      b.append(translator.translate(args.get(1)));
      b.append(",");
      b.append("'").append(partName).append("')");
      // DATENAME indexes a Sunday-first array directly with the raw day_of_week value, which shows
      // that value counts from 0. Adding 1 gives the range 1 to 7.
      if (partName.equals("day_of_week"))
      {
        b.append("+1");
      }
      return b.toString();
    }
    if (name.equals("dateadd"))
    {
      if (args.size() != 3)
      {
        throw new SchemaException("Couchbase", "DATEADD function requires 3 parameters");
      }
      String rawPart = extractDatePartName(args.get(0));
      // Writing mode is used here, so dayofyear, dayofweek and weekday all add whole days.
      String partName = normalizeDatePart(rawPart, true);
      if (partName == null)
      {
        throw new SchemaException("Couchbase", "Unknown date part: " + rawPart);
      }
      // Parts smaller than a day cannot be applied through the string date path used for plain
      // dates.
      boolean needTimestamp = 
        partName.equals("hour") ||
          partName.equals("minute") ||
          partName.equals("second") ||
          partName.equals("millisecond");
      // Sub-day parts, and arguments not typed DATE, are added in milliseconds and converted back
      // to a string. For example, DATEADD(hour, 2, t) gives
      // MILLIS_TO_STR(DATE_ADD_MILLIS(STR_TO_MILLIS(t),TONUMBER(2),'hour')).
      if (needTimestamp || translator.getSqlType(args.get(2)) != Types.DATE)
      {
        b.append("MILLIS_TO_STR(DATE_ADD_MILLIS(STR_TO_MILLIS(");
        b.append(translator.translate(args.get(2)));
        b.append("),");
        appendToNumber(b, args.get(1));
        b.append(",'").append(partName).append("'))");
      }
      else
      {
        // A DATE-typed value with a whole-day or larger part is shifted directly on its string
        // form.
        b.append("DATE_ADD_STR(");
        b.append(translator.translate(args.get(2)));
        b.append(",");
        appendToNumber(b, args.get(1));
        b.append(",'").append(partName).append("')");
      }
      return b.toString();
    }
    if (name.equals("datediff"))
    {
      if (args.size() != 3)
      {
        throw new SchemaException("Couchbase", "DATEDIFF function requires 3 parameters");
      }
      // The third argument (end) is passed first and the second (start) second, so the result is
      // end minus start in the given part. For example, DATEDIFF(day, '2020-01-01', '2020-01-03')
      // gives 2. The builder already holds text before the part is validated, but the throw
      // discards it.
      b.append("DATE_DIFF_MILLIS(STR_TO_MILLIS(");
      b.append(translator.translate(args.get(2)));
      b.append("),STR_TO_MILLIS(");
      b.append(translator.translate(args.get(1)));
      b.append("),");
      String partName = extractDatePartName(args.get(0));
      partName = normalizeDatePart(partName, true);
      if (partName == null)
      {
        throw new SchemaException("Couchbase", "Unknown date part: " + extractDatePartName(args.get(0)));
      }
      b.append("'").append(partName).append("')");
      return b.toString();
    }
    if (name.equals("datename"))
    {
      if (args.size() != 2 && args.size() != 3)
      {
        throw new SchemaException("Couchbase", "DATENAME function requires 2 or 3 parameters");
      }
      String partName = extractDatePartName(args.get(0));
      partName = normalizeDatePart(partName, false);
      if (partName == null)
      {
        throw new SchemaException("Couchbase", "Unknown date part: " + extractDatePartName(args.get(0)));
      }
      // The part value indexes this array directly, with Sunday at position 0. The third argument
      // is accepted by the count check but not used.
      if (Strings.equalsIgnoreCase(partName,"day_of_week"))
      {
        b.append("['Sunday',");
        b.append(" 'Monday',");
        b.append(" 'Tuesday',");
        b.append(" 'Wednesday',");
        b.append(" 'Thursday',");
        b.append(" 'Friday',");
        b.append(" 'Saturday'][DATE_PART_STR(");
        b.append(translator.translate(args.get(1)));
        b.append(", 'day_of_week')]");
      }
      else if (Strings.equalsIgnoreCase(partName,"month"))
      {
        b.append("['January',");
        b.append(" 'February',");
        b.append(" 'March',");
        b.append(" 'April',");
        b.append(" 'May',");
        b.append(" 'June',");
        b.append(" 'July',");
        b.append(" 'August',");
        b.append(" 'September',");
        b.append(" 'October',");
        b.append(" 'November',");
        b.append(" 'December'][DATE_PART_STR(");
        b.append(translator.translate(args.get(1)));
        // Months run from 1 to 12, but the array starts at 0, hence the -1. For example, month 3
        // gives index 2, 'March'.
        b.append(", 'month') - 1]");
      }
      else
      {
        // Any other part is returned as its numeric value converted to text. For example,
        // DATENAME(year, d) gives '2020' for a date in 2020.
        b.append("TOSTRING(DATE_PART_STR(");
        b.append(translator.translate(args.get(1)));
        b.append(",'").append(partName).append("'))");
      }
      return b.toString();
    }
    if (name.equals("date_trunc2"))
    {
      if (args.size() != 2 && args.size() != 3)
      {
        throw new SchemaException("Couchbase", "DATE_TRUNC2 function requires 2 or 3 parameters");
      }
      String partName = extractDatePartName(args.get(0));
      partName = normalizeDatePart(partName, true);
      if (partName == null)
      {
        throw new SchemaException("Couchbase", "Unknown date part: " + extractDatePartName(args.get(0)));
      }
      // The part is normalized in writing mode, so dayofyear, dayofweek and weekday all truncate
      // to the day. Any third argument is ignored.
      b.append("DATE_TRUNC_STR(");
      b.append(translator.translate(args.get(1)));
      b.append(",");
      b.append("'").append(partName).append("')");
      return b.toString();
    }
    if (name.equals("isdate"))
    {
      if (args.size() != 1)
      {
        throw new SchemaException("Couchbase", "ISDATE function requires 1 parameter");
      }
      // The check relies on STR_TO_MILLIS yielding NULL for text it cannot parse as a date, which
      // makes the comparison false for such input.
      b.append("(STR_TO_MILLIS(");
      b.append(translator.translate(args.get(0)));
      b.append(") IS NOT NULL)");
      return b.toString();
    }
    // Convert shorthand into datepart
    String partName = normalizeDatePart(name, false);
    // This is reached only after every named branch has failed. A function whose lowercased name
    // is a date-part alias is read as a one-argument part extraction. For example, YEAR(d) gives
    // DATE_PART_STR(d,'year'), and DAYOFWEEK(d) gives DATE_PART_STR(d,'day_of_week')+1.
    if (partName != null)
    {
      if (args.size() != 1)
      {
        throw new SchemaException("Couchbase", name + " function requires 1 parameter");
      }
      b.append("DATE_PART_STR(");
      b.append(translator.translate(args.get(0)));
      b.append(",'").append(partName).append("')");
      if (partName.equals("day_of_week"))
      {
        b.append("+1");
      }
      return b.toString();
    }
    
    // ------------------------------------------------------------------------
    // Functions whose parameters are evaluated as numbers
    // ------------------------------------------------------------------------
    if (fi != null)
    {
      // Only registry entries marked numericArgs are rewritten here, with every argument cast. For
      // example, ABS(x) gives ABS(TONUMBER(x)), and ATAN2(a, b) gives ATAN2(TONUMBER(a),
      // TONUMBER(b)). Registered entries without the mark fall through, just like unknown names.
      if (fi.numeric)
      {
        b.append(name.toUpperCase());
        b.append("(");
        for (int i=0;i<args.size();i++)
        {
          if (i > 0)
          {
            b.append(", ");
          }
          appendToNumber(b, args.get(i));
        }
        b.append(")");
        return b.toString();
      }
    }
    
    // Any other function yields an empty result
    b.setLength(0);
    // b is still empty here, since no branch wrote to it, so the caller receives "".
    return b.toString();
  }
  
  /**
   * Maps SQL date-part names and their abbreviations to N1QL part names, and returns null for
   * anything unrecognized. Matching is case-sensitive, so callers pass lowercase text. forWriting
   * selects the form for adding, diffing or truncating rather than for reading a part.
   */
  private String normalizeDatePart(String partName, boolean forWriting)
  {
    if (partName.equals("millennium"))
    {
      return "millennium";
    }
    if (partName.equals("century"))
    {
      return "century";
    }
    if (partName.equals("decade"))
    {
      return "decade";
    }
    // yy and yyyy are aliases for year. Note that y alone means day of year, not year.
    if (partName.equals("year") || partName.equals("yy") || partName.equals("yyyy"))
    {
      return "year";
    }
    if (partName.equals("quarter") || partName.equals("q") || partName.equals("qq"))
    {
      return "quarter";
    }
    if (partName.equals("month") || partName.equals("m") || partName.equals("mm"))
    {
      return "month";
    }
    if (partName.equals("dayofyear") ||  partName.equals("y") || partName.equals("dy"))
    {
      // When a date is shifted, a day of the year is simply a day. When a part is read, the
      // distinct day_of_year part is kept.
      return forWriting ? "day" : "day_of_year";
    }
    if (partName.equals("dayofweek"))
    {
      return forWriting ? "day" : "day_of_week";
    }
    // dayofmonth has the same meaning as day in both modes.
    if (partName.equals("day") || partName.equals("d") || partName.equals("dd") || partName.equals("dayofmonth"))
    {
      return "day";
    }
    if (partName.equals("week") || partName.equals("wk") || partName.equals("ww"))
    {
      return "week";
    }
    if (partName.equals("weekday") || partName.equals("dw"))
    {
      // weekday and dw behave like dayofweek: a day when writing, and day_of_week when reading.
      return forWriting ? "day" : "day_of_week";
    }
    if (partName.equals("hour") || partName.equals("hh"))
    {
      return "hour";
    }
    // m means month, so minute uses n or mi instead.
    if (partName.equals("minute") || partName.equals("n") || partName.equals("mi"))
    {
      return "minute";
    }
    if (partName.equals("second") || partName.equals("s") || partName.equals("ss"))
    {
      return "second";
    }
    if (partName.equals("millisecond") || partName.equals("ms"))
    {
      return "millisecond";
    }
    if (partName.equals("tzoffset") || partName.equals("tz"))
    {
      // Both tzoffset and tz map to N1QL's timezone part.
      return "timezone";
    }
    return null;
  }
  
  /**
   * Accepts the part only as a column, field or reference node, and returns that node's name
   * lowercased so it can be passed to normalizeDatePart. Any other node, a quoted string literal
   * included, is rejected with SchemaException.
   */
  private String extractDatePartName(Expression arg) throws SchemaException
  {
    String partName;
    // allow ColumnRef (e.g. for DATEADD or DATEPART funcs)
    if (arg instanceof ColumnRef)
    {
      partName = ((ColumnRef)arg).getName().toLowerCase();
    }
    // allow FieldExpression (e.g. for DATEADD or DATEPART funcs)
    else if (arg instanceof FieldExpression)
    {
      partName = ((FieldExpression)arg).getFieldName().toLowerCase();
    }
    // allow reference expressions as well
    else if (arg instanceof ReferenceExpression)
    {
      partName = ((ReferenceExpression)arg).getReferenceName().toLowerCase();
    }
    else
    {
      throw new SchemaException("Couchbase", "Unable to convert date function: Cannot extract date part from argument");
    }
    return partName;
  }
  
  /**
   * Fills FUNCTIONS once, when the class is loaded. Keys are uppercase so they match the lookup in
   * convertFunctionCall. Names handled by an earlier branch in convertFunctionCall never use their
   * entry there.
   */
  static
  {
    // array functions
    FUNCTIONS.put("ARRAY_AGG", new FunctionInfo("ARRAY_AGG",Types.VARCHAR,1,1));
    FUNCTIONS.put("ARRAY_APPEND", new FunctionInfo("ARRAY_APPEND",Types.VARCHAR,1,-1));
    FUNCTIONS.put("ARRAY_AVG", new FunctionInfo("ARRAY_AVG",Types.DOUBLE,1,1));
    FUNCTIONS.put("ARRAY_CONCAT", new FunctionInfo("ARRAY_CONCAT",Types.VARCHAR,2,-1));
    FUNCTIONS.put("ARRAY_CONTAINS", new FunctionInfo("ARRAY_CONTAINS",Types.BOOLEAN,2,2));
    FUNCTIONS.put("ARRAY_COUNT", new FunctionInfo("ARRAY_COUNT",Types.INTEGER,1,1));
    FUNCTIONS.put("ARRAY_DISTINCT", new FunctionInfo("ARRAY_DISTINCT",Types.VARCHAR,1,1));
    FUNCTIONS.put("ARRAY_FLATTEN", new FunctionInfo("ARRAY_FLATTEN",Types.VARCHAR,2,2));
    FUNCTIONS.put("ARRAY_IFNULL", new FunctionInfo("ARRAY_IFNULL",-99,1,1));
    FUNCTIONS.put("ARRAY_INSERT", new FunctionInfo("ARRAY_INSERT",Types.VARCHAR,3,-1));
    FUNCTIONS.put("ARRAY_INTERSECT", new FunctionInfo("ARRAY_INTERSECT",Types.VARCHAR,2,-1));
    FUNCTIONS.put("ARRAY_LENGTH", new FunctionInfo("ARRAY_LENGTH",Types.INTEGER,1,1));
    FUNCTIONS.put("ARRAY_MAX", new FunctionInfo("ARRAY_MAX",-99,1,1));
    FUNCTIONS.put("ARRAY_MIN", new FunctionInfo("ARRAY_MIN",-99,1,1));
    FUNCTIONS.put("ARRAY_POSITION", new FunctionInfo("ARRAY_POSITION",Types.INTEGER,2,2));
    FUNCTIONS.put("ARRAY_PREPEND", new FunctionInfo("ARRAY_PREPEND",Types.VARCHAR,2,-1));
    FUNCTIONS.put("ARRAY_PUT", new FunctionInfo("ARRAY_PUT",Types.VARCHAR,2,-1));
    FUNCTIONS.put("ARRAY_RANGE", new FunctionInfo("ARRAY_RANGE",Types.VARCHAR,2,3));
    FUNCTIONS.put("ARRAY_REMOVE", new FunctionInfo("ARRAY_REMOVE",Types.VARCHAR,2,-1));
    FUNCTIONS.put("ARRAY_REPEAT", new FunctionInfo("ARRAY_REPEAT",Types.VARCHAR,2,2));
    FUNCTIONS.put("ARRAY_REPLACE", new FunctionInfo("ARRAY_REPLACE",Types.VARCHAR,3,4));
    FUNCTIONS.put("ARRAY_REVERSE", new FunctionInfo("ARRAY_REVERSE",Types.VARCHAR,1,1));
    FUNCTIONS.put("ARRAY_SORT", new FunctionInfo("ARRAY_SORT",Types.VARCHAR,1,1));
    FUNCTIONS.put("ARRAY_STAR", new FunctionInfo("ARRAY_STAR",Types.VARCHAR,1,1));
    FUNCTIONS.put("ARRAY_SUM", new FunctionInfo("ARRAY_SUM",Types.DOUBLE,1,1));
    FUNCTIONS.put("ARRAY_SYMDIFF", new FunctionInfo("ARRAY_SYMDIFF",Types.VARCHAR,2,-1));
    FUNCTIONS.put("ARRAY_SYMDIFFN", new FunctionInfo("ARRAY_SYMDIFFN",Types.VARCHAR,2,-1));
    FUNCTIONS.put("ARRAY_UNION", new FunctionInfo("ARRAY_UNION",Types.VARCHAR,2,-1));
    // bitwise functions
    FUNCTIONS.put("BITAND", new FunctionInfo("BITAND",Types.INTEGER,1,-1));
    FUNCTIONS.put("BITCLEAR", new FunctionInfo("BITCLEAR",Types.INTEGER,2,2));
    FUNCTIONS.put("BITNOT", new FunctionInfo("BITNOT",Types.INTEGER,1,1));
    FUNCTIONS.put("BITOR", new FunctionInfo("BITOR",Types.INTEGER,2,-1));
    FUNCTIONS.put("BITSET", new FunctionInfo("BITSET",Types.INTEGER,2,2));
    FUNCTIONS.put("BITSHIFT", new FunctionInfo("BITSHIFT",Types.INTEGER,3,3));
    FUNCTIONS.put("BITTEST", new FunctionInfo("BITTEST",Types.BOOLEAN,2,3));
    FUNCTIONS.put("BITXOR", new FunctionInfo("BITXOR",Types.INTEGER,2,-1));
    // conditional functions
    FUNCTIONS.put("GREATEST", new FunctionInfo("GREATEST",-99,1,-1));
    FUNCTIONS.put("LEAST", new FunctionInfo("LEAST",-99,1,-1));
    FUNCTIONS.put("IFNULL", new FunctionInfo("IFNULL",-99,1,-1));
    FUNCTIONS.put("IFMISSING", new FunctionInfo("IFMISSING",-99,1,-1));
    FUNCTIONS.put("IFMISSINGORNULL", new FunctionInfo("IFMISSINGORNULL",-99,1,-1));
    FUNCTIONS.put("MISSINGIF", new FunctionInfo("MISSINGIF",-99,1,-1));
    FUNCTIONS.put("NULLIF", new FunctionInfo("NULLIF",-99,1,-1));
    FUNCTIONS.put("IFINF", new FunctionInfo("IFINF",Types.DOUBLE,1,-1));
    FUNCTIONS.put("IFNAN", new FunctionInfo("IFNAN",Types.DOUBLE,1,-1));
    FUNCTIONS.put("IFNANORINF", new FunctionInfo("IFNANORINF",Types.DOUBLE,1,-1));
    FUNCTIONS.put("NANIF", new FunctionInfo("NANIF",-99,2,2));
    FUNCTIONS.put("NEGINFIF", new FunctionInfo("NEGINFIF",-99,2,2));
    FUNCTIONS.put("POSINFIF", new FunctionInfo("POSINFIF",-99,2,2));
    // date functions
    FUNCTIONS.put("CLOCK_LOCAL", new FunctionInfo("CLOCK_LOCAL",Types.TIMESTAMP,0,1).optionalArg(0));
    FUNCTIONS.put("CLOCK_MILLIS", new FunctionInfo("CLOCK_MILLIS",Types.TIMESTAMP,0,1));
    FUNCTIONS.put("CLOCK_STR", new FunctionInfo("CLOCK_STR",Types.TIMESTAMP,0,1).optionalArg(0));
    FUNCTIONS.put("CLOCK_TZ", new FunctionInfo("CLOCK_TZ",Types.TIMESTAMP,1,2).optionalArg(1));
    FUNCTIONS.put("CLOCK_UTC", new FunctionInfo("CLOCK_UTC",Types.TIMESTAMP,0,1).optionalArg(0));
    FUNCTIONS.put("DATE_ADD_MILLIS", new FunctionInfo("DATE_ADD_MILLIS",Types.INTEGER,3,3));
    FUNCTIONS.put("DATE_ADD_STR", new FunctionInfo("DATE_ADD_STR",Types.TIMESTAMP,3,3));
    FUNCTIONS.put("DATE_DIFF_MILLIS", new FunctionInfo("DATE_DIFF_MILLIS",Types.INTEGER,3,3));
    FUNCTIONS.put("DATE_DIFF_STR", new FunctionInfo("DATE_DIFF_STR",Types.INTEGER,3,3));
    FUNCTIONS.put("DATE_FORMAT_STR", new FunctionInfo("DATE_FORMAT_STR",Types.TIMESTAMP,2,2));
    FUNCTIONS.put("DATE_PART_MILLIS", new FunctionInfo("DATE_PART_MILLIS",Types.INTEGER,2,3));
    FUNCTIONS.put("DATE_PART_STR", new FunctionInfo("DATE_PART_STR",Types.INTEGER,2,2));
    FUNCTIONS.put("DATE_RANGE_MILLIS", new FunctionInfo("DATE_RANGE_MILLIS",Types.VARCHAR,3,4));
    FUNCTIONS.put("DATE_RANGE_STR", new FunctionInfo("DATE_RANGE_STR",Types.VARCHAR,3,4));
    FUNCTIONS.put("DATE_TRUNC_MILLIS", new FunctionInfo("DATE_TRUNC_MILLIS",Types.INTEGER,2,2));
    FUNCTIONS.put("DATE_TRUNC_STR", new FunctionInfo("DATE_TRUNC_STR",Types.TIMESTAMP,2,2));
    FUNCTIONS.put("DURATION_TO_STR", new FunctionInfo("DURATION_TO_STR",Types.VARCHAR,1,1));
    FUNCTIONS.put("MILLIS", new FunctionInfo("MILLIS",Types.INTEGER,1,1));
    FUNCTIONS.put("MILLIS_TO_LOCAL", new FunctionInfo("MILLIS_TO_LOCAL",Types.TIMESTAMP,1,2).optionalArg(1));
    FUNCTIONS.put("MILLIS_TO_STR", new FunctionInfo("MILLIS_TO_STR",Types.TIMESTAMP,1,2).optionalArg(1));
    FUNCTIONS.put("MILLIS_TO_TZ", new FunctionInfo("MILLIS_TO_TZ",Types.TIMESTAMP,2,3).optionalArg(2));
    FUNCTIONS.put("MILLIS_TO_UTC", new FunctionInfo("MILLIS_TO_UTC",Types.TIMESTAMP,1,2).optionalArg(1));
    FUNCTIONS.put("MILLIS_TO_ZONE_NAME", new FunctionInfo("MILLIS_TO_ZONE_NAME",Types.TIMESTAMP,2,3).optionalArg(2));
    FUNCTIONS.put("NOW_LOCAL", new FunctionInfo("NOW_LOCAL",Types.TIMESTAMP,0,1).optionalArg(0));
    FUNCTIONS.put("NOW_MILLIS", new FunctionInfo("NOW_MILLIS",Types.INTEGER,0,0));
    FUNCTIONS.put("NOW_TZ", new FunctionInfo("NOW_TZ",Types.TIMESTAMP,1,2).optionalArg(1));
    FUNCTIONS.put("NOW_STR", new FunctionInfo("NOW_STR",Types.TIMESTAMP,0,1).optionalArg(0));
    FUNCTIONS.put("NOW_UTC", new FunctionInfo("NOW_UTC",Types.TIMESTAMP,0,1).optionalArg(0));
    FUNCTIONS.put("STR_TO_DURATION", new FunctionInfo("STR_TO_DURATION",Types.INTEGER,1,1));
    FUNCTIONS.put("STR_TO_MILLIS", new FunctionInfo("STR_TO_MILLIS",Types.INTEGER,1,1));
    FUNCTIONS.put("STR_TO_TZ", new FunctionInfo("STR_TO_TZ",Types.TIMESTAMP,2,2));
    FUNCTIONS.put("STR_TO_UTC", new FunctionInfo("STR_TO_UTC",Types.TIMESTAMP,1,1));
    FUNCTIONS.put("STR_TO_ZONE_NAME", new FunctionInfo("STR_TO_ZONE_NAME",Types.TIMESTAMP,2,2));
    FUNCTIONS.put("WEEKDAY_MILLIS", new FunctionInfo("WEEKDAY_MILLIS",Types.VARCHAR,1,2));
    FUNCTIONS.put("WEEKDAY_STR", new FunctionInfo("WEEKDAY_STR",Types.VARCHAR,1,1));
    // json functions
    FUNCTIONS.put("DECODE_JSON", new FunctionInfo("DECODE_JSON",Types.VARCHAR,1,1));
    FUNCTIONS.put("ENCODE_JSON", new FunctionInfo("ENCODE_JSON",Types.VARCHAR,1,1));
    FUNCTIONS.put("ENCODED_SIZE", new FunctionInfo("ENCODED_SIZE",Types.INTEGER,1,1));
    FUNCTIONS.put("POLY_LENGTH", new FunctionInfo("POLY_LENGTH",Types.INTEGER,1,1));
    // misc functions
    FUNCTIONS.put("BASE64", new FunctionInfo("BASE64",Types.VARCHAR,1,1));
    FUNCTIONS.put("BASE64_ENCODE", new FunctionInfo("BASE64_ENCODE",Types.VARCHAR,1,1));
    FUNCTIONS.put("BASE64_DECODE", new FunctionInfo("BASE64_DECODE",Types.VARCHAR,1,1));
    FUNCTIONS.put("META", new FunctionInfo("META",Types.VARCHAR,1,1));
    FUNCTIONS.put("PAIRS", new FunctionInfo("PAIRS",Types.VARCHAR,1,1));
    FUNCTIONS.put("UUID", new FunctionInfo("UUID",66647,0,1));
    // numeric functions
    FUNCTIONS.put("ABS", new FunctionInfo("ABS",Types.DOUBLE,1,1).numericArgs());
    FUNCTIONS.put("ACOS", new FunctionInfo("ACOS",Types.DOUBLE,1,1).numericArgs());
    FUNCTIONS.put("ASIN", new FunctionInfo("ASIN",Types.DOUBLE,1,1).numericArgs());
    FUNCTIONS.put("ATAN", new FunctionInfo("ATAN",Types.DOUBLE,1,1).numericArgs());
    FUNCTIONS.put("ATAN2", new FunctionInfo("ATAN2",Types.DOUBLE,2,2).numericArgs());
    FUNCTIONS.put("CEIL", new FunctionInfo("CEIL",Types.INTEGER,1,1).numericArgs());
    FUNCTIONS.put("COS", new FunctionInfo("COS",Types.DOUBLE,1,1).numericArgs());
    FUNCTIONS.put("DEGREES", new FunctionInfo("DEGREES",Types.DOUBLE,1,1).numericArgs());
    FUNCTIONS.put("E", new FunctionInfo("E",Types.DOUBLE,0,0));
    FUNCTIONS.put("EXP", new FunctionInfo("EXP",Types.DOUBLE,1,1).numericArgs());
    FUNCTIONS.put("LN", new FunctionInfo("LN",Types.DOUBLE,1,1).numericArgs());
    FUNCTIONS.put("FLOOR", new FunctionInfo("FLOOR",Types.INTEGER,1,1).numericArgs());
    FUNCTIONS.put("PI", new FunctionInfo("PI",Types.DOUBLE,0,0));
    FUNCTIONS.put("POWER", new FunctionInfo("POWER",Types.DOUBLE,2,2).numericArgs());
    FUNCTIONS.put("RADIANS", new FunctionInfo("RADIANS",Types.DOUBLE,1,1).numericArgs());
    FUNCTIONS.put("RANDOM", new FunctionInfo("RANDOM",Types.DOUBLE,0,1).numericArgs());
    FUNCTIONS.put("ROUND", new FunctionInfo("ROUND",Types.DOUBLE,1,2).numericArgs());
    FUNCTIONS.put("SIGN", new FunctionInfo("SIGN",Types.INTEGER,1,1).numericArgs());
    FUNCTIONS.put("SIN", new FunctionInfo("SIN",Types.DOUBLE,1,1).numericArgs());
    FUNCTIONS.put("SQRT", new FunctionInfo("SQRT",Types.DOUBLE,1,1).numericArgs());
    FUNCTIONS.put("TAN", new FunctionInfo("TAN",Types.DOUBLE,1,1).numericArgs());
    FUNCTIONS.put("TRUNC", new FunctionInfo("TRUNC",Types.DOUBLE,1,2).numericArgs());
    // object functions
    FUNCTIONS.put("OBJECT_ADD", new FunctionInfo("OBJECT_ADD",Types.VARCHAR,3,-1));
    FUNCTIONS.put("OBJECT_CONCAT", new FunctionInfo("OBJECT_CONCAT",Types.VARCHAR,1,-1));
    FUNCTIONS.put("OBJECT_INNER_PAIRS", new FunctionInfo("OBJECT_INNER_PAIRS",Types.VARCHAR,1,1));
    FUNCTIONS.put("OBJECT_INNER_VALUES", new FunctionInfo("OBJECT_INNER_VALUES",Types.VARCHAR,1,1));
    FUNCTIONS.put("OBJECT_LENGTH", new FunctionInfo("OBJECT_LENGTH",Types.INTEGER,1,1));
    FUNCTIONS.put("OBJECT_NAMES", new FunctionInfo("OBJECT_NAMES",Types.VARCHAR,1,1));
    FUNCTIONS.put("OBJECT_PAIRS", new FunctionInfo("OBJECT_PAIRS",Types.VARCHAR,1,1));
    FUNCTIONS.put("OBJECT_PUT", new FunctionInfo("OBJECT_PUT",Types.VARCHAR,3,-1));
    FUNCTIONS.put("OBJECT_RENAME", new FunctionInfo("OBJECT_RENAME",Types.VARCHAR,3,-1));
    FUNCTIONS.put("OBJECT_REMOVE", new FunctionInfo("OBJECT_REMOVE",Types.VARCHAR,2,-1));
    FUNCTIONS.put("OBJECT_REPLACE", new FunctionInfo("OBJECT_REPLACE",Types.VARCHAR,3,-1));
    FUNCTIONS.put("OBJECT_UNWRAP", new FunctionInfo("OBJECT_UNWRAP",-99,1,1));
    FUNCTIONS.put("OBJECT_VALUES", new FunctionInfo("OBJECT_VALUES",Types.VARCHAR,1,1));
    // regular expressions functions
    FUNCTIONS.put("REGEXP_CONTAINS", new FunctionInfo("REGEXP_CONTAINS",Types.BOOLEAN,2,2));
    FUNCTIONS.put("REGEXP_LIKE", new FunctionInfo("REGEXP_LIKE",Types.BOOLEAN,2,2));
    FUNCTIONS.put("REGEXP_POSITION", new FunctionInfo("REGEXP_POSITION",Types.INTEGER,2,2));
    FUNCTIONS.put("REGEXP_REPLACE", new FunctionInfo("REGEXP_REPLACE",Types.VARCHAR,3,4));
    // string functions
    FUNCTIONS.put("CONTAINS", new FunctionInfo("CONTAINS",Types.BOOLEAN,2,2));
    FUNCTIONS.put("INITCAP", new FunctionInfo("INITCAP",Types.VARCHAR,1,1));
    FUNCTIONS.put("LENGTH", new FunctionInfo("LENGTH",Types.INTEGER,1,1));
    FUNCTIONS.put("LOWER", new FunctionInfo("LOWER",Types.VARCHAR,1,1));
    FUNCTIONS.put("LTRIM", new FunctionInfo("LTRIM",Types.VARCHAR,1,1));
    FUNCTIONS.put("POSITION", new FunctionInfo("POSITION",Types.INTEGER,2,2));
    FUNCTIONS.put("REPEAT", new FunctionInfo("REPEAT",Types.VARCHAR,2,2));
    FUNCTIONS.put("REPLACE", new FunctionInfo("REPLACE",Types.VARCHAR,3,4));
    FUNCTIONS.put("REVERSE", new FunctionInfo("REVERSE",Types.VARCHAR,1,1));
    FUNCTIONS.put("RTRIM", new FunctionInfo("RTRIM",Types.VARCHAR,1,2));
    FUNCTIONS.put("SPLIT", new FunctionInfo("SPLIT",Types.VARCHAR,1,2));
    FUNCTIONS.put("SUBSTR", new FunctionInfo("SUBSTR",Types.VARCHAR,2,3));
    FUNCTIONS.put("SUFFIXES", new FunctionInfo("SUFFIXES",Types.VARCHAR,1,1));
    FUNCTIONS.put("TITLE", new FunctionInfo("TITLE",Types.VARCHAR,1,1));
    FUNCTIONS.put("TRIM", new FunctionInfo("TRIM",Types.VARCHAR,1,3));
    FUNCTIONS.put("UPPER", new FunctionInfo("UPPER",Types.VARCHAR,1,1));
    // full text search functions
    FUNCTIONS.put("CONTAINS_TOKEN", new FunctionInfo("CONTAINS_TOKEN",Types.BOOLEAN,2,3));
    FUNCTIONS.put("CONTAINS_TOKEN_LIKE", new FunctionInfo("CONTAINS_TOKEN_LIKE",Types.BOOLEAN,2,3));
    FUNCTIONS.put("CONTAINS_TOKEN_REGEXP", new FunctionInfo("CONTAINS_TOKEN_REGEXP",Types.BOOLEAN,2,3));
    FUNCTIONS.put("HAS_TOKEN", new FunctionInfo("HAS_TOKEN",Types.BOOLEAN,2,3));
    FUNCTIONS.put("TOKENS", new FunctionInfo("TOKENS",Types.VARCHAR,1,-1));
    // type functions
    FUNCTIONS.put("ISARRAY", new FunctionInfo("ISARRAY",Types.BOOLEAN,1,1));
    FUNCTIONS.put("ISATOM", new FunctionInfo("ISATOM",Types.BOOLEAN,1,1));
    FUNCTIONS.put("ISBOOLEAN", new FunctionInfo("ISBOOLEAN",Types.BOOLEAN,1,1));
    FUNCTIONS.put("ISNUMBER", new FunctionInfo("ISNUMBER",Types.BOOLEAN,1,1));
    FUNCTIONS.put("ISOBJECT", new FunctionInfo("ISOBJECT",Types.BOOLEAN,1,1));
    FUNCTIONS.put("ISSTRING", new FunctionInfo("ISSTRING",Types.BOOLEAN,1,1));
    FUNCTIONS.put("TYPE", new FunctionInfo("TYPE",Types.VARCHAR,1,1));
    FUNCTIONS.put("TOARRAY", new FunctionInfo("TOARRAY",Types.VARCHAR,1,1));
    FUNCTIONS.put("TOATOM", new FunctionInfo("TOATOM",Types.VARCHAR,1,1));
    FUNCTIONS.put("TOBOOLEAN", new FunctionInfo("TOBOOLEAN",Types.BOOLEAN,1,1));
    FUNCTIONS.put("TONUMBER", new FunctionInfo("TONUMBER",Types.DOUBLE,1,1));
    FUNCTIONS.put("TOOBJECT", new FunctionInfo("TOOBJECT",Types.VARCHAR,1,1));
    FUNCTIONS.put("TOSTRING", new FunctionInfo("TOSTRING",Types.VARCHAR,1,1));
    // compatibility functions
    FUNCTIONS.put("CEILING", new FunctionInfo("CEIL",Types.INTEGER,1,1).numericArgs());
    FUNCTIONS.put("COT", new FunctionInfo("COT",Types.DOUBLE,1,1).numericArgs());
    FUNCTIONS.put("DATEPART", new FunctionInfo("DATEPART",Types.VARCHAR,2,3));
    FUNCTIONS.put("DATEADD", new FunctionInfo("DATEADD",Types.TIMESTAMP,3,3));
    FUNCTIONS.put("DATEDIFF", new FunctionInfo("DATEDIFF",Types.INTEGER,3,3));
    FUNCTIONS.put("DATE_TRUNC2", new FunctionInfo("DATE_TRUNC2",Types.TIMESTAMP,2,3));
    FUNCTIONS.put("DATENAME", new FunctionInfo("DATENAME",Types.VARCHAR,2,3));
    FUNCTIONS.put("ENDSWITH", new FunctionInfo("ENDSWITH",Types.BOOLEAN,2,2));
    FUNCTIONS.put("STARTSWITH", new FunctionInfo("STARTSWITH",Types.BOOLEAN,2,2));
    FUNCTIONS.put("GETDATE", new FunctionInfo("GETDATE",Types.TIMESTAMP,0,0));
    FUNCTIONS.put("CURRENT_TIMESTAMP", new FunctionInfo("CURRENT_TIMESTAMP",Types.TIMESTAMP,0,0));
    FUNCTIONS.put("CURRENT_DATE", new FunctionInfo("CURRENT_DATE",Types.DATE,0,0));
    FUNCTIONS.put("SYSDATETIME", new FunctionInfo("SYSDATETIME",Types.TIMESTAMP,0,0));
    FUNCTIONS.put("GETUTCDATE", new FunctionInfo("GETUTCDATE",Types.TIMESTAMP,0,0));
    FUNCTIONS.put("SYSUTCDATETIME", new FunctionInfo("SYSUTCDATETIME",Types.TIMESTAMP,0,0));
    FUNCTIONS.put("YEAR", new FunctionInfo("YEAR",Types.INTEGER,1,1));
    FUNCTIONS.put("DAY", new FunctionInfo("DAY",Types.INTEGER,1,1));
    FUNCTIONS.put("MONTH", new FunctionInfo("MONTH",Types.INTEGER,1,1));
    FUNCTIONS.put("DAYOFMONTH", new FunctionInfo("DAYOFMONTH",Types.INTEGER,1,1));
    FUNCTIONS.put("DAYOFWEEK", new FunctionInfo("DAYOFWEEK",Types.INTEGER,1,1));
    FUNCTIONS.put("DAYOFYEAR", new FunctionInfo("DAYOFYEAR",Types.INTEGER,1,1));
    FUNCTIONS.put("HOUR", new FunctionInfo("HOUR",Types.INTEGER,1,1));
    FUNCTIONS.put("MINUTE", new FunctionInfo("MINUTE",Types.INTEGER,1,1));
    FUNCTIONS.put("SECOND", new FunctionInfo("SECOND",Types.INTEGER,1,1));
    FUNCTIONS.put("LEFT", new FunctionInfo("LEFT",Types.VARCHAR,2,2));
    FUNCTIONS.put("RIGHT", new FunctionInfo("RIGHT",Types.VARCHAR,2,2));
    FUNCTIONS.put("SQUARE", new FunctionInfo("SQUARE",Types.DOUBLE,1,1).numericArgs());
    FUNCTIONS.put("CHAR_LENGTH", new FunctionInfo("CHAR_LENGTH",Types.INTEGER,1,1));
    FUNCTIONS.put("LEN", new FunctionInfo("LEN",Types.INTEGER,1,1));
    FUNCTIONS.put("SPACE", new FunctionInfo("SPACE",Types.VARCHAR,1,1));
    FUNCTIONS.put("CONCAT", new FunctionInfo("CONCAT",Types.VARCHAR,1,-1));
    FUNCTIONS.put("LOG10", new FunctionInfo("LOG10",Types.DOUBLE,1,1));
    FUNCTIONS.put("LOG", new FunctionInfo("LOG",Types.DOUBLE,1,1));
    FUNCTIONS.put("NEGATE", new FunctionInfo("NEGATE",Types.DOUBLE,1,1));
    FUNCTIONS.put("MOD", new FunctionInfo("MOD",Types.INTEGER,2,2));
    FUNCTIONS.put("LOCATE", new FunctionInfo("LOCATE",Types.INTEGER,2,3));
    // The CHARINDEX key stores the name LOCATE. Its calls are handled by the shared
    // locate/charindex branch, which keeps CHARINDEX's 0-based result.
    FUNCTIONS.put("CHARINDEX", new FunctionInfo("LOCATE",Types.INTEGER,2,3));
    FUNCTIONS.put("SUBSTRING", new FunctionInfo("SUBSTRING",Types.VARCHAR,2,3));
    FUNCTIONS.put("ISDATE", new FunctionInfo("ISDATE",Types.BOOLEAN,1,1));
    FUNCTIONS.put("EXPR", new FunctionInfo("EXPR",-99,3,3));
    FUNCTIONS.put("CASE", new FunctionInfo("CASE",-99,3,-1));
  }

}
