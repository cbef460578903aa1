package net.solvavia.moka;

/**
 * nodeType starts as null; nothing in this class assigns it.
 */
class SyntaxTreeNode
{
	// node types
	public NODE_TYPE nodeType = null;
}
