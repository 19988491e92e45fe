package nl.ixvilor.app;

public final class PeriodicReloadTask implements Runnable {

    public final MainActivity activity;

    public PeriodicReloadTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.startUpdateCheck();
        // Re-arms itself, so two hours pass between update checks.
        activity.handler.postDelayed(this, MainActivity.PERIODIC_CHECK_MS);
    }
}
