package uk.co.norrotec.gui;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.Helpful;
import uk.co.norrotec.util.Reporter;

/**
 * A GUI component that will display messages with error, warning or
 * information icons.
 * <p>
 * Most public methods are re-entrant (can be called from any
 * thread). They ensure that there is no re-entrancy problem within
 * {@link StatusBar}, by executing within the event dispatch thread
 * where necessary.
 */
public class StatusBar extends JPanel implements Reporter {

    private final JLabel icon;
    private final JLabel text;
    private final Icon errorIcon;
    private final Icon warningIcon;
    private final Icon informationIcon;
    private final Border border;
    private ValueListener clearListener;
    private Action cancelAction;
    private Action clearAction;

    private final String id;
    /**
     * These flags track what is currently displayed. They stop showMessage, showInfo and
     * showWarning from overwriting a more serious message, and any change to them notifies
     * statusListeners. They are written only on the event dispatch thread.
     */
    private boolean hasError;
    private boolean hasWarning;
    private final ValueEventSource statusListeners;
    private final HelpViewer helpViewer; // optional
    /**
     * Set by each show method. The Error Help button and the F4 binding are added only when both
     * helpViewer and helpId are non-null.
     */
    private String helpId; // help id of the current message
    private final Action helpAction;

    /**
     * Create status bar with error help (F4 key) enabled.
     * @param id status bar id
     * @param helpViewer null for no error help
     */
    public StatusBar(String id, HelpViewer helpViewer) {
        // Construction must happen on the event dispatch thread.
        Event.checkIsEventDispatchThread();
        this.id = id;
        this.helpViewer = helpViewer;
        border = BorderFactory.createLoweredBevelBorder();
        errorIcon = UIManager.getIcon("OptionPane.errorIcon");
        warningIcon = UIManager.getIcon("OptionPane.warningIcon");
        informationIcon = UIManager.getIcon("OptionPane.informationIcon");

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        icon = new JLabel();

        // Add a multi-line text string so that the preferred height
        // is large enough to display three lines of text.
        String sampleLine =
            "This_is_an_example_line_that_is_45_chars_long<br>";
        String sampleText = "<html>" + sampleLine +
                            sampleLine + sampleLine;
        // The sample text is only used to size the bar. clear() at the end of the constructor
        // replaces it.
        text = new JLabel(sampleText);
        clearListener = null;
        cancelAction = null;
        clearAction = null;
        hasError = false;
        hasWarning = false;
        statusListeners = new ValueEventSource();
        helpId = null;

        add(Box.createHorizontalStrut(10));
        add(icon);
        add(text);

        helpAction = new AbstractAction("Error Help") {
            @Override
            public void actionPerformed(ActionEvent event) {
                Event.checkIsEventDispatchThread();
                if (helpViewer != null && helpId != null) {
                    helpViewer.viewError(helpId);
                }
            }
        };
        helpAction.putValue(
            Action.SHORT_DESCRIPTION,
            "Get help on this error message"
        );

        // clear() at the end of the constructor removes this binding again through reset(). From
        // then on, addButtons restores it only for messages that have a help id.
        getInputMap(WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0), "error_help");
        getActionMap().put("error_help", helpAction);

