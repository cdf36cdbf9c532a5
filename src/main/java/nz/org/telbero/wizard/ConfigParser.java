package nz.org.telbero.wizard;

import com.google.common.collect.Range;
import com.google.common.collect.Streams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import nz.org.telbero.engine.bind.ParamProblems;
import nz.org.telbero.engine.bind.Parameter;
import nz.org.telbero.engine.pipeline.ExecutionContext;
import nz.org.telbero.engine.problem.ProblemFactory;
import nz.org.telbero.engine.problem.SeverityLevel;
import nz.org.telbero.engine.util.Pair;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.wizard.bld.IncrementalBuildState;
import nz.org.telbero.wizard.survey2.PickQuestionSet;

/**
 * Utility functions for loading and writing key/value parameters that allow us to initialise our {@link IncrementalBuildState}
 * (wizard answer history)
 */
@RequiredArgsConstructor
public class ConfigParser {

  public static final LocalProblems PROBLEMS = Problems.get(LocalProblems.class);

  public interface LocalProblems extends ProblemFactory {
    Problem couldNotApplyChange(Object key);

    Problem indicesNotContiguous(String prefix, int index);

    Problem multipleKeysGiven(String prefix);

    Problem mixedSubKeys(String prefix, String originalKeys);

    @SeverityLevel(Problem.Severity.WARNING)
    Problem ignoredParamsTip();

    @SeverityLevel(Problem.Severity.WARNING)
    Problem unfinishedSurvey(String key);
  }


  /**
   * Maps a survey id, taken from the "survey" key or defaulted, to the Survey whose questions the
   * config is replayed against.
   */
  private final Function<String, Survey> surveyConstructor;

  private static final String SURVEY_ID_KEY = "survey";
  private static final String SURVEY_VERSION_TAG = "-wizard-v";
  private static final String VERSION_KEY = "version";

  /**
   * Appends a [] enclosed subkey component to the given prefix.
   *
   * FIXME: Keys that have a range of possible arities actually take an array value. This
   *        ends up being written out as y=[0][0], y=[0][1], etc. This looks a bit weird, so we'd
   *        like to get rid of it. One tricky thing to remember - we need to be able to tell whether or
   *        not the value is array valued - most of the time we don't have a question handy though. I
   *        think it would entail making key splitting smarter.
   */
  public static String appendComponent(String prefix, Object subkey) {
    // For example, appendComponent("x", 2) gives "x[2]", and appendComponent("x[2]", 1) gives
    // "x[2][1]". The capacity allows for the two brackets.
    String subkeyString = subkey.toString();
    return new StringBuilder(prefix.length() + subkeyString.length() + 2)
      .append(prefix)
      .append('[')
      .append(subkeyString)
      .append(']')
      .toString();
  }

  /**
   * Given a key and a prefix, return the contents of the following [] enclosed group in the key. Returns
   * empty if the key does not start with the prefix followed by a group.
   * <p>
   * For example, given "x[2][1]", and a prefix "x", we return "2".
   */
  private Optional<String> extractNextComponent(String key, String prefix) {
    if (key.startsWith(prefix + "[")) {
      // The search starts at the '[' after the prefix, so brackets inside a nested prefix such as
      // "x[2]" are not matched. For key "x[2][1]" and prefix "x[2]", this returns "1".
      int endIndex = key.indexOf(']', prefix.length());
      if (endIndex != -1) {
        return Optional.of(key.substring(prefix.length() + 1, endIndex));
      }
    }
    return Optional.empty();
  }

  /**
   * Load and apply a wizard run configuration.
   *
   * When the Wizard requires a question set to be chosen, and there is an input that matches part of a question
   * set, then that question set will get chosen. If there is no input, the first question set that is allowed to be
   * skipped (PickQuestionSet.isSkip) is chosen and we try to move onto the rest of the questions.
   */
  public ResultOrProblems<IncrementalBuildState> loadConfig(
    ExecutionContext context,
    Map<String, ? extends List<?>> configToLoad
  ) {
    Survey survey = getSurvey(configToLoad);

    // This removes the key from the caller's map, so it is neither read as an answer nor reported
    // as ignored.
    configToLoad.remove(VERSION_KEY); // unused for now

    return loadConfig2(survey, context, configToLoad);
  }

