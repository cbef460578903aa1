package net.solvavia.moka;

/**
 * 配列アクセス式. a[i] も a.b も index を持つ
 */
class AccessArrayExpression extends Expression{
	public Expression index;

	public AccessArrayExpression(int line){
		this.line = line;
		index = null;
		expressionType = EXPRESSION_TYPE.ACCESS_ARRAY;
	}
}
