package net.solvavia.moka;

/**
 * 即値
 */
class LiteralExpression extends Expression{
	public MokaValue value;

	public LiteralExpression(int line, MokaValue value){
		this.line = line;
		this.value = value;
		expressionType = EXPRESSION_TYPE.LITERAL;
	}

	/**
	 * Reads as its value, so error messages show the operand.
	 */
	@Override
	public String toString(){
		return String.valueOf(value);
	}
}
