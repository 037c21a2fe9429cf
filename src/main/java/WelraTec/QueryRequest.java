/*
 * Holds, in public mutable fields, the options for one statement. These are flags for type
 * detection, strict comparison per value type and null handling on insert and update, plus the
 * naming separators, the connection and the parsed source tree.
 */
package WelraTec;

/**
 * The settings one statement is translated and run with.
 */
public class QueryRequest {

	public boolean execute;
	public boolean typeDetection;
	public boolean strictCompareBoolean;
	public boolean strictCompareDate;
	public boolean strictCompareNumber;
	public boolean strictCompareString;
	public boolean insertNullValues;
	public boolean updateNullValues;
	public boolean exposeTTL;
	public boolean flexibleSchemas;
	public boolean schemaOnly;
	public boolean newChildJoinsMode;
	public boolean collections;
	public ConnectionInfo connection;
	public TableSource source;
	public String service;
	public String[] dataverse;
	public String periodsSeparator;
	public String childSeparator;
	public String flavorSeparator;
	public String dataverseSeparator;
	public int maxColumnNameSize;
}
