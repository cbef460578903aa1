package net.solvavia.moka;

/**
 * トークンデータの種類
 */
enum MOKA_TOKEN_TYPE{
	// 区切り記号・演算子
	NULLTOKEN,
	/**
	 * NULLTOKEN is declared first, so it has ordinal 0. Declaration order fixes every constant's
	 * ordinal.
	 */
	LPAREN,			// ( 小括弧左
	RPAREN,			// ) 小括弧右
	LBRACKET,		// [ 中括弧左
	RBRACKET,		// ] 中括弧右
	LCUR,			// { 波括弧左 （ブロック）
	RCUR,			// } 波括弧右
	DICBRA,

	EARROW,			// =>

	SEMI,			// ;
	COLON,			// :
	COMMA,			// ,
	DOT,			// .

	// 各種演算子
	PLUS,
	MINUS,
	MUL,
	DIV,
	NOT,
	MOD,
	OR,
	AND,
	XOR,
	BNOT,
	LSHIFT,
	RSHIFT,

	LOR,			// ||
	LAND,			// &&

	INCREMENT,		// ++
	DECREMENT,		// --

	ASSIGN,			// =
	ADD_ASSIGN,		// +=
	SUB_ASSIGN,		// -=
	MUL_ASSIGN,		// *=
	DIV_ASSIGN,		// /=
	MOD_ASSIGN,		// %=

	OR_ASSIGN,		// |=
	AND_ASSIGN,		// &=
	XOR_ASSIGN,		// ^=
	LSHIFT_ASSIGN,	// <<=
	RSHIFT_ASSIGN,	// >>=

	EQUAL,			// ==
	NOTEQUAL,		// !=
	TEQUAL,			// ===
	NOTTEQUAL,		// !==
	GREAT,			// >
	GREATEQUAL,		// >=
	LESS,			// <
	LESSEQUAL,		// <=

	/**
	 * ID and the literal kinds follow the operators. Keywords come after them.
	 */
	ID,				// 識別子
	STRING_LITERAL,	// 文字列
	INTEGER_LITERAL,// 整数値
	REAL_LITERAL,	// 小数値
	TRUE,			// true
	FALSE,			// false
	VOID,			// void
	NULL,			// null

	/* 予約語 */

	// 変数の型
	INT,
	REAL,
	STRING,
	BOOLEAN,
	FUNCTION,

	VAR,

	IF,
	ELSE,
	WHILE,
	FOR,

	SWITCH,
	CASE,
	DEFAULT,

	BREAK,
	CONTINUE,

	RETURN,

	TYPEOF,		// typeof({expression})
	INVALIDATE,	// invalidate id[];
	TYPELOCK	// typelock(variable)
	;
}
