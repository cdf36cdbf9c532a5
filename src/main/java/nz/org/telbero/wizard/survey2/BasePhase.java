package nz.org.telbero.wizard.survey2;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import nz.org.telbero.wizard.Question;
import nz.org.telbero.wizard.QuestionSet;
import nz.org.telbero.wizard.Survey;
import nz.org.telbero.wizard.bld.IncrementalBuildState;

/**
 * Represents a phase of a survey.   
 * 
 * This is more a NoOp base of any phase.        
 * 
 */
public class BasePhase implements Phase {
    
    /**
     * Returns empty backing data typed to the question, so BaseSurvey falls through to its enum or
     * pick-question defaults.
     */
    private static final BiFunction<IncrementalBuildState, Question, BackingData> NO_FUNCTION = (buildState, question) -> BackingData.empty(question.getParameterType());
    
    /** The survey that we are part of */
    protected final Survey survey;
    
    /** List of questionsets that we can skip */
    protected final Set<String> skippableQuestionSets = new HashSet<>();
    /**
     * Null until first built. When a constructor function is given, it is built eagerly.
     */
    protected List<? extends QuestionSet> builtQuestionSets;
    /**
     * Boolean.FALSE marks sets built once by the constructor function. Otherwise it holds the
     * build state they were built from, compared by identity.
     */
    private Object questionSetsBuiltWith;
    private final BiFunction<IncrementalBuildState, Question, BackingData> backingDataFunction;
    
    /** Very simplified section where we don't need a custom class. */
    public static BasePhase simple(Survey survey, String qsId, boolean skippable, Consumer<DefaultQuestionSet2> consumer) {
        return simple(survey, qsId, skippable, consumer, NO_FUNCTION );
    }

    public static BasePhase simple(Survey survey, String qsId, boolean skippable, Consumer<DefaultQuestionSet2> consumer, BiFunction<IncrementalBuildState, Question, BackingData> backingDataFunction) {
        return new BasePhase(survey, (phase) -> {
            DefaultQuestionSet2 qs = new DefaultQuestionSet2(qsId, phase);
            consumer.accept(qs);
            if (skippable) {
                // The constructor function runs inside the BasePhase constructor, so the skippable
                // id is registered before the phase is returned. skippableQuestionSets already
                // exists at that point because field initialisers run first.
                phase.skippableQuestionSets.add(qsId);
            }
            return Arrays.asList(qs);
        }, backingDataFunction );
    }
    
    public BasePhase(Survey survey) {
        this(survey, null, NO_FUNCTION );
    }
    
    /**
     * The constructor function receives this before construction ends. backingDataFunction is
     * assigned first for that reason, but subclass fields are still unset.
     */
    public BasePhase(Survey survey, Function<BasePhase, List<DefaultQuestionSet2>> constructor, BiFunction<IncrementalBuildState, Question, BackingData> backingDataFunction) {
        this.survey = survey;
        this.backingDataFunction = backingDataFunction;
        if (constructor != null) {
            this.questionSetsBuiltWith = Boolean.FALSE;
            builtQuestionSets = constructor.apply(this);
        }
    }

    @Override
    public List<QuestionSet> getAvailableQuestionSets(IncrementalBuildState buildState) {
        // If our incrementalbuild state has changed (its a new one), then clear the previous built question sets,
        // so they'll be rebuilt.
        if (builtQuestionSets == null || builtQuestionsInvalid(buildState)) {
            this.builtQuestionSets = buildQuestionSets(buildState);
            this.questionSetsBuiltWith = buildState;
        }
        // Answered sets are filtered out on every call, even when the cached list is reused.
        return builtQuestionSets.stream().filter( qs -> !buildState.isQuestionSetAnswered( qs.getId() ) ).collect(Collectors.toList());
    }

    protected boolean builtQuestionsInvalid(IncrementalBuildState buildState) {
        if (questionSetsBuiltWith == Boolean.FALSE) {
            return false; // built once by the static constructor, so they never need rebuilding
        }
        // otherwise, if our built with is in the list of incremental build state parents then they're still valid
        return !buildState.buildStateStream().anyMatch( bs -> bs == questionSetsBuiltWith );
    }

    /** Get all question sets; this will be filtered such that we only return unanswered qs */
    protected List<QuestionSet> buildQuestionSets(IncrementalBuildState buildState) {
        // This is a (really) simplified version of building question sets, which is that we assume we always return just one.
        return Collections.singletonList(buildQuestionSet(buildState));
    }

    /** Get a question set. But typically this is overridden and instead you override {@link #buildQuestionSets(IncrementalBuildState)}, which gives finer control */    
    protected QuestionSet buildQuestionSet(IncrementalBuildState buildState) {
        throw new RuntimeException("buildQuestionSets not overridden and no static constructor was supplied");
    }

    @Override
    public boolean canSkip(IncrementalBuildState buildState) {
        // allMatch on an empty list is true, so a phase with nothing left to answer can always be
        // skipped.
        return getAvailableQuestionSets(buildState).stream().allMatch( qs -> skippableQuestionSets.contains(qs.getId()));
        
    }


    @Override
    public BackingData getBackingData(IncrementalBuildState buildState, Question question) {
        return backingDataFunction.apply(buildState, question);
    }

    /**
     * @return true if the given question set belongs to this phase
     */
    @Override
    public boolean contains(QuestionSet questionSet) {
        if (questionSet instanceof DefaultQuestionSet2) {
            // Phase equality decides ownership. BasePhase does not override equals, so this is an
            // identity check.
            return ((DefaultQuestionSet2) questionSet).getPhase().equals(this);
        } else {
            return false;
        }
    }
    
    public Survey getSurvey() {
        return survey;
    }

}
