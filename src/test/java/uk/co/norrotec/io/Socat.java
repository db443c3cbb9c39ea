package uk.co.norrotec.io;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test helper: socat joining two pseudo-terminals, a serial line for the tests. */
public class Socat {

    /** Starts socat with a pair of raw pseudo-terminals; destroy it after use. */
    public static Process start() throws IOException {
        return new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0", "pty,raw,echo=0").start();
    }

    /** Reads socat's log until both pseudo-terminals are made and data flows between them. */
    public static List<String> ptyNames(Process socat) throws IOException {
        BufferedReader log = new BufferedReader(new InputStreamReader(socat.getErrorStream()));
        Pattern pty = Pattern.compile("PTY is (\\S+)");
        List<String> ends = new ArrayList<>();
        for (String line; (line = log.readLine()) != null && !line.contains("transfer loop");) {
            Matcher m = pty.matcher(line);
            if (m.find()) ends.add(m.group(1));
        }
        assertEquals(2, ends.size());
        return ends;
    }
}
