/*
 * Prefix-operator node pairing the operator token with its one operand expression and the script
 * line it came from.
 */
package net.solvavia.moka;

/**
 * 前置式 (-x, !x, ~x, +x, ++x, --x)
 */
class BeforePostfixExpression extends Expression{
	public MOKA_TOKEN_TYPE op;
	public Expression expression;

	public BeforePostfixExpression(int line, MOKA_TOKEN_TYPE op, Expression expression){
		this.line = line;
		this.op = op;
		this.expression = expression;
		expressionType = EXPRESSION_TYPE.BEFORE_POSTFIX;
	}
}
