/*
 * Leaf node naming a variable or function, together with the script line where it appears.
 */
package net.solvavia.moka;

/**
 * 変数、または関数名
 */
class VariableExpression extends Expression{
	public String name;

	public VariableExpression(int line, String name){
		this.line = line;
		this.name = name;
		expressionType = EXPRESSION_TYPE.VARIABLE;
	}
}
