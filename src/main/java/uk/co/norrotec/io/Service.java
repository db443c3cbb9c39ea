package uk.co.norrotec.io;

/** Interface to a service which can be terminated */
public interface Service {
    void terminate();
    boolean isAlive();
}
