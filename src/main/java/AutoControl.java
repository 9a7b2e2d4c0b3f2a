/*
 * Drives auto-play on one background thread: start swaps in a behavior and makes the thread if
 * there is none, and run calls the current behavior's onTick every 100 ms until
 * Settings.currentBehavior is cleared, when the thread clears its own handle and ends. Both sides
 * check under the class lock, so a start racing with a stopping thread either finds it still
 * running or makes a new one. Behaviors block on a private monitor: pickSent/picked and
 * suspend/zonesArrived set the state that isPickDone and resume wait on with a timeout.
 */
import java.util.Vector;

/**
 * Runs auto-play: Settings.currentBehavior's onTick on a thread of its own, every 100 ms while the
 * own character is in the game. It also holds what the behaviors wait on: the zone list
 * (suspend/resume), the answer to a pick, the party's readiness, and the alarm.
 */
public class AutoControl implements Runnable {
    public static boolean alarmOn;
    /** Set while a revive or return home is being sent. */
    public static volatile boolean busy;
    /** Menu actions: MENU + i starts behavior i of the menu, MENU + 5 stops. */
    static final int MENU = 12100;
    /**
     * Ordered as the menu and onMenu's cases; index 5 is the stop entry that stop() also shows.
     */
    private static final String[] NAMES = {
        "Tu\u1ea7n tra", "H\u1ed9 t\u1ed1ng", "Qu\u00e9t khu", "Buff", "Nh\u1eb7t \u0111\u1ed3", "D\u1eebng"
    };
    private static Thread thread;
    private static final Object lock = new Object();
    private static boolean waitingZones;
    /**
     * Both start at -1, so isPickDone before any pickSent returns true at once.
     */
    private static int pickId = -1;
    private static int pickedId = -1;

    /** Starts a behavior in place of the running one. */
    public static void start(BotBehavior behavior) {
        // Without an own character nothing starts, and a running behavior, if any, keeps going.
        if (Actor.getMine() == null) {
            return;
        }
        // Cleared first so the old behavior is not picked up again while the new one resets; if
        // the thread sees null meanwhile it exits and the check below makes a new one.
        Settings.currentBehavior = null;
        behavior.reset();
        // Under the class lock, like run's check, so the thread cannot exit between setting the
        // behavior and testing the handle.
        synchronized (AutoControl.class) {
            Settings.currentBehavior = behavior;
            if (thread == null) {
                thread = new Thread(new AutoControl());
                thread.start();
            }
        }
        GameScene.showInfo(behavior.toString());
    }

    public static void stop() {
        // The thread sees null at its next pass and ends itself; nothing waits for it.
        Settings.currentBehavior = null;
        GameScene.showInfo(NAMES[5]);
    }

    public void run() {
        while (true) {
            BotBehavior b;
            synchronized (AutoControl.class) {
                // Checked under the lock start uses, with the handle cleared before returning, so
                // start knows to make a new thread.
                if ((b = Settings.currentBehavior) == null) {
                    thread = null;
                    return;
                }
            }
            Actor me = Actor.getMine();
            // With no own character or no connection the tick is skipped, but the loop keeps
            // sleeping and polling.
            if (me != null && GameConnection.getInstance().isConnected()) {
                try {
                    b.onTick();
                } catch (Exception e) {
                    // A failing tick is printed and the loop goes on; only Exceptions are caught,
                    // not Errors.
                    System.out.println("auto-play: " + e);
                }
            }
            // The 100 ms sleep comes after the tick, so a slow tick stretches the period.
            BotBehavior.sleep(100L);
        }
    }

    /** The AUTO_PLAY menu: the five behaviors and "stop". */
    static Vector menuItems() {
        Vector items = new Vector();
        for (int i = 0; i < NAMES.length; i++) {
            // No owner, so pressing goes to Controller.handleAction, which passes it to onMenu.
            items.addElement(new Button(NAMES[i], null, MENU + i, null));
        }
        return items;
    }

    /** Runs an action of menuItems(); false for any other action. */
    static boolean onMenu(int action) {
        // Action 12103 gives case 3, the buff behavior.
        switch (action - MENU) {
            case 0:
                start(new PatrolBehavior());
                return true;
            case 1:
                start(new EscortBehavior());
                return true;
            case 2:
                start(new ZoneSweepBehavior());
                return true;
            case 3:
                start(new BuffBehavior());
                return true;
            case 4:
                // The pick-up behavior runs with ItemTask's static mode set to 4.
                ItemTask.mode = 4;
                start(new ItemTask());
                return true;
            case 5:
                stop();
                return true;
            default:
                return false;
        }
    }

    static String nameOf(int i) {
        return NAMES[i];
    }

    /** Goes on to the running behavior's linked behavior, when it has one. */
    public static void advance() {
        BotBehavior b = Settings.currentBehavior;
        // Without a linked behavior nothing changes; start resets the linked one before it runs.
        if (b != null && b.linkedBehavior != null) {
            start(b.linkedBehavior);
        }
    }

    /** A hostile player came close: says so on the info line. */
    public static void alarm() {
        GameScene.showInfo("C\u1ea3nh b\u00e1o: c\u00f3 ng\u01b0\u1eddi ch\u01a1i!");
        System.out.println("auto-play alarm");
    }

    /** True when every party member is on this map, so the party can change zones together. */
    public static boolean isLeaderReady() {
        // An empty party counts as ready; a single member without an actor makes it not ready.
        Object[] members = BotBehavior.snapshot(GameScene.partyMembers);
        for (int i = 0; i < members.length; i++) {
            if (((PartyMember) members[i]).actor == null) {
                return false;
            }
        }
        return true;
    }

    static void pickSent(int id) {
        synchronized (lock) {
            // Must be called before the pick is sent: clearing pickedId stops an earlier answer
            // from satisfying isPickDone.
            pickId = id;
            pickedId = -1;
        }
    }

    /** The server took the ground item away for the own character. */
    static void picked(int id) {
        synchronized (lock) {
            // Wakes any waiter; await compares with pickId, so an answer for another id leaves it
            // waiting.
            pickedId = id;
            lock.notifyAll();
        }
    }

    /** Waits (at most 300 ms) for the answer to the last pick; true once that item was picked. */
    public static boolean isPickDone() {
        // pickSent(7) then picked(7) within 300 ms gives true; no answer gives false after 300 ms.
        return await(300L, true);
    }

    /** A zone list is asked for: resume waits for it. */
    public static void suspend() {
        synchronized (lock) {
            // Must come before the request is sent; a zonesArrived landing before it would be
            // overwritten and resume would wait the full second.
            waitingZones = true;
        }
    }

    /** Waits (at most a second) for the zone list asked for after suspend. */
    public static void resume() {
        // The result is dropped: a missing list only costs the one-second wait.
        await(1000L, false);
    }

    static void zonesArrived() {
        synchronized (lock) {
            waitingZones = false;
            lock.notifyAll();
        }
    }

    private static boolean await(long ms, boolean pick) {
        synchronized (lock) {
            // The deadline is fixed once, so a wakeup before the condition holds only waits out
            // the remainder.
            long end = System.currentTimeMillis() + ms;
            long left;
            // pick selects which condition is waited on: the pick answer or the zone flag.
            while ((pick ? pickedId != pickId : waitingZones) && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early; the result below still reflects the state
                    // at that moment.
                    break;
                }
            }
            // Checked again after the loop, so an answer arriving right at the timeout still
            // counts.
            return pick ? pickedId == pickId : !waitingZones;
        }
    }
}
