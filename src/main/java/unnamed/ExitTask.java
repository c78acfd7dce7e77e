/*
 * Calls stopRunning on the screen from a separate thread.
 */
package unnamed;

/**
 * Started when the activation prompt is confirmed; it ends the frame loop.
 */
final class ExitTask extends Thread
{
    private final GameScreen screen;

    ExitTask(final GameScreen screen) {
        this.screen = screen;
    }

    public void run() {
        this.screen.stopRunning();
    }
}
