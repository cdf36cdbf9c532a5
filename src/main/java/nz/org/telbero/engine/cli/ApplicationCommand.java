package nz.org.telbero.engine.cli;

import java.util.concurrent.Callable;
import java.util.function.Function;

import lombok.Setter;

import nz.org.telbero.cli.Terminal;
import nz.org.telbero.engine.FailedObjectException;
import nz.org.telbero.engine.IdentifiedCollection;
import nz.org.telbero.engine.NoSuchObjectException;
import nz.org.telbero.engine.Project;
import nz.org.telbero.engine.Reference;
import nz.org.telbero.engine.i18n.Messages;

/**
 * A command that works on the project: it builds the engine and the project, then prints what
 * {@link #doCommand(Project)} returns, a {@link Table} as aligned text and anything else as text.
 */
public abstract class ApplicationCommand implements Callable<Integer> {

  /**
   * The bootstrap that started the program; the shared one unless the program hands over another.
   */
  @Setter private CliBootstrap bootstrap;

  public abstract Object doCommand(Project useProject);

  protected CliBootstrap getBootstrap() {
    return bootstrap == null ? CliBootstrap.getInstance() : bootstrap;
  }

  @Override
  public Integer call() {
    getBootstrap().buildEngine();
    Object result = doCommand(getBootstrap().buildProject());
    if (result instanceof Table) {
      getTerminal().getOut().print(((Table) result).toText());
    } else if (result != null) {
      getTerminal().getOut().println(result);
    }
    return 0;
  }

  public Terminal getTerminal() {
    return getBootstrap().getTerminal();
  }

  public Messages getMessages() {
    return getBootstrap().getMessages();
  }

  /**
   * The object with the id, or an exit with the problem of it being missing or broken.
   */
  public Object getObject(IdentifiedCollection<?> collection, String id, Terminal terminal) {
    try {
      return collection.get(id, terminal);
    } catch (NoSuchObjectException | FailedObjectException e) {
      throw new ExitException(e.getProblem(), e);
    }
  }

  /**
   * A column whose value comes from the loaded object, or shows its problems when it failed to load.
   */
  public <T> Table.Property<Reference<T>> asPropertyWithProblems(String name, Function<T, String> function) {
    return Table.Property.of(name, reference -> reference.getResult().map(function)
        .orElse(reference.getResult().getProblems().stream().map(getMessages()::renderProblem)
            .map(text -> text.replaceAll("\\s*\\R\\s*", " - ")).reduce((a, b) -> a + "; " + b).orElse("")));
  }
}
