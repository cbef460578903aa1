/*
 * Cast node holding target type numbers in tos, in the order read, plus one operand expression,
 * null until set.
 */
package net.solvavia.moka;

import java.util.ArrayList;

/**
 * キャスト式. tosはキャスト先の型番号を読んだ順に持つ
 */
class CastExpression extends Expression{
	public ArrayList<Integer> tos;
	public Expression expression;

	public CastExpression(int line){
		this.line = line;
		tos = new ArrayList<Integer>();
		expression = null;
		expressionType = EXPRESSION_TYPE.CAST;
	}
}
