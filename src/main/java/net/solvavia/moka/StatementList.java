/*
 * Ordered list of statement nodes, created empty and tagged STATEMENT_LIST.
 */
package net.solvavia.moka;

import java.util.ArrayList;

/**
 * 文の並び
 */
class StatementList extends SyntaxTreeNode{
	public ArrayList<Statement> list;

	public StatementList(){
		list = new ArrayList<Statement>();
		nodeType = NODE_TYPE.STATEMENT_LIST;
	}
}
