package uk.co.norrotec.gui;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;

/**
 * Test helper: runs code on the event dispatch thread, shows components, types and moves focus.
 */
final class Edt {

    interface Code {
        void run() throws Exception;
    }

    private Edt() {
    }

    static <T> T call(Callable<T> code) throws Exception {
        List<T> result = new ArrayList<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.add(code.call());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw cause.getCause() instanceof Exception ? (Exception) cause.getCause() : (Exception) cause;
        }
        return result.get(0);
    }

    static void run(Code code) throws Exception {
        call(() -> {
            code.run();
            return "";
        });
    }

    /** Show the components in a frame. */
    static JFrame show(Component... components) throws Exception {
        return call(() -> {
            JFrame frame = new JFrame();
            frame.setLayout(new FlowLayout());
            for (Component c : components) {
                frame.add(c);
            }
            frame.pack();
            frame.setVisible(true);
            return frame;
        });
    }

    /** Ask for focus on c; return the focus owner once c has it, or after 2 s. */
    static Component focus(Component c) throws Exception {
        run(() -> c.requestFocusInWindow());
        return owner(c);
    }

    /** Return the focus owner once c has focus, or after 2 s. */
    static Component owner(Component c) throws Exception {
        Component owner = null;
        for (int i = 0; i < 40 && owner != c; i++) {
            Thread.sleep(50);
            owner = call(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
        }
        return owner;
    }

    /** Replace the text as the user would, keystroke-like, through the document. */
    static void type(JTextComponent field, String text) throws Exception {
        run(() -> {
            field.selectAll();
            field.replaceSelection(text);
        });
    }

    /** Press a key in c. */
    static void key(Component c, int keyCode) throws Exception {
        run(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                                               keyCode, KeyEvent.CHAR_UNDEFINED)));
    }

    /** The changing flags of the events a listener receives. */
    static List<Boolean> events(Consumer<ValueListener> add) {
        List<Boolean> flags = new ArrayList<>();
        add.accept((ValueEvent e) -> flags.add(e.isChanging()));
        return flags;
    }
}
