/**
 * Drives automatic reconnection as a timed state machine kept entirely in static fields, so there
 * is one reconnect session per process. scheduleReconnect or scheduleRetry starts it and records
 * the session being lost. A caller then invokes tick repeatedly: when a state's deadline passes,
 * tick reconnects, logs in again and waits for the character list. selectCharacter, called once
 * the list is available, picks a character and enters the game, and tick confirms success.
 * handleServerMessage lets server replies reschedule the next step or impose a cooldown.
 */
public final class ReconnectManager {
    // 0 idle, 1 scheduled, 2 connect, 3 login, 4 waiting for character list,
    // 5 waiting for server cooldown, 6 entering game
    private static int state = 0;
    /**
     * Wall-clock time in milliseconds at which tick next acts on the current state; each
     * transition sets it relative to the time of that transition.
     */
    private static long deadline;
    /**
     * Start of the cooldown second currently being counted in state 5; tick advances it by whole
     * seconds so leftover milliseconds carry over.
     */
    private static long waitStart;
    private static int remainingSeconds;
    private static int attemptCount;
    private static boolean wasSocketSession;
    private static boolean wasHttpSession;
    private static String selectedCharacter = "";

    /**
     * Any non-idle state counts as active, including the cooldown and entering-game states.
     */
    public static boolean isActive() {
        if (state != 0) {
            return true;
        }
        return false;
    }

    /**
     * Reconnection is only attempted when AirUnit.isOnline is set and the current transport is a
     * SocketTransport or an HttpTransport.
     */
    public static boolean isReconnectable() {
        if (!AirUnit.isOnline) {
            return false;
        }
        if (!(ConfigKeys.transport instanceof SocketTransport) && !(ConfigKeys.transport instanceof HttpTransport)) {
            return false;
        }
        return true;
    }

    public static void scheduleReconnect() {
        // If a session is already running, the captured session is kept and the flow restarts at
        // the connect step after 1200 ms. The isReconnectable check is skipped on this path.
        if (isActive()) {
            ReconnectManager.state = 2;
            ReconnectManager.deadline = System.currentTimeMillis() + 1200;
            showStatus("Đang kết nối lại...");
            return;
        }
        if (!isReconnectable()) {
            return;
        }
        // Capturing happens only when starting from idle, so the character and transport recorded
        // at the first disconnect survive later reschedules.
        captureSession();
        state =  1;
        deadline = System.currentTimeMillis() + 600;
        showStatus("Đang kết nối lại...");
    }

    /**
     * Same as scheduleReconnect but with longer delays: 1800 ms when already active and 900 ms
     * from idle.
     */
    public static void scheduleRetry() {
        if (isActive()) {
            ReconnectManager.state = 2;
            ReconnectManager.deadline = System.currentTimeMillis() + 1800;
            showStatus("Không thể kết nối, đang thử lại...");
            return;
        }
        if (!isReconnectable()) {
            return;
        }
        captureSession();
        state =  1;
        deadline = System.currentTimeMillis() + 900;
        showStatus("Không thể kết nối, đang thử lại...");
    }

    /**
     * Snapshots which transport was in use and the selected character name, storing null as an
     * empty string, and resets the counters for a fresh session.
     */
    private static void captureSession() {
        wasSocketSession = ConfigKeys.transport instanceof SocketTransport;
        wasHttpSession = ConfigKeys.transport instanceof HttpTransport;
        selectedCharacter = CharacterList.selectedName;
        if (selectedCharacter == null) {
            selectedCharacter = "";
        }
        attemptCount = 0;
        remainingSeconds = 0;
    }

    /**
     * Returns false only when idle, which leaves the message to the caller. While active, every
     * message is consumed. A cooldown message starts a wait; any other message is shown and the
     * connect step is retried after 1200 ms.
     */
    public static boolean handleServerMessage(String message) {
        if (!isActive()) {
            return false;
        } else {
            int waitSeconds = parseWaitSeconds(message);
            if (waitSeconds > 0) {
                remainingSeconds = waitSeconds;
                state = 5;
                waitStart = System.currentTimeMillis();
                // One extra second is added so the reconnect happens after the server's cooldown
                // has surely passed. For example, a 45 s wait gives a deadline of waitStart +
                // 46000.
                deadline = waitStart + (remainingSeconds + 1L) * 1000L;
                showStatus("Xin chờ " + remainingSeconds + "s...");
                return true;
            } else {
                showStatus(message);
                // In the character-list and entering-game states only the deadline is pushed back.
                // The state is kept so that an informational message does not abort progress.
                if (state != 4 && state != 6) {
                    state = 2;
                }

                deadline = System.currentTimeMillis() + 1200;
                return true;
            }
        }
    }

