package unnamed;

import java.util.Vector;

// STAND-IN: part of the operator community service SDK, outside code that cannot be had.
// The listener the game hands to Network (MainScreen.listener). It keeps each answer the service gives
// and hands them on, in order, to the game screen when the game thread calls onNotify (every tick,
// MainScreen.notifyListener), so the answers reach the menus on the game's own thread.
public final class DefaultListener implements TextListener {
    private static final int RECORDS = 0, CLOSE = 1, PENDING = 2, FAILURE = 3, DISCONNECT = 4, TEXT_SET = 5,
            CODE = 6, NOTICE = 7, HELP = 8, OPTIONS = 9, EXIT = 10, TEXT_CONFIRM = 11, TEXT_COUNT = 12;

    // Each waiting answer: { Integer kind, Integer id, further arguments }.
    private final Vector answers = new Vector();

    private void keep(int kind, int id, Object a, Object b, Object c) {
        synchronized (this.answers) {
            this.answers.addElement(new Object[] { new Integer(kind), new Integer(id), a, b, c });
        }
    }

    private static int num(Object o) {
        return ((Integer) o).intValue();
    }

    // Hands the waiting answers to the game screen, oldest first.
    public void onNotify(MainScreen screen) {
        while (true) {
            Object[] a;
            synchronized (this.answers) {
                if (this.answers.size() == 0) {
                    return;
                }
                a = (Object[]) this.answers.elementAt(0);
                this.answers.removeElementAt(0);
            }

            int id = num(a[1]);
            switch (num(a[0])) {
                case RECORDS: screen.onRecords(id, (RecordLoader) a[2], (String) a[3], num(a[4])); break;
                case CLOSE: screen.onClose(id); break;
                case PENDING: screen.clearPending(id, num(a[2]), (String) a[3]); break;
                case FAILURE: screen.onFailure(id, num(a[2]), (String) a[3]); break;
                case DISCONNECT: screen.onDisconnect(id); break;
                case TEXT_SET: screen.onTextSet(id, (String) a[2]); break;
                case CODE: screen.onCode(id, num(a[2])); break;
                case NOTICE: screen.onLoadNotice(id, num(a[2])); break;
                case HELP: screen.onHelp(id); break;
                case OPTIONS: screen.onOptions(id, (String[]) a[2]); break;
                case EXIT: screen.onExit(id); break;
                case TEXT_CONFIRM: screen.onTextConfirm(id, (String) a[2], (String) a[3]); break;
                default: screen.onTextCount(id, (String) a[2], num(a[3])); break;
            }
        }
    }

    public void onRecords(int id, RecordLoader records, String text, int value) {
        keep(RECORDS, id, records, text, new Integer(value));
    }

    public void onClose(int id) {
        keep(CLOSE, id, null, null, null);
    }

    public void clearPending(int id, int code, String message) {
        keep(PENDING, id, new Integer(code), message, null);
    }

    public void onFailure(int id, int code, String message) {
        keep(FAILURE, id, new Integer(code), message, null);
    }

    public void onDisconnect(int id) {
        keep(DISCONNECT, id, null, null, null);
    }

    public void onTextSet(int id, String text) {
        keep(TEXT_SET, id, text, null, null);
    }

    public void onCode(int id, int code) {
        keep(CODE, id, new Integer(code), null, null);
    }

    public void onLoadNotice(int id, int code) {
        keep(NOTICE, id, new Integer(code), null, null);
    }

    public void onHelp(int id) {
        keep(HELP, id, null, null, null);
    }

    public void onOptions(int id, String[] options) {
        keep(OPTIONS, id, options, null, null);
    }

    public void onExit(int id) {
        keep(EXIT, id, null, null, null);
    }

    public void onTextConfirm(int id, String text, String hint) {
        keep(TEXT_CONFIRM, id, text, hint, null);
    }

    public void onTextCount(int id, String text, int index) {
        keep(TEXT_COUNT, id, text, new Integer(index), null);
    }
}
