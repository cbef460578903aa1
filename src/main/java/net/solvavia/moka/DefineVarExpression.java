/*
 * Variable-declaration node keeping declared names and their initializer expressions in two lists,
 * both empty when constructed.
 */
package net.solvavia.moka;

import java.util.ArrayList;

/**
 * 変数宣言式. 初期値のない変数のinitExpressionsはnull
 */
class DefineVarExpression extends Expression{
	public ArrayList<String> names;
	public ArrayList<Expression> initExpressions;

	public DefineVarExpression(int line){
		this.line = line;
		names = new ArrayList<String>();
		initExpressions = new ArrayList<Expression>();
		expressionType = EXPRESSION_TYPE.DEFINE_VAR;
	}
}
