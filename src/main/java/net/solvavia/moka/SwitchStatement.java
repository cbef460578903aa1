/*
 * Statement node for a switch, holding its condition expression and body block.
 */
package net.solvavia.moka;

class SwitchStatement extends Statement
{
	// スイッチ条件式
	public Expression cond = null;
	public Block block = null;

	public SwitchStatement()
	{
		statementType = STATEMENT_TYPE.SWITCH_STATEMENT;
	}
}
