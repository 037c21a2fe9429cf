/*
 * Gives each thread its own ConnectionContext slot. initialValue returns null, so current() is
 * null on any thread that has not set a value.
 */
package WelraTec;

public final class ContextHolder {
    private static ThreadLocalHolder holder = new ThreadLocalHolder();

    public static ConnectionContext current() {
        return (ConnectionContext) holder.get();
    }

    static class ThreadLocalHolder extends ThreadLocal {
        private ThreadLocalHolder() {
        }

        @Override
        public Object initialValue() {
            return null;
        }
    }
}