        /*
         * The preferred size holds both:
         *  stub error text
         *  error icon plus border
         */
        Dimension dim = text.getMinimumSize();
        // Height is the taller of the icon and the text, and width is their sum. For example, a
        // 32-pixel icon with 48-pixel text gives a height of 48 + 2 for the border. The icons are
        // null if the look and feel defines none, which counts as size 0.
        int height = errorIcon == null ? 0 : errorIcon.getIconHeight();
        if (dim.height > height) {
            height = dim.height;
        }
        int width = dim.width + (errorIcon == null ? 0 : errorIcon.getIconWidth());
        setPreferredSize(new Dimension(width + 2, height + 2));
        // Replaces the sizing text and leaves the bar empty, with no error or warning state.
        clear();
    }

    /**
     * Create status bar without error help.
     */
    public StatusBar(String id) {
        this(id, null);
    }

    /**
     * Get ValueListener to clear status bar display.
     * @return value listener
     */
    public ValueListener getClearListener(final String cid) {
        // The listener is created once and cached. Later calls return the same listener, still
        // bound to the cid from the first call.
        Event.checkIsEventDispatchThread();
        if (clearListener == null) {
            clearListener = new ValueListener() {
                @Override
                public void valueChanged(ValueEvent event) {
                    clear(cid);
                }
            };
        }
        return clearListener;
    }

    /**
     * Rebuilds the panel as strut, icon and text, dropping any buttons, the border, the help id
     * and the F4 binding. It does not change hasError or hasWarning; callers follow it with
     * redisplay.
     */
    private void reset() {
        removeAll();
        helpId = null;
        getInputMap(WHEN_IN_FOCUSED_WINDOW).remove(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
        setBorder(null);
        text.setText("");
        icon.setIcon(null);
        add(Box.createHorizontalStrut(10));
        add(icon);
        add(text);
    }

    /**
     * Revalidates because child components were added or removed. Listeners are fired once per
     * flag that changes, so switching directly from an error to a warning fires twice.
     */
    private void redisplay(boolean error, boolean warning) {
        revalidate();
        repaint();
        if (error != hasError) {
            hasError = error;
            statusListeners.fireValueChanged(this);
        }
        if (warning != hasWarning) {
            hasWarning = warning;
            statusListeners.fireValueChanged(this);
        }
    }

    /**
     * Escapes HTML-special characters so the text is shown literally inside the html label. For
     * example, "a<b & c" becomes "a&lt;b &amp; c".
     */
    private void escapeString(StringBuilder buf, String str) {
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            switch (ch) {
            case '<':
                buf.append("&lt;");
                break;
            case '>':
                buf.append("&gt;");
                break;
            case '"':
                buf.append("&quot;");
                break;
            case '&':
                buf.append("&amp;");
                break;
            default:
                buf.append(ch);
                break;
            }
        }
    }

    /**
     * Lines are split on newlines and joined with <br>, and empty lines are dropped. For example,
     * "one\n\ntwo" shows as two lines.
     */
    private void showText(String str) {
        String[] split = str.split("\n");
        StringBuilder buf = new StringBuilder();
        buf.append("<html>");
        boolean first = true;
        for (int i = 0; i < split.length; i++) {
            if (split[i].length() != 0) {
                if (! first) {
                    buf.append("<br>");
                }
                escapeString(buf, split[i]);
                first = false;
            }
        }
        text.setText(buf.toString());
    }

    /**
     * A null action is skipped. Clicking a button does not take keyboard focus from the component
     * the user was working in.
     */
    private void addButton(Action action) {
        if (action == null) {
            return;
        }
        JButton button = new JButton(action);
        button.setRequestFocusEnabled(false);
        add(button);
    }

    private void addButtons(Action[] actions) {
        for (Action action: actions) {
            addButton(action);
        }
        // reset() removed the F4 binding, so it is restored here only when help can actually be
        // shown.
        if (helpViewer != null && helpId != null) {
            addButton(helpAction);
            getInputMap(WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0), "error_help");
        }
    }

    /**
     * Clear status bar.
     * <p>
     * This may be invoked in any thread.
     */
    @Override
    public final void clear() {
        // Off the event dispatch thread, the call is re-posted to it, so the bar is cleared after
        // this method returns, not before.
        if (! EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    clear();
                }
            });
        } else {
            // Clearing also resets the error and warning flags, which lets informational messages
            // be shown again.
            reset();
            redisplay(false, false);
        }
    }

    /**
     * Clear status bar.
     * <p>
     * This may be invoked in any thread.
     */
    public final void clear(final String cid) {
        if (! EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    clear(cid);
                }
            });
        } else {
            reset();
            redisplay(false, false);
        }
    }

    /**
     * Clear status bar, then display informational message.
     * <p>
     * The status bar is not changed if it currently contains a warning
     * or error.
     * <p>
     * This may be invoked in any thread.
     * @param text status message
     * @param actions buttons (e.g. "Cancel")
     */
    public void showMessage(final String helpId, final String text, final Action... actions) {
        // The message is silently dropped if a warning or error is showing. When posted from
        // another thread, that check happens at the later time the call actually runs.
        if (! EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    showMessage(helpId, text, actions);
                }
            });
        } else if (! hasWarning && ! hasError) {
            reset();
            this.helpId = helpId;
            setBorder(border);
            showText(text);
            addButtons(actions);
            redisplay(false, false);
        }
    }

    /**
     * Clear status bar, then display informational message.
     * <p>
     * The status bar is not changed if it currently contains a warning
     * or error.
     * <p>
     * This may be invoked in any thread.
     * @param text status message
     * @param actions buttons (e.g. "Cancel")
     */
    public void showMessage(final String text, final Action... actions) {
        showMessage(null, text, actions);
    }

    /**
     * Clear status bar, then display informational message.
     * <p>
     * The status bar is not changed if it currently contains a warning
     * or error.
     * <p>
     * This may be invoked in any thread.
     * @param text status message
     * @param args arguments to formatted message
     */
    public void showMessage(final String text, final Object... args) {
        // text is a format string here, so a literal % must be written as %%. A call with text
        // plus Action arguments selects the Action... overload instead.
        showMessage(String.format(text, args), new Action[0]);
    }

    /**
     * As showMessage(text, args) with one String argument, which would otherwise select the
     * helpId overload.
     */
    public void showMessage(final String text, final String arg) {
        showMessage(text, new Object[] {arg});
    }

    /**
     * Clear status bar, then display error message.
     * <p>
     * This may be invoked in any thread.
     * @param text status message
     * @param actions buttons (e.g. "Cancel")
     */
    public void showError(final String helpId, final String text, final Action... actions) {
        if (! EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    showError(helpId, text, actions);
                }
            });
        } else {
            // An error always replaces whatever is shown, including an earlier error.
            reset();
            this.helpId = helpId;
            setBorder(border);
            showText(text);
            icon.setIcon(errorIcon);
            addButtons(actions);
            redisplay(true, false);
        }
    }

    /**
     * Clear status bar, then display error message.
     * <p>
     * This may be invoked in any thread.
     * @param text status message
     * @param actions buttons (e.g. "Cancel")
     */
    public void showError(final String text, final Action... actions) {
        showError(null, text, actions);
    }

    /**
     * Clear status bar, then display error message.
     * <p>
     * This may be invoked in any thread.
     * @param text status message (format specifiers allowed)
     * @param args arguments to formatted message
     */
    public void showError(final String text, final Object... args) {
        // text is a format string here, so a literal % must be written as %%.
        showError(String.format(text, args), new Action[0]);
    }

    /**
     * As showError(text, args) with one String argument, which would otherwise select the
     * helpId overload.
     */
    public void showError(final String text, final String arg) {
        showError(text, new Object[] {arg});
    }

    /**
     * Clear status bar, then display warning. The status bar is not
     * changed if it currently contains an error message.
     * <p>
     * This may be invoked in any thread.
     * @param text status message
     * @param actions buttons (e.g. "Cancel")
     */
    public void showWarning(final String helpId, final String text, final Action... actions) {
        // A warning replaces informational messages and earlier warnings, but never an error.
        if (! EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    showWarning(helpId, text, actions);
                }
            });
        } else if (! hasError) {
            reset();
            this.helpId = helpId;
            setBorder(border);
            showText(text);
            icon.setIcon(warningIcon);
            addButtons(actions);
            redisplay(false, true);
        }
    }

    /**
     * Clear status bar, then display warning. The status bar is not
     * changed if it currently contains an error message.
     * <p>
     * This may be invoked in any thread.
     * @param text status message
     * @param actions buttons (e.g. "Cancel")
     */
    public void showWarning(final String text, final Action... actions) {
        showWarning(null, text, actions);
    }

    /**
     * Return clear action, and create it if necessary. The clear action
     * will clear the current error message.
     * @return clear action
     */
    public Action getClearAction() {
        if (clearAction == null) {
            clearAction = new AbstractAction("Clear") {
                @Override
                public void actionPerformed(ActionEvent event) {
                    clear();
                }
            };
            // Created once and shared, so every message that offers Clear gets a new button bound
            // to this same action.
            clearAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
            clearAction.putValue(
                Action.SHORT_DESCRIPTION, "Clear status bar message"
            );
        }
        return clearAction;
    }

    /**
     * Return a cancel action, and create it if necessary. The cancel
     * action clears the status bar.
     * @return cancel action
     */
    public Action getCancelAction() {
        if (cancelAction == null) {
            cancelAction = new AbstractAction("Cancel") {
                @Override
                public void actionPerformed(ActionEvent event) {
                    clear();
                }
            };
            cancelAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
        }
        return cancelAction;
    }

    /**
     * Clear status bar, then display informational message. The status
     * bar is not changed if it currently contains a warning
     * or error.
     * <p>
     * This may be invoked in any thread.
     * @param text status message
     * @param actions buttons (e.g. "Cancel")
     */
    public void showInfo(final String helpId, final String text, final Action... actions) {
        // Same rules as showMessage, but shows the information icon.
        if (! EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    showInfo(helpId, text, actions);
                }
            });
        } else if (! hasWarning && ! hasError) {
            reset();
            this.helpId = helpId;
            setBorder(border);
            showText(text);
            icon.setIcon(informationIcon);
            addButtons(actions);
            redisplay(false, false);
        }
    }

    /**
     * Clear status bar, then display informational message. The status
     * bar is not changed if it currently contains a warning
     * or error.
     * <p>
     * This may be invoked in any thread.
     * @param text status message
     * @param actions buttons (e.g. "Cancel")
     */
    public void showInfo(final String text, final Action... actions) {
        showInfo(null, text, actions);
    }

    /**
     * Display an error message associated with an exception.
     * @param exception associated exception
     * @param actions optional action buttons for status bar
     */
    public void showException(Throwable exception, Action... actions) {
        String text = Exceptions.getMessage(exception);
        // Only Helpful exceptions carry a help id, so only they get the Error Help button and the
        // F4 key.
        if (exception instanceof Helpful) {
            showError(((Helpful)exception).getHelpId(), text, actions);
        } else {
            showError(text, actions);
        }
    }

    /**
     * Return true if the status bar currently has an error message.
     * @return true if an error is displayed
     */
    public boolean hasError() {
        return hasError;
    }

    public boolean hasWarning() {
        return hasWarning;
    }

    /**
     * Output warning message.
     * @param msg %-style message
     * @param args arguments to formatted message
     */
    @Override
    public void warn(String helpId, String msg, Object ... args) {
        // Reporter messages always include a Clear button. Clearing a warning or error is the only
        // way to let informational messages appear again.
        showWarning(helpId, String.format(msg, args), getClearAction());
    }

    /**
     * Output fatal error message (return false, so it can be embedded
     * in an expression).
     * @param msg %-style message
     * @param args arguments to formatted message
     * @return false
     */
    @Override
    public boolean fatal(String msg, Object... args) {
        showError(null, String.format(msg, args), getClearAction());
        return false;
    }

    /**
     * Output fatal error message (return false, so it can be embedded
     * in an expression).
     * @param msg %-style message
     * @param args arguments to formatted message
     * @return false
     */
    @Override
    public boolean fatal(Throwable th, String msg, Object... args) {
        showError(null, String.format(msg, args), getClearAction());
        return false;
    }

    /**
     * Output error message.
     * @param msg %-style message
     * @param args arguments to formatted message
     */
    @Override
    public void error(String helpId, String msg, Object... args) {
        showError(helpId, String.format(msg, args), getClearAction());
    }

    /**
     * Output informational message.
     * @param msg %-style message
     * @param args arguments to formatted message
     */
    @Override
    public void info(String helpId, String msg, Object... args) {
        showInfo(helpId, String.format(msg, args), getClearAction());
    }

    /**
     * Progress messages are not displayed.
     * @param msg %-style message
     * @param args arguments to formatted message
     */
    @Override
    public void trace(String helpId, String msg, Object... args) {
    }

    /**
     * Debug messages are not displayed.
     * @param msg %-style message
     * @param args arguments to formatted message
     * @return true
     */
    @Override
    public boolean debug(String msg, Object... args) {
        return true;
    }

    /**
     * Listeners are notified whenever hasError or hasWarning changes. Notification happens on the
     * event dispatch thread.
     */
    public void addStatusListener(ValueListener listener) {
        statusListeners.addListener(listener);
    }

    public void removeStatusListener(ValueListener listener) {
        statusListeners.removeListener(listener);
    }

}
