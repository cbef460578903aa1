/*
 * Syntax-tree node for a return statement, with an optional result expression.
 */
package net.solvavia.moka;

/** return文を表す */
class ReturnStatement extends Statement{
	//return式
	public Expression expression = null;
	
	public ReturnStatement(){
		statementType = STATEMENT_TYPE.RETURN_STATEMENT;
	}
}
