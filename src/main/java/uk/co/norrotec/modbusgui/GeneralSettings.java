package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.util.SimpleVariable;
import uk.co.norrotec.util.Variable;
import uk.co.norrotec.xml.Xml;

/**
 * General settings: the default slave id for new commands, and the limits and checks that every
 * request and response goes through.
 */
public class GeneralSettings implements Xml.Savable {

    private final Variable<Integer> slaveId = new SimpleVariable<>(1);
    /** Largest PDU sent or accepted, in bytes: 253 is the Modbus standard's. */
    private final Variable<Integer> maxPdu = new SimpleVariable<>(253);
    /** Enforce the standard's limits on the count of values in one request. */
    private final Variable<Boolean> checkCountLimits = new SimpleVariable<>(true);
    /** Responses must have the exact size and echo the request. */
    private final Variable<Boolean> strictChecking = new SimpleVariable<>(true);
    /** Accept messages longer than maxPdu. */
    private final Variable<Boolean> allowLongMessages = new SimpleVariable<>(false);
    /** Time to wait for a reply, in ms. */
    private final Variable<Integer> replyTimeout = new SimpleVariable<>(1000);

    public Variable<Integer> getSlaveId() {
        return slaveId;
    }

    public Variable<Integer> getMaxPdu() {
        return maxPdu;
    }

    public Variable<Boolean> getCheckCountLimits() {
        return checkCountLimits;
    }

    public Variable<Boolean> getStrictChecking() {
        return strictChecking;
    }

    public Variable<Boolean> getAllowLongMessages() {
        return allowLongMessages;
    }

    public Variable<Integer> getReplyTimeout() {
        return replyTimeout;
    }

    @Override
    public void save(Xml.Saver saver) throws IOException {
        saver.saveValue("slaveid", slaveId.getValue().intValue());
        saver.saveValue("maxpdu", maxPdu.getValue().intValue());
        saver.saveValue("checkcountlimits", checkCountLimits.getValue().booleanValue());
        saver.saveValue("strictchecking", strictChecking.getValue().booleanValue());
        saver.saveValue("allowlongmessages", allowLongMessages.getValue().booleanValue());
        saver.saveValue("replytimeout", replyTimeout.getValue().intValue());
    }

    /** Elements absent from the file leave their settings as they are. */
    public Xml.Loader getXmlLoader() {
        return new Xml.AbstractLoader() {
            @Override
            public Xml.Loader startChild(String tag) {
                if (tag.equalsIgnoreCase("slaveid")) {
                    return integer(1, 247, slaveId);
                }
                // The range RtuPacketType.setMaxPdu accepts.
                if (tag.equalsIgnoreCase("maxpdu")) {
                    return integer(20, 65534, maxPdu);
                }
                if (tag.equalsIgnoreCase("checkcountlimits")) {
                    return bool(checkCountLimits);
                }
                if (tag.equalsIgnoreCase("strictchecking")) {
                    return bool(strictChecking);
                }
                if (tag.equalsIgnoreCase("allowlongmessages")) {
                    return bool(allowLongMessages);
                }
                if (tag.equalsIgnoreCase("replytimeout")) {
                    return integer(1, 600000, replyTimeout);
                }
                return null;
            }
        };
    }

    private static Xml.Loader integer(int min, int max, Variable<Integer> v) {
        return new Xml.IntegerLoader(min, max, v::setValue);
    }

    private static Xml.Loader bool(Variable<Boolean> v) {
        return new Xml.BooleanLoader(v::setValue);
    }
}
