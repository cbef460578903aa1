package net.solvavia.moka;

/**
 * 文を表す. break文とcontinue文はこのクラスのまま使う
 */
class Statement extends SyntaxTreeNode{
	public STATEMENT_TYPE statementType;

	/**
	 * statementType stays null until the parser or a subclass sets it.
	 */
	public Statement(){
		statementType = null;
		nodeType = NODE_TYPE.STATEMENT;
	}
}
