/*
 * Records what AppActivity sends to the game's native side. Every call except sendRecord is
 * appended to calls as its name followed by its arguments, separated by spaces. Recorded frames
 * are only counted in records, because they come from the recording thread and only their number
 * matters to the tests. Both records are static, so the tests reset them before each run.
 */
package fr.telladex.werewolves;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** The game's native side, as AppActivity's native methods reach it: each call is written down. */
@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {

    /**
     * Copy-on-write, so calls from background threads can be added while a test reads the list.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Atomic because the recording thread increments it while the test thread reads it.
     */
    static final AtomicInteger records = new AtomicInteger();

    @Implementation
    protected static void mustLoadFaster() {
        calls.add("mustLoadFaster");
    }

    @Implementation
    protected static void callback(String name) {
        calls.add("callback " + name);
    }

    @Implementation
    protected static void sendRequest(String sku, String price) {
        calls.add("sendRequest " + sku + " " + price);
    }

    @Implementation
    protected static void sendSuccess(String token) {
        calls.add("sendSuccess " + token);
    }

    @Implementation
    protected static void sendFailure() {
        calls.add("sendFailure");
    }

    @Implementation
    protected static void sendNotifToken(String token) {
        calls.add("sendNotifToken " + token);
    }

    @Implementation
    protected static void sendRecord(short[] data, int nread) {
        // The samples are not kept; each call counts as one frame.
        records.incrementAndGet();
    }
}
