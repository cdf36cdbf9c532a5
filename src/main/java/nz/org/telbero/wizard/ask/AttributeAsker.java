/*
 * Asks the user to pick one attribute from the current pipeline scope and answers with an
 * expression naming it. The question's attribute annotation narrows which attribute types are
 * offered. Questions typed as struct declarations also get an optional rename, which turns the
 * answer into attribute as name. The final expression text is bound to the question through the
 * build state's binding context.
 */
package nz.org.telbero.wizard.ask;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.engine.i18n.MessageFactory;
import nz.org.telbero.engine.i18n.TranslationContext;
import nz.org.telbero.engine.types.Enumeration;
import nz.org.telbero.engine.types.Floating;
import nz.org.telbero.engine.types.Text;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.rl.TokenTypes;
import nz.org.telbero.rl.ast.PropertyAccess;
import nz.org.telbero.rl.ast.StructDeclaration;
import nz.org.telbero.wizard.Answer;
import nz.org.telbero.wizard.Choice;
import nz.org.telbero.wizard.CliPrompter;
import nz.org.telbero.wizard.ExpressionHelper;
import nz.org.telbero.wizard.ExpressionHelper.AttributeMetadata;
import nz.org.telbero.wizard.Question;
import nz.org.telbero.wizard.bld.IncrementalBuildState;
import nz.org.telbero.wizard.survey2.ExpressionScope;

public class AttributeAsker extends BaseAsker {
    
    /**
     * Localised prompt texts, created from the translation context in the constructor.
     */
    public interface Messages extends MessageFactory {
        String chooseAttribute();
        String renameYesNo();
        String enterNewName();
    }

    private final Messages messages;

    public AttributeAsker(TranslationContext context) {
        super(context);
        messages = context.newFactory(Messages.class);
    }

    @Override
    public boolean canAsk(IncrementalBuildState buildState, Question question) {
        return StructDeclaration.class.isAssignableFrom(question.getParameterType()) ||
               PropertyAccess.class.isAssignableFrom(question.getParameterType());
    }

    private List<Choice<AttributeMetadata>> getAttributeChoices(
            ExpressionHelper helper, Question question) {
        // An empty list puts no restriction on type, which is why the fallback below passes one to
        // list every attribute.
        List<Class<? extends Type>> allowedTypes = Collections.emptyList();
        // numeric allows integer and floating attributes, while comparable also allows text and
        // enumeration. Any other value, or no annotation at all, leaves the list empty.
        if(question.hasAnnotationWithValue("attribute", "numeric")) {
            allowedTypes = Lists.newArrayList(nz.org.telbero.engine.types.Integer.class, Floating.class);

        } else if(question.hasAnnotationWithValue("attribute", "comparable")) {
            allowedTypes = Lists.newArrayList(Text.class, nz.org.telbero.engine.types.Integer.class,
                Floating.class, Enumeration.class);
        }

        // With no attribute of the allowed types, all are offered rather than none: realizing the
        // answer then says why one does not fit.
        List<AttributeMetadata> attributes = helper.getAttributeMetadata(allowedTypes);
        // Each choice is labelled with the attribute's fully qualified name and carries the
        // attribute's metadata as its data.
        return (attributes.isEmpty() ? helper.getAttributeMetadata(Collections.emptyList()) : attributes)
            .stream().map(attr -> new Choice<>(attr.getFullyQualifiedName(), attr))
            .collect(Collectors.toList());
    }

    @Override
    public ResultOrProblems<Answer.Response> ask(AskRequest request) {
        Question question = request.getQuestion();
        CliPrompter prompter = request.getCliPrompter();
                
        // The question's own prompt is printed first; the attribute list is then offered under a
        // separate chooseAttribute title.
        prompter.println(prompter.getPrompt(request.getQuestion()));

        // The helper lets us work with the inputs for the current question
        ExpressionHelper helper = request.getBackingData().isA(ExpressionScope.class)
            .map(es -> new ExpressionHelper(question, es.getScope()))
            .orElseGet(() -> ExpressionHelper.create(
                request.getBuildState(), question).get()); // TODO: need to avoid exceptions and look for Problems somehow

        // The helper built above reads the attributes from the backing data's expression scope
        // when there is one, and otherwise from the build state.
        AttributeMetadata targetAttr = prompter.choose(
            messages.chooseAttribute(), 
            getAttributeChoices(helper, question)).data;
        String expression = targetAttr.getFullyQualifiedName();
        // A property access question gets only the bare qualified name. A struct declaration
        // question needs a field name, so it takes the rename step.
        boolean hasName = StructDeclaration.class.isAssignableFrom(question.getParameterType());
        if (hasName) {
            String newName = targetAttr.getName();
            // If the user declines the rename, the name stays as the attribute's short name, not
            // its qualified one.
            if(prompter.choose(messages.renameYesNo(), CliPrompter.YES_NO_CHOICES).data) {
                newName = prompter.readlineWithTitle(messages.enterNewName());
            }
            // For example, attribute a.cost renamed to total becomes a.cost as total, with total
            // passed through quoteIdent.
            expression = String.format("%s as %s", targetAttr.getFullyQualifiedName(), TokenTypes.quoteIdent(newName));
        }
        // Binding converts the expression text into the question's parameter type, or returns
        // problems instead when it cannot be bound.
        return Answer.bind(request.getBuildState().getBindingContext(), question, expression);



    }

}
