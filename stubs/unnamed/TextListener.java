package unnamed;

// STAND-IN: the callback interface of the operator's community service SDK, which is
// outside code that cannot be had. The signatures are the ones MainScreen implements.
// Network answers every request through exactly one of these calls.
public interface TextListener {
    // A ranking arrived: the records as RecordLoader read them, a title and the caller's own position (0 = none).
    void onRecords(int id, RecordLoader records, String text, int value);

    // The service closed the session on its side.
    void onClose(int id);

    // A queued request (score sent in the background) went through.
    void clearPending(int id, int code, String message);

    // A request failed; code and message say why.
    void onFailure(int id, int code, String message);

    // The connection is gone (the session was closed by the game).
    void onDisconnect(int id);

    // The session is open and the player is known under this name.
    void onTextSet(int id, String text);

    // The session is open but there is no name yet (Network.NO_NAME), or the name was refused.
    void onCode(int id, int code);

    // The number of news items waiting for the player.
    void onLoadNotice(int id, int code);

    // The help text is available.
    void onHelp(int id);

    // The player's community options (may be empty).
    void onOptions(int id, String[] options);

    // The player left the community (name forgotten on this phone).
    void onExit(int id);

    // A name was registered: the name and a line to show.
    void onTextConfirm(int id, String text, String hint);

    // A score was stored: a line to show and the score's rank (1 = best).
    void onTextCount(int id, String text, int index);
}
