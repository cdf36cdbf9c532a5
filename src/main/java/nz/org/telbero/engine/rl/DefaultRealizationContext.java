/*
 * Holds what realizing expressions needs and resolves named types inside structs. The public
 * constructor passes an empty parameter map, so a context made with it has no parameter names and
 * returns empty for every parameter lookup. The expression realizer is created last and is given
 * this context. normalizeStruct rebuilds a struct member by member, recursing through nullable
 * wrappers, linked types and nested structs.
 */
package nz.org.telbero.engine.rl;

import com.codahale.metrics.MetricRegistry;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;

import nz.org.telbero.engine.Project;
import nz.org.telbero.engine.bind.BindingContext;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.typeset.LinkedType;
import nz.org.telbero.problem.ProblemSink;
import nz.org.telbero.rl.ast.Expression;

/**
 * A realization context of a project, with no parameter values.
 */
public class DefaultRealizationContext implements RealizationContext {

    @Getter private final Project project;
    @Getter private final MetricRegistry metricRegistry;
    @Getter private final BindingContext bindingContext;
    @Getter private final ProblemSink problemSink;
    @Getter private final ExpressionRealizer expressionRealizer;
    private final Map<String, Expression> parameters;

    public DefaultRealizationContext(Project project, MetricRegistry metricRegistry, BindingContext bindingContext,
            ProblemSink problemSink) {
        this(project, metricRegistry, bindingContext, problemSink, Collections.emptyMap());
    }

    private DefaultRealizationContext(Project project, MetricRegistry metricRegistry, BindingContext bindingContext,
            ProblemSink problemSink, Map<String, Expression> parameters) {
        this.project = project;
        this.metricRegistry = metricRegistry;
        this.bindingContext = bindingContext;
        this.problemSink = problemSink;
        // Map.copyOf throws on null keys or values, and later changes to the caller's map do not
        // show here.
        this.parameters = Map.copyOf(parameters);
        // Created after the other fields are set, because the realizer is handed this context.
        this.expressionRealizer = new ExpressionRealizer(this);
    }

    @Override
    public Collection<String> getParameterNames() {
        return parameters.keySet();
    }

    @Override
    public Optional<Expression> getParameter(String name) {
        return Optional.ofNullable(parameters.get(name));
    }

    @Override
    public Struct normalizeStruct(Struct struct) {
        Struct.StructBuilder builder = new Struct.StructBuilder(struct.size());
        struct.getMembers().forEach(m -> builder.add(m.getKey(), normalize(m.getType())));
        return builder.buildOr().get();
    }

    private Type normalize(Type type) {
        if (type instanceof Nullable) {
            // Strips the nullable wrapper, normalizes the inner type and wraps it again, so a
            // nullable linked type becomes the nullable form of its underlying type.
            return Nullable.of(normalize(Nullable.strip(type)));
        }
        if (type instanceof LinkedType) {
            // Follows the link and normalizes again, so a chain of linked types resolves to the
            // first type that is not linked.
            return normalize(((LinkedType) type).getUnderlyingType());
        }
        return type instanceof Struct ? normalizeStruct((Struct) type) : type;
    }
}
