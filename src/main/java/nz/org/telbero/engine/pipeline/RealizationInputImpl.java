/*
 * Immutable holder for one step's realization input: the step definition, its chosen name, its
 * realized dependencies, both positional and named, the raw parameter values, and the enclosing
 * realized pipeline.
 */
package nz.org.telbero.engine.pipeline;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

import nz.org.telbero.rl.ast.StepDefinition;

@AllArgsConstructor
public class RealizationInputImpl implements RealizationInput {
  
  @Getter
  private final RealizedPipeline realizedPipeline;
  
  @Getter
  private final StepDefinition stepDefinition;
  
  @Getter
  private final String name;
  
  @Getter
  private final List<RealizedStep> dependencies;
  
  @Getter
  private final Map<String, List<?>> parameters;
  
  @Getter
  private final Map<String, RealizedStep> namedDependencies;

}
