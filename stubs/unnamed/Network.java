package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

// STAND-IN: the operator's online community service (OPERATORCOMMUNITY=IPC/SPR), outside
// code and a server that cannot be had. This is an in-process service: it keeps the names and scores sent
// to it (for as long as the MIDlet's classes live: a restart of the application starts it empty) and
// answers each request, at once, through exactly one TextListener callback. Rankings are sent as the
// byte records RecordLoader reads.
//
// Requests (the id of request/sendRequest; the answer's id is the request's id):
//   start(l)                       -> onTextSet(START, name) when this phone has a name, else onCode(START, NO_NAME)
//   REGISTER  text = name           -> onTextConfirm(id, name, line) ; onCode(id, BAD_NAME / NAME_TAKEN) if refused
//   SCORE     text = score (digits), extra = name (null: the registered name)
//                                   -> onTextCount(id, line, rank 1..) ; onFailure(id, NO_NAME, ..) when the name
//                                      is not registered with the service
//   SUBMIT    same as SCORE, for a queued (background) send -> clearPending(id, rank, line)
//   RANKING   text = first rank ("" = 1) -> onRecords(id, records, title, the player's best rank or 0)
//   NEWS                            -> onLoadNotice(id, scores stored by others since the player last asked)
//   HELP                            -> onHelp(id)
//   OPTIONS   text = "" lists, text = an option's index toggles it -> onOptions(id, options)
//   LEAVE                           -> onExit(id) (the name is given up and forgotten on this phone)
//   LOGOUT                          -> onClose(id)
// Any other id answers onFailure(id, UNKNOWN, ..); after close() every request answers onDisconnect(id).
public final class Network {
    public static final int START = 0, REGISTER = 1, SCORE = 2, SUBMIT = 3, RANKING = 4, NEWS = 5, HELP = 6,
            OPTIONS = 7, LEAVE = 8, LOGOUT = 9;
    // Codes: NO_NAME is the code MainScreen.onCode expects for "register first".
    public static final int NO_NAME = -40, BAD_NAME = -41, NAME_TAKEN = -42, BAD_SCORE = -43, UNKNOWN = -44;
    // How many ranking records one answer holds.
    public static final int PAGE_SIZE = 10;

    // The service's data, shared by every session.
    private static final Vector names = new Vector();   // registered names
    private static final Vector scoreNames = new Vector(); // ranking, best first
    private static final Vector scoreValues = new Vector();
    private static String account;                        // the name this phone registered
    private static boolean nameHidden;                    // option 0: hide the name in the ranking
    private static int stored, seen;                      // scores stored in all / when the player last asked
    private static final Object lock = new Object();

    private boolean closed;

    public void close() {
        this.closed = true;
    }

    // Opens the session.
    public void start(TextListener l) {
        if (this.closed) {
            l.onDisconnect(START);
            return;
        }
        String name;
        synchronized (lock) {
            name = account;
        }
        if (name != null) {
            l.onTextSet(START, name);
        } else {
            l.onCode(START, NO_NAME);
        }
    }

    public void sendRequest(int id, String text, TextListener l) {
        this.request(id, text, null, l);
    }

    public void request(int id, String text, String extra, TextListener l) {
        if (this.closed) {
            l.onDisconnect(id);
            return;
        }
        if (text == null) {
            text = "";
        }
        synchronized (lock) {
            switch (id) {
                case START:
                    this.start(l);
                    break;
                case REGISTER:
                    register(id, text.trim(), l);
                    break;
                case SCORE:
                case SUBMIT:
                    score(id, text.trim(), extra, l);
                    break;
                case RANKING:
                    l.onRecords(id, ranking(id, parse(text, 1)), "Ranking", rankOf(account));
                    break;
                case NEWS:
                    l.onLoadNotice(id, stored - seen);
                    seen = stored;
                    break;
                case HELP:
                    l.onHelp(id);
                    break;
                case OPTIONS:
                    if (text.length() != 0) {
                        if (parse(text, -1) != 0) {
                            l.onFailure(id, UNKNOWN, "No such option");
                            break;
                        }
                        nameHidden = !nameHidden;
                    }
                    l.onOptions(id, account == null ? new String[0]
                            : new String[] { nameHidden ? "Show my name in the ranking" : "Hide my name in the ranking" });
                    break;
                case LEAVE:
                    if (account != null) {
                        names.removeElement(account);
                        account = null;
                        nameHidden = false;
                    }
                    l.onExit(id);
                    break;
                case LOGOUT:
                    l.onClose(id);
                    break;
                default:
                    l.onFailure(id, UNKNOWN, "Unknown request " + id);
            }
        }
    }

    private static void register(int id, String name, TextListener l) {
        if (name.length() == 0) {
            l.onCode(id, BAD_NAME);
        } else if (names.contains(name) && !name.equals(account)) {
            l.onCode(id, NAME_TAKEN);
        } else {
            if (account != null) {
                names.removeElement(account);
            }
            account = name;
            names.addElement(name);
            l.onTextConfirm(id, name, "Registered as " + name);
        }
    }

    private static void score(int id, String digits, String name, TextListener l) {
        if (name == null || name.length() == 0) {
            name = account;
        }
        int value = parse(digits, -1);
        if (name == null || !names.contains(name)) {
            l.onFailure(id, NO_NAME, "Register a name first");
        } else if (value < 0) {
            l.onFailure(id, BAD_SCORE, "Bad score");
        } else {
            int at = 0;
            while (at < scoreValues.size() && ((Integer) scoreValues.elementAt(at)).intValue() >= value) {
                at++;
            }
            scoreNames.insertElementAt(name, at);
            scoreValues.insertElementAt(new Integer(value), at);
            stored++;
            if (name.equals(account)) {
                seen++;
            }
            String line = name + ": " + value + ", rank " + (at + 1) + " of " + scoreValues.size();
            if (id == SUBMIT) {
                l.clearPending(id, at + 1, line);
            } else {
                l.onTextCount(id, line, at + 1);
            }
        }
    }

    // The best rank (1..) of a name in the ranking, 0 when it has none.
    private static int rankOf(String name) {
        return name == null ? 0 : scoreNames.indexOf(name) + 1;
    }

    // Up to PAGE_SIZE ranking entries from rank `first`, written and read back in RecordLoader's format:
    // UTF title, int request, int version (scores stored in all), int total, int n,
    // then n x (int rank, UTF name, int score, UTF text: "you" for this phone's entries, else "").
    private static RecordLoader ranking(int id, int first) {
        RecordLoader records = new RecordLoader();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            int total = scoreValues.size();
            if (first < 1) {
                first = 1;
            }
            int n = Math.max(0, Math.min(PAGE_SIZE, total - first + 1));
            out.writeUTF("Ranking");
            out.writeInt(id);
            out.writeInt(stored);
            out.writeInt(total);
            out.writeInt(n);
            for (int k = first - 1; k < first - 1 + n; k++) {
                String name = (String) scoreNames.elementAt(k);
                boolean own = name.equals(account);
                out.writeInt(k + 1);
                out.writeUTF(own && nameHidden ? "***" : name);
                out.writeInt(((Integer) scoreValues.elementAt(k)).intValue());
                out.writeUTF(own ? "you" : "");
            }
            out.close();
            records.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        } catch (IOException e) {
            // a byte array stream does not fail
        }
        return records;
    }

    private static int parse(String text, int otherwise) {
        if (text == null || text.length() == 0) {
            return otherwise;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
