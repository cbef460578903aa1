/*
 * Postfix chain node: a leading id expression followed by an ordered list of suffix expressions,
 * empty when constructed.
 */
package net.solvavia.moka;

import java.util.ArrayList;

/**
 * 後置式. idに続く関数呼び出し、配列アクセス、++、--を順に持つ
 */
class PostfixExpression extends Expression{
	public Expression id;
	public ArrayList<Expression> expressions;

	public PostfixExpression(int line, Expression id){
		this.line = line;
		this.id = id;
		expressions = new ArrayList<Expression>();
		expressionType = EXPRESSION_TYPE.POSTFIX;
	}
}
