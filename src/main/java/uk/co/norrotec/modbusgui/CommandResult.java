package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.Objects;

import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * A result that is only an exception or a response time, such as that of Write Single Coil. Also
 * saves and loads the &lt;exception&gt; element that every command's result uses.
 */
public class CommandResult implements Command.Result, Xml.Savable {

    private final ModbusException exception;
    private final long responseTime;

    private CommandResult(ModbusException exception, long responseTime) {
        this.exception = exception;
        this.responseTime = responseTime;
    }

    /** A result holding an exception, which may be null (no exception expected). */
    public static CommandResult create(ModbusException exception) {
        return new CommandResult(exception, 0);
    }

    /** A successful result. */
    public static CommandResult create(long responseTime) {
        return new CommandResult(null, responseTime);
    }

    @Override
    public ModbusException getException() {
        return exception;
    }

    @Override
    public long getResponseTime() {
        return responseTime;
    }

    /**
     * Called on the expected result: the actual result must hold a matching exception if one is
     * expected, and none otherwise.
     */
    @Override
    public boolean matches(Command.Result other) {
        if (exception != null) {
            return exception.matches(other.getException());
        }
        return other.getException() == null;
    }

    /** Equal when the exceptions are equal; the response time is left out. */
    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        return Objects.equals(exception, ((CommandResult) o).exception);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(exception);
    }

    @Override
    public void save(Xml.Saver saver) throws IOException {
        if (exception != null) {
            saveException(saver, exception);
        }
    }

    /**
     * Write e as an &lt;exception&gt; element: its code, whether it is an error response, and
     * its help id.
     */
    public static void saveException(Xml.Saver saver, ModbusException e) throws IOException {
        saver.startTag("exception");
        saver.saveValue("code", e.getErrorCode());
        saver.saveValue("response", e.isResponse());
        if (e.getHelpId() != null) {
            saver.saveValue("helpid", e.getHelpId());
        }
        saver.endTag("exception");
    }

    /**
     * A loader for what saveException writes. The code is required; a missing response flag means
     * an error response and a missing help id the code's default.
     */
    public static Xml.Loader getExceptionLoader(final Xml.Receiver<ModbusException> receiver) {
        return new Xml.AbstractLoader() {
            private int code = -1;
            private boolean response = true;
            private String helpId = null;

            @Override
            public Xml.Loader startChild(String tag) {
                if (tag.equalsIgnoreCase("code")) {
                    return new Xml.IntegerLoader(0, 255, new Xml.Receiver<Integer>() {
                        @Override
                        public void receive(Integer value) {
                            code = value;
                        }
                    });
                }
                if (tag.equalsIgnoreCase("response")) {
                    return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
                        @Override
                        public void receive(Boolean value) {
                            response = value;
                        }
                    });
                }
                if (tag.equalsIgnoreCase("helpid")) {
                    return new Xml.StringLoader(new Xml.Receiver<String>() {
                        @Override
                        public void receive(String value) {
                            helpId = value.equals("") ? null : value;
                        }
                    });
                }
                return null;
            }

            @Override
            public void end(String value) throws ValueException {
                if (!value.equals("")) {
                    throw new ValueException("Value not allowed");
                }
                if (code < 0) {
                    throw new ValueException("<code> missing");
                }
                receiver.receive(new ModbusException(code, helpId, null, response));
            }
        };
    }
}