  Survey getSurvey(Map<String, ? extends List<?>> configToLoad) {
    // This also removes the key from the caller's map. Only the first value is used, and a missing
    // or empty list falls back to "model".
    List<?> config = configToLoad.remove(SURVEY_ID_KEY);

    String id;
    if (config == null || config.isEmpty()) {
      // If no ID is present, we use the default one
      id = "model";
    } else {
      id = config.get(0).toString();
    }

    return surveyConstructor.apply(id);
  }

  private boolean hasAnswersToQuestionSet(Map<String, ? extends List<?>> configToLoad, String questionSetId) {
    for (String key : configToLoad.keySet()) {
      // Answers inside a question set are keyed "<questionSetId>.<rest>". The dot stops one set id
      // from matching another that merely starts with it.
      if (key.startsWith(questionSetId + ".")) {
        return true;
      }
    }
    return false;
  }

  private List<String> peekQuestionSet(WizardProcessor processor, Question question, Map<String, ? extends List<?>> configToLoad) {
    // question set choices are only guessed at when the survey doesn't replay question sets in order
    Survey survey = question.getSurvey();
    // Ordered surveys write the chosen set under its own key (see hasConfig), so there is nothing
    // to guess here. Returning null means no answer.
    if (survey.isQuestionSetReplayOrdered()) {
      return null;
    }

    // Otherwise inspect the incoming config and check if by any chance there are any answers for a given choice
    List<PickQuestionSet> choiceList = question
        .getChoices(processor.getBuildState())
        .stream()
        .map(option -> (PickQuestionSet)option.getDerivedFrom(PickQuestionSet.class))
        .collect(Collectors.toList());

    // The first choice, in the question's choice order, that has any keys present wins.
    for (PickQuestionSet choice : choiceList) {
      if (hasAnswersToQuestionSet(configToLoad, choice.getQuestionSetId())) {
        return Arrays.asList(choice.getQuestionSetId());
      }
    }

    // If there are no given answers, and one of the choices looks like we can skip to, force it to be chosen
    // in the hope that the parameters to the next questions are filled out.
    for (PickQuestionSet choice : choiceList) {
      if (choice.isSkip()) {
        return Arrays.asList(choice.getQuestionSetId());
      }
    }

    // Null makes the caller treat the question as unanswered.
    return null;
  }

  public ResultOrProblems<IncrementalBuildState> loadConfig2(
    Survey survey,
    ExecutionContext context,
    Map<String, ? extends List<?>> configToLoad
  ) {

    WizardProcessor processor = new WizardProcessor(context, survey);

    List<Problem> problems = new LinkedList<>();

    // This copy keeps the caller's map intact. Every key consumed below is removed from the copy,
    // and whatever remains is reported as ignored. Insertion order keeps that report in input
    // order.
    configToLoad = new LinkedHashMap<>(configToLoad);

    while (!processor.isDone()) {
      // replay - present the next question. If there's no next question, then abort loading.

      // we allow a certain amount of dynamic behaviour in that some questions become hidden given other
      // inputs. Practically, only the first question gets chosen, but we want to use the List API
      // so we can do a bit more validation.
      List<Question> availableQuestions = processor.getNextQuestions();
      // Only the first available question is answered on each pass. Each pass either applies an
      // answer, skips the question, or stops the loop.
      Question question = availableQuestions.get(0);

      try {
        // for arrays, deserialising to a list is going to be an ambiguous - the only reason I do this check is because
        // for any Collection parameters - that is what they expect to see.
        Object response = deserializeResponse(configToLoad, question.getId(), question.getArity());

        List responses;

        // If there were no answers present, but this user chose to skip this bit, then we need to recover
        // the answer from the key/values.
        if (response == null && question.getParameterType().equals(PickQuestionSet.class)) {
          responses = peekQuestionSet(processor, question, configToLoad);
        } else if (response == null || response instanceof List) {
          responses = (List) response;
        } else {
          responses = Arrays.asList(response);
        }

        if (responses != null) {
          // if there are warnings associated with this parameter, then we don't fail the parse, but
          // we'll report it nonetheless.
          Answer answer =
            Answer.bindAll(
              processor.getBindingContext(),
              question,
              responses
            )
              .drainWarnings(p -> problems.add(p), (severity, warnings) -> Problems.foundWith(question.toParameter(), warnings))
              .getOrThrow(probs -> WizardProblems.get().configError().withChildren(
                problemWith(question).withChildren(probs)
              ));

          processor.applyAnswer(answer);
        } else {
          // the user didn't supply an answer. If the answer is required, then we need to skip the rest - this is
          // mostly to allow for question set scenarios that are skipped. The subsequent resume will need to present
          // and ask the user to answer the rest of the survey.
          if (question.isRequired() && !question.isHidden()) {
            // The warning is only added when the survey still needs more answers.
            if (!survey.isFinished(processor.getBuildState())) {
              problems.add(PROBLEMS.unfinishedSurvey(question.getId()));
            }

            break;
          } else {
            processor.skip(question);
          }
        }

        if (processor.isFailed()) {
          return ResultOrProblems.failed(
            configError(PROBLEMS.couldNotApplyChange(question.toParameter()).withChildren(processor.getFailures()))
          );
        }
      } catch (ProblemException e) {
        // Deserialisation and binding errors arrive here and fail the whole load.
        return e.toResult();
      }
    }

    // find extra bits in the incoming configuration that weren't included in the survey
    if (!configToLoad.keySet().isEmpty()) {
      problems.add(
        ParamProblems.get().ignored(configToLoad.keySet().toString())
            .withChildren(PROBLEMS.ignoredParamsTip())
      );
    }

    return ResultOrProblems.of(processor.getBuildState(), problems);
  }

