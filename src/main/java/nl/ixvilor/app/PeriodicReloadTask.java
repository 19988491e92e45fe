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
        // Re-arms itself, so two hours pass between update checks.
        a.handler.postDelayed(this, MainActivity.PERIODIC_CHECK_MS);
    }
}
