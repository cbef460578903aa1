/*
 * Enumerates the four kinds of syntax-tree node the tree classes tag themselves with.
 */
package net.solvavia.moka;

// 構文木ノードの種類
enum NODE_TYPE{
	EXPRESSION,
	STATEMENT,
	BLOCK,
	STATEMENT_LIST
};
