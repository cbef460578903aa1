/*
 * Tags a postfix increment node; it holds no operand, only its line.
 */
package net.solvavia.moka;

/**
 * 後置変数名++式
 */
class AfterIncrementExpression extends Expression{
	public AfterIncrementExpression(int line){
		this.line = line;
		expressionType = EXPRESSION_TYPE.AFTER_INCREMENT;
	}
}
