/*
 * Writes the code held by a CodeGenerator to a UTF-8 text file. The file starts with a version
 * line and the top-level code between *start and *end markers. Then each function gets a header
 * with its index, variable count and argument count, one marked block for each argument's setup
 * code, and its body block. output drives the whole write and opens the PrintWriter field that
 * outputCodes and outputCode print through, so those two depend on output having set it first.
 * Each PUSH instruction is written under a typed push name chosen from the type of the value it
 * pushes.
 */
package net.solvavia.moka;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * コードを出力する
 */
class CodeOutputUnit{
	/** コードのバージョン */
	private final String CODE_VERSION = "MokaCode Ver.1.0";

	/** 生成するファイル */
	private PrintWriter pw = null;

	/**
	 * Returns false for a null argument, or after printing the stack trace of any exception raised
	 * while writing or closing. Returns true only when the file was written and closed with no
	 * error reported.
	 */
	public boolean output(CodeGenerator cg, String outputfilename){
		if( cg==null || outputfilename==null ) return false;

		try{
			FileOutputStream fos = new FileOutputStream(outputfilename);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
			pw = new PrintWriter(osw);

			pw.println(CODE_VERSION);

			// トップレベルコードを出力
			pw.println("*toplevel");
			pw.println("*start");
			outputCodes(cg.topCode);
			pw.println("*end");

			int size = cg.funcCode.size();
			FunctionCode fc;
			for(int i=0; i<size; i++){
				fc = cg.funcCode.get(i);
				pw.println("*function");
				// The number is the function's position in cg.funcCode, e.g. the third function is
				// written as *num=2.
				pw.println("*num=" + i);
				pw.println("*var=" + fc.varCount);
				pw.println("*arg=" + fc.argCount);

				for(int j=0; j<fc.argCount; j++){
					pw.println("*start");
					outputCodes(fc.argCodes[j]);
					pw.println("*end");
				}
				pw.println("*start");
				outputCodes(fc.codes);
				pw.println("*end");
			}

			pw.close();
			// PrintWriter keeps write and close failures to itself, so they are read back here.
			if(pw.checkError()) throw new IOException("write failed: " + outputfilename);
			pw = null;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}

		return true;
	}

	private final void outputCodes(MokaCode[] codes){
		if( codes==null ) return;

		int len = codes.length;
		for(int i=0; i<len; i++){
			switch( codes[i].opcode ){
				case MOKA_OPCODE.PUSH:
					// The pushed value's type picks the printed name, e.g. an INTEGER value prints
					// the PUSHI name instead of PUSH. Types with no case here, such as ARRAY, keep
					// the plain PUSH name, and a PUSH needs a non-null v1 because its type is read
					// here.
					switch( codes[i].v1.type ){
						case MOKA_VALUE_TYPE.INTEGER:
							outputCode(MOKA_OPCODE.PUSHI, codes[i]);
							break;
						case MOKA_VALUE_TYPE.REAL:
							outputCode(MOKA_OPCODE.PUSHR, codes[i]);
							break;
						case MOKA_VALUE_TYPE.BOOLEAN:
							outputCode(MOKA_OPCODE.PUSHB, codes[i]);
							break;
						case MOKA_VALUE_TYPE.STRING:
							outputCode(MOKA_OPCODE.PUSHS, codes[i]);
							break;
						case MOKA_VALUE_TYPE.FUNCTION:
							outputCode(MOKA_OPCODE.PUSHF, codes[i]);
							break;
						case MOKA_VALUE_TYPE.BUILT_IN_FUNC:
							outputCode(MOKA_OPCODE.PUSHBF, codes[i]);
							break;
						case MOKA_VALUE_TYPE.NULL:
							outputCode(MOKA_OPCODE.PUSHN, codes[i]);
							break;
						case MOKA_VALUE_TYPE.VOID:
							outputCode(MOKA_OPCODE.PUSHV, codes[i]);
							break;
						default:
							// 上記以外は通常
							outputCode(codes[i]);
							break;
					}
					break;
				default:
					// それ以外は通常
					outputCode(codes[i]);
					break;
			}
		}
	}

	private final void outputCode(MokaCode mcode){
		// MokaCode.opcodename is indexed by opcode value, so its order must match MOKA_OPCODE numbering.
		pw.print(MokaCode.opcodename[mcode.opcode]);
		if( mcode.v1 != null ){
			pw.print(" ");
			pw.print(outputValue(mcode.v1));
		}
		if( mcode.v2 != null ){
			pw.print(" ");
			pw.print(outputValue(mcode.v2));
		}
		pw.println();
	}
	/**
	 * Works like the one-argument form but prints the name of the given opcode, so outputCodes can
	 * swap in a typed push name while keeping the original operands.
	 */
	private final void outputCode(int opcode, MokaCode mcode){
		pw.print(MokaCode.opcodename[opcode]);
		if( mcode.v1 != null ){
			pw.print(" ");
			pw.print(outputValue(mcode.v1));
		}
		if( mcode.v2 != null ){
			pw.print(" ");
			pw.print(outputValue(mcode.v2));
		}
		pw.println();
	}

	/**
	 * Strings are escaped by Moka.escape and wrapped in double quotes. FUNCTION and BUILT_IN_FUNC
	 * values are written as their bare intValue number, and every other type uses its toString
	 * form.
	 */
	private String outputValue(MokaValue mval){
		switch(mval.type){
			case MOKA_VALUE_TYPE.STRING:
				return ('"' + Moka.escape(mval.stringValue()) + '"');
			case MOKA_VALUE_TYPE.FUNCTION:
				return String.valueOf(mval.intValue);
			case MOKA_VALUE_TYPE.BUILT_IN_FUNC:
				return String.valueOf(mval.intValue);
			default:
				return mval.toString();
		}
	}

	public static String[] codename = {
		"NOP", "END", "POP", "PUSH", "STPCOPY", "PUSHPC",
			"PUSHVAR", "POPVAR", "LOAD", "ASSIGN", "CAST",
			"NEWARRAY", "NEWDIC", "ASSIGNA", "ASSIGND", "ASSIGNA2", "AACCESS",
		"JUMP", "JUMPT", "JUMPT2", "JUMPF", "JUMPF2", "EQJUMP", "RETURN",
			"CALL", "CALLB", "ADD_ASSIGN_A", "SUB_ASSIGN_A", "MUL_ASSIGN_A",
			"DIV_ASSIGN_A", "MOD_ASSIGN_A", "XOR_ASSIGN_A",
			"OR_ASSIGN_A", "AND_ASSIGN_A", "LSHIFT_ASSIGN_A", "RSHIFT_ASSIGN_A",
		"ADD", "SUB", "MUL", "DIV", "MOD", "OR", "AND", "XOR",
			"LSHIFT", "RSHIFT", "LOR", "LAND",
		"LESS", "GREAT", "LESEQ", "GRTEQ", "EQUAL", "NEQUAL",
			"TEQUAL", "NTEQUAL",
		"BNOT", "NOT", "UNEG", "UPLUS", "BINC", "BDEC", "AINC", "ADEC",
			"ABINC", "ABDEC", "AAINC", "AADEC",
		"PUSHI", "PUSHR", "PUSHB", "PUSHS", "PUSHF", "PUSHBF", "PUSHN", "PUSHV" };
}
