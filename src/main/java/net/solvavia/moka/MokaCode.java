/*
 * Holds one intermediate-code instruction: an opcode that indexes opcodename, up to two operand
 * values, and the script line it came from; toString renders it for debug listings.
 */
package net.solvavia.moka;

/**
 * Moka行番号を持つことができる中間言語を表す
 */
class MokaCode{
	/** ニーモニック */
	public int opcode;
	
	/** パラメータ1 */
	public MokaValue v1;
	
	/** パラメータ2 */
	public MokaValue v2;
	
	/** 行番号(スクリプト中)を保持する */
	public int line = 0;
	
	@Override
	public String toString(){
		// The opcode must be a valid index into opcodename; for example, opcode 3 gives "PUSH".
		String s = opcodename[opcode];
		// A null operand is skipped, so a PUSH with only v1 set prints as the name, a tab, then
		// v1.
		if(v1 != null) s += "\t"+v1;
		if(v2 != null) s += "\t"+v2;
		return s;
	}
	
	/** 各OPCODEの名前 */
	public static String[] opcodename = {
		"NOP","END","POP","PUSH","STPCOPY","PUSHPC","PUSHVAR","POPVAR",
		"LOAD","ASSIGN","CAST","NEWARRAY", "NEWDIC","ASSIGNA","ASSIGND","ASSIGNA2","AACCESS",
		"JUMP","JUMPT","JUMPT2","JUMPF","JUMPF2","EQJUMP","RETURN","CALL","CALLB",
		"ADD_ASSIGN_A","SUB_ASSIGN_A","MUL_ASSIGN_A","DIV_ASSIGN_A","MOD_ASSIGN_A","XOR_ASSIGN_A","OR_ASSIGN_A","AND_ASSIGN_A","LSHIFT_ASSIGN_A","RSHIFT_ASSIGN_A",
		"ADD","SUB","MUL","DIV","MOD",
		"OR","AND","XOR","LSHIFT","RSHIFT",
		"LOR","LAND",
		"LESS","GREAT","LESEQ","GRTEQ","EQUAL","NEQUAL","TEQUAL","NTEQUAL",
		"BNOT","NOT","UNEG","UPLUS",
		"BINC","BDEC","AINC","ADEC","ABINC","ABDEC","AAINC","AADEC",
		"PUSHI","PUSHR","PUSHB","PUSHS","PUSHF","PUSHBF","PUSHN","PUSHV",
		"INVALIDATE","TYPELOCK","TYPELOCK2"
	};
	
}
