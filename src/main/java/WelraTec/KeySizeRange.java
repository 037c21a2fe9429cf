package WelraTec;

/**
 * A range of key sizes in bits: from minSize to maxSize in steps of skipSize.
 */
public class KeySizeRange {

	int minSize;
	int maxSize;
	int skipSize;

	public KeySizeRange(int minSize, int maxSize, int skipSize) {
		this.minSize = minSize;
		this.maxSize = maxSize;
		this.skipSize = skipSize;
	}
}
