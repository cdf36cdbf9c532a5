package nz.org.telbero.engine.pipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

import nz.org.telbero.engine.agg.AggregateFunction;
import nz.org.telbero.engine.resource.StringResource;
import nz.org.telbero.engine.sort.SortBy;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ExpressionParser;
import nz.org.telbero.rl.TokenTypes;
import nz.org.telbero.rl.ast.Expression;
import nz.org.telbero.rl.ast.PipelineDeclaration;
import nz.org.telbero.rl.ast.StructDeclaration;

/**
 * Builds a pipeline in code, a step after another: each step is given as the text of a step of the language, e.g.
 * {@code filter(loss > 0)}, and realized by the engine's steps as in a pipeline, chained from the step before it.
 */
public class RealizedPipelineBuilder {

    /**
     * The steps so far, with the problems of those that failed.
     */
    @Getter private RealizedPipeline pipeline;

    /**
     * A pipeline that starts with a step of the given name that gives what is realized, such as a relation.
     */
    public RealizedPipelineBuilder(ExecutionContext context, String name, Realized first) {
        this.pipeline = RealizedPipeline.empty(context, PipelineDeclaration.EMPTY)
                .add(RealizedStep.named(context, name).withResult(first));
    }

    /**
     * A {@code group} step: a tuple for each group of tuples with equal values of the groups' members, with those
     * members and each function's value under its alias.
     */
    public String aggregateStep(String name, List<AggregateFunction> functions, List<StructDeclaration> groups) {
        List<String> by = new ArrayList<>();
        List<String> select = new ArrayList<>();
        for (StructDeclaration group : groups) {
            for (StructDeclaration.Member member : group.getMembers()) {
                by.add(member.getExpression().toSource());
                select.add(member.toSource());
            }
        }
        for (AggregateFunction function : functions) {
            select.add(String.format("%s: %s(%s)", TokenTypes.quoteIdent(function.getAlias()),
                    TokenTypes.quoteIdent(function.getId()), sources(function.getArguments())));
        }
        return String.format("group(by: [%s], select: {%s}) as %s", String.join(", ", by), String.join(", ", select),
                TokenTypes.quoteIdent(name));
    }

    public String sortStep(String name, SortBy sortBy) {
        return String.format("sort(by: [%s], direction: '%s') as %s", sources(sortBy.getExpressions()),
                sortBy.getDirection(), TokenTypes.quoteIdent(name));
    }

    /**
     * Realizes the step after the last one; a step that fails stays in the pipeline with its problems.
     */
    public void addLast(String step) {
        List<RealizedStep> steps = pipeline.getRealizedSteps();
        String source = TokenTypes.quoteIdent(steps.get(steps.size() - 1).getName()) + " -> " + step;
        ResultOrProblems<PipelineDeclaration> parsed =
                ExpressionParser.INSTANCE.parsePipeline(StringResource.internal("model", source));
        pipeline = parsed.isPresent() ? pipeline.getContext().getPipelineRealizer().realize(pipeline, parsed.get())
                : pipeline.addProblems(parsed.getProblems());
    }

    private static String sources(List<Expression> expressions) {
        return expressions.stream().map(Expression::toSource).collect(Collectors.joining(", "));
    }
}