  /**
   * This method is responsible for deserialising questions given by the user.
   */
  Object deserializeResponse(
    Map<String, ? extends List<?>> configToLoad,
    String prefix
  ) throws ProblemException {
    return deserializeResponse(configToLoad, prefix, Optional.empty());
  }

  private Object deserializeResponse(
    Map<String, ? extends List<?>> configToLoad,
    String prefix,
    Range<Integer> arity
  ) throws ProblemException {
    return deserializeResponse(configToLoad, prefix, Optional.of(arity));
  }

  Object deserializeResponse(
    Map<String, ? extends List<?>> configToLoad,
    String prefix,
    Optional<Range<Integer>> arity
  ) throws ProblemException {
    // True only for a bounded arity whose upper end is at most 1, such as [0..1] or [1..1]. With
    // no arity this is false, so nested calls never raise wrongNumberGiven.
    boolean isSingleValued = arity
        .map(range -> range.hasUpperBound() && range.upperEndpoint() <= 1)
        .orElse(false);

    List<?> exactMatch = configToLoad.remove(prefix);
    Set<String> subkeys = getSubkeys(prefix, configToLoad);

    if (exactMatch != null) {
      // A single exact value is returned as is. Supplying both "x" and "x[0]" is rejected as
      // ambiguous.
      if (exactMatch.size() == 1) {
        // here we don't really worry about whether this was a single value or array parameter
        if (subkeys.size() > 0) {
          String originalKeys = subkeys
              .stream()
              .map(key -> prefix + "[" + key + "]")
              .collect(Collectors.joining(", "));

          throw new ProblemException(WizardProblems.get().configError().withChildren(
            PROBLEMS.mixedSubKeys(prefix, originalKeys)
          ));
        }

        return exactMatch.get(0);
      } else if (isSingleValued) {
        throw new ProblemException(WizardProblems.get().configError()
          .withChildren(ParamProblems.get().wrongNumberGiven(prefix, arity.get().toString(), exactMatch.size())));
      } else {
        throw new ProblemException(WizardProblems.get().configError()
          .withChildren(PROBLEMS.multipleKeysGiven(prefix)));
      }
    }

    if (subkeys.isEmpty()) {
      return null;
    }

    // Subkeys that are not integers are dropped here. If any are dropped, the size check below
    // falls through to the map branch.
    List<Integer> indices = subkeys.stream().map(numericKey -> {
      try {
        return Optional.of(Integer.parseInt(numericKey));
      } catch (NumberFormatException e) {
        return Optional.<Integer>empty();
      }
    })
      .filter((Optional<Integer> maybeInteger) -> maybeInteger.isPresent())
      .map(Optional::get)
      .collect(Collectors.toList());

    // When every subkey is numeric, a list is built. Indices must run 0..n-1. For example, x[0]
    // and x[2] give n=2, so x[1] is looked up, found missing, and reported as
    // indicesNotContiguous(x, 1).
    if (subkeys.size() == indices.size()) {
      // numeric indices imply this is multivalued
      if (isSingleValued) {
        throw new ProblemException(WizardProblems.get().configError().withChildren(ParamProblems.get()
            .wrongNumberGiven(prefix, arity.get().toString(), indices.size())));
      }

      List<Object> subResponses = new ArrayList<>(indices.size());

      for (int i = 0; i < indices.size(); i++) {
        // The recursion removes the consumed keys and handles nested keys such as x[0][1], turning
        // each element into a list or map.
        Object subResponse = deserializeResponse(configToLoad, appendComponent(prefix, i));

        if (subResponse == null) {
          throw new ProblemException(WizardProblems.get().configError().withChildren(
            PROBLEMS.indicesNotContiguous(prefix, i)
          ));
        }

        subResponses.add(subResponse);
      }

      return subResponses;
    } else {
      // otherwise map them
      Map<String, Object> mappedResponses = new HashMap<>(subkeys.size());

      for (String subkey : subkeys) {
        mappedResponses.put(subkey, deserializeResponse(configToLoad, appendComponent(prefix, subkey)));
      }

      return mappedResponses;
    }
  }

