/*
 * While-loop node whose condition and body stay null until assigned.
 */
package net.solvavia.moka;

class WhileStatement extends Statement {
	public Expression cond;
	public Block block;
	public WhileStatement() {
		block = null;
		cond = null;
		this.statementType = STATEMENT_TYPE.WHILE_STATEMENT;
	}
}
