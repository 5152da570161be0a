/*
 * A judge's handset MIDlet reads the server address and judge number from a record store, asks for
 * them again on an address form and a judge-number form, then starts the IO thread. The IO thread
 * reports server events through the package-level methods (startAward, showDive, showResults,
 * connected and the rest), and each one queues a Runnable with Display.callSerially so that screen
 * changes happen on the display's event thread. The shown event classes call back into
 * doStartAwards, doSetName, showDive(ShowDiveEvent) and doShowResults. The chosen award index is
 * kept in award until the OK command sends it. Forms and commands are built on first use and
 * cleared again in startApp.
 */
package raltavio.io.judgepad;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Serves as the screen command listener for exit, OK and cancel, and as the item command listener
 * for the award items.
 */
public class JudgePad extends MIDlet implements CommandListener,
        ItemCommandListener {
    private Display display;
    private Form waitFormConn;
    private Form awardForm;
    private Command exitCommand;
    private Command selectCommand;
    private Command okCommand;
    private Command cancelCommand;
    /**
     * Stays null until readConfig runs, so startApp reads the store only once per process.
     */
    private String serverAddr;
    /**
     * Zero makes this pad the display pad (see getPadLabel); one upward numbers a judge.
     */
    private int judgeNumber;
    /**
     * Set by doSetName; while null, the standby form takes its title from getPadLabel.
     */
    private String judgeName;

    /**
     * Index from 0 to 20 of the chosen award item, counted in half points, so 7 stands for "3.5".
     */
    private int award;
    private IO io;
    /**
     * Strip of 27x53 glyphs: digits 0 to 9 first, then A to D at slots 10 to 13. It stays null if
     * loading fails, and dives are then shown as text.
     */
    private Image divefont;

    /**
     * Closes the IO thread and waits for it to end before dropping it, so that a new IO never runs
     * beside the old one; an interrupted wait is ignored.
     */
    protected void doDestroy() {
        if (io != null) {
            io.close();
            try {
                io.join();
            } catch (InterruptedException ex) {
            }
            io = null;
        }
    }

    protected void destroyApp(boolean unconditional) {
        doDestroy();
    }

    protected void pauseApp() {
    }

    /**
     * On a resume the address and number already held in memory are kept, and readConfig is
     * skipped.
     */
    protected void startApp() {
        if (serverAddr == null)
            readConfig();

        display = Display.getDisplay(this);

        // The cached forms and commands are cleared so that the getters rebuild them.
        waitFormConn = null;
        awardForm = null;
        exitCommand = null;
        selectCommand = null;
        okCommand = null;
        cancelCommand = null;
        // The IO is only created here; it is started later in setJudgeNumber.
        if (io == null)
            io = new IO(this);
        getDisplay().setCurrent(new IPAddrForm(this, serverAddr));

        try {
            // When loading fails, divefont stays null and showDive falls back to text.
            divefont = Image.createImage("raltavio/io/judgepad/font.png");
        } catch (IOException ex) {
        }
    }

    /**
     * Commands are matched by identity, which works because the getters cache each Command. OK
     * sends the award kept in the award field and returns to the standby form; cancel goes back to
     * the award list.
     */
    public void commandAction(Command c, Displayable s) {
        if (c == exitCommand) {
            doDestroy();
            notifyDestroyed();
        } else if (c == okCommand) {
            io.sendAward();
            display.setCurrent(getWaitFormConn());
        } else if (c == cancelCommand)
            display.setCurrent(getAwardForm());
    }

    private void readConfig() {
        RecordStore rs = null;
        byte[] buf = null;
        try {
            rs = RecordStore.openRecordStore("Judge Pad", true);
            buf = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (RecordStoreException ex) {
            // The first start has no record yet; the store is closed all the same.
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (RecordStoreException ex0) {
            }
        }

        if (buf != null) {
            String initParam = null;
            try {
                initParam = new String(buf, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e.toString());
            }

            int comma = initParam.indexOf(",");
            serverAddr = initParam.substring(0, comma);
            judgeNumber = Integer.parseInt(initParam.substring(comma + 1));
        } else {
            serverAddr = "0.0.0.0";
            judgeNumber = 1;
        }
    }

    /**
     * Writes the same "address,number" text that readConfig parses. It updates record 1 when that
     * record exists and adds a record otherwise. A store failure shows a three-second warning
     * alert.
     */
    private void storeConfig() {
        byte[] buf;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append(serverAddr);
            sb.append(',');
            sb.append(judgeNumber);
            buf = sb.toString().getBytes("UTF-8");
        } catch (Exception e) {
            return;
        }

        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("Judge Pad", true);
        } catch (RecordStoreException e) {
            Alert a = new Alert("Record Store Error",
                    "Could not save settings " + e, null, AlertType.WARNING);
            a.setTimeout(3000);
            display.setCurrent(a);
            return;
        }
        byte[] r = null;
        try {
            // An InvalidRecordIDException leaves r null, which means no record exists yet, so the
            // code adds one below.
            r = rs.getRecord(1);
        } catch (InvalidRecordIDException e) {

        } catch (RecordStoreException e) {
            throw new RuntimeException(e.toString());
        }
        try {
            if (r != null)
                rs.setRecord(1, buf, 0, buf.length);
            else
                rs.addRecord(buf, 0, buf.length);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            Alert a = new Alert("Record Store Error",
                    "Could not save settings " + e, null, AlertType.WARNING);
            a.setTimeout(3000);
            display.setCurrent(a);
        }
    }

    /**
     * Keeps the tapped item's index and asks for confirmation, using the item's label such as
     * "3.5".
     */
    public void commandAction(Command c, Item item) {
        if (item instanceof AwardItem) {
            AwardItem ai = (AwardItem) item;
            award = ai.award;
            display.setCurrent(new ConfirmAwardForm(this, ai.getText()));
        }
    }

    public String getServerAddress() {
        return serverAddr;
    }

    /**
     * First setup step: saves the address, then moves on to the judge-number form.
     */
    public void setServerAddress(String addr) {
        serverAddr = addr;
        storeConfig();
        getDisplay().setCurrent(new JudgeNumberForm(this, judgeNumber));
    }

    public int getJudgeNumber() {
        return judgeNumber;
    }

    /**
     * For example, 0 gives "Display" and 3 gives "Judge 3".
     */
    public String getPadLabel() {
        if (judgeNumber == 0)
            return "Display";
        return "Judge " + judgeNumber;
    }

    /**
     * Last setup step: shows the connecting form and starts the IO thread. After a resume the
     * running IO thread is closed and a new one started with the new settings.
     */
    public void setJudgeNumber(int jn) {
        judgeNumber = jn;
        storeConfig();
        getDisplay().setCurrent(getWaitForm());
        // A Thread can be started only once, so an IO that is already running has to be replaced
        // before start is called.
        if (io.isAlive()) {
            doDestroy();
            io = new IO(this);
        }
        io.start();
    }

    public int getAward() {
        return award;
    }

    Display getDisplay() {
        return Display.getDisplay(this);
    }

    /**
     * These methods run on the IO thread; callSerially moves the matching screen work onto the
     * display's event thread.
     */
    void startAward() {
        display.callSerially(new StartAwardsEvent(this));
    }

    void doStartAwards() {
        getDisplay().setCurrent(getAwardForm());
    }

    void stopAward() {
        // Passes the waitFormConn value held at call time, which is null if the standby form has
        // not been built yet.
        display.callSerially(new ChangeFormEvent(this, waitFormConn));
    }

    void ioFail(Throwable t) {
        display.callSerially(new IOProblemEvent(this, IOProblemEvent.FAILURE, t));
    }

    void ioError(Exception e) {
        display.callSerially(new IOProblemEvent(this, IOProblemEvent.ERROR, e));
    }

    void ioWarnUnsupportedVersion(String version) {
        // The version text is wrapped in an Exception so that it can travel through the same
        // problem event as errors.
        display.callSerially(new IOProblemEvent(this, IOProblemEvent.WARN, new Exception(version)));
    }

    void ioWarnUnsupportedCommand(String cmd) {
        display.callSerially(new IOProblemEvent(this, IOProblemEvent.WARN, new Exception(cmd)));
    }

    void connected() {
        display.callSerially(new ConnectedEvent(this));
    }

    void disconnected() {
        display.callSerially(new DisconnectedEvent(this));
    }

    void clear() {
        display.callSerially(new ChangeFormEvent(this, waitFormConn));
    }

    void setName(String name) {
        display.callSerially(new SetNameEvent(this, name));
    }

    void doConnected() {
        getDisplay().setCurrent(getWaitFormConn());
    }

    void doDisconnected() {
        Alert alert = new Alert("Connection Closed", "Server closed connection", null,
                AlertType.INFO);
        alert.setTimeout(1000);
        // A warning or error that ended the connection is told in its place.
        Displayable shown = getDisplay().getCurrent();
        if (shown instanceof Alert) {
            alert.setString(((Alert) shown).getString());
            alert.setType(((Alert) shown).getType());
            alert.setTimeout(3000);
        }
        // getWaitForm builds a fresh connecting form with its gauge, and that form follows the
        // alert.
        getDisplay().setCurrent(alert, getWaitForm());
        // The title is reset to the pad label, which replaces any judge name set by doSetName.
        getWaitFormConn().setTitle(getPadLabel());
    }

    /**
     * Shows the connecting form and starts a new IO thread, which makes a new connection attempt.
     */
    void doIOFailure(Throwable t) {
        getDisplay().setCurrent(getWaitForm());
        io = new IO(this);
        io.start();
    }

    void doIOError(Throwable t) {
        showProblem(new Alert("Connection Error", t.toString(), null, AlertType.ERROR));
    }

    void doIOWarn(String w) {
        showProblem(new Alert("Connection Warning", w, null, AlertType.WARNING));
    }

    /**
     * Shown at once over the current screen; over another alert it returns to the stand-by form.
     */
    private void showProblem(Alert a) {
        a.setTimeout(3000);
        Displayable shown = display.getCurrent();
        display.setCurrent(a, shown instanceof Alert ? getWaitFormConn() : shown);
    }

    /**
     * When the standby form is not built yet, getWaitFormConn later uses judgeName as its title.
     */
    void doSetName(String name) {
        judgeName = name;
        if (waitFormConn != null)
            waitFormConn.setTitle(judgeNumber + " " + name);
    }

    void showDive(String name, String team, String dive, String height,
            String pos, String round) {
        display.callSerially(new ShowDiveEvent(this, name, team, dive, height,
                pos, round));
    }

    /**
     * Builds the next-dive form. The Diver and Round items are added empty and filled at the end,
     * so the order stays Diver, Team, Round, Dive, Height.
     */
    void showDive(ShowDiveEvent se) {
        Form f = new Form("Next Dive");
        Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        boolean drewDive = false;

        StringItem nameItem = new StringItem("Diver", "");
        f.append(nameItem);
        f.append(new StringItem("Team", se.team));
        StringItem roundItem = new StringItem("Round", "");
        f.append(roundItem);

        if (divefont != null) {
            // Each character takes a 27-pixel cell; "105B" gives a 108x53 image.
            Image img = Image.createImage(27 * se.dive.length(), 53);
            Graphics g = img.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 27 * se.dive.length(), 53);
            for (int i = 0; i < se.dive.length(); i++) {
                char c = se.dive.charAt(i);
                if (c >= '0' && c <= '9') {
                    // Digit c is copied from x = 27*c, so '5' comes from x 135.
                    g.drawRegion(divefont, 27 * (c - '0'), 0, 27, 53, Sprite.TRANS_NONE,
                            27 * i, 0, Graphics.TOP | Graphics.LEFT);
                } else if (c >= 'A' && c <= 'D') {
                    // The letters map to slots 10 to 13, so 'B' comes from x 297. An anchor of 0
                    // draws the same way as TOP|LEFT.
                    g.drawRegion(divefont, 27 * (c - 'A' + 10), 0, 27, 53, Sprite.TRANS_NONE,
                            27 * i, 0, 0);
                } else {
                    // Any other character drops the image, and the dive falls back to bold text.
                    img = null;
                    break;
                }
            }
            if (img != null) {
                StringItem label = new StringItem(null, "Dive");
                label.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                label.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
                f.append(label);
                f.append(new ImageItem(null, img, Item.LAYOUT_NEWLINE_BEFORE, se.dive));
                drewDive = true;
            }
        }
        if (!drewDive) {
            StringItem diveItem = new StringItem("Dive", se.dive);
            diveItem.setFont(boldFont);
            f.append(diveItem);
        }
        f.append(new StringItem("Height", se.height));
        // When a position is given it goes in front of the name, as in "4 " followed by the name.
        if (se.pos != null)
            nameItem.setText(se.pos + " " + se.name);
        else
            nameItem.setText(se.name);
        if (se.round != null)
            roundItem.setText(se.round);

        getDisplay().setCurrent(f);
    }

    void showResults(String[] data) {
        display.callSerially(new ShowResultsEvent(this, data));
    }

    /**
     * Entries from index 2 on are awards joined by spaces, and data[i] belongs to judge i-1, so
     * judge 2's award is data[3]. Since i-1 starts at 1, a display pad (judge 0) never matches,
     * and the null myAwardItem is never touched.
     */
    void doShowResults(String[] data) {
        Form f = new Form("Awards");
        StringItem overallItem = new StringItem("Awards", "");
        StringItem myAwardItem = null;
        if (judgeNumber > 0) {
            myAwardItem = new StringItem("Your Award", "");
        }
        f.append(overallItem);
        if (myAwardItem != null) {
            f.append(myAwardItem);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 2; i < data.length; i++) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(data[i]);
            if (i - 1 == judgeNumber) {
                myAwardItem.setText(data[i]);
            }
        }
        overallItem.setText(sb.toString());
        display.setCurrent(f);
    }

    /**
     * Commands are made on first use and kept.
     */
    public Command getExitCommand() {
        if (exitCommand == null) {
            this.exitCommand = new Command("Exit", "Exit", Command.EXIT, 0);
        }
        return exitCommand;
    }

    public Command getSelectCommand() {
        if (selectCommand == null) {
            this.selectCommand = new Command("Select", "Select", Command.ITEM, 0);
        }
        return selectCommand;
    }

    public Command getOkCommand() {
        if (okCommand == null) {
            this.okCommand = new Command("OK", "OK", Command.OK, 0);
        }
        return okCommand;
    }

    public Command getCancelCommand() {
        if (cancelCommand == null) {
            cancelCommand = new Command("Cancel", "Cancel", Command.CANCEL, 0);
        }
        return cancelCommand;
    }

    /**
     * Builds a new form on each call, with a running gauge and an exit command handled by
     * commandAction.
     */
    public Form getWaitForm() {
        Form form = new Form(getPadLabel());
        form.setCommandListener(this);

        Gauge gauge = new Gauge("Connecting", false, Gauge.INDEFINITE,
                Gauge.CONTINUOUS_RUNNING);
        form.append(gauge);
        form.addCommand(getExitCommand());
        return form;
    }

    /**
     * Cached, with no commands or listener attached. Its title is the judge name when one is known
     * and the pad label otherwise.
     */
    public Form getWaitFormConn() {
        if (waitFormConn == null) {
            waitFormConn = new Form(judgeName == null ? getPadLabel() :
                    judgeName);
            waitFormConn.append("Stand by");
        }
        return waitFormConn;
    }

    /**
     * Offers 21 items from 0.0 to 10 in half-point steps, where the index is twice the value, so
     * "6.5" is 13. The first getSelectCommand call creates selectCommand before the later lines
     * read the field directly.
     */
    public Form getAwardForm() {
        if (awardForm == null) {
            awardForm = new Form("Select Award");
            awardForm.setCommandListener(this);
            awardForm.append(new AwardItem("0.0", 0, this, getSelectCommand()));
            awardForm.append(new AwardItem("0.5", 1, this, selectCommand));
            awardForm.append(new AwardItem("1.0", 2, this, selectCommand));
            awardForm.append(new AwardItem("1.5", 3, this, selectCommand));
            awardForm.append(new AwardItem("2.0", 4, this, selectCommand));
            awardForm.append(new AwardItem("2.5", 5, this, selectCommand));
            awardForm.append(new AwardItem("3.0", 6, this, selectCommand));
            awardForm.append(new AwardItem("3.5", 7, this, selectCommand));
            awardForm.append(new AwardItem("4.0", 8, this, selectCommand));
            awardForm.append(new AwardItem("4.5", 9, this, selectCommand));
            awardForm.append(new AwardItem("5.0", 10, this, selectCommand));
            awardForm.append(new AwardItem("5.5", 11, this, selectCommand));
            awardForm.append(new AwardItem("6.0", 12, this, selectCommand));
            awardForm.append(new AwardItem("6.5", 13, this, selectCommand));
            awardForm.append(new AwardItem("7.0", 14, this, selectCommand));
            awardForm.append(new AwardItem("7.5", 15, this, selectCommand));
            awardForm.append(new AwardItem("8.0", 16, this, selectCommand));
            awardForm.append(new AwardItem("8.5", 17, this, selectCommand));
            awardForm.append(new AwardItem("9.0", 18, this, selectCommand));
            awardForm.append(new AwardItem("9.5", 19, this, selectCommand));
            awardForm.append(new AwardItem("10", 20, this, selectCommand));
        }

        return awardForm;
    }
}
