package nz.org.telbero.wizard;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import nz.org.telbero.engine.FileProblems;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.engine.cli.ExitException;
import nz.org.telbero.engine.cli.PipelineRenderer;
import nz.org.telbero.engine.pipeline.RealizedPipeline;
import nz.org.telbero.engine.pipeline.RealizedStep;
import nz.org.telbero.engine.pipeline.SinkConstructor;
import nz.org.telbero.engine.resource.UriHelper;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.wizard.bld.IncrementalBuildState;

/**
 * Actions for the wizard.
 */
public class WizardActions implements PipelineRenderer {

    /**
     * A no-op action. Picking it just returns control to whoever ran the menu, so the wizard
     * carries on where it was.
     */
    public static final Action CONTINUE_ACTION = () -> {};

    private final CliPrompter cli;

    // Where to save the pipelines and models
    private final URI outTo;

    /**
     * Resolves filename against outTo and writes it through the given writer. Returns false after
     * showing the problems if the location can't be resolved or the file can't be opened or written. The
     * success message is only shown once the formatter has been closed.
     */
    private boolean writeFile(String filename, String fileDescription, Consumer<Formatter> writer) {
        ResultOrProblems<URI> uriResult = UriHelper.uriFromLocation(filename, outTo);
        if(uriResult.hasProblems()) {
            cli.displayProblems("Failed to write file", uriResult.getProblems());
            return false;
        }
        // Only the URI's path is used, so the resolved location has to be a local file.
        File outputFile = new File(uriResult.get().getPath());

        try (Formatter f = new Formatter(new FileOutputStream(outputFile))) {
            writer.accept(f);
            // the formatter keeps its write and close failures to itself until asked
            f.close();
            if (f.ioException() != null) {
                throw f.ioException();
            }

        } catch (IOException ex) {
            cli.displayProblems("Failed to write file",
                FileProblems.get().cantWriteTo(outputFile.toPath()).withChildren(Problems.caught(ex)));
            return false;
        }
        cli.showSuccessMessage(String.format("Saved %s to %s", fileDescription, uriResult.get().getPath()));
        return true;
    }

    /**
     * One name is used for both files: models_<name>.ini and pipeline_<name>.txt. No separate
     * pipeline model ini is written here.
     */
    public void saveModelIniAndPipeline(IncrementalBuildState buildState) {
        String modelName = cli.readlineWithTitle("Enter a name for the new model");
        saveModelIni(buildState, modelName);
        savePipelineDsl(buildState, modelName, false);
    }

    public void savePipelineDsl(IncrementalBuildState buildState, String pipelineName, boolean writeModelFile) {
        // For example, the name "flood" gives pipeline_flood.txt, relative to outTo.
        String pipelineLocation = String.format("pipeline_%s.txt", pipelineName);
        boolean success = writeFile(pipelineLocation, "pipeline",
            f -> f.format("%s", buildState.getAst().toSource()));

        // The model ini points at pipelineLocation, so it is only written if the pipeline file was
        // saved. For "flood" it declares [model flood-pipeline] with location =
        // pipeline_flood.txt.
        if(success && writeModelFile) {
            writeFile(String.format("models_pipeline_%s.ini", pipelineName), "pipeline model",
                f -> f.format("[model %s-pipeline]%nframework = pipeline%nlocation = %s%n",
                    pipelineName, pipelineLocation ));
        }
    }

    public void savePipelineDsl(IncrementalBuildState buildState) {
        String pipelineName = cli.readlineWithTitle("Enter a name for your pipeline");
        savePipelineDsl(buildState, pipelineName, true);
        cli.println("");
    }

    public void saveModelIni(IncrementalBuildState buildState) {
        String modelName = cli.readlineWithTitle("Enter a name for a new model ini file");
        saveModelIni(buildState, modelName);
        cli.println("");
    }

