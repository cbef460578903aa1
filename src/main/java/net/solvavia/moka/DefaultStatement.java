/*
 * Statement node for a switch default label, carrying nothing beyond its tag.
 */
package net.solvavia.moka;

/**
 * switch文内部のdefault文
 */
class DefaultStatement extends Statement{
	public DefaultStatement(){
		statementType = STATEMENT_TYPE.DEFAULT_STATEMENT;
	}
}
