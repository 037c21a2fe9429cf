/*
 * Stores ints in an array that doubles in size when it fills; pop and peek assume depth is above
 * zero.
 */
package WelraTec;

/**
 * A growable stack of ints.
 */
class IntStack {
	private int[] data = new int[16];
	private int capacity = 16;
	private int size = 0;

	public void clear() {
		size = 0;
	}

	public void push(int value) {
		data[size++] = value;
		// Growing right after the last slot fills keeps room for the next push, e.g. the 16th push
		// grows capacity to 32.
		if (size == capacity) {
			capacity *= 2;
			int[] newData = new int[capacity];
			System.arraycopy(data, 0, newData, 0, size);
			data = newData;
		}
	}

	public int pop() {
		return data[--size];
	}

	public int peek() {
		return data[size - 1];
	}

	public int depth() {
		return size;
	}
}
