package nz.org.telbero.wizard.bld;

import com.google.common.collect.Streams;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.RequiredArgsConstructor;

import nz.org.telbero.engine.Project;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.engine.bind.BindingContext;
import nz.org.telbero.engine.pipeline.ExecutionContext;
import nz.org.telbero.engine.pipeline.PipelineExecutor;
import nz.org.telbero.engine.pipeline.RealizedPipeline;
import nz.org.telbero.engine.pipeline.RealizedStep;
import nz.org.telbero.engine.pipeline.SinkConstructor;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.rl.ast.PipelineDeclaration;
import nz.org.telbero.rl.ast.StepDeclaration;
import nz.org.telbero.wizard.Answer;
import nz.org.telbero.wizard.EmptyQuestionSet;
import nz.org.telbero.wizard.Question;
import nz.org.telbero.wizard.QuestionSet;
import nz.org.telbero.wizard.Survey;
import nz.org.telbero.wizard.bld.change.NoChange;
import nz.org.telbero.wizard.bld.loc.ChangeLocation;

/**
 * represents the state of the builder at a certain point in time.
 * 
 * <p>A choice is defined by the user answering a question.  The choice is translated into
 * an AST which is built into a pipeline.  Finally the pipeline is realized to get the real step for
 * the user.</p>
 */
@Data
@AllArgsConstructor( access = AccessLevel.PROTECTED)
public class IncrementalBuildState {
    
    public static final String START_STEP_NAME = "start";
    
    public static final QuestionSet EMPTY_QUESTION_SET = new EmptyQuestionSet("empty", Survey.EMPTY_SURVEY);
    public static final Question EMPTY_QUESTION = new Question("", Void.class).optionalOne().inSet(EMPTY_QUESTION_SET);
    public static final Answer EMPTY_ANSWER = new Answer(EMPTY_QUESTION, Collections.emptyList());
    
    @Data
    @RequiredArgsConstructor
    public static class Context {
        /**
         * The survey that this build state is a part of
         */
        private final Survey        survey;
        
        /**
         * Provides a link back to the enclosing execution context that provides access to available
         * parts for pipelines.
         */
        private final ExecutionContext executionContext;
    }
    
    /**
     * Sentinel at the root of every chain of build states. Its last is null, but getLast returns
     * itself and isEmpty is true, so iteration and streams stop here and never include it.
     */
    public static IncrementalBuildState   empty(Context context) {
        // The NoChange over EMPTY_ANSWER gives the sentinel a question and question set, so
        // getQuestion and getQuestionSet on it never hit a null createdBy.
        return new IncrementalBuildState(context,
                                         null,
                                         new NoChange(EMPTY_ANSWER),
                                         PipelineDeclaration.EMPTY,
                                         RealizedPipeline.empty(context.executionContext, PipelineDeclaration.EMPTY)) {
            @Override
            public IncrementalBuildState getLast() {
                return this;
            }

            @Override
            public boolean isEmpty() {
                return true;
            }
        };
    }
    
    private final Context        	context;

    /**
     * the previous build state. Iteration over build states stops at the empty state,
     * see {@link #isEmpty()}.
     */
    private final IncrementalBuildState last;
    
    /**
     * the change that created this state from the previous one. This may range from no change (for NoOps)
     * to a step added or a replacement of a certain location.
     */
    private final PipelineChange createdBy;

    /**
     * contains the AST for the pipeline produced by this specific choice
     */
    private final PipelineDeclaration ast;

    /**
     * contains the pipeline realized for this specific choice based on {@link #ast}
     */
    private final RealizedPipeline realizedPipeline;
    
    private IncrementalBuildState(IncrementalBuildState      previous, 
                                 PipelineChange      newCreatedBy, 
                                 PipelineDeclaration newAst,
                                 RealizedPipeline    newPipeline) {
        super();
        this.last = previous;
        this.createdBy = newCreatedBy;
        // Every state in a chain shares the root's Context, so they all use the same survey and
        // execution context.
        this.context = previous.context;
        this.ast = newAst;
        this.realizedPipeline = newPipeline;
    }

