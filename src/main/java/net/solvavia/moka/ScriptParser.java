/*
 * Builds a syntax tree from script text with a recursive-descent parser that passes partly built
 * nodes through one shared stack. The grammar methods read the current token held in a field.
 * getToken advances it and readToken looks one token ahead. Most methods leave their result on
 * syntaxStack for the caller to pop. addScript parses one statement per pass, optionally runs
 * TreeOptimizer over the statements, then appends them to the global block of the single
 * SyntaxTree, so successive scripts add up in one tree. Named and anonymous functions are indexed
 * through entryFunction, and errors set flag_error instead of throwing, so the methods test that
 * flag to stop early.
 */
package net.solvavia.moka;

import java.util.ArrayList;
import java.util.Stack;

/**
 * スクリプトを字句解析/構文解析してSyntaxTree(特殊な抽象節用のツリー)
 * を作成する
 *
 */
class ScriptParser {
	/**
	 * Supplies tokens, and its current line is copied into every node and error message; addScript
	 * frees it once a whole script has parsed.
	 */
	private ScriptLexer lexer;
	private TreeOptimizer optimizer;
	private String filename;
	/**
	 * Current token; a grammar method generally expects it at the first token of its construct and
	 * leaves it at the first token after it.
	 */
	private ScriptLexer.Token token;
	/**
	 * Set by error() and cleared only by init(); parsing goes on past some errors, so loops and
	 * callers test it to stop.
	 */
	private boolean flag_error;
	public SyntaxTree syntaxTree;
	/**
	 * Next free index in functionList; init() does not reset it, so numbering carries on across
	 * addScript calls.
	 */
	public int funcCount=0;
	/**
	 * Numbers the generated names of anonymous functions: the first becomes "0mokafunction", the
	 * next "1mokafunction".
	 */
	public int nonameFuncCount=0;
	/**
	 * Holds nodes between a grammar method and its caller; null is pushed as a placeholder for
	 * statements that yield no node, such as an empty ';' or a function definition.
	 */
	private Stack<SyntaxTreeNode> syntaxStack;
	/**
	 * Milliseconds from System.currentTimeMillis, set by addScript for the parse and the
	 * optimization phases separately.
	 */
	public long time,optimazeTime;
	public boolean optimize;

	/**
	 * The tree is built only here, so every later addScript call appends to the same global block.
	 */
	public ScriptParser(){
		lexer = new ScriptLexer();
		optimizer = new TreeOptimizer();
		newSyntaxTree();
		syntaxStack = new Stack<SyntaxTreeNode>();

		optimize = true;  //デフォルトでは最適化する

		init();
	}
	/**
	 * Resets per-script state only; the tree and the function counters are kept.
	 */
	public void init(){
		syntaxStack.clear();
		flag_error = false;
		time = optimazeTime = 0;
	}
	public void free(){
		syntaxStack.clear();
		token = null;
	}
	/**
	 * The global block gets an empty statement list up front so addScript can addAll into it.
	 */
	private void newSyntaxTree(){
		syntaxTree = new SyntaxTree();
		Block gblock = new Block();
		gblock.statementList = new StatementList();
		syntaxTree.globalBlock = gblock;
	}
	/**
	 * Only prints and sets the flag; control returns to the caller, which must check flag_error
	 * itself.
	 */
	private void error(String message){
		ErrorMessage.printError(
			"error! " + filename + " line:" + lexer.line + " " + message);
		flag_error=true;
	}
	private void error(int num){
		error(ErrorMessage.parserError(num));
	}
	private void error(int num,String message){
		error(ErrorMessage.parserError(num)+message);
	}
	
	/**
	 * Returns false when the lexer rejects the text, the script has no tokens, a statement fails
	 * or the optimizer fails; statements are appended to the tree only on success.
	 */
	public boolean addScript(String filename,char[] script){
		this.filename = filename;
		if(!lexer.setScriptString(script)) return false;

		init();

		StatementList list = new StatementList();

		getToken();

		// An empty script counts as failure, so nothing is added.
		if(token == null || token.type == MOKA_TOKEN_TYPE.NULLTOKEN)
			return false;

		long start = System.currentTimeMillis();
		do {
			statement();
			// Null placeholders from statement() are added to the list as they are, unlike in
			// statement_list.
			list.list.add((Statement)pop());
			// Checked after the pop so the placeholder is off the stack before returning.
			if(flag_error) return false;
		} while(token != null && token.type != MOKA_TOKEN_TYPE.NULLTOKEN);

		lexer.free();

		// 以下で最適化
		long end = System.currentTimeMillis();
		// Covers parsing only; the optimizer run is timed separately below.
		time = end - start;
		start = System.currentTimeMillis();
		if(optimize){
			// The optimizer's flag and file name are set per script so its errors name this file
			// and an old error does not linger.
			optimizer.flag_error = false;
			optimizer.filename = filename;
			optimizer.statementList(list);
			if(optimizer.flag_error) return false;
		}
		end = System.currentTimeMillis();
		optimazeTime = end - start;

		// Appended after optimization, so the tree receives the optimized nodes.
		syntaxTree.globalBlock.statementList.list.addAll(list.list);

		return true;
	}
	/**
	 * Gives each function name one index. A repeated name overwrites the existing slot and returns
	 * its old index. Example: defining f, g and then f again yields 0, 1 and 0, and slot 0 then
	 * holds the second f.
	 */
	private int entryFunction(FunctionData functionData){
		String name = functionData.name;
		Integer num = syntaxTree.funcNumMap.get(name);
		if(num!=null){
			syntaxTree.functionList.set(num, functionData);
			return num;
		} else {
			syntaxTree.funcNumMap.put(name, funcCount);
			syntaxTree.functionList.add(functionData);
			return funcCount++;
		}
	}
	
