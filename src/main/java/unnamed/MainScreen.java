/*
 * Sets up the operator-community features from application properties and then acts as the text
 * listener for network replies. initCommunity turns the OPERATORCOMMUNITY property into an
 * operator id, and needsNetwork, which also checks the demo-upgrade state, decides whether a
 * Network gets created. Score requests go through a single pending slot plus one queued slot.
 * onFailure moves the queued id up into the pending slot. The other callbacks store the reply's
 * name, message or number and switch the menu page with showPage.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public abstract class MainScreen extends MenuState implements TextListener {
    /**
     * True when the UNITYDEMOMODE application property exists at all, whatever its value.
     */
    private boolean upgradeDemo;
    /**
     * Id of the request in flight, or -1 when there is none.
     */
    public int pendingScore;
    public Network network;
    public char[] registeredName;
    public int operatorId;
    public char[] serviceMessage;
    public int replyNumber;
    public boolean nameUnconfirmed;
    public RecordLoader rankRecords;
    public TextListener listener;
    /**
     * One id waiting behind pendingScore. It is sent only after a failure, and -1 means empty.
     */
    public int queuedScore;
    public String[] options;

    public final void initCommunity() {
        this.upgradeDemo = ((MIDlet) GameMidlet.getInstance()).getAppProperty("UNITYDEMOMODE") != null;
        this.listener = new DefaultListener();

        String community = ((MIDlet) GameMidlet.getInstance()).getAppProperty("OPERATORCOMMUNITY");
        byte operator;
        // Only IPC and SPR give the positive ids 1 and 2. A missing or other value gives -1, which
        // makes needsNetwork false.
        if (community == null) {
            operator = -1;
        } else if (community.equals("IPC")) {
            operator = 1;
        } else if (community.equals("SPR")) {
            operator = 2;
        } else {
            operator = -1;
        }

        this.operatorId = operator;
        this.communityId = operator;
        // resetNetwork, queueScore and sendPending all call into network, so they depend on it
        // having been created here.
        if (this.needsNetwork() && this.network == null) {
            this.network = new Network();
        }

        this.nameUnconfirmed = true;
    }

    public abstract int getPage();

    public final void resetNetwork() {
        this.network.close();
        this.network = new Network();
    }

    /**
     * A name longer than 12 chars comes back as its first 9 chars plus "...", so 15 chars become
     * 12. Otherwise the stored array itself is returned, not a copy.
     */
    public final char[] getRegisteredName(boolean truncate) {
        if (this.registeredName == null) {
            this.registeredName = new char[0];
        }

        char[] preview = this.registeredName;
        if (truncate && preview.length > 12) {
            preview = new char[12];
            System.arraycopy(this.registeredName, 0, preview, 0, 12);
            System.arraycopy("...".toCharArray(), 0, preview, 9, 3);
        }

        return preview;
    }

    public final void onRecords(int id, RecordLoader records, String text, int value) {
        this.rankRecords = records;
        this.showPage(this.getPage());
    }

    public final void onClose(int id) {
        this.showPage(41);
    }

    /**
     * If a request is already pending, the new id is only stored in queuedScore and the pending id
     * is requested again. A second call overwrites that single queued slot.
     */
    public final void queueScore(int id) {
        if (this.pendingScore != -1) {
            this.queuedScore = id;
            this.network.request(this.pendingScore, "", (String) null, this.listener);
        } else {
            this.pendingScore = id;
            this.network.request(id, "", (String) null, this.listener);
        }
    }

    public final void clearPending(int id, int code, String message) {
        this.pendingScore = -1;
    }

    /**
     * If an id is queued, it becomes pending and is retried. Otherwise the slot is cleared and any
     * message is kept for page 53.
     */
    public final void onFailure(int id, int code, String message) {
        if (this.queuedScore != -1) {
            this.pendingScore = this.queuedScore;
            this.queuedScore = -1;
            this.network.request(this.pendingScore, "", (String) null, this.listener);
        } else {
            this.pendingScore = -1;
            this.serviceMessage = message != null ? message.toCharArray() : null;
            this.showPage(53);
        }
    }

    public final void onDisconnect(int id) {
        this.showPage(52);
    }

    public final void onTextSet(int id, String text) {
        this.registeredName = text.toCharArray();
        ((MenuScreen) this).setLastScore(-1);
        ((MenuScreen) this).setRankTop(-1);
        this.showPage(31);
    }

    /**
     * Network.NO_NAME leads to page 32. Any other code shows page 36 and marks the name
     * unconfirmed again.
     */
    public final void onCode(int id, int code) {
        if (code == Network.NO_NAME) {
            this.showPage(32);
        } else {
            this.showPage(36);
            this.nameUnconfirmed = true;
        }

    }

    public final void onLoadNotice(int id, int newsCount) {
        this.replyNumber = newsCount;
        this.showPage(39);
    }

    public final void onHelp(int id) {
        this.showPage(40);
    }

    public final void onOptions(int id, String[] options) {
        byte page;
        // An empty option list keeps the earlier options and shows page 44 instead of 45.
        if (options.length == 0) {
            page = 44;
        } else {
            this.options = options;
            page = 45;
        }

        this.showPage(page);
    }

    public final void onExit(int id) {
        this.registeredName = new char[0];
        this.nameUnconfirmed = true;
        this.showPage(46);
    }

    public final void onTextConfirm(int id, String text, String hint) {
        // Takes the name from the inherited text field, not from the text argument. This is the
        // only place nameUnconfirmed becomes false.
        this.registeredName = this.text;
        ((MenuScreen) this).setLastScore(-1);
        ((MenuScreen) this).setRankTop(-1);
        this.serviceMessage = hint.toCharArray();
        this.showPage(37);
        this.nameUnconfirmed = false;
    }

    public final void onTextCount(int id, String text, int rank) {
        this.replyNumber = rank;
        // A null text is treated as empty, so serviceMessage always gets an array here.
        if (text == null) {
            text = "";
        }

        this.serviceMessage = text.toCharArray();
        this.showPage(35);
    }

    public final void setText(String text) {
        // Only a non-null text that differs from the stored name replaces it and resets the top
        // rank. Repeating the same name leaves the rank as it is.
        if (text != null && !new String(this.getRegisteredName(false)).equals(text)) {
            this.registeredName = text.toCharArray();
            ((MenuScreen) this).setRankTop(-1);
        }

    }

    public final boolean needsNetwork() {
        return this.operatorId > 0 && !this.isUpgradeNeeded();
    }

    public final boolean isUpgradeNeeded() {
        // A demo build counts as needing an upgrade until the upgrade store reports the
        // bce_isUpgraded key.
        return this.upgradeDemo && !UpgradeStore.check("bce_isUpgraded");
    }

    /**
     * Resends the pending id with sendRequest, unlike queueScore, which uses request. -1 means
     * there is nothing to send.
     */
    public final void sendPending() {
        if (this.pendingScore != -1) {
            this.network.sendRequest(this.pendingScore, "", this.listener);
        }

    }

    public final void notifyListener() {
        // Only a DefaultListener, like the one initCommunity installs, gets the notification.
        if (this.needsNetwork() && this.listener instanceof DefaultListener) {
            ((DefaultListener) this.listener).onNotify(this);
        }

    }
}
