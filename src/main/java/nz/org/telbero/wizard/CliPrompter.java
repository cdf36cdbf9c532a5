package nz.org.telbero.wizard;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import lombok.Getter;

import nz.org.telbero.cli.Terminal;
import nz.org.telbero.engine.cli.ExitException;
import nz.org.telbero.engine.i18n.Messages;
import nz.org.telbero.engine.i18n.TranslationContext;
import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.problem.Problem;

/**
 * Asks a user at the terminal: prints to its output and reads the lines typed at its input.  The input ending
 * ends the program.
 */
public class CliPrompter implements TranslationContext {

    public static final List<Choice<Boolean>> YES_NO_CHOICES =
            List.of(new Choice<>("Yes", "y", true), new Choice<>("No", "n", false));

    @Getter private final Terminal terminal;
    @Getter private final Messages messages;
    private final BufferedReader reader;
    private final PrintStream out;

    public CliPrompter(Terminal terminal, Messages messages) {
        this.terminal = terminal;
        this.messages = messages;
        this.reader = new BufferedReader(new InputStreamReader(terminal.getIn(), Charset.defaultCharset()));
        this.out = terminal.getOut();
    }

    @Override
    public Locale getLocale() {
        return terminal.getLocale();
    }

    public CliPrompter println(String line) {
        out.println(line);
        return this;
    }

    public CliPrompter println() {
        out.println();
        return this;
    }

    /**
     * The text as a heading.
     */
    public String title(String text) {
        return text + System.lineSeparator() + "-".repeat(text.length());
    }

    public void showSuccessMessage(String message) {
        println(message);
    }

    public void displayProblems(String title, List<Problem> problems) {
        println(title);
        problems.forEach(problem -> println(messages.renderProblem(problem).replaceAll("(?m)^", "  ")));
    }

    public void displayProblems(String title, Problem... problems) {
        displayProblems(title, Arrays.asList(problems));
    }

    /**
     * Prints the title and reads the line that the user types, without its surrounding white space.
     */
    public String readlineWithTitle(String title) {
        out.print(title + ": ");
        out.flush();
        String line;
        try {
            line = reader.readLine();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (line == null) {
            throw new ExitException(1, "The input ended before the wizard did");
        }
        return line.trim();
    }

    /**
     * The question's text from its survey's messages, or its id.
     */
    public String getPrompt(Question question) {
        return question.getSurvey().getMessageSource().getMessage(question.getId(), getLocale()).orElse(question.getId());
    }

    /**
     * Lists the choices and reads the one that the user types: its shortcut, its label or its number.  Anything else
     * is shown as a problem and asked again.
     */
    public <T> Choice<T> choose(String prompt, List<Choice<T>> choices) {
        println(prompt);
        for (int i = 0; i < choices.size(); i++) {
            Choice<T> choice = choices.get(i);
            println(String.format("  %s) %s", choice.shortcut == null ? Integer.toString(i + 1) : choice.shortcut,
                    choice.label));
        }
        while (true) {
            String given = readlineWithTitle("Choose");
            for (int i = 0; i < choices.size(); i++) {
                Choice<T> choice = choices.get(i);
                if (given.equals(choice.shortcut) || given.equals(choice.label) || given.equals(Integer.toString(i + 1))) {
                    return choice;
                }
            }
            displayProblems("Not a choice", GeneralProblems.get().notAnOption(given, prompt,
                    choices.stream().map(c -> c.shortcut == null ? c.label : c.shortcut).collect(Collectors.toList())));
        }
    }
}
