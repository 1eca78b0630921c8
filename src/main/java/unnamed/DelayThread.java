package unnamed;

final class DelayThread extends Thread {
    private final GameTickTask owner;

    DelayThread(GameTickTask owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            // Sleeps for a quarter of the average time per replay; for example, 8000 ms over 2
            // replays gives 4000 >> 2 = 1000 ms. A replay count of 0 throws ArithmeticException.
            sleep(SnakeCanvas.getTotalPlayMs(this.owner.owner) / SnakeCanvas.getReplayCount(this.owner.owner) >> 2);
        } catch (InterruptedException ignored) {
        }

        // The state changes and sendReady() is called even if the sleep was interrupted early.
        SnakeCanvas.setState(this.owner.owner, 1);
        this.owner.owner.sendReady();
    }
}
