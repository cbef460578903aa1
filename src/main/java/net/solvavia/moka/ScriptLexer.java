/*
 * Turns a char array of script source into tokens for a parser, with one token of lookahead.
 * setScriptString resets position and line count, loads the first character into nChar and lexes
 * the first token into tokenBuff; readToken peeks at that token and getToken hands it out and
 * lexes the next. nextChar is the only reader of the array and keeps nChar as the current
 * unconsumed character, with 0 meaning end of input. nextToken skips whitespace and comments, then
 * dispatches on nChar, matching the longest operator it knows. The three Token objects are reused,
 * so their contents change on later calls.
 */
package net.solvavia.moka;

class ScriptLexer
{
	public static class Token
	{
		public MOKA_TOKEN_TYPE type;
		public String str;

		/**
		 * Copies the fields only, not the object, which lets the fixed buffers below take a
		 * snapshot of the shared scratch token before nextToken overwrites it.
		 */
		public void copy( final Token src ){ this.type = src.type; this.str = src.str; }
	}

	private char [] script = null;
	private int  length  = 0;
	private int  point   = 0;
	/**
	 * Current character that no token has consumed yet; nextToken reads it before calling
	 * nextChar, and any 0 here is treated as end of input.
	 */
	public  char nChar   = 0;
	/**
	 * Starts at 1 and rises each time nextChar reads returnChar, so it counts newlines read so
	 * far, including the one just after the latest token.
	 */
	public  int  line    = 0;  // 現在の行番号
	private final Token tokenBuff    = new Token(); // 先読みトークン
	/**
	 * Holds the token returned by getToken, so that result stays unchanged when tokenBuff is
	 * refilled, but it is overwritten by the next getToken call.
	 */
	private final Token getTokenBuff = new Token();
	/**
	 * The scratch object nextToken fills and returns on every call, including its recursive calls
	 * after comments.
	 */
	private final Token token        = new Token();

	private boolean flag_ignore = false;  // 文字列中で直前がエスケープ記号 \ の時にセット

	// 文字列の始まりが ' か " か判断
	private char stringStart;

	// 注意 windows環境ではおそらく \r\n でいいはずだけど mac や unix の場合は分けないといけなさそう。。
	private char returnChar = '\n';

	/**
	 * Scratch buffer for string, number and identifier text, created per token and set back to
	 * null once its text is stored.
	 */
	private StringBuilder sb = null;
	
	public ScriptLexer()
	{
	}

	/**
	 * setupScript
	 */
	public boolean setScriptString( final char [] script )
	{
		// An empty array returns false and leaves any earlier script and position in place.
		final int length = script.length;
		if( length == 0 ) return false;

		this.script = script;
		this.length  = length;
		this.returnChar = '\n';
		this.point = 0;
		this.nChar = 0;
		this.line = 1;

		// nextToken expects nChar to already hold the first unread character, so it must be primed
		// before the first lookahead.
		nextChar();	// 一文字読み込むために呼び出す

		// トークン先読み
		tokenBuff.copy( nextToken() );

		return true;
	}

	public void free()
	{
		this.script = null;
		this.getTokenBuff.str = null;
		this.tokenBuff.str = null;
	}

	/**
	 * 現在先読みしているトークンを返す
	 */
	public Token readToken()
	{
		return this.tokenBuff;
	}

	/**
	 * 先読みしているトークンを返し、新しいトークンを読み込む。
	 */
	public Token getToken()
	{
		// The snapshot must come first, because nextToken rewrites the shared token that the
		// lookahead was copied from.
		this.getTokenBuff.copy( this.tokenBuff );
		this.tokenBuff.copy( this.nextToken() );
		return this.getTokenBuff;
	}