    /**
     * append a build state
     * 
     * @param newCreatedBy What created this new state. This should be an element created as a part of pipeline choice
     * @param newAst The new pipeline AST, which should be the old Pipeline AST plus the changes described by
     *      {@code newCreatedBy}
     * @param newPipeline The pipeline realized from {@code newAst}
     * @return A new IncrementalBuildState object representing this build state following the new change
     * 
     * @throws IllegalArgumentException if the question has already been answered
     */
    public IncrementalBuildState append(@lombok.NonNull PipelineChange newCreatedBy, 
                                        @lombok.NonNull PipelineDeclaration newAst,
                                        @lombok.NonNull RealizedPipeline newPipeline) throws IllegalArgumentException {
        //prevent double answers
        buildStateStream().forEach((ptr) -> {
            // A question counts as already answered only when both the question and its question
            // set match. The empty sentinel is never checked because the stream stops before it.
            if (ptr.getQuestion().equals(newCreatedBy.getQuestion()) && ptr.getQuestionSet().equals(newCreatedBy.getQuestionSet())) {
                throw new IllegalArgumentException("already answered - "+ptr.getAnswer());               
            }
        });

        return new IncrementalBuildState(this, newCreatedBy, newAst, newPipeline);
    }

    
    /**
     *  provides an iterator over this and all previous {@link IncrementalBuildState build states}.
     */
    public Iterator<IncrementalBuildState> buildStateIterator() {
        return new Iterator<IncrementalBuildState>() {
            IncrementalBuildState ptr = IncrementalBuildState.this;
            
            @Override
            public boolean hasNext() {
                // The empty sentinel is never returned, so streaming from the empty state yields
                // nothing. Answer lookups on it then give empty results.
                return !ptr.isEmpty();
            }

            @Override
            public IncrementalBuildState next() {
                IncrementalBuildState toReturn = ptr;
                // Walks from newest to oldest. For example, states A then B give B, A.
                ptr = ptr.getLast();
                return toReturn;
            }
        }; 
    }
    
    /**
     * Returns a stream of this incremental build state and all steps leading to this step.
     */
    public Stream<IncrementalBuildState> buildStateStream() {
        return Streams.stream(buildStateIterator());
    }
    
    /**
     * returns true if any of the steps in this build state failed to realize.
     */
    public boolean isInvalid() {
        // One failed realization anywhere in the history makes this state invalid, even if the
        // latest pipeline realized cleanly.
        return buildStateStream().anyMatch(ibs -> ibs.realizedPipeline.hasFailures());
    }

    /**
     * Attempts to get a single output step.  This will filter out any steps that are sinks.  
     * If there is no output step, then the dependency of the {@link SinkConstructor sink steps} will be returned 
     * if they share a common dependency.
     *
     * @throws IllegalStateException if more than output step is available.  This could occur if there are multiple outputs from a pipeline.
     */
    public RealizedStep getRealizedStep() throws IllegalStateException {
        Set<RealizedStep> endSteps = getRealizedPipeline().getEndSteps();
        // Sinks are recognised by their step type being SinkConstructor.
        List<RealizedStep> nonSinkEndSteps = endSteps.stream().filter(step -> !step.getStepType().equals(SinkConstructor.class)).collect(Collectors.toList());
        
        if (nonSinkEndSteps.size() == 1) {
           return nonSinkEndSteps.iterator().next(); 
        } else if ((nonSinkEndSteps.isEmpty()) && (!endSteps.isEmpty())) {
            // This may be a sink because the output of sinks are not handled well.
            // If they all share the same dependency, we can simply return that dependency and the sinks
            // if required would be added to respond to the input.
            RealizedStep dependsOn = null;
            for (RealizedStep sink : endSteps) {
                if (dependsOn == null) {
                    // Only the first dependency of each sink is compared, and by identity. Sinks
                    // fed by step X and X give X; sinks fed by X and Y give no answer.
                    dependsOn = sink.getDependencies().get(0);
                } else if (dependsOn != sink.getDependencies().get(0)) {
                    dependsOn = null;
                    break;
                }
            }

            if (dependsOn != null) {
                return dependsOn;
            }
        } 
        
        // Reached when there are several non-sink end steps, no end steps at all, or sinks whose
        // first dependencies differ.
        throw new IllegalStateException("can not return a single step - previous state had multiple outputs");
    }
    
    /**
     * Returns the struct produced by the step found at the given location, or an empty struct if
     * there is none.
     */
    public Struct getInputStruct(ChangeLocation location) {
        // Returns an empty struct when the location finds nothing, so callers get a struct rather
        // than an absent value.
        Optional<PipelineDeclaration.Found> found = location.findOne(this);
        if (!found.isPresent()) {
            return Struct.EMPTY_STRUCT;
        }
        
        StepDeclaration targetStep = found.get().getStep();
        
        Optional<RealizedStep> realizedStep = getRealizedPipeline()
                                                .getRealizedSteps().stream()
                                                .filter((step) -> targetStep.equals(step.getAst()))
                                                .findFirst();
        
        return realizedStep.map(step -> step.getProduces()).orElse(Struct.EMPTY_STRUCT);
    }

    /**
     * Returns the input struct to {@code question}
     */
    public Struct getInputStruct(Question question) {
        return this.getInputStruct(question.getChangeLocation());
    }
    
