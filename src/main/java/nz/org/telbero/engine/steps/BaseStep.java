package nz.org.telbero.engine.steps;

import com.google.common.collect.Range;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

import lombok.Getter;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.bind.BoundParameters;
import nz.org.telbero.engine.bind.JavaParameterSet;
import nz.org.telbero.engine.pipeline.RealizationInput;
import nz.org.telbero.engine.pipeline.Realized;
import nz.org.telbero.engine.pipeline.RealizedPipeline;
import nz.org.telbero.engine.pipeline.Step;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * A step whose parameters are the {@code @ParameterField} fields of its parameters class P.  Its id is its class's
 * name less {@code Step}, in lower case ({@code ForeachStep} is {@code foreach}).
 *
 * @param <P> the parameters class: public, with a public no-argument constructor
 */
public abstract class BaseStep<P> implements Step {

  @Getter protected final Engine engine;
  @Getter private final Range<Integer> inputArity;
  @Getter private final List<String> namedInputs;
  @Getter private final JavaParameterSet<P> parameterSet;

  public BaseStep(Engine engine, Range<Integer> inputArity, List<String> namedInputs) {
    this.engine = engine;
    this.inputArity = inputArity;
    this.namedInputs = namedInputs;
    this.parameterSet = JavaParameterSet.fromBindingClass(parametersClass());
  }

  @Override
  public String getId() {
    return getClass().getSimpleName().replaceFirst("Step$", "").toLowerCase(Locale.ROOT);
  }

  /**
   * Binds the parameters into a P and realizes it, adding the step to the pipeline, failed if either gave errors.
   */
  @Override
  public RealizedPipeline realize(RealizationInput input) {
    ResultOrProblems<Realized> realized = buildParametersObject(input).flatMap(p -> realize(p).map(r -> (Realized) r));
    return input.getRealizedPipeline().add(input.newPrototypeStep().realizedBy(this).withResult(realized));
  }

  /**
   * What the step realizes to with the given parameters.
   */
  public abstract ResultOrProblems<? extends Realized> realize(P parameters);

  /**
   * A new P with the input's parameters bound into its fields, and the input itself in any public field of type
   * {@link RealizationInput}; or the problems of binding them.
   */
  protected ResultOrProblems<P> buildParametersObject(RealizationInput input) {
    BoundParameters bound = parameterSet.bind(input.getBindingContext(), input.getParameters());
    if (!bound.isValid()) {
      return ResultOrProblems.failed(bound.getValidationProblems());
    }
    P parameters = parameterSet.bindToObject(bound).getBoundToObject();
    for (Field field : parameters.getClass().getFields()) {
      if (field.getType() == RealizationInput.class && !Modifier.isStatic(field.getModifiers())) {
        try {
          field.set(parameters, input);
        } catch (IllegalAccessException e) {
          throw new TelberoException("Could not set " + field, e);
        }
      }
    }
    return ResultOrProblems.of(parameters, bound.getValidationProblems());
  }

  /**
   * P, as given to BaseStep by this class or the one of its superclasses that extends BaseStep.
   */
  @SuppressWarnings("unchecked")
  private Class<P> parametersClass() {
    Class<?> type = getClass();
    while (type.getSuperclass() != BaseStep.class) {
      type = type.getSuperclass();
    }
    Type argument = ((ParameterizedType) type.getGenericSuperclass()).getActualTypeArguments()[0];
    return (Class<P>) (argument instanceof ParameterizedType ? ((ParameterizedType) argument).getRawType() : argument);
  }
}