    private void saveModelIni(IncrementalBuildState buildState, String modelName) {
        // The lookup ignores its argument and always returns this build's survey.
        ConfigParser parser = new ConfigParser(ignored -> buildState.getSurvey());

        writeFile(String.format("models_%s.ini", modelName), "model",
            f -> {
                // The model header has to come before the key = value pairs produced by the
                // parser.
                f.format("[model %s]%nframework = wizard%n", modelName);
                parser.getConfigToWrite(buildState).forEach(
                    pair -> f.format("%s = %s%n", pair.getLeft(), pair.getRight()));
            }
        );
    }

    public String getRenderedPipeline(RealizedPipeline pipeline) {
        StringBuilder sb = new StringBuilder();
        // The formatter writes into the StringBuilder, so no file or stream is involved.
        printPipeline(pipeline, new Formatter(sb), cli.getMessages(), cli.getLocale());
        return sb.toString();
    }

    public List<Choice<Action>> getSaveOrShowActions(IncrementalBuildState buildState) {
        ImmutableList.Builder<Choice<Action>> builder = ImmutableList.builder();
        // Some advanced actions
        builder.add(new Choice<Action>("Undo", "U", () -> {throw new UndoException();}));
        builder.addAll(Arrays.asList(
            new Choice<Action>("List the attributes currently available in the pipeline", "L",
                () -> showInputScope(buildState)),
            new Choice<Action>("Save your current progress as a model INI file", "m",
                () -> saveModelIni(buildState)),
            new Choice<Action>("Save your current progress as a pipeline", "S",
                () -> savePipelineDsl(buildState)),
            new Choice<Action>("Print the current model pipeline", "P",
                () -> cli.println(buildState.getAst().toSource()).println()),
            new Choice<>("Print all answers given so far", "a",
                () -> showAnswers(buildState)),
            new Choice<Action>("Print very detailed information for the current model pipeline (for advanced users)", "d",
                () -> {
                // The current AST is realized again here. Only errors block printing; warnings
                // alone still let the pipeline print.
                ResultOrProblems<RealizedPipeline> pipeline = buildState.realizePipeline(buildState.getAst());
                if(pipeline.hasErrors()) {
                    cli.displayProblems("Failed to construct a realized pipeline", pipeline.getProblems());
                } else {
                    cli.println(getRenderedPipeline(pipeline.get()));
                }
            }),
            new Choice<Action>("Continue - Go back and continue the wizard process", "C",
                CONTINUE_ACTION),
            new Choice<Action>("Exit TelbeRo", "E", ExitException::quit)
        ));
        // The list order is the order the choices are shown in.
        return builder.build();
    }

    public List<Choice<Action>> getSurveyCompleteActions(IncrementalBuildState buildState) {
        ImmutableList.Builder<Choice<Action>> builder = ImmutableList.builder();
        // Get the user to save
        builder.addAll(Arrays.asList(new Choice<>("Save and run", "S", () -> {
                // Nothing stops here, so control returns and the caller goes on to run the
                // pipeline. The quit choice below exits after saving instead.
                saveModelIniAndPipeline(buildState);
                cli.println("");
            }),
            new Choice<>("Save and quit (without running it)", "q", () -> {
                saveModelIniAndPipeline(buildState);
                ExitException.quit();
            }),
            new Choice<>("Run it (without saving it)", "R", () -> cli.println(buildState.getAst().toSource()).println("")))
        );
        return builder.build();
    }

