/*
 * Statement wrapping a single expression, which is null until assigned.
 */
package net.solvavia.moka;

/**
 * 式文
 */
class ExpressionStatement extends Statement{
	public Expression expression;

	public ExpressionStatement(){
		expression = null;
		statementType = STATEMENT_TYPE.EXPRESSION_STATEMENT;
	}
}
