package nz.org.telbero.engine.pipeline;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.bind.BindingContext;
import nz.org.telbero.engine.bind.BoundParameters;
import nz.org.telbero.engine.bind.Parameter;
import nz.org.telbero.engine.bind.ParameterProperties;
import nz.org.telbero.engine.bind.ParameterProperty;
import nz.org.telbero.engine.bind.ParameterTemplate;
import nz.org.telbero.engine.bind.TypedProperty;
import nz.org.telbero.engine.model.ModelParameter;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.rl.ExpressionParser;
import nz.org.telbero.rl.TokenTypes;
import nz.org.telbero.rl.ast.Expression;
import nz.org.telbero.rl.ast.FunctionCall;

/**
 * A parameter that relates to a part of a pipeline model. These are generated dynamically based
 * on running the RL parser of a pipeline resource that may contain parameters.
 * 
 *
 */
public class PipelineModelParameter extends ModelParameter {

  public static final String LOOKUP_BOOKMARK_FUNCTION_ID = "bookmark";

  /**
   * 
   * Creates a pipeline model parameter for the given name and parameter template.
   * 
   * @param name the name of the parameter
   * @param template a parameter template, describing known properties and validation rules.
   * @return the parameter
   */
  public static PipelineModelParameter create(String name, ParameterTemplate template) {
    // Without a binding class in the template properties, the parameter binds to Expression and
    // takes raw pipeline language.
    Class<?> bindTo = ParameterProperties.getBindingClass(
        template.getProperties()).orElse(Expression.class);
    // Always created as required; withDefaultValue adds the default later.
    Parameter parameter = Parameter.required(name, bindTo);
    return new PipelineModelParameter(parameter, template);
  }

  public PipelineModelParameter(Parameter parameter, ParameterTemplate template) {
    // Every bound value, defaults included, is checked against the template.
    super(parameter.withValidation((c, v) -> template.validate(c, v)), template);
  }

  /**
   * Returns a copy of this parameter with a default set to the given value. The
   * parameter template is altered using {@link #inferProperties(BindingContext, Object)}
   * if it has no properties.
   * Note that the default value is bound from its String form even though the
   * parameter bind type may be of any supported type. It must be in a form that can bind
   * to the parameter type. In particular if the parameter is a bookmark-able text property,
   * any quotes will need to be added. 
   * 
   * @param context the binding context, used for inferring properties
   * @param value the default value to use
   * @return a copy of this model parameter with a default value set.
   */
  public PipelineModelParameter withDefaultValue(BindingContext context, Object value) {
    // The default is bound again from its text form each time. The value must therefore survive
    // toString: a bookmark text value needs its quotes already present.
    Parameter newParam = getParameter().withNewDefaults(
        (c, p) -> Collections.singletonList(c.bind(p, value.toString())));
    ParameterTemplate updatedTemplate = getTemplate();
    // Properties are inferred only when the template has none, so explicitly configured properties
    // always win.
    if ( updatedTemplate.getProperties().isEmpty()) {
      
      updatedTemplate = updatedTemplate.withProperties(inferProperties(context, value));
    }
    // already validated so no more checking required
    return new PipelineModelParameter(newParam, updatedTemplate);
  }

  /**
   * 
   * Gets the expression value for this pipeline model parameter. The expression value may be bound to a value, or it may
   * be defaulted to a value set in the pipeline.
   * 
   * If the parameter value does not generate a valid 
   * expression or a string, then an exception will be thrown.
   * 
   * In the case of a String value, the String will be enclosed in single quote marks during conversion to
   * an expression (unless the parameter is properly denoted as bookmarked)
   * 
   * @param bound the bound parameters to get the expression value for
   * @return the expression
   */
  public Expression getExpression(BoundParameters bound) {
    Object value = bound.getValue(getName());
    // Bookmark parameters always get a bookmark expression, whatever type the bound value has.
    if(getProperties().contains(TypedProperty.BOOKMARK)){
      return getBookmarkExpression(value.toString());
    } else if (!(value instanceof Expression) && value != null) {
      String toParse = value.toString().trim();
      // A String such as abc is quoted to text before parsing. One already in single quotes is
      // parsed as given. Non-String values are parsed from toString unquoted, so 5 becomes a
      // number.
      if(value instanceof String && !(toParse.startsWith("'") && toParse.endsWith("'"))){
        toParse = TokenTypes.quoteText(toParse);
      }
      return ExpressionParser.INSTANCE.parse(toParse);
    } else {
      // Expressions pass through unchanged; a null value returns null.
      return (Expression) value;
    }
  }
  
