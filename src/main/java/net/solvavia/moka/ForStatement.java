/*
 * Holds a for statement's initializer list, condition, per-iteration expression list and body
 * block, all null until filled in.
 */
package net.solvavia.moka;

import java.util.ArrayList;

class ForStatement extends Statement{
	public Block block;
	public ArrayList<Expression> initExpressions;
	public Expression condExpression;
	public ArrayList<Expression> loopExpressions;

	public ForStatement(){
		block = null;
		initExpressions = null;
		condExpression = null;
		loopExpressions = null;
		statementType = STATEMENT_TYPE.FOR_STATEMENT;
	}
}
