/*
 * Function-call node whose argument list starts as null rather than empty, with an argument count
 * starting at zero.
 */
package net.solvavia.moka;

import java.util.ArrayList;

/**
 * 関数呼び出し. actualArgsは実引数の式
 */
class FunctionCallExpression extends Expression{
	public ArrayList<Expression> actualArgs;
	public int actualArgsCount;

	public FunctionCallExpression(int line){
		this.line = line;
		actualArgs = null;
		actualArgsCount = 0;
		expressionType = EXPRESSION_TYPE.FUNCTION_CALL;
	}
}
