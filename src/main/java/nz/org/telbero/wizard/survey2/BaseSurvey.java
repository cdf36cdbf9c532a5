package nz.org.telbero.wizard.survey2;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import nz.org.telbero.engine.i18n.MessageSource;
import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.engine.util.Pair;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.wizard.Answer;
import nz.org.telbero.wizard.EmptyQuestionSet;
import nz.org.telbero.wizard.Question;
import nz.org.telbero.wizard.QuestionSet;
import nz.org.telbero.wizard.Survey;
import nz.org.telbero.wizard.bld.IncrementalBuildState;
import nz.org.telbero.wizard.bld.PipelineChange;

public class BaseSurvey implements Survey {
    
    protected final String id;
    protected final MessageSource messageSource;
    protected final List<Phase> phases;
    
    /** Remember the applicable question sets for the incremental build state */
    private Pair<IncrementalBuildState, List<QuestionSet>> lastQueriedApplicable;
    
    /** A special question set, to handle picking the next question set.   This allows the user to pick what questionset they want next. */
    private final QuestionSet surveyQuestions = new EmptyQuestionSet("wizard", this) {

        @Override
        public PipelineChange getPipelineChange(IncrementalBuildState buildState, Answer answer) {
            // the answer is a questionset, so we really want to store the answered questions against that question set
            // but the user wont pick the right qs, they'll just pick a name of the qs
            ResultOrProblems<QuestionSet> chosenOr = getQuestionSetChoice(buildState, answer);
            // An unresolvable pick becomes a failed change for this answer rather than an
            // exception.
            if (chosenOr.hasErrors()) { 
                return PipelineChange.failed(chosenOr.getProblems()).apply(answer);
            }
            QuestionSet chosen = chosenOr.get();
            
            // Sets other than DefaultQuestionSet2, such as QuestionSet.SKIP, fall back to the
            // EmptyQuestionSet handling.
            if (chosen instanceof DefaultQuestionSet2) {
                // let the chosen question set handle the answer
                return chosen.getPipelineChange(buildState, answer);
            } else {
                return super.getPipelineChange(buildState, answer);
            }
        }
    };
    
    public BaseSurvey(String id, MessageSource messageSource, Function<Survey, List<Phase>> phasesConstructor) {
        this.id = id;
        this.messageSource = messageSource;
        this.phases = phasesConstructor.apply(this);
    }

    @Override
    public BackingData getBackingData(IncrementalBuildState buildState, Question question) {
        // Precedence is: question-specific data, then phase data, then enum constants, then the
        // pick-question list, then empty. The first non-empty result wins.
        BackingData questionSpecificBackingData = question.getBackingData(buildState);
        if (!questionSpecificBackingData.isEmpty()) {
            return questionSpecificBackingData;
        }

        // The phase that owns the question's set, else the current phase, which can be null when
        // no phase owns the last question set. In that case this step is skipped.
        Optional<BackingData> phaseSpecificData = phases.stream()
            .filter(p -> p.contains(question.getQuestionSet())).findFirst()
            .or(() -> Optional.ofNullable(getCurrentPhase(buildState)))
            .map(p -> p.getBackingData(buildState, question));
        
        // if we have phase backing data & its not empty then return it
        if (phaseSpecificData.map( bd -> !bd.isEmpty() ).orElse(false)) {
            return phaseSpecificData.get();
        }
        
        
        // See if we have have an enum of possible values.
        if (question.getParameterType().isEnum()) {
            return new Choices(question.getParameterType(), Arrays.asList(question.getParameterType().getEnumConstants()));
          
        }
        
        // The choices are the applicable sets, including QuestionSet.SKIP when the phase can be
        // skipped.
        if (question.getParameterType().equals(PickQuestionSet.class)) { // special logic VERY hacky
            // hey man we've got question sets
            return new Choices(PickQuestionSet.class, pickQuestionSetList(getApplicableQuestionSets( buildState)));
        }
        
        return BackingData.empty(question.getParameterType());
        
    }

    /** Transforms a list of applicable question sets to pick question sets. */
    private List<PickQuestionSet> pickQuestionSetList(List<QuestionSet> applicableQuestionSets) {
        // Lists.transform is a lazy view, so each get creates a fresh PickQuestionSet.
        return Lists.transform(applicableQuestionSets, qs -> new PickQuestionSet(qs));
    }

