/*
 * A growable stack of strings with a parallel counter for each entry. A push resets its counter to
 * 0, and the top counter can be set or incremented. pop and peek do not check the size, so callers
 * must never use them on an empty stack.
 */
package WelraTec;

class StringStack {
    private String[] values = new String[16];
    private int[] counts = new int[16];
    private int capacity = 16;
    private int size = 0;
    private int mode = 0;

    public void push(String value) {
        // When full, both arrays double together, copying only the live entries, so values and
        // counts always keep the same capacity.
        if (size == capacity) {
            capacity = capacity * 2;
            String[] grown = new String[capacity];
            System.arraycopy(values, 0, grown, 0, size);
            values = grown;
            int[] grownCounts = new int[capacity];
            System.arraycopy(counts, 0, grownCounts, 0, size);
            counts = grownCounts;
        }
        values[size] = value;
        counts[size] = 0;
        size = size + 1;
    }

    public void pop() {
        size = size - 1;
    }

    public void setMode(int newMode) {
        mode = newMode;
    }

    public String peek() {
        return values[size - 1];
    }

    public void setTopCount(int count) {
        counts[size - 1] = count;
    }

    public void incrementTopCount() {
        counts[size - 1] = counts[size - 1] + 1;
    }

    public int depth() {
        return size;
    }
}
