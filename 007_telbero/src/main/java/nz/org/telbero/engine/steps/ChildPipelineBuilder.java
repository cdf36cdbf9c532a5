package nz.org.telbero.engine.steps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.Data;

import nz.org.telbero.engine.pipeline.RealizationInput;
import nz.org.telbero.engine.pipeline.RealizedPipeline;
import nz.org.telbero.engine.pipeline.RealizedStep;
import nz.org.telbero.engine.projection.Projector;
import nz.org.telbero.engine.relation.EmptyRelation;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.rl.ast.PipelineDeclaration;

/** Helper for subpipeline steps that realizes a child pipeline and
 * combines its steps into the parent pipeline.
 */
@Data
public class ChildPipelineBuilder {

	/**
	 * The states only move forward, PREP to REALIZED_CHILD to COMBINED, and each public operation
	 * checks the one it needs.
	 */
	private enum State { PREP, REALIZED_CHILD, COMBINED }
	private State state = State.PREP;
	
	private final RealizationInput input;
	private final RealizedPipeline parent;
	private final PipelineDeclaration childAst;
	
	/** maps parent steps to the input step in the child pipeline  */
	private final Map<RealizedStep,RealizedStep> inputSteps = new HashMap<>();
	
	/** 
	 * Maps a step in the subpipeline to the matching step in the parent
	 * once the parent pipeline has been extended. 
	 */
	Map <RealizedStep, RealizedStep> rebuilt = new HashMap<>();
	
	private RealizedPipeline building;
	private RealizedPipeline combined;
	
	/** prefix given to the names of child steps when they are rebuilt in the parent */
	private String childStepPrefix;

	public ChildPipelineBuilder (RealizationInput input, PipelineDeclaration childAst) {
		this.input = input;
		this.parent = input.getRealizedPipeline();
		this.childAst = childAst;
		// Input stubs are added to this empty pipeline before realizeChild, so the child AST can
		// refer to them by name.
		this.building = RealizedPipeline.empty (parent.getContext(), childAst);
		this.childStepPrefix = input.newPrototypeStep().getName() + ".";
	}

	/** 
	 * Add a step in the parent pipeline as subpipeline childrens' input.
	 * @param stepFromParent a step of the parent pipeline that feeds the child
	 * @param stubName the name of the generated input step in the child pipeline
	 */
	public void addInputStep (RealizedStep stepFromParent, String stubName) {
		assertState(State.PREP);
		if ( !parent.getRealizedSteps().contains(stepFromParent)) {
			throw new IllegalArgumentException("Parent does not contain this step");
		}
		// create stub step 
		var stubInputStep = RealizedStep.named(stubName)
				.withResult(new EmptyRelation(stepFromParent.getProduces()));
		
		this.inputSteps.put(stepFromParent, stubInputStep);
		this.building = building.add(stubInputStep);	
	}

	private void assertState(State shouldBe) {
		if (state != shouldBe) {
			throw new IllegalStateException("Was %s, should be %s".formatted(state, shouldBe));
		} 
	}

	/** Get the generated input step for a parent step */
	public RealizedStep getChildInputStep(RealizedStep originalInputStep) {
		// Returns null for a step never passed to addInputStep.
		return inputSteps.get(originalInputStep);
	}
	
	/** 
	 * Realize the child pipeline
	 * @return the realized pipeline, which may contain failed steps
	 */
	public RealizedPipeline realizeChild() {
		assertState(State.PREP);
		this.building = parent.getContext().getPipelineRealizer().realize (building, childAst);
		state = State.REALIZED_CHILD;
		return building;
	}

