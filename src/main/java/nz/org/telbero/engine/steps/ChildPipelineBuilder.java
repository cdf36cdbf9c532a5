package nz.org.telbero.engine.steps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import lombok.Data;

import nz.org.telbero.engine.pipeline.RealizationInput;
import nz.org.telbero.engine.pipeline.RealizedPipeline;
import nz.org.telbero.engine.pipeline.RealizedStep;
import nz.org.telbero.engine.relation.EmptyRelation;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.rl.ast.Expression;
import nz.org.telbero.rl.ast.InputChain;
import nz.org.telbero.rl.ast.PipelineDeclaration;
import nz.org.telbero.rl.ast.StepDeclaration;

/**
 * Builds a child pipeline and splices its steps into a parent pipeline. Calls must follow the
 * state order PREP, then REALIZED_CHILD via realizeChild, then COMBINED via combine, and no state
 * is ever re-entered.
 */
@Data 
public class ChildPipelineBuilder {
    
    private State state = State.PREP;
    private final RealizationInput input;
    private RealizedPipeline parent;
    private final PipelineDeclaration childAst;
    final private Map<RealizedStep, RealizedStep> inputSteps = new HashMap<>();
    private final Map<String, Expression> pipelineParameters = new HashMap<>();
    Map<RealizedStep,RealizedStep> rebuilt= new HashMap<>(); 
    private RealizedPipeline building;
    private RealizedPipeline combined;
    private String childStepPrefix;
    
    private Object childPipelineFrom;
    
    public ChildPipelineBuilder(RealizationInput input,InputChain inputChain) {
        // A single input chain becomes a one-chain pipeline declaration.
        this(input, new PipelineDeclaration(List.of(inputChain.getChain())));
    }
    

    
    public ChildPipelineBuilder(RealizationInput input,PipelineDeclaration childAst) {        
        this.input = input;
        this.parent = input.getRealizedPipeline();
        this.childAst = childAst;
        
        this.building = RealizedPipeline.empty(input.getExecutionContext(), childAst);
        // The prototype step's name plus "." gives the prefix for child step names.
        this.childStepPrefix = input.newPrototypeStep().getName() + ".";  // prepended to the names of child steps when combined
        this.childPipelineFrom = childAst.getMetadata().getLocation();
    }

    public ChildPipelineBuilder combineWith(RealizedPipeline newParent) {
        // Input steps were checked against the current parent, so swapping the parent afterwards
        // would leave them dangling.
        if(!inputSteps.isEmpty()) {
            throw new IllegalStateException("Can not change parent once input step set");
        }
        
        this.parent = newParent;
        return this;
    }
    
    public void addInputStep(final RealizedStep stepFromParent) {
        addInputStep(stepFromParent,"in");        
    }
    
    public void addInputStep(final RealizedStep stepFromParent,final String stubName) {        
        assertState(State.PREP);
        // Only steps of the current parent may be used as inputs. combine maps stubs back onto
        // these steps.
        if(!parent.getRealizedSteps().contains(stepFromParent)) {
            throw new IllegalArgumentException("Parent does not contain this step");
        }
        
        // &&TODO: should the stub step be added as a "hidden" step?
        // need to think through all pipeline and ast properties and how they every apply
        // to the stub step
        RealizedStep stubInputStep = RealizedStep.named(stepFromParent.getExecutionContext(), stubName)
                    .withResult(new EmptyRelation(stepFromParent.getProduces()));

        inputSteps.put(stepFromParent,stubInputStep);
        
        // The stub must be in the pipeline before realizeChild so the child's steps can refer to
        // it by stubName, which defaults to "in".
        building = building.add(stubInputStep);
    }
    
    public ChildPipelineBuilder setChildPipelineFrom(Object pipelineSource) {
        this.childPipelineFrom = pipelineSource;
        return this;
    }

    private void assertState(State shouldBe) {
        if(this.state != shouldBe) {
            throw new IllegalStateException("Was %s, should be %s".formatted(state,shouldBe));
        }
    }
    
    public RealizedStep getChildInputStep(RealizedStep originalInputStep) {
        return inputSteps.get(originalInputStep);
    }

    public RealizedPipeline realizeChild() {
        assertState(State.PREP);
        this.building = input.getExecutionContext().getPipelineRealizer().realize(this.building, this.childAst, pipelineParameters);
        this.state = State.REALIZED_CHILD;
        
        // the realized child is kept even if it failed, so its warnings can still be retrieved
        return this.building;
    }
    
    // passes the warnings of the realized child pipeline to the given sink
    public void drainWarningsFromChild(Consumer<Problem> sink) {
        assertState(State.REALIZED_CHILD);
        this.building = this.building.drainWarnings(sink);
    }
    
