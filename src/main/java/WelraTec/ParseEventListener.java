/*
 * Extends CharacterListener with the callbacks through which a parser reports each part it meets;
 * an implementer must supply every one, since none has a default body.
 */
package WelraTec;

/**
 * Told of the parts a parser meets.
 */
public interface ParseEventListener extends CharacterListener {

	void onString(String str);

	void onHeader(String header);

	void onAttribute(String attribute, String str, String delim, boolean countingCommas);

	void onData(String data);

	void onPaths(String srcBase, String[] paths);

	void onValue(String s);

	void onToken(String s);

	void onVariable(String varName);

	void onVariableEnd(String endVar, String nextVar);

	void onVariableCode(String varName, String code, String subChunk, boolean preserveUnknownSegments);

	void onFile(String toFile, String b64);
}
