// Started by MainMidlet.startApp on every start or resume: the first repaint of the canvas
final class StartupThread extends Thread {

    StartupThread(MainMidlet midlet) {
    }

    public final void run() {
        // The constructor keeps no reference to the midlet. This thread only repaints.
        MainMidlet.gameCanvas.repaint();
    }
}
