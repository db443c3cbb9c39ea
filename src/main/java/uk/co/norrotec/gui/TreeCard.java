package uk.co.norrotec.gui;

import uk.co.norrotec.event.ValueListener;

/**
 * A card (for example a settings page chosen from a tree) that reports unapplied changes and
 * errors to status listeners.
 */
public interface TreeCard extends Card {

    /** @return true if some value shown differs from the stored one */
    boolean hasUnappliedChanges();

    /** @return true if the card shows an error */
    boolean hasError();

    /** Listeners are told when the unapplied or error status may have changed. */
    void addStatusListener(ValueListener listener);

    void removeStatusListener(ValueListener listener);
}
