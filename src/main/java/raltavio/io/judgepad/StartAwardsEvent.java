/*
 * Queued by JudgePad.startAward, it switches the screen to the award form.
 */
package raltavio.io.judgepad;

class StartAwardsEvent implements Runnable {
    private final JudgePad jp;

    StartAwardsEvent(JudgePad jp) {
        this.jp = jp;
    }

    public void run() {
        jp.doStartAwards();
    }

}
