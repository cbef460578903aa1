/*
 * Base for expression nodes: a script line defaulting to zero and a type tag that subclasses set.
 */
package net.solvavia.moka;

/**
 * 式を表す. lineはスクリプト中の行番号
 */
class Expression extends SyntaxTreeNode{
	public int line;
	public EXPRESSION_TYPE expressionType;

	public Expression(){
		line = 0;
		expressionType = null;
		nodeType = NODE_TYPE.EXPRESSION;
	}
}
