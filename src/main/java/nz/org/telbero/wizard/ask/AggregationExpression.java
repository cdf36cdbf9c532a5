/*
 * Holds an attribute, an aggregation function and a result name, each filled in as a composite
 * field, and renders them as one aggregation in the pipeline language.
 */
package nz.org.telbero.wizard.ask;

import nz.org.telbero.engine.rl.FunctionCallPrototype;
import nz.org.telbero.rl.TokenTypes;
import nz.org.telbero.rl.ast.PropertyAccess;
import nz.org.telbero.wizard.Composite;
import nz.org.telbero.wizard.CompositeField;

/**
 * A pair of attribute/aggregation.
 */
@Composite
public class AggregationExpression {

    @CompositeField(tagKey="attribute", tagValue="numeric")
    public PropertyAccess attribute;

    @CompositeField(tagKey="aggregation")
    public FunctionCallPrototype function;

    @CompositeField
    public String resultName;

    public String toSource() {
        // With attribute a, function f and result name n, this gives f called with a as its first
        // argument, then as and n quoted by quoteIdent.
        return String.format("%s as %s",
            function.setFirstArgument(attribute.toSource()).build().toSource(),
            TokenTypes.quoteIdent(resultName));
    }
}