    /** 
     * Get the current phase from a build state ONLY.
     */
    private Phase getCurrentPhase(IncrementalBuildState buildState) {

        // Steps back over pick-question answers to reach the last real question set.
        while (buildState.getQuestionSet().equals(surveyQuestions)) {
            buildState = buildState.getLast();
        }
                
        if (buildState.isEmpty()) { // nothing left so we're going to be at the first phase.
            // Assumes at least one phase is present.
            return phases.get(0);
        }

        for (Phase phase: phases) {
            if (phase.contains(buildState.getQuestionSet())) {
                return phase;
            }
        }
        // Callers handle null. getApplicableQuestionSets throws, and getBackingData ignores the
        // phase.
        return null; // couldn't find anyone in charge here.. Um.
    }
    
    /**
     * @return The list of applicable question sets for the current build state.    
     * This takes note of the phases, and what phases are available / unavailable given the build state.  
     *  
     * This method hits the cache if the previous query was for the same build state.
     */
    protected List<QuestionSet> getApplicableQuestionSets(IncrementalBuildState buildState) {
        // One-entry cache keyed by build state equality. Only the most recent query is kept.
        if (lastQueriedApplicable != null && lastQueriedApplicable.getLeft().equals(buildState))  {
            return lastQueriedApplicable.getRight();
        }
        
        // Each consecutive skip answer ending at this state moves one phase further. For example,
        // a complete phase followed by two skips lands three phases ahead.
        int numPhaseSkips = countPhaseSkipsInARow(buildState);
        
        Phase phase = getCurrentPhase(buildState);
        if (phase == null) {
            throw new RuntimeException("unowned phase after " + buildState.getQuestion());
        }
        if (phase.isComplete(buildState)) { // our phase is fully answered, so move on to the next one
            phase = getNextPhase(phase);
        }
        // move past a phase for each question set skip in a row
        for (int i = 0; i < numPhaseSkips; i++) {
            // Once past the last phase this stays null, because getNextPhase(null) matches
            // nothing.
            phase = getNextPhase(phase);
        }
        if (phase == null) {
            // No applicable sets makes getQuestionTree return the empty tree, which ends the
            // survey.
            return Collections.emptyList();
        }
        
        List<QuestionSet> all = new ArrayList<>();
        all.addAll(phase.getAvailableQuestionSets(buildState));
        if (phase.canSkip(buildState)) {
            all.add(QuestionSet.SKIP);
        }
        lastQueriedApplicable = Pair.of(buildState, all);
        return all;
    }
    
    /** 
     * @return true if the answer was to skip a questionset.
     */
    private boolean isQuestionSetSkip(Answer answer) {
        // The parameter type is checked first so getValueAs is only called on pick answers.
        return answer.getQuestion().getParameterType().equals(PickQuestionSet.class) &&
            answer.getValueAs(PickQuestionSet.class).isSkip();
    }

    /**
     * The number of previous QuestionSet skips.
     */
    private int countPhaseSkipsInARow(IncrementalBuildState buildState) {
        int counted = 0;
        while (isQuestionSetSkip(buildState.getAnswer())) {
            buildState = buildState.getLast();
            counted++;
        }
        return counted;
    }

    /**
     * Get the next phase after the one supplied.
     */
    private Phase getNextPhase(Phase after) {
        Iterator<Phase> phasesIter = phases.iterator();
        while (phasesIter.hasNext()) {
            Phase phase = phasesIter.next();
            if (phase.equals(after)) {
                // Null when after is the last phase or not in the list.
                return phasesIter.hasNext()? phasesIter.next(): null;
            }
        }
        return null;
    }

    @Override
    public PipelineChange getPipelineChange(IncrementalBuildState buildState, Answer answer) {
        // Dive into the right question set
        QuestionSet questionSet = answer.getQuestionSet();
        // Let the questionset do its thing and deal with it.
        return questionSet.getPipelineChange(buildState, answer);
    }
    
    /** Get the current question tree, based on where we are */
    private QuestionTree getCurrentQuestionTree(IncrementalBuildState buildState) {
        
        QuestionSet lastQuestionSet = buildState.getQuestionSet();
        // see if the last question set was our pick questionset, in which case we can get the _actual_ question set that was picked from the last answer
        if (lastQuestionSet.equals(surveyQuestions)) {
            PickQuestionSet pickQuestionSet = buildState.getAnswer().getValueAs(PickQuestionSet.class);
            // Relies on questionSet being filled in. getQuestionSetChoice stores the resolved set
            // back into the answer value when only an id was given.
            lastQuestionSet = pickQuestionSet.questionSet;
        } 
        
        return QuestionTree.fromList(lastQuestionSet.getQuestions());
    }