    /**
     * Rehydrate the child pipeline into the parent
     * 
     * All child steps get a prefix.
     * Stub input steps are dropped and dependencies on them are mapped back to the parent steps they stand in for.
     * If the child failed, a step carrying the child's failures is added and every child step depends on it.
     * If the child did not fail, its problems are added to the combined pipeline.
     */
    public RealizedPipeline combine() {
        assertState(State.REALIZED_CHILD);
        
        this.combined = this.parent;
        
        RealizedStep failed = null;
        // When the child failed, its problems are carried by this step and are not added again at
        // the end of combine.
        if(isChildFailed()) {
            // if we're faulted... we need  step that will fail with the upstream problems
            failed=input.newPrototypeStep().withProblems(
                        SubpipelineStep.PROBLEMS.childFailed(this.childPipelineFrom, building.getFailures().toArray(Problem[]::new)));
            
            this.combined = this.combined.add(failed); 
        } 
            
        final LinkedList<RealizedStep> visitStack = new LinkedList<>(this.building.getRealizedSteps());
                
        // Each stub maps back to the parent step it stands in for, so a child dependency on the
        // stub resolves to that parent step.
        for(final var originalToRenamedInputStep: inputSteps.entrySet()) {
            rebuilt.put(originalToRenamedInputStep.getValue(), originalToRenamedInputStep.getKey());
            
            // stub input steps map straight onto the parent's step, so they are not
            // rebuilt themselves
            visitStack.remove(originalToRenamedInputStep.getValue());
        }
        
        int cycleDetect = 0;
        
        // Steps whose dependencies are not rebuilt yet are moved to the back and retried.
        // cycleDetect counts consecutive retries and is reset on any progress. With three steps
        // waiting and none able to progress, the fourth consecutive retry throws. A dependency
        // that is neither rebuilt nor on the stack also ends here.
        VISIT:
        while(!visitStack.isEmpty()) {
            final RealizedStep childStep = visitStack.removeFirst();
            
            // For example, a prototype step named "sub" turns a child step "filter" into
            // "sub.filter".
            final RealizedStep renamed = childStep.withName(childStepPrefix + childStep.getName());
            
            
            // map dependencies onto their rebuilt versions
            
            List<RealizedStep> rebuiltDependencies = new ArrayList<>(childStep.getDependencies().size());
            
            for(final RealizedStep originalDependency: childStep.getDependencies()) {
                final RealizedStep rebuiltDependency = rebuilt.get(originalDependency);
                if(rebuiltDependency == null) {
                    // not built yet.
                    // place us back in the visit stack
                    visitStack.add(childStep);
                    
                    // check for cycles
                    if(cycleDetect == visitStack.size()) {
                        throw new AssertionError("cycle detected " + visitStack);
                    }
                    
                    cycleDetect++;
                    continue VISIT;
                } else {
                    rebuiltDependencies.add(rebuiltDependency);
                }
            }
            
            if(failed != null) {
                // This ties every spliced child step to the step carrying the child's failures.
                rebuiltDependencies.add(failed);  // all child steps depend on the failed step if it's there
            }
            
            cycleDetect = 0; // we made some progres. reset cycle detection
            RealizedStep rebuiltStep = renamed.withDependencies(rebuiltDependencies);

            this.combined=this.combined.add(rebuiltStep);
            // Keyed by the original child step, which is what getRebuiltStep and
            // addWellKnownOutput look up.
            rebuilt.put(childStep, rebuiltStep);
        }
        
        this.state = State.COMBINED;
        
        // add the child pipeline's problems to the combined pipeline, unless the child failed
        if(!building.hasFailures()) {
            this.combined=combined.addProblems(building.getProblems());
        }
        
        return this.combined;
    }
    
  
    // anybody who is a "wellknownoutput" of child should be a dependency of a new output step
    public RealizedPipeline addWellKnownOutput(final RealizedStep outputStep,final List<Problem> warnings) {
        assertState(State.COMBINED);
        
        // Nothing is added when the child failed. The combined pipeline is returned unchanged.
        if(isChildFailed()) {
            return combined;
        }
        // it should be in our rebuilt list. because we can only build wellknown outputs after all child steps have becomed combined.
        RealizedStep rebuiltOutput = rebuilt.get(outputStep);
        if(rebuiltOutput == null) {
            throw new IllegalArgumentException("output not rebuilt " + outputStep);
        }
        // make a new step that projects the rebuilt output and carries the given warnings
        this.combined = this.combined.add(
                input.newPrototypeStep()
                    .withDependencies(rebuiltOutput)
                    .withIdentityProjection().withProblems(warnings));
                    
        return this.combined;
    }
    
  
    
    public RealizedPipeline getCombined() {
        assertState(State.COMBINED);
        return this.combined;
    }
    
    public boolean isChildFailed() {
        return building.hasFailures();
    }

    public RealizedStep getRebuiltStep(RealizedStep childStep) {
        assertState(State.COMBINED);
        return rebuilt.get(childStep);
    }
    
    public ChildPipelineBuilder addParameters(final Map<String, Expression> parameters) {
        pipelineParameters.putAll(parameters);
        return this;
    }
    
    public void addParameter(String key,Expression value) {
        pipelineParameters.put(key,value);
    }

    public RealizedStep getRebuiltEndStep(InputChain rhs) {
        assertState(State.COMBINED);
        StepDeclaration last = rhs.getChain().getLast();
        // The end step is matched by AST identity, not equality. get() throws if no realized step
        // was built from that declaration.
        RealizedStep fromChild = building.getRealizedSteps().stream().filter(rs -> rs.getAst() == last).findFirst().get();
        return getRebuiltStep(fromChild);
    }
    
    private static enum State {
        PREP,
        REALIZED_CHILD,
        COMBINED
    }

}
