package nl.ixvilor.app;

public final class PeriodicReloadTask implements Runnable {

    public final MainActivity activity;

    public PeriodicReloadTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity a = activity;
        a.startUpdateCheck();
        // Re-arms itself: 7,200,000 ms puts two hours between update checks.
        a.handler.postDelayed(this, 7200000L);
    }
}
