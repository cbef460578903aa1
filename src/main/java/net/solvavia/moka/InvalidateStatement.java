/*
 * Holds the expressions named by one invalidate statement, in a list that starts empty.
 */
package net.solvavia.moka;

import java.util.ArrayList;

/**
 * invalidate文構文
 */
class InvalidateStatement extends Statement{
	public ArrayList<Expression> list;

	public InvalidateStatement(){
		list = new ArrayList<Expression>();
		statementType = STATEMENT_TYPE.INVALIDATE_STATEMENT;
	}
}
