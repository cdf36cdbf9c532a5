/*
 * Builds the pipeline for the table model: it starts from the input relation, adds each row's
 * function result as a new member, optionally filters rows, and then applies output options before
 * saving under OUTPUT_KEY. When aggregation is asked for, the configured output options are
 * replaced. The new options aggregate OUTPUT_KEY over the filtered rows and keep only the sort
 * order. Aggregators can be built only after the earlier steps have been realized, because they
 * need the last step's produced type.
 */
package nz.org.telbero.engine.defaults;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import nz.org.telbero.engine.agg.AggregateFunction;
import nz.org.telbero.engine.bind.ParameterField;
import nz.org.telbero.engine.model.AggregateParameters;
import nz.org.telbero.engine.model.BasePipelineModel;
import nz.org.telbero.engine.model.DefaultOutputOptions;
import nz.org.telbero.engine.model.OutputOptions;
import nz.org.telbero.engine.pipeline.ExecutionContext;
import nz.org.telbero.engine.pipeline.RealizedPipeline;
import nz.org.telbero.engine.pipeline.RealizedPipelineBuilder;
import nz.org.telbero.engine.pipeline.RealizedStep;
import nz.org.telbero.engine.projection.Projection;
import nz.org.telbero.engine.relation.Relation;
import nz.org.telbero.engine.restriction.Restriction;
import nz.org.telbero.rl.TokenTypes;
import nz.org.telbero.rl.ast.PropertyAccess;

/**
 * The model template {@code table}: the {@code function} of each row of the {@code input} relation, given the row as
 * a struct, is added to the row as {@code output}; the rows where the {@code filter} holds are aggregated as the
 * aggregation parameters say, and saved as {@code output}.
 */
public class TablePipelineModel extends BasePipelineModel<TablePipelineModel.Parameters> {

    /**
     * Adds the input relation to the common model parameters, which supply the function, the
     * filter and the aggregation settings.
     */
    public static class Parameters extends BasePipelineModel.Parameters {

        /**
         * The table, such as a bookmark's.
         */
        @ParameterField
        private Relation input;

        public Relation getInput() {
            return input;
        }

        public void setInput(Relation input) {
            this.input = input;
        }
    }

    @Override
    public String getId() {
        return "table";
    }

    @Override
    public void validateParameters(Parameters parameters) {
    }

    @Override
    protected RealizedPipeline createPipeline(Parameters parameters, OutputOptions outputOptions,
            ExecutionContext context) {
        Relation input = parameters.getInput();
        RealizedPipelineBuilder builder = new RealizedPipelineBuilder(context, "input", input);
        // Lists the row's members as quoted identifiers joined by commas. For members x and y this
        // gives their quoted forms as "x, y", and the row struct is rebuilt from them below.
        String row = input.getType().getMembers().stream().map(member -> TokenTypes.quoteIdent(member.getKey()))
                .collect(Collectors.joining(", "));
        // Keeps every input member and adds OUTPUT_KEY, the function applied to the row struct.
        // For members x, y and function f this reads select({x, y, OUTPUT_KEY: f({x, y})}), with
        // the names quoted.
        builder.addLast(String.format("select({%s, %s: %s({%s})})", row, OUTPUT_KEY,
                TokenTypes.quoteIdent(parameters.getFunction().getId()), row));
        // The filter is added after the select, so its expression can refer to OUTPUT_KEY as well
        // as to the input members.
        parameters.getFilter().ifPresent(filter -> builder.addLast("filter(" + filter.toSource() + ")"));
        AggregateParameters aggregation = parameters.getAggregateParameters();
        if (aggregation.doAggregation()) {
            List<RealizedStep> steps = builder.getPipeline().getRealizedSteps();
            // When an earlier step failed, the pipeline is returned as it is. Aggregators are then
            // built only against a last step that realized.
            if (builder.getPipeline().hasFailures()) {
                return builder.getPipeline();
            }
            // The aggregators read OUTPUT_KEY from the type produced by the last step, which is
            // the filter when there is one.
            List<AggregateFunction> aggregators = aggregation.createAggregators(context.getBindingContext(),
                    steps.get(steps.size() - 1).getProduces(),
                    new PropertyAccess(Optional.empty(), List.of(TokenTypes.identToken(OUTPUT_KEY))),
                    context.getExpressionRealizer());
            // Keeps only the caller's sort order. Projection and restriction are set to identity
            // and none so that nothing hides or drops rows before aggregating.
            outputOptions = new DefaultOutputOptions(outputOptions.getSortBy(), Projection.IDENTITY, Restriction.NONE,
                    aggregators, aggregation.getAggregateByExpression());
        }
        appendOutputOptions(builder, outputOptions);
        // The save comes last, after the output options, so what is saved is the sorted, projected
        // or aggregated result.
        builder.addLast("save(name: " + TokenTypes.quoteText(OUTPUT_KEY) + ")");
        return builder.getPipeline();
    }
}
