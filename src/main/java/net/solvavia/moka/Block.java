/*
 * Brace-delimited block node whose statement list stays null until assigned.
 */
package net.solvavia.moka;

/**
 * { } で囲まれたブロック
 */
class Block extends SyntaxTreeNode{
	public StatementList statementList;

	public Block(){
		statementList = null;
		nodeType = NODE_TYPE.BLOCK;
	}
}
