/*
 * Holds one case label of a switch statement, with its condition value unset until filled in.
 */
package net.solvavia.moka;

/**
 * case文を含むcase構文の情報を保持するクラス
 */
class CaseStatement extends Statement{
	public MokaValue condValue; // caseラベルの条件値

	public CaseStatement(){
		condValue = null;
		statementType = STATEMENT_TYPE.CASE_STATEMENT;
	}
}
