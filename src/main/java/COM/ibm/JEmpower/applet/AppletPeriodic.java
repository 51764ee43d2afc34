package COM.ibm.JEmpower.applet;

/**
 * The runtime's periodic routine: while no applet is active, it releases what destroyed applets
 * left behind.
 */
class AppletPeriodic implements Runnable {

    static final int PERIOD = 5000;

    public void run() {
        while (true) {
            try {
                Thread.sleep(PERIOD);
            } catch (InterruptedException e) {
                return;
            }
            if (AppletGroup.totalApplets == 0) {
                System.gc();
                System.runFinalization();
            }
        }
    }
}
