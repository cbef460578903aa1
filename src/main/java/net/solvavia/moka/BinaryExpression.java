/*
 * Binary-operator node holding left and right operand expressions and the operator token, tagged
 * BINARY with its line.
 */
package net.solvavia.moka;

/**
 * 二項演算. 代入演算も含む
 */
class BinaryExpression extends Expression{
	public Expression left;
	public Expression right;
	public MOKA_TOKEN_TYPE op;

	public BinaryExpression(int line, Expression left, Expression right, MOKA_TOKEN_TYPE op){
		this.line = line;
		this.left = left;
		this.right = right;
		this.op = op;
		expressionType = EXPRESSION_TYPE.BINARY;
	}
}
