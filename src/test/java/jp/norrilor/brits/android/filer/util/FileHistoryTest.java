/*
 * Checks that FileHistory keeps only the 50 most recent pushed states and hands them back newest
 * first.
 */
package jp.norrilor.brits.android.filer.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.model.ViewState;

public class FileHistoryTest {
    @Test
    public void keepsTheNewestFiftyAndPopsNewestFirst() {
        FileHistory history = new FileHistory();
        List<ViewState> pushed = new ArrayList<>();
        for (int i = 0; i < 55; i++) {
            ViewState state = new ViewState();
            pushed.add(state);
            history.push(state);
        }
        // pop(false) returns the newest state without removing it, since the loop below pops that
        // same state again.
        assertSame(pushed.get(54), history.pop(false));
        for (int i = 54; i >= 5; i--) {
            assertTrue(history.hasEntries());
            assertSame(pushed.get(i), history.pop(true));
        }
        // After 50 pops, from index 54 down to 5, the history is empty; the first five pushes were
        // dropped, and popping now yields null.
        assertFalse(history.hasEntries());
        assertNull(history.pop(true));
    }
}
