/*
 * Test helpers that wait for a showing dialog by title, search a component tree for the first
 * component of a given type, and run code on the Swing event thread while the caller waits. Tests
 * usually open a modal dialog with invokeLater, wait for it with dialog, locate its parts with
 * find, then drive them inside edt.
 */
package zalravia;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/** Test helper: finds the windows and components that the program shows. */
final class Gui {

    /**
     * Polls up to 100 times with 100 ms sleeps, so it waits about ten seconds for a dialog opened
     * asynchronously before failing the test.
     */
    static JDialog dialog(String title) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle())) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + title);
    }

    static <T extends Component> T find(Container c, Class<T> type) {
        return find(c, type, null);
    }

    /** The first component of the type, and with the text where one is given (a button's). */
    static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component k : c.getComponents()) {
            // The cast to AbstractButton is reached only when text is given, so a text search
            // needs a button type or it throws ClassCastException.
            if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) {
                return type.cast(k);
            }
            // Depth-first: a match inside an earlier child container wins over later siblings.
            if (k instanceof Container) {
                T t = find((Container) k, type, text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    static void edt(Runnable r) throws Exception {
        // invokeAndWait blocks until the runnable has finished, so an empty runnable also lets
        // events queued before it run first.
        SwingUtilities.invokeAndWait(r);
    }
}