	private Token nextToken()
	{
		// NULLTOKEN is what remains at end of input and for any character no case below
		// recognises.
		token.type = MOKA_TOKEN_TYPE.NULLTOKEN;

		while( true )
		{
			if( nChar != ' ' && nChar != '\t' && nChar != '\n' && nChar != '\r' ) break;
			nextChar();
		}

		switch( nChar )
		{
			case '}': token.type = MOKA_TOKEN_TYPE.RCUR;      nextChar(); break;
			case '{': token.type = MOKA_TOKEN_TYPE.LCUR;      nextChar(); break;
			case ']': token.type = MOKA_TOKEN_TYPE.RBRACKET;  nextChar(); break;
			case '[': token.type = MOKA_TOKEN_TYPE.LBRACKET;  nextChar(); break;
			case ')': token.type = MOKA_TOKEN_TYPE.RPAREN;    nextChar(); break;
			case '(': token.type = MOKA_TOKEN_TYPE.LPAREN;    nextChar(); break;
			case ',': token.type = MOKA_TOKEN_TYPE.COMMA;     nextChar(); break;
			case ';': token.type = MOKA_TOKEN_TYPE.SEMI;      nextChar(); break;
			case '~': token.type = MOKA_TOKEN_TYPE.BNOT;      nextChar(); break;
			case '.': token.type = MOKA_TOKEN_TYPE.DOT;       nextChar(); break;
			case ':': token.type = MOKA_TOKEN_TYPE.COLON;     nextChar(); break;

			// End of input returns without advancing, so later calls keep returning NULLTOKEN.
			case 0:   return token;
				
			case '!':
			{
				// Each nextChar both consumes and peeks: "!==" gives NOTTEQUAL, "!=x" gives
				// NOTEQUAL with nChar on 'x', and "!x" gives NOT with nChar already on 'x', so no
				// extra read is needed.
				if( nextChar() == '=' )
				{
					if( nextChar() == '=' )
					{
						token.type = MOKA_TOKEN_TYPE.NOTTEQUAL;
						nextChar();
					}
					else
					{
						token.type = MOKA_TOKEN_TYPE.NOTEQUAL;
					}
				}
				else
				{
					token.type = MOKA_TOKEN_TYPE.NOT;
				}
				break;
			}
			
			case '<':
			{
				switch( nextChar() )
				{
					case '=': token.type = MOKA_TOKEN_TYPE.LESSEQUAL; nextChar(); break;

					case '<':
					{
						// "<<=" becomes LSHIFT_ASSIGN and "<<" becomes LSHIFT; a lone "<" falls to
						// LESS.
						if( nextChar() == '=' )
						{
							token.type = MOKA_TOKEN_TYPE.LSHIFT_ASSIGN;
							nextChar();
						}
						else
						{
							token.type = MOKA_TOKEN_TYPE.LSHIFT;
						}
						break;
					}

					default: token.type = MOKA_TOKEN_TYPE.LESS; break;
				}
				break;
			}

			case '>':
			{
				switch( nextChar() )
				{
					case '=': token.type = MOKA_TOKEN_TYPE.GREATEQUAL; nextChar(); break;
					case '>':
						if( nextChar() == '=' )
						{
							token.type = MOKA_TOKEN_TYPE.RSHIFT_ASSIGN;
							nextChar();
						}
						else
						{
							token.type = MOKA_TOKEN_TYPE.RSHIFT;
						}
						break;

					default: token.type = MOKA_TOKEN_TYPE.GREAT; break;
				}
				break;
			}
				

			case '=': // = == ===   => 状況によって = 、 == または === として解析する
			{
				switch( nextChar() )
				{
					case '=':
					{
						if( nextChar() == '=' )
						{
							token.type = MOKA_TOKEN_TYPE.TEQUAL;
							nextChar();
						}
						else
						{
							token.type = MOKA_TOKEN_TYPE.EQUAL;
						}
						break;
					}
					// "=>" is read as one EARROW token before the plain assignment default.
					case '>': token.type = MOKA_TOKEN_TYPE.EARROW; nextChar(); break;
					default:  token.type = MOKA_TOKEN_TYPE.ASSIGN; break;
				}
				break;
			}

			// 演算子 例:  ++ +
			case '+':
			{
				switch( nextChar() )
				{
					case '+': token.type = MOKA_TOKEN_TYPE.INCREMENT;  nextChar(); break;
					case '=': token.type = MOKA_TOKEN_TYPE.ADD_ASSIGN; nextChar(); break;
					default:  token.type = MOKA_TOKEN_TYPE.PLUS; break;
				}
				break;
			}

			case '-':
			{
				switch( nextChar() )
				{
					case '-': token.type = MOKA_TOKEN_TYPE.DECREMENT;  nextChar(); break;
					case '=': token.type = MOKA_TOKEN_TYPE.SUB_ASSIGN; nextChar(); break;
					default:  token.type = MOKA_TOKEN_TYPE.MINUS; break;
				}
				break;
			}
			
			case '*':
			{
				if( nextChar() == '=' )
				{
					token.type = MOKA_TOKEN_TYPE.MUL_ASSIGN;
					nextChar();
				}
				else
				{
					token.type = MOKA_TOKEN_TYPE.MUL;
				}
				break;
			}

			// %[ は辞書の開始
			case '%':
			{
				switch( nextChar() )
				{
					case '=': token.type = MOKA_TOKEN_TYPE.MOD_ASSIGN; nextChar(); break;
					// "%[" is one DICBRA token, so a modulo operator directly followed by '['
					// cannot be written without a space.
					case '[': token.type = MOKA_TOKEN_TYPE.DICBRA;     nextChar(); break;
					default:  token.type = MOKA_TOKEN_TYPE.MOD; break;
				}
				break;
			}

			case '&':
			{
				switch( nextChar() )
				{
					case '&': token.type = MOKA_TOKEN_TYPE.LAND;       nextChar(); break;
					case '=': token.type = MOKA_TOKEN_TYPE.AND_ASSIGN; nextChar(); break;
					default:  token.type = MOKA_TOKEN_TYPE.AND; break;
				}
				break;
			}

			case '|':
			{
				switch( nextChar() )
				{
					case '=': token.type = MOKA_TOKEN_TYPE.OR_ASSIGN; nextChar(); break;
					case '|': token.type = MOKA_TOKEN_TYPE.LOR;       nextChar(); break;
					default:  token.type = MOKA_TOKEN_TYPE.OR; break;
				}
				break;
			}

			case '^':
			{
				if( nextChar() == '=' )
				{
					token.type = MOKA_TOKEN_TYPE.XOR_ASSIGN;
					nextChar();
				}
				else
				{
					token.type = MOKA_TOKEN_TYPE.XOR;
				}
				break;
			}

			// コメントが始まった時は nextToken で次を読み取る
			case '/':
			{
				switch( nextChar() )
				{
					case '=': token.type = MOKA_TOKEN_TYPE.DIV_ASSIGN; nextChar(); break;
					case '/':
					{
						while( nChar != '\n' && nChar != '\r' && nChar != 0 ) nextChar();
						// Consumes the line break that ended the comment, or stays at 0 at end of
						// input, then lexes the token that follows.
						nextChar();
						return nextToken();
					}
					case '*':
					{
						// Step past the opening star so that it cannot also close the comment.
						nextChar();
						while( nChar != 0 )
						{
							if( nChar == '*' )
							{
								if( nextChar() == '/' ) break;
							}
							else
							{
								nextChar();
							}
						}
						// Consumes the closing '/'; an unclosed comment reaches 0 here and the
						// following lexing returns NULLTOKEN.
						nextChar();
						return nextToken();
					}
					default: token.type = MOKA_TOKEN_TYPE.DIV; break;
				}
				break;
			}


			// 文字列の読み込み
			//
			case '\'':
			case '"':
			{
				// Remembering the opening quote lets the other quote kind appear unescaped, as in
				// 'say "hi"'.
				stringStart = nChar;
				flag_ignore = false;
				sb = new StringBuilder();
				while( true )
				{
					nextChar();
					if( flag_ignore ) // /一つ前がエスケープの記号ならば
					{
						// Unlisted escapes keep the character itself, so \" gives a quote and \\
						// gives one backslash.
						switch( nChar )
						{
							case 't': sb.append( '\t' ); break;
							case 'r': sb.append( '\r' ); break;
							case 'n': sb.append( '\n' ); break;
							case 'f': sb.append( '\f' ); break;
							case '0': sb.append( (char)0 ); break;
							case 'b': sb.append( '\b' ); break;
							default: sb.append( nChar ); break;
						}
						flag_ignore = false;
					}
					else
					{
						// Input ending inside a string ends the literal quietly with the text read
						// so far.
						if( nChar == stringStart || nChar == 0 ) break;
						if( nChar == '\\' )
						{
							flag_ignore = true;
						}
						else
						{
							sb.append( nChar );
						}
					}
				}
				
				token.type = MOKA_TOKEN_TYPE.STRING_LITERAL;
				token.str = sb.toString();
				sb = null;
				nextChar(); // 閉じ引用符を読み飛ばす

				break;
			}

			// 数値の読み込み
			default:
			{
				// A leading ASCII digit starts a number, then hex digits, dots and x or X are
				// taken greedily, so "0x1F", "1.5" and "1e5" are each one token; the text is kept
				// and not converted here.
				if( isNumber( nChar ) )
				{
					sb = new StringBuilder();
					sb.append( nChar );
					nextChar();
					// 16進数の桁、小数点、x または X が続く限り読み込む
					while( isNumber16( nChar ) || (nChar == '.') || (nChar == 'x') || (nChar == 'X') )
					{
						sb.append( nChar );
						nextChar();
					}

					token.str = sb.toString();
					sb = null;

					// The kind depends only on a dot: "1e5" is INTEGER_LITERAL while "1.5" and
					// "0x1.8" are REAL_LITERAL.
					if( token.str.indexOf( '.' ) == -1 )
					{
						token.type = MOKA_TOKEN_TYPE.INTEGER_LITERAL;
					}
					else
					{
						token.type = MOKA_TOKEN_TYPE.REAL_LITERAL;
					}
				}

				// 予約語とID
				//
				else if( safeIdChar( nChar ) )
				{
					// Digits may follow the first character because safeIdChar accepts them;
					// keyword matching below is exact and case sensitive, and any other word is an
					// ID.
					sb = new StringBuilder();
					sb.append( nChar );
					nextChar();
					while( safeIdChar( nChar ) )
					{
						sb.append( nChar );
						nextChar();
					}

					token.str = sb.toString();
					sb = null;

					if( token.str.equals("true"    ) ) token.type = MOKA_TOKEN_TYPE.TRUE;
					else
					if( token.str.equals("false"   ) ) token.type = MOKA_TOKEN_TYPE.FALSE;
					else
					if( token.str.equals("var"     ) ) token.type = MOKA_TOKEN_TYPE.VAR;
					else
					if( token.str.equals("int"     ) ) token.type = MOKA_TOKEN_TYPE.INT;
					else
					if( token.str.equals("real"    ) ) token.type = MOKA_TOKEN_TYPE.REAL;
					else
					if( token.str.equals("string"  ) ) token.type = MOKA_TOKEN_TYPE.STRING;
					else
					if( token.str.equals("boolean") ) token.type = MOKA_TOKEN_TYPE.BOOLEAN;
					else
					if( token.str.equals("null"    ) ) token.type = MOKA_TOKEN_TYPE.NULL;
					else
					if( token.str.equals("void"    ) ) token.type = MOKA_TOKEN_TYPE.VOID;
					else
					if( token.str.equals("function") ) token.type = MOKA_TOKEN_TYPE.FUNCTION;
					else
					if( token.str.equals("if"      ) ) token.type = MOKA_TOKEN_TYPE.IF;
					else
					if( token.str.equals("else"    ) ) token.type = MOKA_TOKEN_TYPE.ELSE;
					else
					if( token.str.equals("while"   ) ) token.type = MOKA_TOKEN_TYPE.WHILE;
					else
					if( token.str.equals("for"     ) ) token.type = MOKA_TOKEN_TYPE.FOR;
					else
					if( token.str.equals("switch"  ) ) token.type = MOKA_TOKEN_TYPE.SWITCH;
					else
					if( token.str.equals("case"    ) ) token.type = MOKA_TOKEN_TYPE.CASE;
					else
					if( token.str.equals("default" ) ) token.type = MOKA_TOKEN_TYPE.DEFAULT;
					else
					if( token.str.equals("break"   ) ) token.type = MOKA_TOKEN_TYPE.BREAK;
					else
					if( token.str.equals("continue") ) token.type = MOKA_TOKEN_TYPE.CONTINUE;
					else
					if( token.str.equals("return"  ) ) token.type = MOKA_TOKEN_TYPE.RETURN;
					else
					if( token.str.equals("invalidate") ) token.type = MOKA_TOKEN_TYPE.INVALIDATE;
					else
					if( token.str.equals("typelock"  ) ) token.type = MOKA_TOKEN_TYPE.TYPELOCK;
					else
					token.type = MOKA_TOKEN_TYPE.ID;
				}

				// その他の文字は NULLTOKEN のまま返す
				break;
			}
		}

		// A character handled by no case is not consumed, so repeated calls keep returning
		// NULLTOKEN at that same character.
		return token;
	}

