/*
 * Holds one dive's details, queued by JudgePad.showDive. When run, it hands itself to
 * showDive(ShowDiveEvent), which reads these fields; pos and round may be null.
 */
package raltavio.io.judgepad;

class ShowDiveEvent implements Runnable {
    private final JudgePad jp;
    final String name;
    final String team;
    final String dive;
    final String height;
    final String pos;
    final String round;

    ShowDiveEvent(JudgePad jp, String name, String team, String dive,
            String height, String pos, String round) {
        this.jp = jp;
        this.name = name;
        this.team = team;
        this.dive = dive;
        this.height = height;
        this.pos = pos;
        this.round = round;
    }

    public void run() {
        jp.showDive(this);
    }

}
