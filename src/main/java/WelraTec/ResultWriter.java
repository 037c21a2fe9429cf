/*
 * Extends ColumnSink with methods that write boolean arrays, ints, strings and byte arrays under a
 * key, several also taking a result name.
 */
package WelraTec;

public interface ResultWriter extends ColumnSink {
    void writeBooleans(String resultName, String key, boolean[] value);

    void writeInt(int intValue, String key);

    void writeStrings(String resultName, String emptyKey, String key, String resultValue);

    void writeMixed(String resultName, String emptyKey, String key, byte[] value);

    void writeBytes(String key, byte[] value);
}