	private char nextChar()
	{
		// Past the end point no longer advances, so nextChar can be called any number of times and
		// keeps returning 0.
		if( point < length )
		{
			nChar = script[point++];
			// Only '\n' counts as a line break, so "\r\n" adds one line and a lone '\r' adds none.
			if( nChar == returnChar ) line++;
			return nChar;
		}
		else
		{
			nChar = 0;
			return 0;
		}
	}
	
	/**
	 * 文字が0-9の範囲に入っているかどうか
	 */
	private boolean isNumber( final char ch )
	{
		// Only ASCII '0' to '9' pass; other Unicode digits do not start a number.
		if( ('0' <= ch) && (ch <= '9') )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * 文字が16進数の0-9a-fA-Fの範囲に入ってるかどうか
	 */
	private boolean isNumber16( final char ch )
	{
		if( isNumber( ch ) || ('a' <= ch && ch <= 'f')|| ('A' <= ch && ch <= 'F') )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * idとして利用可能か判断
	 */
	private boolean safeIdChar( final char ch )
	{
		// Characters rejected here but handled by no case in nextToken, such as '?' and '\\', fall
		// through to NULLTOKEN there.
		switch( ch )
		{
			// 0 must stay in this list so identifier loops stop at end of input. Characters not
			// listed, including digits and non-ASCII letters, continue an identifier; a leading
			// digit is taken earlier as a number.
			case 0:
			case ' ': case '\t': case '\r': case '\n':
			case '!': case '\"': case '=': case '+': case '-': case '*': case '/': case '%':
			case '<': case '>': case '&': case '^': case '~':
			case '(': case ')':
			case '[': case ']':
			case '{': case '}':
			case '|': case '.': case ',': case '?': case ':': case ';': case '\'': case '\\':
				return false;
				default:
					return true;
		}
	}
	
}