	/**
	 * Expects '{', wraps the statements up to '}' in a Block, pushes it, and consumes the closing
	 * brace with the final getToken.
	 */
	private final void block(){
		Block node = null;
		
		while(token.type == MOKA_TOKEN_TYPE.LCUR){
			getToken();
			node = new Block();
			statement_list();
			if(stackIsEmpty()){
				push(null);
			} else {
				node.statementList = (StatementList)pop();
				push(node);
			}
			// A missing '}' is reported, but the token is still consumed below.
			if(token.type != MOKA_TOKEN_TYPE.RCUR) error(0);
		}
		getToken();
	}
	/**
	 * Callers always pop a Block: a single statement without braces is wrapped in a one-statement
	 * Block.
	 */
	private final void statement_or_block(){
		if(token.type == MOKA_TOKEN_TYPE.LCUR){
			block();
		} else {
			Block node = new Block();
			statement();
			node.statementList = new StatementList();
			node.statementList.list.add((Statement)pop());
			push(node);
		}
	}
	/**
	 * Stops before '}' or end of input without consuming it, and drops null placeholders so `;;`
	 * adds nothing; on error it breaks before popping.
	 */
	private final void statement_list(){
		StatementList node = new StatementList();
		
		while(token.type != MOKA_TOKEN_TYPE.RCUR
				&& token.type != MOKA_TOKEN_TYPE.NULLTOKEN){
			statement();
			if(flag_error) break; //エラーのため必要
			Statement st = (Statement)pop();
			if(st != null){
				node.list.add(st);
			}
		}
		push(node);
	}

