/*
 * Statement node holding an expression list, created empty and tagged TYPELOCK_STATEMENT.
 */
package net.solvavia.moka;

import java.util.ArrayList;

class TypelockStatement extends Statement {
	public ArrayList<Expression> list;
	public TypelockStatement() {
		list = new ArrayList<Expression>();
		this.statementType = STATEMENT_TYPE.TYPELOCK_STATEMENT;
	}
}
