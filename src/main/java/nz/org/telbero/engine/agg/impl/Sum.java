/*
 * Supplies addition for long, double and decimal inputs. The maths aggregate base folds it over
 * each non-null value of a group.
 */
package nz.org.telbero.engine.agg.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.BinaryOperator;

import nz.org.telbero.engine.agg.AggregateFunction;
import nz.org.telbero.rl.ast.Expression;

public class Sum extends SimpleMathsAggregateFunction {
	
	public static final String ID = "sum";

	public Sum() {
			super(ID);
	}
	
	public Sum(String newAlias, List<Expression> newArguments) {
		super(newAlias, newArguments);
	}
	
	@Override
	public String getId() {
		return ID;
	}

	@Override
	public AggregateFunction clone(String newAlias, List<Expression> newArguments) {
		return new Sum(newAlias, newArguments);
	}

	@Override
	protected BinaryOperator<Long> longOperator() {
		return (lhs, rhs) -> lhs + rhs;
	}

	@Override
	protected BinaryOperator<Double> doubleOperator() {
		return (lhs, rhs) -> lhs + rhs;
	}

	@Override
	protected BinaryOperator<BigDecimal> decimalOperator() {
		// BigDecimal addition is exact, so 1.5 plus 2.25 gives 3.75 with no rounding.
		return (lhs, rhs) -> lhs.add(rhs);
	}

}