	/** 
	 * Combine the child pipeline into the parent. 
	 * 
	 * At the end of this, {@link #getRebuiltStep(RealizedStep)} returns 
	 * the step within the combined pipeline for each of those in the 
	 * submitted child pipeline. 
	 * 
	 * Failures in the child pipeline will be included as a single failed step
	 * 
	 * @return the combined pipeline
	 */
	public RealizedPipeline combine() {
		assertState(State.REALIZED_CHILD);
		combined = parent;
		
		RealizedStep failed;
		if (isChildFailed()) {
			failed = input.newPrototypeStep()					
					.withProblems(SubpipelineStep.PROBLEMS.childFailed(
							building.getAst().getMetadata().getLocation(), 
							building.getFailures().toArray(Problem[]::new)));			
			// The failed step is added before any child step so that it is already in the pipeline
			// when they depend on it.
			this.combined = combined.add(failed);
		} else 	{
			failed = null;
		}
		
		// we're going to merge the steps in the child, rewriting dependencies
		// as we go
		LinkedList<RealizedStep> visitStack = new LinkedList<>(building.getRealizedSteps());
		// Input stubs resolve to their parent steps, so child steps that read a stub end up
		// depending on the real parent step. The stubs are dropped from the stack and are never
		// added to the combined pipeline.
		for (var originalToRenamedInputStep : inputSteps.entrySet()) {
			// input steps map to the original step in the parent
			rebuilt.put (originalToRenamedInputStep.getValue(), originalToRenamedInputStep.getKey());
			visitStack.remove(originalToRenamedInputStep.getValue());
		}
		
		// counts consecutive reschedules, used to detect a cycle when no progress is made
		int cycleDetect = 0;
		nextStep:
		while (!visitStack.isEmpty()) {
			RealizedStep childStep = visitStack.removeFirst();	
			// The prefix, which is the subpipeline step's name plus ".", keeps child step names
			// distinct from parent step names.
			RealizedStep renamed = childStep.withName(childStepPrefix + childStep.getName());
			List<RealizedStep> rebuiltDependencies = new ArrayList<>(childStep.getDependencies().size());
			for (RealizedStep originalDependency : childStep.getDependencies()) {
				RealizedStep rebuiltDependency = rebuilt.get (originalDependency);
				if (rebuiltDependency == null) {
					// dependency not rebuilt yet, reschedule for later
					visitStack.add(childStep);
					// The step was just re-queued, so this fires only when every remaining step
					// has been rescheduled in a row without one being rebuilt, meaning none can
					// progress. With 3 steps left all waiting, the fourth reschedule sees
					// cycleDetect 3 equal to size 3 and throws.
					if (cycleDetect == visitStack.size()) {
						throw new AssertionError("cycle detected " + visitStack);
					}
					cycleDetect++;
					continue nextStep;
				} else {
					rebuiltDependencies.add(rebuiltDependency);
				}
			}
			
			// Linking every child step to the failed step carries the child's failures to
			// everything built from it.
			if (failed != null) {
				// every child step depends on the failed step
				rebuiltDependencies.add(failed);
			}
			
			// A step was rebuilt, so the no-progress count starts again.
			cycleDetect = 0;
			RealizedStep rebuiltStep = renamed.withDependencies (rebuiltDependencies);
			
			// and add to the pipeline
			combined = combined.add(rebuiltStep);
			rebuilt.put (childStep, rebuiltStep);
		}
		
		state = State.COMBINED;
		return combined;
	}
	
	
	/** 
	 * Adds a step that finalizes the combination by forwarding a step from the 
	 * child to a new step in the parent.
	 * 
	 * @param outputStep a step from the child pipeline, typically a well known output,
	 *  which will be returned by the SubpipelineStep
	 * @param warnings problems to attach to the added output step
	 * @return the pipeline with the output projector added 
	 */
	public RealizedPipeline addWellKnownOutput (RealizedStep outputStep, List<Problem> warnings) {
		assertState(State.COMBINED);
		// A failed child yields no output step; callers get the combined pipeline unchanged.
		if (isChildFailed()) {
			// no dependents to map
			return this.combined;
		}
		
		Projector noop = Projector.identity(outputStep.getProduces());
		RealizedStep rebuiltOutput = rebuilt.get (outputStep);
		// The output step must come from the child pipeline passed to combine.
		if (rebuiltOutput == null) {
			throw new IllegalArgumentException("output not rebuilt " + outputStep);
		}
		// add the projector with dependency on altered pipeline
		combined = combined.add(input.newPrototypeStep()
				.withResult(noop)
				.withProblems(warnings)
				.withDependencies(rebuiltOutput));	
		
		return combined;
	}	
	
	public RealizedPipeline getCombined() {
		assertState(State.COMBINED);
		return combined;
	}

	
	public boolean isChildFailed() {
		return building.hasFailures();
	}

	/**
	 * Returns the parent step for an input stub, and null for a step not in the child.
	 */
	public RealizedStep getRebuiltStep(RealizedStep childStep) {
		assertState(State.COMBINED);
		return rebuilt.get (childStep);
	}
	

}
