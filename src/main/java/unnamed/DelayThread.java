/*
 * Sleeps for a quarter of the owner canvas's average play time per replay, then sets that canvas's
 * state to 1 and sends its ready signal.
 */
package unnamed;

final class DelayThread extends Thread {
    private final GameTickTask owner;

    DelayThread(GameTickTask owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            // Division binds tighter than the shift, so this is (total / replays) >> 2.
            sleep(SnakeCanvas.getTotalPlayMsOf(GameTickTask.ownerOf(this.owner)) / SnakeCanvas.getReplayCountOf(GameTickTask.ownerOf(this.owner)) >> 2);
        } catch (InterruptedException ignored) {
        }

        SnakeCanvas.setStateOf(GameTickTask.ownerOf(this.owner), 1);
        GameTickTask.ownerOf(this.owner).sendReady();
    }
}
