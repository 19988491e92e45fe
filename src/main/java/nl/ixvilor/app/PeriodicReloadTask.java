package nl.ixvilor.app;

public final class PeriodicReloadTask implements Runnable {

    public final MainActivity activity;

    public PeriodicReloadTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity a = activity;
        a.reload();
        // Re-arms itself: 7,200,000 ms puts two hours between reloads.
        a.handler.postDelayed(this, 7200000L);
    }
}
