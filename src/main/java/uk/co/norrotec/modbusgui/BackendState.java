package uk.co.norrotec.modbusgui;

/**
 * The states that the part of the program which talks to the slave device goes through.
 */
public enum BackendState {
    /** Nothing is being sent. */
    IDLE,
    /** A command is being sent and its response awaited. */
    BUSY;

    /** Is told of each change of state, on the event dispatch thread. */
    public interface Listener {
        void stateChanged(BackendState newState);
    }
}
