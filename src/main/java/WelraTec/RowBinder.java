/*
 * Extends ColumnSink with column-binding calls. Values are addressed by position or by name,
 * singly, as pairs, or as full column definitions with type, size and value, plus optional
 * precision and scale or array dimensions.
 */
package WelraTec;

public interface RowBinder extends ColumnSink {
    void bindIntString(int index, String value);

    void bindStringIntString(String name, int index, String value);

    void bindIndexedString(int index, String value);

    void bindOptionalString(int index, String value);

    void bindNamedInt(String name, int value);

    void bindIntStringPair(int index, String first, String second);

    void bindArrayColumn(String name, int type, String typeName, int size, String value, int[] dimensions);

    void bindColumnDefinition(String name, int type, String typeName, int size, String value);

    void bindFullColumnDefinition(String name, int type, String typeName, int size, String value, int precision, int scale);
}
