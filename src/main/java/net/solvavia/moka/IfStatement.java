/*
 * Holds an if statement's condition and its then and else blocks, all null until set.
 */
package net.solvavia.moka;

class IfStatement extends Statement{
	public Block thenBlock;
	public Block elseBlock;
	public Expression cond;

	public IfStatement(){
		thenBlock = null;
		elseBlock = null;
		cond = null;
		statementType = STATEMENT_TYPE.IF_STATEMENT;
	}
}
