package app.camera.util;

/**
 * A wait that another thread ends. One thread blocks in waitFor (or start) for at most the given
 * time; another ends the wait with succeed, fail or release. Whichever ending comes first counts,
 * also when it comes before the wait begins.
 */
public class CommandTimer {
    private static final int WAITING = 0;
    private static final int SUCCEEDED = 1;
    private static final int FAILED = 2;
    private static final int TIMED_OUT = 3;
    private static final int RELEASED = 4;
    private static final int PAUSED = 5;

    private int state = WAITING;
    private Integer result;

    /**
     * Blocks until the wait is ended or ms have passed; in the latter case it counts as timed out.
     */
    public synchronized void waitFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (state == WAITING) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                state = TIMED_OUT;
                return;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Same wait as waitFor, for a step that stop ends.
     */
    public void start(long ms) {
        waitFor(ms);
    }

    public void stop() {
        succeed();
    }

    public synchronized void succeed() {
        end(SUCCEEDED);
    }

    public synchronized void fail() {
        end(FAILED);
    }

    /**
     * Wakes the waiter without a verdict, as when the session closes.
     */
    public synchronized void release() {
        end(RELEASED);
    }

    /**
     * Wakes the waiter with the wait not done, so that it can wait again for the next step.
     */
    public synchronized void pause() {
        end(PAUSED);
    }

    /**
     * Ends the wait as done; this also counts after a pause.
     */
    public synchronized void resume() {
        if (state == WAITING || state == PAUSED) {
            state = SUCCEEDED;
            notifyAll();
        }
    }

    public synchronized boolean isSuccess() {
        return state == SUCCEEDED;
    }

    /**
     * True when the wait finished well (succeed, stop or resume); a fail, a release, a pause or a
     * timeout leave it false.
     */
    public boolean isDone() {
        return isSuccess();
    }

    public synchronized boolean isTimedOut() {
        return state == TIMED_OUT;
    }

    public synchronized boolean isCancelled() {
        return state == RELEASED;
    }

    /**
     * A result code that the ending thread attached, or null.
     */
    public synchronized Integer getResult() {
        return result;
    }

    public synchronized void setResult(int code) {
        result = code;
    }

    private void end(int newState) {
        if (state == WAITING) {
            state = newState;
            notifyAll();
        }
    }
}
