package uk.co.norrotec.io;

/** Interface to a service factory */
public interface ServiceFactory {
    Service createService(Connection connection);
}
