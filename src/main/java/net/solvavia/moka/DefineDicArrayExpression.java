/*
 * Dictionary-literal node keeping keys and value expressions in two parallel lists matched by
 * index, plus a count starting at zero.
 */
package net.solvavia.moka;

import java.util.ArrayList;

/**
 * 連想配列作成式 %[ ]. names[i]がexpressions[i]のキー
 */
class DefineDicArrayExpression extends Expression{
	public ArrayList<String> names;
	public ArrayList<Expression> expressions;
	public int count;

	public DefineDicArrayExpression(int line){
		this.line = line;
		names = new ArrayList<String>();
		expressions = new ArrayList<Expression>();
		count = 0;
		expressionType = EXPRESSION_TYPE.DEFINE_DIC;
	}
}
