/*
 * URL-encodes a string with an EncoderComponent and then adjusts the escaped text. '*' becomes
 * "%2a", an inner "%20" becomes a space, and a final '.' becomes "%2E". The parse-event callbacks
 * do nothing, except onCharacters, which forwards to the delegate when one is set.
 */
package WelraTec;

public class UrlEncoder
		extends ComponentBase
		implements ParseEventListener
{
	private CharacterListener delegate;

	public static String urlEncode(String str)
			throws ComponentException
	{
		EncoderComponent encoder = new EncoderComponent(null, new Object());
		encoder.setInputData(ByteConverter.toBytes(str));
		encoder.setFormat(3);
		encoder.setMode(2);
		String esc = ByteConverter.toText(encoder.getOutputData());
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < esc.length(); i++)
		{
			// Each character is handled by exactly one branch below.
			char c = esc.charAt(i);
			if (c == '*')
			{
				sb.append("%2a");
			}
			else
			{
				// an encoded space is written back as a plain space
				if ((i < esc.length() - 3) && (c == '%') && (esc.charAt(i + 1) == '2') && (esc.charAt(i + 2) == '0'))
				{
					// The "%20" must have at least one character after it: "a%20b" becomes "a b",
					// but a trailing "%20" stays encoded.
					sb.append(' ');
					i += 2;
				}
				else if ((i == esc.length() - 1) && (c == '.'))
				{
					// Only a '.' in the last position is escaped; an earlier '.' is copied
					// unchanged.
					sb.append("%2E");
				}
				else
				{
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	@Override
	public void onString(String str) {}

	@Override
	public void onHeader(String header) {}

	@Override
	public void onAttribute(String attribute, String str, String delim, boolean countingCommas) {}

	@Override
	public void onData(String data) {}

	@Override
	public void onCharacters(int charCount, String data)
	{
		// Characters are dropped while no delegate is set.
		if (this.delegate != null) {
			this.delegate.onCharacters(charCount, data);
		}
	}

	@Override
	public void onPaths(String srcBase, String[] paths) {}

	@Override
	public void onValue(String s) {}

	@Override
	public void onToken(String s) {}

	@Override
	public void onVariable(String varName) {}

	@Override
	public void onVariableEnd(String endVar, String nextVar) {}

	@Override
	public void onVariableCode(String varName, String code, String subChunk, boolean preserveUnknownSegments) {}

	@Override
	public void onFile(String toFile, String b64) {}
}