    // Extracts the first number from a "can only log in again after N seconds" style message.
    private static int parseWaitSeconds(String message) {
        // Null or empty input yields 0, which callers treat as "not a cooldown message".
        if (message != null && message.length() != 0) {
            String lower = message.toLowerCase();
            // The keyword test runs on the lowercased text, but digits are scanned in the original
            // message. Messages with none of these phrases return 0 even if they contain numbers.
            if (lower.indexOf("chỉ có thể") < 0 && lower.indexOf("chi co the") < 0 && lower.indexOf("vào lại") < 0 && lower.indexOf("dang nhap lai") < 0 && lower.indexOf("đăng nhập lại") < 0) {
                return 0;
            } else {
                int value = 0;
                boolean foundDigit = false;

                // Only the first run of consecutive digits is read. For example, "sau 12 giây, 30"
                // gives 12, because scanning stops at the first non-digit after a digit.
                for(int i = 0; i < message.length(); ++i) {
                    char ch;
                    if ((ch = message.charAt(i)) >= '0' && ch <= '9') {
                        value = value * 10 + (ch - 48);
                        foundDigit = true;
                    } else if (foundDigit) {
                        break;
                    }
                }

                if (!foundDigit) {
                    return 0;
                } else {
                    if (value < 0) {
                        value = 0;
                    }

                    // Caps the wait at one hour so an absurd server value cannot stall
                    // reconnection indefinitely.
                    if (value > 3600) {
                        value = 3600;
                    }

                    return value;
                }
            }
        } else {
            return 0;
        }
    }

    /**
     * Does nothing unless the manager is in state 4. With a missing or empty list it falls back to
     * the connect step after 1500 ms.
     */
    public static void selectCharacter() {
        if (isActive() && state == 4) {
            CharacterList list;
            if ((list = CharacterList.current()) != null && list.names != null && list.names.length != 0) {
                int index = -1;
                int i;
                // Preference order: the name captured before disconnecting, then the list's own
                // selected index if it points to a non-null name, then the first non-null entry.
                if (selectedCharacter != null && selectedCharacter.length() > 0) {
                    for(i = 0; i < list.names.length; ++i) {
                        if (selectedCharacter.equals(list.names[i])) {
                            index = i;
                            break;
                        }
                    }
                }

                if (index < 0) {
                    if (list.selectedIndex >= 0 && list.selectedIndex < list.names.length && list.names[list.selectedIndex] != null) {
                        index = list.selectedIndex;
                    } else {
                        for(i = 0; i < list.names.length; ++i) {
                            if (list.names[i] != null) {
                                index = i;
                                break;
                            }
                        }
                    }
                }

                if (index < 0) {
                    stopWithMessage("Không tìm thấy nhân vật để vào game.");
                    return;
                }

                // Writes the choice back to CharacterList.selectedName so a later captureSession
                // records the same character.
                CharacterList.selectedName = selectedCharacter = list.names[index];
                ResourceLoader.getInstance().selectCharacter(selectedCharacter);
                GameCanvas.showStatus(Strings.ENTERING_GAME);
                // The flag is set here, and success in state 6 requires it to be false again, so
                // tick waits until something else clears it after entry completes.
                GameCanvas.needsRelogin = true;
                state = 6;
                // Entering the game is given 20 s before tick treats it as failed and reconnects.
                deadline = System.currentTimeMillis() + 20000L;
            } else {
                state = 2;
                deadline = System.currentTimeMillis() + 1500;
            }
        }
    }

