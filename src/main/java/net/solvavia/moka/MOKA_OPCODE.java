/*
 * Defines the Moka bytecode instruction numbers as int constants, plus a VARIABLE marker at -1
 * outside the numbered range. Instructions run consecutively from NOP at 0 to TYPELOCK2 at 78, so
 * each value can serve directly as an array index into a name table. CodeOutputUnit reads these
 * values when writing code: it prints each instruction's name by its number and switches on PUSH
 * to put a typed push in its place.
 */
package net.solvavia.moka;

/**
 * バイトコード
 */
class MOKA_OPCODE{
	/*-----* 命令コード *--------------------------------------------------*/
	public final static int	VARIABLE		= -1 ;

	/**
	 * These values index MokaCode.opcodename. They must stay consecutive from 0 and in the
	 * same order as that table.
	 */
	public final static int NOP			=  0 ;
	public final static int END			=  1 ;
	public final static int POP			=  2 ;
	/**
	 * PUSH is the only opcode CodeOutputUnit rewrites on output; for example, a PUSH whose value
	 * has type REAL is written under the name at index 69, PUSHR, rather than index 3.
	 */
	public final static int PUSH			=  3 ;
	public final static int STPCOPY		=  4 ;
	public final static int PUSHPC			=  5 ;
	public final static int PUSHVAR		=  6 ;
	public final static int POPVAR			=  7 ;
	public final static int LOAD			=  8 ;
	public final static int ASSIGN			=  9 ;
	public final static int CAST			= 10 ;
	public final static int NEWARRAY		= 11 ;
	public final static int NEWDIC			= 12 ;
	public final static int ASSIGNA		= 13 ;
	public final static int ASSIGND		= 14 ;
	public final static int ASSIGNA2		= 15 ;
	public final static int AACCESS		= 16 ;

	/**
	 * Blank lines only group the constants; the numbering runs on without a gap, so JUMP follows
	 * AACCESS at 16 with 17.
	 */
	public final static int JUMP			= 17 ;
	public final static int JUMPT			= 18 ;
	public final static int JUMPT2			= 19 ;
	public final static int JUMPF			= 20 ;
	public final static int JUMPF2			= 21 ;
	public final static int EQJUMP			= 22 ;
	public final static int RETURN			= 23 ;
	public final static int CALL			= 24 ;
	public final static int CALLB			= 25 ;
	public final static int ADD_ASSIGN_A		= 26 ;
	public final static int SUB_ASSIGN_A		= 27 ;
	public final static int MUL_ASSIGN_A		= 28 ;
	public final static int DIV_ASSIGN_A		= 29 ;
	public final static int MOD_ASSIGN_A		= 30 ;
	public final static int XOR_ASSIGN_A		= 31 ;
	public final static int OR_ASSIGN_A		= 32 ;
	public final static int AND_ASSIGN_A	= 33 ;
	public final static int LSHIFT_ASSIGN_A	= 34 ;
	public final static int RSHIFT_ASSIGN_A	= 35 ;
	/**
	 * ADD through NTEQUAL, 36 to 55, line up with the third and fourth rows of
	 * CodeOutputUnit.codename.
	 */
	public final static int ADD			= 36 ;
	public final static int SUB			= 37 ;
	public final static int MUL			= 38 ;
	public final static int DIV			= 39 ;
	public final static int MOD			= 40 ;
	public final static int OR				= 41 ;
	public final static int AND			= 42 ;
	public final static int XOR			= 43 ;
	public final static int LSHIFT			= 44 ;
	public final static int RSHIFT			= 45 ;
	public final static int LOR			= 46 ;
	public final static int LAND			= 47 ;
	public final static int LESS			= 48 ;
	public final static int GREAT			= 49 ;
	public final static int LESEQ			= 50 ;
	public final static int GRTEQ			= 51 ;
	public final static int EQUAL			= 52 ;
	public final static int NEQUAL			= 53 ;
	public final static int TEQUAL			= 54 ;
	public final static int NTEQUAL		= 55 ;
	public final static int BNOT			= 56 ;
	public final static int NOT			= 57 ;
	public final static int UNEG			= 58 ;
	public final static int UPLUS			= 59 ;
	public final static int BINC			= 60 ;
	public final static int BDEC			= 61 ;
	public final static int AINC			= 62 ;
	public final static int ADEC			= 63 ;
	public final static int ABINC			= 64 ;
	public final static int ABDEC			= 65 ;
	public final static int AAINC			= 66 ;
	public final static int AADEC			= 67 ;

	/* 最適化命令 */
	public final static int PUSHI			= 68 ;
	/**
	 * The typed pushes, starting with PUSHI at 68, are written by CodeOutputUnit in place of PUSH
	 * according to the pushed value's type. Their order here must match the last eight codename
	 * entries.
	 */
	public final static int PUSHR			= 69 ;
	/**
	 * PUSHB at 70 is chosen for BOOLEAN values, and PUSHN at 74 and PUSHV at 75 for NULL and VOID
	 * values.
	 */
	public final static int PUSHB			= 70 ;
	public final static int PUSHS			= 71 ;
	public final static int PUSHF			= 72 ;
	public final static int PUSHBF			= 73 ;
	public final static int PUSHN			= 74 ;
	public final static int PUSHV			= 75 ;

	/**
	 * Numbering continues after the typed push block at 76.
	 */
	public final static int INVALIDATE		= 76 ;
	/**
	 * Like every opcode except PUSH, these are written through the plain outputCode path, which
	 * prints the name found at their own number.
	 */
	public final static int TYPELOCK		= 77 ;
	public final static int TYPELOCK2		= 78 ;

}
