package nz.org.telbero.wizard;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Value;

import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.rl.TokenTypes;
import nz.org.telbero.wizard.bld.IncrementalBuildState;

/**
 * The attributes that a question's answer can use: those of its scope, the struct that its input step produces.
 */
@RequiredArgsConstructor
public class ExpressionHelper {

    /**
     * An attribute of the scope: its path from the scope, as source text, and its own name.
     */
    @Value
    public static class AttributeMetadata {
        String fullyQualifiedName;
        String name;
        Type type;
    }

    @Getter private final Question question;
    @Getter private final Struct scope;

    /**
     * A helper over the struct that the question's input step produces in the given state.
     */
    public static Optional<ExpressionHelper> create(IncrementalBuildState buildState, Question question) {
        return Optional.of(new ExpressionHelper(question, buildState.getInputStruct(question)));
    }

    /**
     * The attributes of the scope, nested structs flattened into dotted paths, whose type (nullable or not) is one
     * of the allowed types, or any type when none are given.
     */
    public List<AttributeMetadata> getAttributeMetadata(List<Class<? extends Type>> allowedTypes) {
        List<AttributeMetadata> found = new ArrayList<>();
        collect(scope, "", allowedTypes, found);
        return found;
    }

    private void collect(Struct struct, String prefix, List<Class<? extends Type>> allowedTypes,
            List<AttributeMetadata> found) {
        for (Struct.StructMember member : struct.getMembers()) {
            Type memberType = Nullable.strip(member.getType());
            String path = prefix + TokenTypes.quoteIdent(member.getKey());
            Optional<Struct> memberStruct = memberType.find(Struct.class);
            if (memberStruct.isPresent()) {
                collect(memberStruct.get(), path + ".", allowedTypes, found);
            } else if (allowedTypes.isEmpty() || allowedTypes.stream().anyMatch(t -> memberType.find(t).isPresent())) {
                found.add(new AttributeMetadata(path, member.getKey(), memberType));
            }
        }
    }
}