	/**
	 * Dispatches on the first token of the statement. The branches push a node or a null
	 * placeholder, which addScript, statement_list or switchStatement then pop.
	 */
	private final void statement(){
		// After an error, pushes a placeholder without reading tokens so the caller's pop still
		// finds an entry.
		if(flag_error){
			push(null);
			return;
		}
		
		switch(token.type){
		case LCUR:
			block();
			BlockStatement blockStatement = new BlockStatement();
			blockStatement.block = (Block)pop();
			push(blockStatement);
			break;
		case SEMI:
			// ;で終わっただけの場合 ;;などの場合
			push(null);
			getToken();
			break;
		case FUNCTION:
			// define_function registers a named function by itself, so the definition leaves only
			// a null placeholder and is not a runnable statement.
			define_function(false);
			push(null);
			break;
		case IF:
			ifStatement();
			break;
		case WHILE:
			whileStatement();
			break;
		case FOR:
			forStatement();
			break;
		case SWITCH:
			switchStatement();
			break;
		case CASE:
			caseStatement();
			break;
		case DEFAULT:
			DefaultStatement defaultStatement = new DefaultStatement();
			getToken();
			if(token.type == MOKA_TOKEN_TYPE.COLON){
				push(defaultStatement);
				getToken();
			} else {
				error(1);
				push(null);
			}
			break;
		case BREAK:
			getToken();
			// checkToken only reports a missing ';'; the next getToken consumes whatever token is
			// there.
			checkToken(MOKA_TOKEN_TYPE.SEMI);
			Statement breakStatement = new Statement();
			breakStatement.statementType = STATEMENT_TYPE.BREAK_STATEMENT;
			push(breakStatement);
			getToken();
			break;
		case CONTINUE:
			getToken();
			checkToken(MOKA_TOKEN_TYPE.SEMI);
			Statement continueStatement = new Statement();
			continueStatement.statementType = STATEMENT_TYPE.CONTINUE_STATEMENT;
			push(continueStatement);
			getToken();
			break;
		case RETURN:
			ReturnStatement returnStatement = new ReturnStatement();
			getToken();	// "return"から次のトークンを読む
			// A bare `return;` stores a null expression.
			if(token.type == MOKA_TOKEN_TYPE.SEMI){
				returnStatement.expression = null;
			} else {
				expression();
				returnStatement.expression = (Expression)pop();
			}
			push(returnStatement);
			getToken(); // ";"の次のトークンを読み込む
			break;
		case INVALIDATE:
			invalidateStatement();
			break;
		case TYPELOCK:
			typelockStatement();
			break;
		default:
			// Any other token starts an expression statement, e.g. `a = 1;`: expression() builds
			// `a = 1`, it is wrapped, and ';' is required after it.
			expression();
			ExpressionStatement statementExp = new ExpressionStatement();
			statementExp.expression = (Expression)pop();
			push(statementExp);
			checkToken(MOKA_TOKEN_TYPE.SEMI);
			getToken(); // ";"の次のトークンを読み込む
			break;
		}
	}
	/**
	 * Reads comma-separated expressions up to ';'. For example, INVALIDATE a, b ; stores two
	 * expressions, and the ';' is consumed at the end.
	 */
	private final void invalidateStatement(){
		InvalidateStatement invStatement = new InvalidateStatement();
		getToken();
		while(token.type != MOKA_TOKEN_TYPE.NULLTOKEN
				&& token.type != MOKA_TOKEN_TYPE.SEMI){
			expression();
			invStatement.list.add((Expression)pop());
			//カンマだったら次のトークンへ
			if(token.type == MOKA_TOKEN_TYPE.COMMA) getToken();
		}
		push(invStatement);
		getToken(); // ";"の次のトークンを読み込む
	}
	/**
	 * Same shape as invalidateStatement: comma-separated expressions up to ';', with the ';'
	 * consumed.
	 */
	private final void typelockStatement(){
		TypelockStatement typelockStatement = new TypelockStatement();
		getToken();
		while(token.type != MOKA_TOKEN_TYPE.NULLTOKEN
				&& token.type != MOKA_TOKEN_TYPE.SEMI){
			expression();
			typelockStatement.list.add((Expression)pop());
			//カンマだったら次のトークンへ
			if(token.type == MOKA_TOKEN_TYPE.COMMA) getToken();
		}
		push(typelockStatement);
		getToken(); // ";"の次のトークンを読み込む
	}
	/**
	 * A case label must be one literal token, not an expression. The CaseStatement has no body:
	 * the statements after it stay siblings in the switch list.
	 */
	private final void caseStatement(){
		CaseStatement caseStatement = new CaseStatement();
		getToken();
		switch(token.type){
		case STRING_LITERAL:
			caseStatement.condValue = new MokaValue(token.str);
			break;
		case INTEGER_LITERAL:
			// Long.decode accepts sign and radix prefixes: "0x10" gives 16 and "010" gives 8, and
			// text outside the long range throws NumberFormatException.
			caseStatement.condValue = new MokaValue(Long.decode(token.str));
			break;
		case REAL_LITERAL:
			caseStatement.condValue = new MokaValue(Double.valueOf(token.str));
			break;
		case TRUE:
			caseStatement.condValue = MokaValue.TRUE;
			break;
		case FALSE:
			caseStatement.condValue = MokaValue.FALSE;
			break;
		case VOID:
			caseStatement.condValue = MokaValue.VOID;
			break;
		case NULL:
			caseStatement.condValue = MokaValue.NULL;
			break;
		default:
			// An unsupported label is reported, but the node is still pushed with no condValue.
			error(2);
			break;
		}
		push(caseStatement);
		getToken();
		if(token.type != MOKA_TOKEN_TYPE.COLON) error(28);
		getToken();
	}
	/**
	 * Reached from primary_expression, so a declaration is an expression. `var a,b=2*3,c` gives
	 * names [a,b,c] and initExpressions [null, 2*3, null], two lists kept parallel by index. The
	 * token after the last declarator, such as ';', is left unconsumed.
	 */
	private final void define_variable(){
		DefineVarExpression varExpression = new DefineVarExpression(lexer.line);
		
		// var a,b=2*3,c;のような並びを順に読む
		do{
			getToken();
			checkToken(MOKA_TOKEN_TYPE.ID);
			if(flag_error) break;
			varExpression.names.add(token.str);
			getToken();

			if(token.type == MOKA_TOKEN_TYPE.ASSIGN){
				getToken();
				// expression() does not handle commas, so a comma ends this initializer and the
				// loop condition reads the next name.
				expression();
				varExpression.initExpressions.add((Expression)pop());
			} else {
				//初期値なし
				varExpression.initExpressions.add(null);
			}
		} while(token.type == MOKA_TOKEN_TYPE.COMMA);
		
		push(varExpression);
	}
	/**
	 * Parses `function name(params){...}`; noname is true only for function literals in
	 * expressions. It returns the data even after most errors, and registers it only when it has a
	 * name.
	 */
	private FunctionData define_function(boolean noname){
		FunctionData funcData = new FunctionData();

		getToken();
		if(token.type == MOKA_TOKEN_TYPE.ID){
			funcData.name = token.str;
			getToken();
		} else if(noname){
			funcData.name = null;
		} else {
			error(3);
			// Only reachable when noname is false, so primary_expression, which passes true, never
			// receives null here.
			return null;
		}
		checkToken(MOKA_TOKEN_TYPE.LPAREN);
		if(flag_error){ error(4); return funcData; }
		getToken();
		// `(a, b = 2)` gives formalArgs [a,b], formalArgsInit [null, 2] and formalArgsCount 2;
		// `()` leaves the loop at once on ')'.
		while(!flag_error){
			if(token.type == MOKA_TOKEN_TYPE.NULLTOKEN){
				error(5);
				break;
			} else if(token.type == MOKA_TOKEN_TYPE.ID){
				funcData.formalArgs.add(token.str);
				funcData.formalArgsCount++;
				getToken();
			} else {
				if(token.type != MOKA_TOKEN_TYPE.RPAREN) error(6);
				break;
			}
			if(token.type == MOKA_TOKEN_TYPE.NULLTOKEN){
				error(5);
				break;
			}
			
			if(token.type == MOKA_TOKEN_TYPE.ASSIGN){
				//初期値あり
				getToken();
				expression();
				Expression init = (Expression)pop();
				funcData.formalArgsInit.add(init);
			} else {
				//初期値なし
				funcData.formalArgsInit.add(null);
			}
			
			if(token.type == MOKA_TOKEN_TYPE.COMMA){
				getToken();
			} else {
				if(token.type != MOKA_TOKEN_TYPE.RPAREN) error(7);
				break;
			}
		}
		if(flag_error) return funcData;
		// Consumes ')' so the body's '{' becomes current.
		getToken();
		checkToken(MOKA_TOKEN_TYPE.LCUR);
		if(flag_error) {error(8); return funcData;}
		block();
		if(flag_error) {error(9); return funcData;}

		funcData.block = ((Block)pop());
		// Anonymous functions arrive here with no name and are registered by primary_expression
		// after it names them.
		if(funcData.name != null) entryFunction(funcData);

		return funcData;
	}
	/**
	 * checkToken does not consume '('. readToken looks at the token after it so `while()` is
	 * reported. expression() then reads `(cond)` as a parenthesised primary, consuming both
	 * parentheses.
	 */
	private final void whileStatement(){
		WhileStatement whileStatement = new WhileStatement();

		getToken();
		checkToken(MOKA_TOKEN_TYPE.LPAREN);
		if(readToken().type == MOKA_TOKEN_TYPE.RPAREN){		
			// 空括弧状態でエラーを出す
			error(10);
		}
		expression();
		whileStatement.cond = (Expression)pop();
		statement_or_block();
		whileStatement.block = (Block)pop();

		push(whileStatement);
	}
	/**
	 * Each of the three sections may be empty, and a null list or condition marks the absent part.
	 * `for(i=0, j=0; i<3; i++)` gives initExpressions [i=0, j=0], condExpression i<3 and
	 * loopExpressions [i++].
	 */
	private final void forStatement(){
		ForStatement forStatement = new ForStatement();

		getToken();
		checkToken(MOKA_TOKEN_TYPE.LPAREN);
		// 初期化部 init_expression //
		getToken();
		if(token.type != MOKA_TOKEN_TYPE.SEMI){
			forStatement.initExpressions = new ArrayList<Expression>();
			// inti_expressionあり
			while(true){
				expression();
				forStatement.initExpressions.add((Expression)pop());
				if(token.type == MOKA_TOKEN_TYPE.COMMA){
					// カンマ区切りの場合、更に続けて読む
					getToken();
				} else {
					// 区切りが見つかったら終わる
					getToken();
					break;
				}
			}
		} else {
			//	セミコロンだけの時 = 式がないとき
			forStatement.initExpressions = null;
			getToken();
		}
		// 継続条件部 cond_expression //
		if(token.type == MOKA_TOKEN_TYPE.SEMI){
			forStatement.condExpression = null;
			getToken();
		} else {
			expression();
			forStatement.condExpression = (Expression)pop();
			checkToken(MOKA_TOKEN_TYPE.SEMI);
			// A placeholder keeps the caller's pop balanced after a missing ';'.
			if(flag_error){ push(null); return; }
			getToken();
		}
		// ループ時の実行部 loop_expression //
		if(token.type != MOKA_TOKEN_TYPE.RPAREN){
			forStatement.loopExpressions = new ArrayList<Expression>();
			// loop_expressionあり
			while(true){
				expression();
				forStatement.loopExpressions.add((Expression)pop());
				if(token.type == MOKA_TOKEN_TYPE.COMMA){
					// カンマ区切りの場合、更に続けて読む
					getToken();
				} else {
					// 区切りが見つかったら終わる
					checkToken(MOKA_TOKEN_TYPE.RPAREN);
					getToken();
					break;
				}
			}
		} else {
			//　ループ時実行部なしのとき
			forStatement.loopExpressions = null;
			getToken();
		}
		//　本文　//
		statement_or_block();
		forStatement.block = (Block)pop();
		push(forStatement);
	}
	/**
	 * The condition is parsed like the one in whileStatement, as a parenthesised expression. A
	 * nested if in the then-part checks for ELSE first, so an else binds to the nearest if.
	 */
	private final void ifStatement(){
		IfStatement ifStatement = new IfStatement();

		getToken();
		checkToken(MOKA_TOKEN_TYPE.LPAREN);
		expression();
		ifStatement.cond = (Expression)pop();
		statement_or_block();
		ifStatement.thenBlock = (Block)pop();

		if(token.type == MOKA_TOKEN_TYPE.ELSE){
			getToken();
			statement_or_block();
			ifStatement.elseBlock = (Block)pop();
		}

		push(ifStatement);
	}
	/**
	 * The body is a flat statement list in which case and default labels are ordinary statements
	 * marking positions. `switch(x){case 1: a(); break; default: b();}` gives [case 1, a(), break,
	 * default, b()]. Null placeholders are kept, unlike in statement_list.
	 */
	private final void switchStatement(){
		SwitchStatement ss = new SwitchStatement();
		
		getToken();
		checkToken(MOKA_TOKEN_TYPE.LPAREN);
		expression();
		// On error the partly built node is dropped and a placeholder is pushed instead.
		if(flag_error){ error(11); push(null); return; }
		ss.cond = (Expression)pop();
		checkToken(MOKA_TOKEN_TYPE.LCUR);
		if(flag_error){ push(null); return; }
		getToken();
		
		Block block = ss.block = new Block();
		StatementList list = block.statementList = new StatementList();
		
		while(token.type != MOKA_TOKEN_TYPE.RCUR
				&& token.type != MOKA_TOKEN_TYPE.NULLTOKEN){
			statement();
			if(flag_error) break; //エラーのため必要
			list.list.add((Statement)pop());
		}

		if(flag_error){ push(null); return; }
		checkToken(MOKA_TOKEN_TYPE.RCUR);
		if(flag_error){ error(12); push(null); return; }
		getToken();
		push(ss);
	}
	/**
	 * Lowest precedence level: assignments. The right side recurses into expression(), so `a = b =
	 * c` becomes a = (b = c). Because the recursion consumes any further assignment operators, the
	 * loop runs at most once per call. The left side is not checked here.
	 */
	private final void expression(){
		logical_or_expression();
		while(token.type == MOKA_TOKEN_TYPE.ASSIGN
		|| token.type == MOKA_TOKEN_TYPE.ADD_ASSIGN
		|| token.type == MOKA_TOKEN_TYPE.SUB_ASSIGN
		|| token.type == MOKA_TOKEN_TYPE.MUL_ASSIGN
		|| token.type == MOKA_TOKEN_TYPE.DIV_ASSIGN
		|| token.type == MOKA_TOKEN_TYPE.MOD_ASSIGN
		|| token.type == MOKA_TOKEN_TYPE.OR_ASSIGN
		|| token.type == MOKA_TOKEN_TYPE.AND_ASSIGN
		|| token.type == MOKA_TOKEN_TYPE.LSHIFT_ASSIGN
		|| token.type == MOKA_TOKEN_TYPE.RSHIFT_ASSIGN
		|| token.type == MOKA_TOKEN_TYPE.XOR_ASSIGN){
			MOKA_TOKEN_TYPE op = token.type;
			getToken();
			expression();
			pushBinaryExpression(op);
		}
	}	
	/**
	 * Each level below parses its operands with the next tighter level and loops for left
	 * associativity. From loosest to tightest: ||, &&, |, ^, &, equality, relational, shift,
	 * additive, multiplicative, then casts and unary operators.
	 */
	private final void logical_or_expression(){
		logical_and_expression();
		while(token.type == MOKA_TOKEN_TYPE.LOR){
			getToken();
			logical_and_expression();
			pushBinaryExpression(MOKA_TOKEN_TYPE.LOR);
		}
	}
	private final void logical_and_expression(){
		bit_or_expression();
		while(token.type == MOKA_TOKEN_TYPE.LAND){
			getToken();
			bit_or_expression();
			pushBinaryExpression(MOKA_TOKEN_TYPE.LAND);
		}
	}
	private final void bit_or_expression(){
		bit_xor_expression();
		while(token.type == MOKA_TOKEN_TYPE.OR){
			getToken();
			bit_xor_expression();
			pushBinaryExpression(MOKA_TOKEN_TYPE.OR);
		}
	}
	private final void bit_xor_expression(){
		bit_and_expression();
		while(token.type == MOKA_TOKEN_TYPE.XOR){
			getToken();
			bit_and_expression();
			pushBinaryExpression(MOKA_TOKEN_TYPE.XOR);
		}
	}
	private final void bit_and_expression(){
		logical_equal_expression();
		while(token.type == MOKA_TOKEN_TYPE.AND){
			getToken();
			logical_equal_expression();
			pushBinaryExpression(MOKA_TOKEN_TYPE.AND);
		}
	}
	private final void logical_equal_expression(){
		logical_relation_expression();
		// The four equality operators share one level, so `a == b != c` groups as (a == b) != c.
		while(token.type == MOKA_TOKEN_TYPE.EQUAL
			|| token.type == MOKA_TOKEN_TYPE.NOTEQUAL
			|| token.type == MOKA_TOKEN_TYPE.TEQUAL
			|| token.type == MOKA_TOKEN_TYPE.NOTTEQUAL){
			MOKA_TOKEN_TYPE op = token.type;
			getToken();
			logical_relation_expression();
			pushBinaryExpression(op);
		}
	}
	private final void logical_relation_expression(){
		bit_shift_expression();
		while(token.type == MOKA_TOKEN_TYPE.LESS
			|| token.type == MOKA_TOKEN_TYPE.LESSEQUAL
			|| token.type == MOKA_TOKEN_TYPE.GREAT
			|| token.type == MOKA_TOKEN_TYPE.GREATEQUAL){
			MOKA_TOKEN_TYPE op = token.type;
			getToken();
			bit_shift_expression();
			pushBinaryExpression(op);
		}
	}
	private final void bit_shift_expression(){
		additive_expression();
		while(token.type == MOKA_TOKEN_TYPE.LSHIFT
			|| token.type == MOKA_TOKEN_TYPE.RSHIFT){
			MOKA_TOKEN_TYPE op = token.type;
			getToken();
			additive_expression();
			pushBinaryExpression(op);
		}
	}
	/**
	 * `1 + 2 * 3`: the first operand 1 comes back alone, '+' is seen, the next multiplicative call
	 * builds 2*3, and pushBinaryExpression pops 2*3 as right and 1 as left.
	 */
	private final void additive_expression(){
		multiplicative_expression();
		while(token.type == MOKA_TOKEN_TYPE.PLUS
			|| token.type == MOKA_TOKEN_TYPE.MINUS){
			MOKA_TOKEN_TYPE op = token.type;
			getToken();
			multiplicative_expression();
			pushBinaryExpression(op);
		}
	}
	private final void multiplicative_expression(){
		cast_expression();
		while(token.type == MOKA_TOKEN_TYPE.MUL
			|| token.type == MOKA_TOKEN_TYPE.DIV
			|| token.type == MOKA_TOKEN_TYPE.MOD){
			MOKA_TOKEN_TYPE op = token.type;
			getToken();
			cast_expression();
			pushBinaryExpression(op);
		}
	}
	/**
	 * A cast starts at a type keyword, either bare or right after '(' as seen by readToken
	 * lookahead. Casts chain: `(int)(real)x` gives tos [INTEGER, REAL] in source order, then the
	 * operand x. The operand is unary-level, so `(int)a + b` casts only a.
	 */
	private final void cast_expression(){
		ScriptLexer.Token t;
		if(token.type == MOKA_TOKEN_TYPE.LPAREN){
			t = readToken();
		} else {
			t = token;
		}
		switch(t.type){
		case INT:
		case REAL:
		case STRING:
		case BOOLEAN:
			boolean flag = true;
			CastExpression ce = new CastExpression(lexer.line);
			while(flag == true){
				// The chain ends at a token that is neither a type keyword nor '(' followed by
				// one. `(int)(x)` therefore stores one cast and leaves `(x)` as the operand.
				switch(token.type){
				case LPAREN:
					switch(readToken().type){
					case INT:
					case REAL:
					case STRING:
					case BOOLEAN:
						getToken();
						// INT, REAL, STRING and BOOLEAN are stored as their MOKA_VALUE_TYPE codes;
						// the same mapping appears in the bare-keyword branch below.
						if(token.type == MOKA_TOKEN_TYPE.INT){
							ce.tos.add(MOKA_VALUE_TYPE.INTEGER);
						} else if(token.type == MOKA_TOKEN_TYPE.REAL){
							ce.tos.add(MOKA_VALUE_TYPE.REAL);
						} else if(token.type == MOKA_TOKEN_TYPE.STRING){
							ce.tos.add(MOKA_VALUE_TYPE.STRING);
						} else if(token.type == MOKA_TOKEN_TYPE.BOOLEAN){
							ce.tos.add(MOKA_VALUE_TYPE.BOOLEAN);
						}
						getToken();
						checkToken(MOKA_TOKEN_TYPE.RPAREN);
						if(flag_error) error(13);
						getToken();
						break;

					default:
						flag = false;
						break;
					}
					break;
				case INT:
				case REAL:
				case STRING:
				case BOOLEAN:
					if(token.type == MOKA_TOKEN_TYPE.INT){
						ce.tos.add(MOKA_VALUE_TYPE.INTEGER);
					} else if(token.type == MOKA_TOKEN_TYPE.REAL){
						ce.tos.add(MOKA_VALUE_TYPE.REAL);
					} else if(token.type == MOKA_TOKEN_TYPE.STRING){
						ce.tos.add(MOKA_VALUE_TYPE.STRING);
					} else if(token.type == MOKA_TOKEN_TYPE.BOOLEAN){
						ce.tos.add(MOKA_VALUE_TYPE.BOOLEAN);
					}
					getToken();
					break;

				default:
					flag = false;
					break;
				}
			}
			before_postfix_expression();
			ce.expression = (Expression)pop();
			push(ce);
			return;

		// No type keyword follows, so there is no cast and the operand is parsed directly.
		default:
			before_postfix_expression();
			break;
		}
	}
	/**
	 * Prefix operators recurse, so they apply right to left: `-!x` becomes MINUS applied to NOT x.
	 */
	private final void before_postfix_expression(){
		if( token.type == MOKA_TOKEN_TYPE.MINUS ||
			token.type == MOKA_TOKEN_TYPE.NOT ||
			token.type == MOKA_TOKEN_TYPE.BNOT ||
			token.type == MOKA_TOKEN_TYPE.PLUS ||
			token.type == MOKA_TOKEN_TYPE.INCREMENT ||
			token.type == MOKA_TOKEN_TYPE.DECREMENT ){
			MOKA_TOKEN_TYPE op = token.type;
			getToken();
			before_postfix_expression();
			push(new BeforePostfixExpression(lexer.line,op,(Expression)pop()));
		}else{
			postfix_expression();
		}
	}
	/**
	 * A postfix chain is attached only when the top node is a variable or literal. `a.b[1](2)++`
	 * becomes one PostfixExpression on a with [access "b", access 1, call (2), after-increment].
	 * Any other primary, such as a parenthesised expression, is returned unchanged.
	 */
	private final void postfix_expression(){
		primary_expression();

		// Guards the peek below when the primary pushed nothing.
		if(syntaxStack.isEmpty()) return;
		SyntaxTreeNode peek = syntaxStack.peek();
		if(peek.nodeType == NODE_TYPE.EXPRESSION
		&& (((Expression)peek).expressionType == EXPRESSION_TYPE.VARIABLE
		|| ((Expression)peek).expressionType == EXPRESSION_TYPE.LITERAL)){
			// すでにexpressionがスタック(syntaxStack)にある場合
		} else {
			return;
		}
		if(token.type == MOKA_TOKEN_TYPE.LBRACKET
		|| token.type == MOKA_TOKEN_TYPE.LPAREN
		|| token.type == MOKA_TOKEN_TYPE.DOT
		|| token.type == MOKA_TOKEN_TYPE.INCREMENT
		|| token.type == MOKA_TOKEN_TYPE.DECREMENT){
			// 続きがある場合このexpressionを先にpopする
		}else{
			// 何も無い場合はこのメソッドを抜ける
			return;
		}
		PostfixExpression pe = new PostfixExpression(
			lexer.line,(Expression)pop());
		boolean flag = true;
		// '++' and '--' end the chain, and so does an error.
		while(flag && !flag_error){
			switch(token.type){
			case LPAREN:
				function_call();
				pe.expressions.add((Expression)pop());
				break;
			case LBRACKET:
				access_array();
				pe.expressions.add((Expression)pop());
				break;
			case DOT:
				access_array_dot();
				pe.expressions.add((Expression)pop());
				break;
			case INCREMENT:
				pe.expressions.add(new AfterIncrementExpression(lexer.line));
				getToken();
				flag = false;
				break;
			case DECREMENT:
				pe.expressions.add(new AfterDecrementExpression(lexer.line));
				getToken();
				flag = false;
				break;
			default:
				flag = false;
				break;
			}
		}
		push(pe);
	}
	/**
	 * A parenthesised expression pushes only its inner node; the parentheses leave nothing in the
	 * tree.
	 */
	private final void primary_expression(){
		FunctionData func;
		switch(token.type){
		case LPAREN:
			getToken();
			expression();
			if(token.type == MOKA_TOKEN_TYPE.RPAREN){
				getToken();
			} else {
				error(13);
			}
			break;
		case LBRACKET:
			define_array();
			break;
		case DICBRA:
			define_dic();
			break;
		case ID:
			push(new VariableExpression(lexer.line,token.str));
			getToken();
			break;
		case STRING_LITERAL:
			// Repeated string literals share storage: a string already in Global.stringLiteralList
			// is wrapped from the stored String object; otherwise the token text is wrapped and
			// added to the list.
			if(Global.stringLiteralList.contains(token.str)){
				for(int i = Global.stringLiteralList.size()-1;i >= 0 ;i-- ){
					String literalBuff = Global.stringLiteralList.get(i);
					if(literalBuff.equals(token.str)){
						push(new LiteralExpression(lexer.line,new MokaValue(literalBuff)));
					}
				}
			}else{
				push(new LiteralExpression(
						lexer.line,new MokaValue(token.str)));
				Global.stringLiteralList.add(token.str);
			}
			getToken();
			break;
		case INTEGER_LITERAL:
			push(new LiteralExpression(
					lexer.line,new MokaValue(Long.decode(token.str))));
			getToken();
			break;
		case REAL_LITERAL:
			push(new LiteralExpression(
					lexer.line,new MokaValue(Double.valueOf(token.str))));
			getToken();
			break;
		case TRUE:
			push(new LiteralExpression(
					lexer.line,MokaValue.TRUE));
			getToken();
			break;
		case FALSE:
			push(new LiteralExpression(
					lexer.line,MokaValue.FALSE));
			getToken();
			break;
		case VOID:
			push(new LiteralExpression(
					lexer.line,MokaValue.VOID));
			getToken();
			break;
		case NULL:
			push(new LiteralExpression(
					lexer.line,MokaValue.NULL));
			getToken();
			break;
		// The literal's value is the function's index from entryFunction under the generated name,
		// e.g. "0mokafunction" for the first; the counter is raised afterwards.
		case FUNCTION:
			func = define_function(true);
			func.name = nonameFuncCount + "mokafunction";
			push(new LiteralExpression(
					lexer.line,MokaValue.newMokaFunc(entryFunction(func))));
			nonameFuncCount++;
			break;
		case VAR:
			define_variable();
			break;
		// After reporting, a literal of the default MokaValue fills the expression and the token
		// is consumed, so parsing moves forward.
		default:
			// 式が続いていると思ったが、よくわからないトークンが来た場合
			error(14,""+token.type + " "+token.str);
			
			push(new LiteralExpression(
					lexer.line,new MokaValue()));
			getToken();
			break;
		}
	}
	/**
	 * Parses `[index]` after a base; e.g. `[i+1]` stores the expression i+1 as the index.
	 */
	private void access_array(){
		AccessArrayExpression aae = new AccessArrayExpression(lexer.line);
		// [a , b] b / i [ c ]
		// [{ L1 "a"
		// [{ L2 5
		// [{ L3 "b"
		// [ L4 "c
		// [ S1 L2 L3
		// [ add_ S1 L4
		
		getToken();
		expression();
		aae.index = (Expression)pop();
		if(token.type != MOKA_TOKEN_TYPE.RBRACKET){
			error(15);
			push(aae); return;
		}
		getToken();
		push(aae);
	}
	/**
	 * `abc.xyz` stores the string literal "xyz" as the index, so dot access builds the same node
	 * type as bracket access with a string key.
	 */
	private void access_array_dot(){
		AccessArrayExpression aae = new AccessArrayExpression(lexer.line);
		//
		// abc.xyz
		// [{ L0 abcだとする
		// [{ L1 "xyz"だとする
		// [ add_ L0 L1
		
		getToken();
		if(token.type == MOKA_TOKEN_TYPE.ID){
			LiteralExpression expression = new LiteralExpression(lexer.line, new MokaValue(token.str));
			aae.index = expression;
			getToken();
		} else {
			error(16,"("+token.type+")");
		}
		push(aae);
	}
	/**
	 * A trailing comma is allowed: `[1,2,]` has 2 elements and `[]` has 0. The final getToken
	 * consumes ']' or, after an error, the token that stopped the loop.
	 */
	private void define_array(){
		DefineArrayExpression dae = new DefineArrayExpression(lexer.line);
		
		getToken();
		if(token.type != MOKA_TOKEN_TYPE.RBRACKET){

			while(true){
				expression();
				dae.expressions.add((Expression)pop());
				dae.expressionsCount++;

				if(token.type == MOKA_TOKEN_TYPE.RBRACKET){
					break;
				} else if(token.type != MOKA_TOKEN_TYPE.COMMA){
					error(17);break;
				}
				getToken();
				if(token.type == MOKA_TOKEN_TYPE.RBRACKET){
					break;
				}
			}

		}
		push(dae);
		getToken();
	}
	/**
	 * Opened by a DICBRA token and closed by ']'. Each entry is a string literal or identifier
	 * key, then EARROW or ':', then an expression; keys and values stay parallel, and a trailing
	 * comma is allowed.
	 */
	private void define_dic(){
		DefineDicArrayExpression dde =
			new DefineDicArrayExpression(lexer.line);
		
		getToken();
		if(token.type != MOKA_TOKEN_TYPE.RBRACKET){
			while(true){
				if(token.type == MOKA_TOKEN_TYPE.STRING_LITERAL
						|| token.type == MOKA_TOKEN_TYPE.ID){
					// 辞書の要素名 ("a" ）または、 (abc)
					String key = token.str;
					
					getToken();
					if(token.type == MOKA_TOKEN_TYPE.EARROW
					|| token.type == MOKA_TOKEN_TYPE.COLON){
						// 要素名の後に矢印またはコロンが来た場合
					} else {
						// 矢印がくることを期待していたが来なかった
						error(19);break;
					}
					getToken();
					expression();
					if(flag_error){
						break;
					} else {
						// Key and value are stored only after the value parsed cleanly, so names
						// and expressions keep equal length.
						dde.names.add(key);
						dde.expressions.add((Expression)pop());
						dde.count++;

						if(token.type == MOKA_TOKEN_TYPE.RBRACKET){
							break;
						} else if(token.type != MOKA_TOKEN_TYPE.COMMA){
							error(20);
							break;
						} else {
							getToken();
							if(token.type == MOKA_TOKEN_TYPE.RBRACKET){
								break;
							}
						}
					}
				} else {
					// 要素名が文字列でも識別子でもない場合
					error(18,"("+token.type+")");
					break;
				}
			}
		}
		push(dde);
		getToken();
	}
	/**
	 * The argument count is taken from the list, so `f()` gives 0 and `f(a, g(b))` gives 2.
	 */
	private void function_call(){
		FunctionCallExpression fce = new FunctionCallExpression(lexer.line);
		fce.actualArgs = get_actual_arguments();
		fce.actualArgsCount = fce.actualArgs.size();
		push(fce);
	}
	/**
	 * Expects '(' and returns the arguments in order; each argument is a full expression, and ')'
	 * is consumed at the end.
	 */
	private ArrayList<Expression> get_actual_arguments(){
		ArrayList<Expression> list = new ArrayList<Expression>();
		checkToken(MOKA_TOKEN_TYPE.LPAREN);
		if(flag_error) return list;
		getToken();
		while(!flag_error){

			if(token.type == MOKA_TOKEN_TYPE.NULLTOKEN){
				error(21);
				// At end of input, a placeholder is pushed before stopping.
				push(null); break;
			} else if(token.type == MOKA_TOKEN_TYPE.RPAREN){
				break;
			} else {
				expression();
				list.add((Expression)pop());
			}

			if(token.type == MOKA_TOKEN_TYPE.COMMA)
				getToken();
		}

		checkToken(MOKA_TOKEN_TYPE.RPAREN);
		getToken();
		return list;
	}
	