    public static void tick() {
        if (isActive()) {
            long now = System.currentTimeMillis();
            long elapsedSeconds;
            if (state == 5) {
                // Subtracts whole elapsed seconds. For example, 2500 ms elapsed reduces
                // remainingSeconds by 2 and advances waitStart by 2000, leaving 500 ms toward the
                // next second.
                if (now - waitStart >= 1000L) {
                    elapsedSeconds = (now - waitStart) / 1000L;
                    remainingSeconds = (int)(remainingSeconds - elapsedSeconds);
                    waitStart += elapsedSeconds * 1000L;
                    if (remainingSeconds < 0) {
                        remainingSeconds = 0;
                    }

                    showStatus("Xin chờ " + remainingSeconds + "s...");
                }

                // When the cooldown ends, the deadline is set to now so the connect step runs on
                // the next tick.
                if (now >= deadline) {
                    state = 2;
                    deadline = now;
                }
            } else {
                if (now >= deadline) {
                    int port;
                    switch(state) {
                    case  1:
                        state = 2;
                        deadline = now;
                        break;
                    case 2:
                        ++attemptCount;

                        try {
                            // Any old connection is torn down first, and its failures are ignored
                            // so a broken socket cannot stop the retry.
                            GameConnection.getInstance().shutdown();
                        } catch (Exception e) {
                        }

                        // Reuses the last host and port when a host was recorded, otherwise uses
                        // the configured default IP and port as a pair.
                        port = GameConnection.lastHost != null && GameConnection.lastHost.length() != 0 ? GameConnection.lastPort : GameMidlet.PORT;
                        String host;
                        if ((host =  GameConnection.lastHost) == null || host.length() == 0) {
                            host =  GameMidlet.IP;
                            port = GameMidlet.PORT;
                        }

                        GameConnection.getInstance().connect(host, port);
                        GameMidlet.serverLogin = GameConnection.lastServerLogin;
                        state = 3;
                        deadline = now + 1200;
                        showStatus("Đang đăng nhập lại...");
                        break;
                    case 3:
                        // Reaching here means 1200 ms have passed since connect. If the connection
                        // is not up, connecting is retried after 2000 ms.
                        if (!GameConnection.getInstance().connected) {
                            state = 2;
                            deadline = now + 2000;
                            showStatus("Đang thử kết nối lại...");
                            return;
                        }

                        String account = Credentials.account;
                        String password = Credentials.password;
                        String stored;
                        // Empty in-memory credentials fall back to the values stored under "acc"
                        // and "pass". If either is still empty, reconnection stops with an error
                        // message.
                        if (account == null || account.length() == 0) {
                            stored = Preferences.get("acc");
                            if (stored != null && stored.length() != 0) {
                                account = stored;
                            }
                        }

                        if (password == null || password.length() == 0) {
                            stored = Preferences.get("pass");
                            if (stored != null && stored.length() != 0) {
                                password = stored;
                            }
                        }

                        if (account != null && account.length() != 0 && password != null && password.length() != 0) {
                            ResourceLoader.getInstance().login(account, password, "2.2.1");
                            state = 4;
                            // The server has 15 s to deliver the character list, which should lead
                            // to selectCharacter moving on to state 6.
                            deadline = now + 15000L;
                            showStatus("Đang chờ danh sách nhân vật...");
                        } else {
                            stopWithMessage("Thiếu tài khoản/mật khẩu để tự kết nối lại.");
                        }
                        break;
                    // The deadline passed while still waiting for the list, so the whole connect
                    // and login sequence is restarted.
                    case 4:
                        state = 2;
                        deadline = now + 2500L;
                        showStatus("Đang thử lại...");
                        break;
                    case 6:
                        // Success requires the canvas to be in game, a player object and a cleared
                        // relogin flag. The reconnect hook's exceptions are swallowed so they
                        // cannot keep the manager active.
                        if (GameCanvas.state == Controller.IN_GAME && AirUnit.getPlayer() != null && !GameCanvas.needsRelogin) {
                            if (wasSocketSession || wasHttpSession) {
                                try {
                                    if (ConfigKeys.hook != null) {
                                        ConfigKeys.hook.onReconnected();
                                    }
                                } catch (Exception e) {
                                }
                            }

                            stopWithMessage(null);
                            return;
                        } else {
                            state = 2;
                            deadline = now + 2500L;
                            showStatus("Đang thử lại...");
                        }
                    }

                }
            }
        }
    }

    /**
     * A null or empty text falls back to the generic reconnecting status.
     */
    private static void showStatus(String text) {
        if (text != null && text.length() != 0) {
            GameCanvas.showStatus(text);
        } else {
            GameCanvas.showStatus("Đang kết nối lại...");
        }
    }

    /**
     * Returns to idle and clears the canvas. The captured character name is left untouched, and a
     * null message ends silently, which is how success is reported.
     */
    private static void stopWithMessage(String message) {
        state = 0;
        attemptCount = 0;
        remainingSeconds = 0;
        GameCanvas.clear();
        if (message != null) {
            GameCanvas.showMessage(message);
        }
    }
}
