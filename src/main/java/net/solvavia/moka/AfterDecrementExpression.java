/*
 * Tags a postfix decrement node; it holds no operand, only its line.
 */
package net.solvavia.moka;

/**
 * 後置変数名--式
 */
class AfterDecrementExpression extends Expression{
	public AfterDecrementExpression(int line){
		this.line = line;
		expressionType = EXPRESSION_TYPE.AFTER_DECREMENT;
	}
}