    public boolean isEmpty() {
        return false;
    }

    public Optional<Answer> getAnswer(String questionSetId, String questionName) {
        // The stream runs newest first, so findFirst gives the most recent answer. Ids and names
        // are compared as exact strings.
        return buildStateStream().filter((ptr) -> ptr.getQuestionSet().getId().equals(questionSetId) &&
                                                  ptr.getQuestion().getName().equals(questionName)).findFirst().map(IncrementalBuildState::getAnswer);
    }
    
    public Optional<Answer> getAnswer(Question q) {
        return getAnswer(q.getQuestionSet().getId(), q.getName());
    }
    
    public <T> Optional<T> getResponse(String questionSetId, String questionName, Class<T> expectedResponseType) {
        return getAnswer(questionSetId, questionName).map((ans) -> ans.getValueAs(expectedResponseType));
    }
    
    public <T> List<T> getAnswersTo(String questionSetId, String questionName, Class<T> expectedType) {
        return getAnswer(questionSetId, questionName).map((ans) -> ans.getValuesAs(expectedType)).orElse(Collections.emptyList());
    }
    
    public <T> T getAnswerTo(String questionSetId, String questionName, Class<T> expectedType) {
        // Returns null, not an empty Optional, when the question has no answer.
        return getAnswer(questionSetId, questionName).map((ans) -> ans.getValueAs(expectedType)).orElse(null);
    }

    /**
     * Realizes a pipeline from the given AST, against the shared execution context. Questions and
     * their answers are not used; the steps that fail to realize are in the realized pipeline.
     */
    public ResultOrProblems<RealizedPipeline> realizePipeline(PipelineDeclaration realizeThisAst) {
        return ResultOrProblems.of(getContext().getExecutionContext().realize(realizeThisAst));
    }

    public Answer getAnswer() {
        return createdBy.getAnswer();
    }
    
    public QuestionSet getQuestionSet() {
        return createdBy.getQuestionSet();
    }
    
    public Question getQuestion() {
        return createdBy.getQuestion();
    }
    
    public Project getProject() {
        return getContext().getExecutionContext().getProject();
    }
    
    public List<Answer> getAllAnswers() {
        // Ordered newest first and excludes the empty sentinel's answer, so a fresh chain gives an
        // empty list.
        return buildStateStream().map(IncrementalBuildState::getAnswer).collect(Collectors.toList());
    }
    
    public boolean isQuestionSetAnswered(String questionSetId) {
        // True as soon as any question from the set has an answer, even an empty one.
        return buildStateStream().anyMatch((IncrementalBuildState ibs) -> ibs.getQuestionSet().getId().equals(questionSetId));
    }

    public boolean wasAsked(String questionSetId, String questionName) {
        // True for an asked question even if its answer is empty; use isResponseGiven to exclude
        // empty answers.
        return getAnswer(questionSetId, questionName).isPresent();
    }
    
    /**
    * True if the last question asked takes a single value and its answer equals the given value
    */
    public boolean lastAnswerWas(Object value) {
       // value must be non-null because equals is called on it. This is false for multi-value
       // questions, whatever the answer is.
       return getQuestion().isSingleValueQuestion() && value.equals(getAnswer().getValueAs(Object.class));
    }

    /**
     * True if a non-empty answer has been given to the question.
     */
    public boolean isResponseGiven(String questionSetId, String questionName) {
        // A question that was asked but left with an empty answer gives false here, unlike
        // wasAsked.
        return getAnswer(questionSetId, questionName).map(answer -> !answer.isEmpty()).orElse(false);
    }
    
    /** only true if an answer has been given to the question, in which case the callback receives the answer's value.
     * @return true if responded to, otherwise false
     */
    public <T> boolean ifResponseGiven(String questionSetId, String questionName, Class<T> clazz, Consumer<T> callback) {
        Optional<Answer> answer = getAnswer(questionSetId, questionName);
        // The callback runs only for a present, non-empty answer, and receives a single value
        // converted to clazz.
        if (answer.isPresent() && !answer.get().isEmpty()) {
            callback.accept(answer.get().getValueAs(clazz));
            return true;
        } else {
            return false;
        }
    }

    public BindingContext getBindingContext() {
        return getContext().getExecutionContext().getBindingContext();
    }

    public PipelineExecutor getPipelineExecutor() {
        return getContext().getExecutionContext().getPipelineExecutor();
    }
    
    public Survey getSurvey() { 
        return this.context.survey;
    }
    
    @Override
    public String toString() {
        return String.format("IncrementalBuildState(last-answer=%s)", createdBy.getAnswer());
    }
}