  private Set<String> getSubkeys(String prefix, Map<String, ? extends List<?>> configToLoad) {
    // A set collapses repeated components. For example, x[0][0] and x[0][1] both give "0" for
    // prefix "x".
    return configToLoad.keySet()
      .stream()
      .map(key -> extractNextComponent(key, prefix))
      .filter(Optional::isPresent)
      .map(Optional::get)
      .collect(Collectors.toSet());
  }

  /**
   * This mirrors loading. Hidden questions are never written. Set choices are written only for
   * ordered surveys, because otherwise peekQuestionSet infers them on load.
   */
  private boolean hasConfig(Question question) {
    if (question.isHidden()) {
      return false;
    }

    // question set choices are only written out when the survey replays question sets in order
    if (
      question.getParameterType().equals(PickQuestionSet.class) &&
        !question.getSurvey().isQuestionSetReplayOrdered()
    ) {
      return false;
    }

    return true;
  }

  public List<WizardModelParameter> getModelParameters(IncrementalBuildState buildState) {
    // configuration is generated in reverse order, as the list is stored as a reverse cons list.
    List<IncrementalBuildState> orderedIbs = buildState.buildStateStream()
      .filter(ibs -> hasConfig(ibs.getQuestion()))
      .collect(Collectors.toList());

    // Reversing puts answers in the order they were given, so a reload replays them in the same
    // order.
    Collections.reverse(orderedIbs);

    return orderedIbs.stream().flatMap(ibs -> {
      Answer answer = ibs.getAnswer();
      Question question = answer.getQuestion();

      // A non-empty single-value answer is written under the bare question id. Anything else is
      // written as id[0], id[1], and so on, and an empty answer writes no keys. A list inside a
      // response nests further, for example id[0][1].
      if (question.isSingleValueQuestion() && !answer.isEmpty()) {
        return toModelParameters(question.getId(), ibs, question, answer.getOriginalResponses().get(0));
      } else {
        return IntStream.range(0, answer.getOriginalResponses().size())
          .mapToObj(Integer::valueOf)
          .flatMap(index -> {
            Object response = answer.getOriginalResponses().get(index);
            return toModelParameters(appendComponent(question.getId(), index), ibs, question, response);
          });
      }
    })
    .collect(Collectors.toList());
  }

  public Stream<Pair<String, String>> getConfigToWrite(IncrementalBuildState buildState) {
    Stream<Pair<String, String>> answerPairs = getModelParameters(buildState).stream()
      .map(mp -> Pair.of(mp.getName(), getDefaultValue(mp, buildState)));

    // The version pair always comes first, followed by the answers.
    return Streams.concat(
      Arrays.asList(Pair.of(VERSION_KEY, getVersion(buildState))).stream(),
      answerPairs
    );
  }

