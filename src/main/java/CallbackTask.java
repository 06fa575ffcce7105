/**
 * Runnable that hands its two ints and flag to GameBase.runTask when run.
 */
public final class CallbackTask implements Runnable {
    int first;
    int second;
    boolean flag;

    public final void run() {
        GameBase.runTask(first, second, flag);
    }
}