    /**
     * Returns end steps that are neither sinks nor steps producing an empty struct. If only sinks
     * were found, it falls back to the survey's analysis output step when that is named and
     * exists. The result may be empty.
     */
    private List<RealizedStep> getStepsInScope(IncrementalBuildState buildState) {
        // Slightly contorted examples to get the available input fields
        List<RealizedStep> endSteps = new ArrayList<>();
        int cappedSteps = 0;
        for (RealizedStep step: buildState.getRealizedPipeline().getEndSteps()) {
            // TODO this incorrectly assumes that if its earlier than the capped step, and the
            // impact step is also before the capped step, then the impact step produces the inputs,
            // which may not be true
            // Also, what if we get the step type for something like a map attribute step,
            // where the callable is the sink?
            if (step.getStepType() == SinkConstructor.class) {
                cappedSteps++;
                continue;
            }
            // Do not add these steps, since the real steps will be earlier in the pipeline
            if(step.getProduces().equals(Struct.EMPTY_STRUCT)) {
                continue;
            }
            endSteps.add(step);
        }

        // The fallback only applies when at least one end step was a sink and nothing usable was
        // left.
        if(endSteps.isEmpty() && cappedSteps > 0) {
            // Look for the analytical step
            Optional<RealizedStep> stepOr = buildState.getContext().getSurvey().getAnalysisOutputStepName()
                .flatMap(analysisStep -> buildState.getRealizedPipeline().getStep(analysisStep));
            stepOr.ifPresent(step -> endSteps.add(step));
        }
        return endSteps;
    }

    /**
     * Shows the input scope for the current pipeline
     */
    public void showInputScope(IncrementalBuildState buildState) {
        // Try using Struct to represent the structure of the attributes
        // That would mean that we have to create fake DSL variables, which a sink could
        // ordinarily consume
        // But for now let's just print out a list of the fields that the impact step
        // produces as input

        // TODO need a mechanism for annotating the inputs, maybe even in the questions themselves
        // TODO need an attribute browser
        for(RealizedStep step: getStepsInScope(buildState)) {
            cli.println(cli.title("Showing the attributes produced by the current pipeline:")).println();
            cli.println("The current end step '" + step.getStepName() + "' produces:");
            printStruct(step.getProduces(), "");
            cli.println("");
        }
    }

    /**
     * Flattens nested structs into dotted names, so a struct member exposure with a member value
     * prints as "  exposure.value - <type>". Nullable is stripped first, so nullable structs are
     * recursed into as well.
     */
    private void printStruct(Struct struct, String memberPrefix) {
        for(Struct.StructMember member: struct.getMembers()) {
            // Nullable will mostly display the same result to the user as our base type anyhow
            Type memberType = Nullable.strip(member.getType());
            Struct memberStruct = memberType.find(Struct.class).orElse(null);
            if(memberStruct == null) {
                cli.println("  " + memberPrefix + member.getKey() + " - " + memberType);
                continue;
            }
            printStruct(memberStruct, memberPrefix + member.getKey() + ".");
        }
    }

    /**
     * Shows all the answers so far
     */
    public void showAnswers(IncrementalBuildState buildState) {
        // Print out all the answers
        List<Answer> answers = buildState.getAllAnswers();
        // Reverse order of all the answers
        Collections.reverse(answers);
        cli.println(cli.title("Showing all answers:")).println();
        // Group the answers by their question set
        QuestionSet lastQuestionSet = IncrementalBuildState.EMPTY_QUESTION_SET;
        for(Answer answer: answers) {
            // Consecutive answers from the same question set share one heading. A set that comes
            // back after a different one gets its heading printed again.
            if(!answer.getQuestionSet().equals(lastQuestionSet)) {
                lastQuestionSet = answer.getQuestionSet();
                if(lastQuestionSet != IncrementalBuildState.EMPTY_QUESTION_SET) {
                    cli.println("");
                }
                cli.println(lastQuestionSet.getId() + " - " +
                    lastQuestionSet.getDescription(cli.getTerminal().getLocale()));
            }
            cli.println(String.format("  %s - %s", answer.getQuestion().getName(),
                    answer.getOriginalResponses()));
        }
        cli.println("");
    }

    /**
     * outTo is the base that relative file names are resolved against when saving.
     */
    public WizardActions(CliPrompter cli, URI outTo) {
        this.cli = cli;
        this.outTo = outTo;
    }
}