  private String getDefaultValue(WizardModelParameter param, IncrementalBuildState buildState) {
    List<?> defaults = param.getParameter().getDefaultValues(buildState.getBindingContext());
    // Every parameter built by toModelParameters has exactly one default, which is the serialised
    // answer text.
    return defaults.get(0).toString();
  }

  public String getVersion(IncrementalBuildState buildState) {
    String engineVersion = buildState.getProject().getEngine().getBuildInfo().getVersion();
    // Gives "<engine version>-wizard-v<survey version>", for example "...-wizard-v3".
    String surveyVersion = SURVEY_VERSION_TAG + Integer.toString(buildState.getSurvey().getVersion());
    return engineVersion + surveyVersion;
  }

  int parseSurveyVersion(String versionString) {
    // Anything other than exactly one tag followed by a number gives 0. That includes no tag, a
    // repeated tag, or a trailing tag with nothing after it.
    String[] parts = versionString.split(SURVEY_VERSION_TAG);
    if (parts.length == 2) {
      try {
        return Integer.parseInt(parts[1]);
      } catch (NumberFormatException e) {
        return 0;
      }
    }
    return 0;
  }

  private Stream<WizardModelParameter> toModelParameters(
    String prefix,
    IncrementalBuildState buildState,
    Question question,
    Object toSerialize
  ) {
    // Map entries become prefix[key], using the matching sub-question when there is one and the
    // parent question otherwise. List items become prefix[i]. Leaves become one String parameter
    // each.
    if (toSerialize instanceof Map<?, ?>) {
      Map<?, ?> map = (Map<?, ?>)toSerialize;

      return map.entrySet().stream().flatMap(entry -> {
        Question subQuestion = question.getSubQuestion(entry.getKey().toString()).orElse(question);
        return toModelParameters(appendComponent(prefix, entry.getKey()), buildState, subQuestion, entry.getValue());
      });
    } else if (toSerialize instanceof List<?>) {
      List<?> list = (List<?>)toSerialize;

      return IntStream.range(0, list.size())
          .mapToObj(i -> i)
          .flatMap(i -> toModelParameters(appendComponent(prefix, i), buildState, question, list.get(i)));
    } else {
      // Leaf values are kept as text, which getDefaultValue later writes out.
      Parameter param = Parameter.required(prefix, String.class)
          .withNewDefaults((bc, p) -> Arrays.asList(toSerialize.toString()));

      // Note that we always associate this state with the previous IBS, as it's the
      // highest IBS based off the parent question. That ensures that a WizardModelImpl can
      // be streamlined to a Model ok, because otherwise we can get into a scenario where, as in
      // the case of scenario questions, we have a question set question being hidden, but the sub-questions
      // always being associated with the question set question state.
      IncrementalBuildState inputBuildState = buildState.getLast();

      return Collections.singletonList(new WizardModelParameter(param, question, inputBuildState)).stream();
    }
  }

  private ResultOrProblems<IncrementalBuildState> configError(Problem reason) {
    return ResultOrProblems.failed(
      WizardProblems.get().configError().withChildren(reason)
    );
  }

  /**
   * Used to generate the outermost container of a problem when inspecting the context of a question. We always
   * try to use the highest level parameter.
   */
  private Problem problemWith(Question question) {
    // A hidden question's problems are reported against its question set, because the user never
    // saw the question itself.
    if (question.isHidden()) {
      return Problems.foundWith(QuestionSet.class, question.getQuestionSet().getId());
    } else {
      return Problems.foundWith(question.toParameter());
    }
  }

  /**
   * Converts a {@link ResultOrProblems} to an {@link IncrementalBuildState}. If there was an error, wrap it in a "could not apply change" wrapper
   * and exit.
   */
  private IncrementalBuildState getOrThrow(ResultOrProblems<IncrementalBuildState> newBuildStateOr, Object affectedParams) throws ProblemException {
    if (newBuildStateOr.hasErrors()) {
      configError(PROBLEMS.couldNotApplyChange(affectedParams).withChildren(newBuildStateOr.getProblems())).getOrThrow();
    }

    return newBuildStateOr.get();
  }
}
