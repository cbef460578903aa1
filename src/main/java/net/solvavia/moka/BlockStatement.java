/*
 * Statement wrapping one Block, which starts out null.
 */
package net.solvavia.moka;

/**
 * ブロック文
 */
class BlockStatement extends Statement{
	public Block block;

	public BlockStatement(){
		block = null;
		statementType = STATEMENT_TYPE.BLOCK_STATEMENT;
	}
}
