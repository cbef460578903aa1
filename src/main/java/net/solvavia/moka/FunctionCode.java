package net.solvavia.moka;

/**
 * 関数のコード
 */
class FunctionCode{
	/** 関数名 */
	public String name;

	/** 変数の数 */
	public int varCount;

	/** コード */
	public MokaCode[] codes;

	/** 関数コール時の引数を設定するコード */
	public MokaCode[][] argCodes;

	/** 引数の数 */
	public int argCount;

	/**
	 * codes and argCodes start null. argCount should not exceed argCodes length.
	 */
	public FunctionCode(){
		name = "";
		varCount = 0;
	}
}
