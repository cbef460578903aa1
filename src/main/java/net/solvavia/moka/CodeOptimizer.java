package net.solvavia.moka;

/**
 * 中間言語を最適化する.
 * PUSH命令を、積む値の型ごとの最適化命令(PUSHI～PUSHV)に置き換える
 */
class CodeOptimizer{
	private CodeOptimizer(){
		// 何もしない
	}

	/**
	 * Rewrites the top-level code and every function's body and argument codes in place.
	 * Invalidated functions and arguments without a default are null and skipped.
	 */
	public static void optimize(CodeGenerator generator){
		optimize(generator.topCode);
		for(FunctionCode fc : generator.funcCode){
			if(fc == null) continue;
			optimize(fc.codes);
			if(fc.argCodes == null) continue;
			for(MokaCode[] codes : fc.argCodes) optimize(codes);
		}
	}

	private static void optimize(MokaCode[] codes){
		if(codes == null) return;
		for(MokaCode code : codes){
			// 型が下記以外の値(配列、辞書、Javaオブジェクト)は PUSH のまま
			if(code.opcode != MOKA_OPCODE.PUSH) continue;
			switch(code.v1.type){
				case MOKA_VALUE_TYPE.INTEGER:       code.opcode = MOKA_OPCODE.PUSHI;  break;
				case MOKA_VALUE_TYPE.REAL:          code.opcode = MOKA_OPCODE.PUSHR;  break;
				case MOKA_VALUE_TYPE.BOOLEAN:       code.opcode = MOKA_OPCODE.PUSHB;  break;
				case MOKA_VALUE_TYPE.STRING:        code.opcode = MOKA_OPCODE.PUSHS;  break;
				case MOKA_VALUE_TYPE.FUNCTION:      code.opcode = MOKA_OPCODE.PUSHF;  break;
				case MOKA_VALUE_TYPE.BUILT_IN_FUNC: code.opcode = MOKA_OPCODE.PUSHBF; break;
				case MOKA_VALUE_TYPE.NULL:          code.opcode = MOKA_OPCODE.PUSHN;  break;
				case MOKA_VALUE_TYPE.VOID:          code.opcode = MOKA_OPCODE.PUSHV;  break;
				default: break;
			}
		}
	}
}
