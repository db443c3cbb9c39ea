package uk.co.norrotec.modbusgui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * The command file: one root element holding the commands in order, each under its type's tag.
 */
public final class CommandFile {

    private static final String ROOT_TAG = "commands";

    /** Each command type's tag and its loader. */
    private static final Map<String, BiFunction<Xml.Receiver<Command>, Boolean, Xml.Loader>>
            loaders = Map.of(
                    Command1.tag, Command1::getXmlLoader,
                    Command4.tag, Command4::getXmlLoader,
                    Command5.tag, Command5::getXmlLoader,
                    Command8.tag, Command8::getXmlLoader,
                    Command11.tag, Command11::getXmlLoader,
                    CommandRaw.tag, CommandRaw::getXmlLoader);

    private CommandFile() {
    }

    /**
     * Load the commands of a file, with their expected results in tester mode. Elements of an
     * unknown tag are skipped.
     *
     * @throws ValueException if a value is missing or wrong or the file is not well formed; the
     *             message gives the line
     */
    public static List<Command> load(File file, boolean isTester)
            throws IOException, ValueException {
        final List<Command> commands = new ArrayList<>();
        Xml.load(file, new Xml.AbstractLoader() {
            @Override
            public Xml.Loader startChild(String tag) {
                BiFunction<Xml.Receiver<Command>, Boolean, Xml.Loader> loader =
                        loaders.get(tag.toLowerCase(Locale.ROOT));
                return loader == null ? null : loader.apply(commands::add, isTester);
            }
        });
        return commands;
    }

    /** Save the commands to a file, in order. */
    public static void save(File file, List<? extends Command> commands) throws IOException {
        try (Xml.Saver saver = new Xml.Saver(new FileOutputStream(file), ROOT_TAG)) {
            for (Command command : commands) {
                saver.saveValue(command.getTag(), command);
            }
        }
    }
}
