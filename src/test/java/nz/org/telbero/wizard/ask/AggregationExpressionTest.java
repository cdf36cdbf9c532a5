/*
 * Checks that an AggregationExpression built from a parsed attribute, a function prototype and a
 * result name prints as "function(arguments) as name", quoting names that contain spaces or
 * symbols. It also checks that binding that text as a StructDeclaration yields a one-member struct
 * keyed by the result name.
 */
package nz.org.telbero.wizard.ask;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;

import java.util.List;

import org.junit.Test;

import nz.org.telbero.engine.bind.ExpressionBinder;
import nz.org.telbero.engine.rl.FunctionCallPrototype;
import nz.org.telbero.rl.ExpressionParser;
import nz.org.telbero.rl.ast.PropertyAccess;
import nz.org.telbero.rl.ast.StructDeclaration;

public class AggregationExpressionTest {

    @Test
    public void theAggregationIsAStructMemberWithItsNameQuotedWhereNeeded() {
        AggregationExpression aggregation = new AggregationExpression();
        aggregation.attribute = (PropertyAccess) ExpressionParser.parseString("asset.\"loss $\"");
        // The empty first argument is where the attribute goes, and 90 stays second, as the
        // expected percentile(asset."loss $", 90) shows.
        aggregation.function = new FunctionCallPrototype("percentile", List.of("", "90"));
        aggregation.resultName = "p 90";
        assertThat(aggregation.toSource(), equalTo("percentile(asset.\"loss $\", 90) as \"p 90\""));

        StructDeclaration bound = new ExpressionBinder()
                .bindValue(null, aggregation.toSource(), StructDeclaration.class).get();
        assertThat(bound.toSource(), equalTo("{\"p 90\": percentile(asset.\"loss $\", 90)}"));
    }
}