    @Override
    public QuestionTree getQuestionTree(IncrementalBuildState buildState) {
        QuestionTree tree = getCurrentQuestionTree(buildState);
        List<Question> nextQuestions = tree.getNextQuestions(buildState);
        // The current set has no questions left. Either the survey ends or the user is asked which
        // set comes next.
        if (nextQuestions.isEmpty()) { // empty question tree, get the next question tree
            if (getApplicableQuestionSets( buildState).isEmpty()) {
                // The end of the road
                return QuestionTree.empty();
            } 
            return nextQuestionSetChoice( buildState );
        } else {
            return tree;
        }
    }

    /** Resolves the question set that was picked by a "pick a question set" answer */
    private ResultOrProblems<QuestionSet> getQuestionSetChoice(IncrementalBuildState buildState, Answer answer) {
        PickQuestionSet pickQuestionSet = answer.getValueAs(PickQuestionSet.class);
        // A value built from Choices already carries the set. An id-only value must be resolved
        // against the applicable sets.
        if (pickQuestionSet.questionSet != null) {
            return ResultOrProblems.of(pickQuestionSet.questionSet);
        }
   
        List<QuestionSet> list = getApplicableQuestionSets(buildState);
        // The match is cached into the answer value, which getCurrentQuestionTree later reads.
        return list.stream()
            .filter( qs -> qs.getId().equals(pickQuestionSet.questionSetId))
            .findFirst()
            .map(qs -> { pickQuestionSet.questionSet = qs; return qs; })
            .map(qs -> ResultOrProblems.of(qs))
            .orElse(ResultOrProblems.failed(GeneralProblems.get().notAnOption(pickQuestionSet.questionSetId, answer.getQuestion().toParameter(), 
                list.stream().map(QuestionSet::getId).collect(Collectors.toList()) ) ) );
    }

    /** Type safe way of getting a phase of a known type */ 
    public <T extends Phase> Optional<T> getPhaseOfType(Class<T> clazz) {
        for (Phase phase: phases) {
            // Exact class match. A subclass of clazz is not returned.
            if (phase.getClass().equals(clazz)) {
                return Optional.of(clazz.cast(phase));
            }
        }
        return Optional.empty();
    }

    /** The next question tree choice should be a an "option" to pick the next question set.  */  
    private QuestionTree nextQuestionSetChoice(IncrementalBuildState buildState) {
        // number the pick question by how many pick questions came before it
        long nextCounter = buildState.buildStateStream()
            .filter( p -> p.getQuestion().getParameterType().equals(PickQuestionSet.class))
            .count() + 1;
            
        Question pick = new Question("question-choice-" + nextCounter, PickQuestionSet.class);
        // Placing the question in surveyQuestions routes its answer through the overridden
        // getPipelineChange.
        return QuestionTree.singleton(pick.inSet(surveyQuestions));
    }

    /**
     * @return true if any question set of the given phase appears in the build state
     */
    private boolean wasPhaseAnswered(IncrementalBuildState buildState, Phase phase) {
        // A phase counts as answered if any of its sets appears anywhere in the history.
        return buildState.buildStateStream().anyMatch(bs -> phase.contains(bs.getQuestionSet()));
    }

    /**
     * Get a list of all unanswered phases.
     */
    private List<Phase> getUnansweredPhases(IncrementalBuildState buildState) {
        List<Phase> unanswered = new ArrayList<>();
        for (Phase phase: phases) {
            if (!wasPhaseAnswered(buildState, phase)) {
                unanswered.add(phase);
            }
        }
        return unanswered;
    }

    @Override
    public boolean isFinished(IncrementalBuildState buildState) {
        if (buildState.isEmpty()) {
            return false; // we've not had a change
        }
        // if we have any unanswered phases or unanswered questions that are also required,  we can't be finished
        boolean phaseNeedsAnswering = getUnansweredPhases(buildState).stream().anyMatch( phase -> !phase.canSkip(buildState));
        if (phaseNeedsAnswering) {
            return false;
        } 
        
        // Even with all phases settled, required questions left in the current set block
        // finishing.
        boolean questionNeedsAnswering = getCurrentQuestionTree(buildState)
            .getNextQuestions( buildState )
            .stream().anyMatch( q  -> q.isRequired()); // question not answered & its required 
        
        return !questionNeedsAnswering;
    }

    public String getId() {
        return id;
    }

    @Override
    public MessageSource getMessageSource() {
        return messageSource;
    }
    
    public List<Phase> getPhases() {
        return phases;
    }

}
