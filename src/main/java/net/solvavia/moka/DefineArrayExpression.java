/*
 * Array-literal node: element expressions collect in a list, with a separate element count that
 * starts at zero.
 */
package net.solvavia.moka;

import java.util.ArrayList;

/**
 * 配列作成式 [ ]
 */
class DefineArrayExpression extends Expression{
	public ArrayList<Expression> expressions;
	public int expressionsCount;

	public DefineArrayExpression(int line){
		this.line = line;
		expressions = new ArrayList<Expression>();
		expressionsCount = 0;
		expressionType = EXPRESSION_TYPE.DEFINE_ARRAY;
	}
}
