/*
 * Queued by JudgePad.showResults, it hands the same array reference to doShowResults.
 */
package raltavio.io.judgepad;

class ShowResultsEvent implements Runnable {
    private final JudgePad jp;
    private final String[] data;

    ShowResultsEvent(JudgePad jp, String[] data) {
        this.jp = jp;
        this.data = data;
    }

    public void run() {
        jp.doShowResults(data);
    }

}