  /**
   * For a bookmarked parameter, generates the bookmark expression to be injected into the pipeline. 
   * If the value looks the same as the parser would generate for a bookmark function call, than use the same expression.
   * Otherwise, generate a lookup function from the template for the parameter. This may fail in various ways when parsing the expression. Right now
   * failures are ignored. They will be handled later when dry run happens. TODO: catch all of these problems?
   * @param boundValue the bound string value
   * @return the bookmark expression
   */
  private Expression getBookmarkExpression(String boundValue) {
    try{
      Expression parsed = ExpressionParser.parseString(boundValue);
      // A value that already parses as a bookmark(...) call is reused. Feeding a generated
      // expression back in therefore does not nest calls.
      if(parsed instanceof FunctionCall fc && fc.getIdentifier().getValue().equals(LOOKUP_BOOKMARK_FUNCTION_ID)){
        return parsed;
      }
    } catch (TelberoException e) {
      //ignore for now. TODO: fail or place a warning
    }
    // The result has the form bookmark(<template>, {location: <value>}), or bookmark(<value>)
    // without a bookmark template. Each part is quoted only if needed.
    String bookmarkExpression = getTemplate().getProperty(ParameterProperties.BOOKMARK_TEMPLATE).map(
          tp -> "%s(%s, {location: %s})".formatted(LOOKUP_BOOKMARK_FUNCTION_ID, TokenTypes.quoteTextIfNeeded(tp.getValue()), TokenTypes.quoteTextIfNeeded(boundValue))
        ).orElseGet(() -> "%s(%s)".formatted(LOOKUP_BOOKMARK_FUNCTION_ID, TokenTypes.quoteTextIfNeeded(boundValue)));
    // may fail if certain characters are in the boundValue, not sure what can be done about that for now. 
    return ExpressionParser.parseString(bookmarkExpression);
  }

  /**
   * Infers parameter properties using the default value. Can only be called when a default
   * value has been used. Should only be called if the template has no properties.
   * 
   * <p>The default value is realized as a constant expression and the properties are inferred
   * from the result. If it cannot be realized, no properties are inferred.
   * @param context the  context in which model is being created
   * @param defaultValue the default value of the parameter
   */
  private Set<ParameterProperty> inferProperties(BindingContext context, Object defaultValue) {
    // this is not efficient. Basically calling the RL parser directly would be clearer.
    RealizationContext realizationContext = context.getProject().newRealizationContext();
    // A default that cannot be realized as a constant infers no properties, and the parameter
    // keeps binding as before.
    return realizationContext.realizeConstant(defaultValue.toString()).map(
        realized -> ParameterProperties.infer(realized)).orElse(Collections.emptySet());
  }

  /**
   * Validates the getExpression method, which may produce an arbitrary expression. This ensures
   * that a reversible expression is passed in. For example it won't allow lists or other weird
   * expressions to be passed in.
   * @param bound the bound parameters
   * @return a list of problems
   */
  public List<Problem> validateExpression(BoundParameters bound) {
    Object boundValue = bound.getValue(getName());
    Expression expression = getExpression(bound);
    // Nothing is checked when the bound value already is the expression. A converted value must
    // realize as a constant; its problems are attributed to this parameter.
    if (boundValue != null && !boundValue.equals(expression)) {
      RealizationContext realizationContext = bound.getContext().getProject().newRealizationContext();
      return realizationContext.realizeConstant(expression.toSource()).composeProblems(
          Problems.foundWith(getParameter())).getProblems();
    } else {
      return Collections.emptyList();
    }
  }

}
