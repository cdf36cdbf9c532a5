/*
 * Runs the wizard from the command line. A processor holds the build state of the model survey,
 * and for each question the first fitting asker reads the answer from the terminal before it is
 * applied to the pipeline. Between question sets a menu of show and save actions runs, and an undo
 * action there rolls the processor back one answer. When no questions remain, a completion action
 * runs and the finished pipeline is run into the output directory.
 */
package nz.org.telbero.wizard;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import nz.org.telbero.engine.FileProblems;
import nz.org.telbero.engine.Project;
import nz.org.telbero.engine.cli.ApplicationCommand;
import nz.org.telbero.engine.cli.ExitException;
import nz.org.telbero.engine.cli.model.RunCommand;
import nz.org.telbero.engine.pipeline.ExecutionContext;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.wizard.ask.AggregationExpressionAsker;
import nz.org.telbero.wizard.ask.AskRequest;
import nz.org.telbero.wizard.ask.AttributeAsker;
import nz.org.telbero.wizard.ask.BaseAsker;
import nz.org.telbero.wizard.ask.ChoiceAsker;
import nz.org.telbero.wizard.ask.TextAsker;
import nz.org.telbero.wizard.bld.IncrementalBuildState;
import nz.org.telbero.wizard.model2.ModelSurvey2;
import nz.org.telbero.wizard.survey2.PickQuestionSet;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * Builds a model by asking questions: the answers build its pipeline step by step.  Once a set of questions is
 * answered, a menu shows the pipeline and the answers, saves them, or undoes the last answer.  At the end the model is
 * saved, as {@code models_<name>.ini} and {@code pipeline_<name>.txt}, and run like {@code telbero model run}.
 */
@Command(name = "wizard")
public class WizardCommand extends ApplicationCommand {

    /**
     * Where the model and pipeline files are saved and the outputs go: a directory, made if need be.
     */
    @Option(names = {"-o", "--output"})
    public String output = ".";

    /**
     * Loops until the processor has no next question. An answer with problems, or one the pipeline
     * rejects, leaves the state as it was, so the same question is asked again.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object doCommand(Project project) {
        CliPrompter prompter = new CliPrompter(getTerminal(), getMessages());
        Path outputDirectory = Paths.get(output).toAbsolutePath();
        try {
            // Made before any question is asked, so an output path that can't be written stops the
            // command at once.
            Files.createDirectories(outputDirectory);
        } catch (IOException e) {
            throw new ExitException(FileProblems.get().cantWriteTo(outputDirectory).withChildren(Problems.caught(e)));
        }
        WizardActions actions = new WizardActions(prompter, outputDirectory.toUri());
        Survey survey = new ModelSurvey2(project.getEngine().getMessages()
                .newMessageSource(Survey.getSurveyMessageBundleName("survey2")));
        try (ExecutionContext context = project.newExecutionContext()) {
            WizardProcessor processor = new WizardProcessor(context, survey);
            // ChoiceAsker reads its choices from the processor's current build state each time it
            // asks, not once here.
            List<BaseAsker> askers = List.of(new AggregationExpressionAsker(prompter), new AttributeAsker(prompter),
                    new ChoiceAsker<>(prompter, PickQuestionSet.class, q -> (List) q.getChoices(processor.getBuildState())),
                    new TextAsker(prompter));
            while (true) {
                IncrementalBuildState state = processor.getBuildState();
                boolean done = processor.isDone();
                // The menu shows only between question sets: when the survey is done or the next
                // question picks a set. It needs at least one answer so far, and it never shows
                // right after the answer that picked a set.
                if ((done || processor.getNextQuestions().get(0).getParameterType() == PickQuestionSet.class)
                        && !state.isEmpty() && state.getQuestion().getParameterType() != PickQuestionSet.class
                        && showMenu(prompter, actions, processor)) {
                    // An undo changed the state, so doneness and the next question are worked out
                    // again from it.
                    continue;
                }
                if (done) {
                    break;
                }
                Question question = processor.getNextQuestions().get(0);
                // The first asker that accepts the question wins, so order matters; TextAsker
                // accepts every question and sits last, so get always finds one.
                BaseAsker asker = askers.stream().filter(a -> a.canAsk(state, question)).findFirst().get();
                ResultOrProblems<Answer.Response> response =
                        asker.ask(AskRequest.create(prompter, state, question, survey.getBackingData(state, question)));
                if (response.hasErrors()) {
                    prompter.displayProblems("Problems with your answer", response.getProblems());
                    // Nothing was applied, so the same question comes up again.
                    continue;
                }
                processor.applyAnswer(new Answer(question, List.of(response.get())));
                // A failed answer leaves the build state unchanged, so this question is asked
                // again next.
                if (processor.isFailed()) {
                    prompter.displayProblems("Your answer does not fit the pipeline", processor.getFailures());
                }
            }
            IncrementalBuildState finished = processor.getBuildState();
            // The completion action the user picks runs on the finished state before the pipeline
            // itself runs.
            prompter.choose("The model is complete", actions.getSurveyCompleteActions(finished)).data.run();
            return RunCommand.run(getTerminal(), "wizard", finished.getRealizedPipeline(), output);
        }
    }

    /**
     * Shows the menu until the user goes on; true when the last answer was undone.
     */
    private boolean showMenu(CliPrompter prompter, WizardActions actions, WizardProcessor processor) {
        // Show and save actions bring the menu back; only continue or undo leave it.
        while (true) {
            Choice<Action> chosen =
                    prompter.choose("What would you like to do?", actions.getSaveOrShowActions(processor.getBuildState()));
            try {
                chosen.data.run();
            } catch (UndoException e) {
                // Undo is signalled by the action throwing; the processor steps back to the state
                // before the last answer.
                processor.undo();
                return true;
            }
            if (chosen.data == WizardActions.CONTINUE_ACTION) {
                return false;
            }
        }
    }
}