	/*****************************************/
	/* ユーティリティ */
	private ScriptLexer.Token getToken(){ token = lexer.getToken(); return token; }
	/**
	 * One-token lookahead: the result is not stored in token.
	 */
	private ScriptLexer.Token readToken(){ return lexer.readToken(); }
	/**
	 * 指定したトークンの種類かチェックする
	 * @param type トークンの種類
	 */
	private void checkToken(MOKA_TOKEN_TYPE type){
		// Only reports a mismatch; it never consumes, so callers call getToken themselves.
		if(token.type != type){
			switch(type){
			case LPAREN: error(24); break;
			case SEMI: error(22); break;
			case ID: error(23); break;
			default:
				error(25,"TOKEN:" + token.type);
				break;
			}
		}
	}
	private void push(SyntaxTreeNode node){
		syntaxStack.push(node);
	}
	private SyntaxTreeNode pop(){
		return syntaxStack.pop();
	}
	private boolean stackIsEmpty(){
		return syntaxStack.isEmpty();
	}
	/**
	 * The right operand is popped first because it was pushed last. With stack [a, b] for `a - b`,
	 * this yields BinaryExpression(a, b, MINUS). If either operand is null or not an expression,
	 * both are discarded and nothing is pushed.
	 */
	private final void pushBinaryExpression(MOKA_TOKEN_TYPE op){
		// Parserが持っている式のスタック(syntaxStack)
		// から左項目と右項目をpopしBianryExpressionにしてからpush
		SyntaxTreeNode right = pop();
		SyntaxTreeNode left = pop();

		if(left == null || right == null){
			error(26); return;
		}
		if(left.nodeType != NODE_TYPE.EXPRESSION
		|| right.nodeType != NODE_TYPE.EXPRESSION){
			error(27,":"
				+ left.nodeType + " " + op + " " + right.nodeType);
			return;
		}
		
		BinaryExpression node = new BinaryExpression(
				lexer.line,(Expression)left,(Expression)right,op);

		push(node);
		return;
	}
	/**
	 * Prints from the top of the stack down to the bottom.
	 */
	public final void debug_print_stack(){
		System.out.println("----print syntax stack------------------------------------------");
		System.out.println("SIZE:" + syntaxStack.size());
		for(int i = syntaxStack.size()-1; i >= 0; i--){
			TreeExecutor.debug_print_node(0, syntaxStack.get(i));
		}
		System.out.println("----------------------------------------------------------------");
	}
}
