/*
 * Turns a parsed syntax tree into flat lists of MokaCode instructions: one array for the top-level
 * script and one FunctionCode per script function. generate drives the walk, and genStatement and
 * genExpression dispatch on the node type to the gen* methods. Those methods append to nowCode
 * through genCode, which returns the new instruction so its jump target can be patched once later
 * positions are known. Variables are resolved to slot numbers through VariableData scopes, with
 * locals on varStack and globals in globalVar, while loopStack and switchStack hold the targets
 * for break, continue, case and default. A generator built from a predecessor shares its function
 * table, name list and globals, so later scripts see earlier declarations.
 */
package net.solvavia.moka;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

class CodeGenerator
{
	/**
	 * Used only for the file name in error messages.
	 */
	private Moka owner;
	
	
	/** ルート（グローバル）関数バイトコード */
	public MokaCode[] topCode = null;
	/**
	 * The instruction list being appended to. generate swaps in a fresh list for the top-level
	 * code, for each argument initializer and for each function body, so every jump position is an
	 * index into the list current at that time.
	 */
	public ArrayList<MokaCode> nowCode = null;
	
	/** 内部関数バイトコードテーブル */
	public ArrayList<FunctionCode> funcCode = null;
	/** 各関数名と、対応するfuncCodeでの位置 */
	public HashMap<String, Integer> funcNumMap = null;
	/** 各関数名と、対応するfuncDataでの位置 */
	public ArrayList<String> funcNameList = null;
	
	/** 内部関数ベースデータ */
	public MokaFunction function = null;
	/**
	 * Local scopes, innermost on top. A null entry sits below each function's scopes so that name
	 * lookups stop there and fall back to the globals.
	 */
	public final Stack<VariableData> varStack = new Stack<VariableData>();
	/**
	 * Global variable slots. Top-level declarations outside any block add here, and the object is
	 * shared with the predecessor generator.
	 */
	public VariableData globalVar = null;
	
	/**
	 * Once set, most gen* methods return at once, so generation winds down without throwing.
	 */
	public boolean error = false;
	/**
	 * Set from each expression in genExpression, stamped on every new instruction and printed in
	 * error messages.
	 */
	public int nowLine = 0;
	/**
	 * True only at top level outside every block. It selects the second LOAD/ASSIGN operand (1 for
	 * global, 0 for local) and decides whether blocks emit PUSHVAR/POPVAR.
	 */
	public boolean global = true;
	
	/**
	 * One entry per enclosing while, for or switch. break uses the top entry, and continue uses
	 * the innermost entry that is not a switch.
	 */
	public final Stack<LoopStackNode> loopStack = new Stack<LoopStackNode>();
	public final Stack<SwitchStackNode> switchStack = new Stack<SwitchStackNode>();
	/**
	 * True while inside a switch body, and saved and restored around nested switches so that case,
	 * default and return see the right state.
	 */
	public boolean inSwitch = false;
	
	/**
	 * Milliseconds taken by the last generate call that ran to the end.
	 */
	public long time=0;
	
	
	public CodeGenerator(Moka owner)
	{
		this.owner = owner;
		this.funcCode = new ArrayList<FunctionCode>();
		this.funcNameList = new ArrayList<String>();
		this.globalVar = new VariableData();
	}
	
	
	/**
	 * Shares the function table, name list and global slots by reference, so functions and globals
	 * added here are visible through the predecessor too.
	 */
	public CodeGenerator(Moka owner, CodeGenerator predecessor)
	{
		this.owner = owner;
		this.funcCode = predecessor.funcCode;
		this.funcNameList = predecessor.funcNameList;
		this.globalVar = predecessor.globalVar;
	}
	
	
	/**
	 * Reports without throwing; callers keep going and rely on the error flag to stop further
	 * output.
	 */
	public void error(String message)
	{
		error = true;
		ErrorMessage.printError("error! "+owner.filename+" line:("+nowLine+") "+message);
	}
	
	public void error(int num)
	{
		error(ErrorMessage.codeGeneratorError(num));
	}
	
	public void error(int num, String message)
	{
		error(ErrorMessage.codeGeneratorError(num)+message);
	}
	
	/**
	 * Opens a local scope. The first scope below top level starts its slots at 0 and clears
	 * global. A nested scope starts at the enclosing scope's count, so its slots follow the outer
	 * ones: with 2 outer variables, the first inner one gets slot 2.
	 */
	public void pushVar()
	{
		if(global){ varStack.push(new VariableData()); global=false; }
		else{
			int count = varStack.peek().count;
			varStack.push(new VariableData());
			varStack.peek().count = count;
		}
	}
	
	/**
	 * Closes a scope and copies its count back to the enclosing one, so the outer count covers all
	 * slots used by nested blocks and later sibling blocks number after them. Emptying the stack
	 * returns to global, and calling this at top level raises error 0.
	 */
	public void popVar()
	{
		if(global) error(0);
		else{
			int count = varStack.peek().count;
			varStack.pop();
			if(varStack.empty()) global=true;
			else{
				varStack.peek().count = count;
			}
		}
	}
	
	/**
	 * Resets the state for a single run only; funcCode, funcNameList and globalVar persist across
	 * runs.
	 */
	private void init()
	{
		nowLine = 0;
		error = false;
		varStack.clear();
		loopStack.clear();
		switchStack.clear();
		inSwitch = false;
	}
	
	/**
	 * Drops the top-level code and the stacks but keeps the function table and globals shared with
	 * successors.
	 */
	public void free()
	{
		varStack.clear();
		loopStack.clear();
		switchStack.clear();
		topCode = null;
	}
	
	/**
	 * Returns true without generating anything when there is no tree or global block, and false
	 * after any error. On success, the tree's statements and function entries are cleared.
	 */
	public boolean generate(SyntaxTree tree, MokaFunction function)
	{
		if(tree==null || tree.globalBlock==null) return true;
		long _start = System.currentTimeMillis();
		//------------------------------------------------------------
		
		init();
		this.function = function;
		funcNumMap = tree.funcNumMap;
		// Names are appended on every run, so a shared list accumulates the names of all scripts.
		for(int i=0,size=tree.functionList.size();i<size;i++)
		{
			FunctionData fd = tree.functionList.get(i);
			if(fd==null) continue;
			funcNameList.add(fd.name);
		}
		
		// ルートブロックを解析
		global = true;
		nowCode = new ArrayList<MokaCode>();
		// No scope is pushed for the root block, so its declarations go into globalVar with
		// operand 1.
		genBlockWithoutVar(tree.globalBlock);
		genCode(MOKA_OPCODE.END); // ルートブロックの終了は強制的に終了命令
		// The failed statements are dropped so that the next script does not compile them again.
		if(error){ tree.globalBlock.statementList.list.clear(); return false; }
		topCode = nowCode.toArray(new MokaCode[0]); // ArrayList -> 配列
		
		// 関数を解析
		varStack.push(null); // 関数のスタックはグローバルとは別
		global = false; // 関数解析中はグローバルではない
		// Function i of the tree always goes to index i of funcCode. Generation stops at the first
		// error.
		for(int i=0,size=tree.functionList.size();i<size && !error;i++)
		{
			FunctionCode fc = new FunctionCode(); // 実際の出力データ
			VariableData funcVar; // 関数のスタックを再現
			FunctionData fd = tree.functionList.get(i);
			if(fd==null) continue;
			
			// 仮引数をスタックに登録
			varStack.push(funcVar = new VariableData());
			for(int j=0; j<fd.formalArgsCount; j++)
			{
				funcVar.add(fd.formalArgs.get(j));
			}
			
			// 仮引数の初期化式を解析
			fc.argCodes = new MokaCode[fd.formalArgsCount][];
			fc.argCount = fd.formalArgsCount; // 仮引数の値はvarCountに含まれる
			for(int j=0; j<fd.formalArgsCount; j++)
			{
				Expression initExpression = fd.formalArgsInit.get(j);
				if(initExpression!=null)
				{
					nowCode = new ArrayList<MokaCode>();
					genExpression(initExpression);
					genCode(MOKA_OPCODE.ASSIGN, j, 0);
					fc.argCodes[j] = nowCode.toArray(new MokaCode[0]);
				}
				else{
					fc.argCodes[j] = null;
				}
			}
			
			// 関数のブロック内を解析
			nowCode = new ArrayList<MokaCode>();
			// Because global is false, the body gets no PUSHVAR; its locals are counted into
			// funcVar through popVar.
			genBlock(fd.block);
			// RETURN with 0 always ends the body, even one that already ends with RETURN: an if
			// whose else branch ends with a return jumps past that last return.
			genCode(MOKA_OPCODE.RETURN,0); // 関数は終了が保証される
			
			// For example, arguments a and b take slots 0 and 1, a body local x takes slot 2 and a
			// nested-block local y takes slot 3, so varCount is 4.
			fc.varCount = funcVar.count; // 仮引数も含めた変数の数
			varStack.pop();
			
			fc.codes = nowCode.toArray(new MokaCode[0]); // ArrayListを配列へ
			fc.name = fd.name;
			// A generator sharing funcCode with a predecessor replaces the entry at the same
			// index.
			if(i<funcCode.size()) funcCode.set(i, fc); //すでに解析済みの場合
			else funcCode.add(fc);
			// The codes were already copied into the array, so the list can be emptied.
			nowCode.clear();
		}
		// Removes the null marker pushed before the function loop.
		varStack.pop();
		//------------------------------------------------------------
		// tree各メンバ変数については、必要なデータをすべて
		// コピーしたので、開放してしまってよい。
		tree.globalBlock.statementList.list.clear();
		for(int i=0,size=tree.functionList.size();i<size;i++)
		{
			tree.functionList.set(i, null);
		}
		//------------------------------------------------------------
		long _end = System.currentTimeMillis();
		time = _end-_start;
		return !error;
	}
	
	/**
	 * Emits the statements without opening a scope. It is used for the root block and for loop and
	 * switch bodies whose caller has already opened one.
	 */
	private void genBlockWithoutVar(Block block)
	{
		if(block==null) return;
		
		genStatementList(block.statementList);
	}
	
	private void genBlock(Block block)
	{
		if(block==null) return;
		
		// At the top level, PUSHVAR is emitted before its size is known. Its v1 is filled in
		// after the block with the scope's final count, which includes every nested block because
		// of the count propagation in popVar.
		if(global)
		{
			genCode(MOKA_OPCODE.PUSHVAR);
			MokaCode pushVarCode = getCodeTop();
			pushVar();
			genStatementList(block.statementList);
			// For example, if a block declares 2 variables and a nested block declares 1, varSize
			// is 3 and becomes PUSHVAR's v1.
			int varSize = varStack.peek().count;
			popVar();
			genCode(MOKA_OPCODE.POPVAR);
			pushVarCode.v1 = new MokaValue(varSize);
		}
		else{
			pushVar();
			// Inside functions or nested blocks, no instruction marks the scope; its slots only
			// add to the enclosing frame's count.
			genStatementList(block.statementList);
			popVar();
		}
	}
	
	private void genStatementList(StatementList statementList)
	{
		if(statementList==null || statementList.list==null) return;
		
		int size = statementList.list.size();
		// Stops at the first statement that raises an error.
		for(int i=0;i<size && !error;i++)
		{
			genStatement(statementList.list.get(i));
		}
	}
	
	private void genStatement(Statement statement)
	{
		if(error) return;
		if(statement==null) return;
		// An unknown statement type raises error 1.
		switch(statement.statementType){
		case BLOCK_STATEMENT:
			// ブロック
			genBlock(((BlockStatement)statement).block);
			break;
		case EXPRESSION_STATEMENT:
			// 式
			genExpressionStatement((ExpressionStatement)statement);
			break;
		case WHILE_STATEMENT:
			// while文
			genWhileStatement((WhileStatement)statement);
			break;
		case FOR_STATEMENT:
			// for文
			genForStatement((ForStatement)statement);
			break;
		case IF_STATEMENT:
			// if文
			genIfStatement((IfStatement)statement);
			break;
		case SWITCH_STATEMENT:
			// switch文
			genSwitchStatement((SwitchStatement)statement);
			break;
		case BREAK_STATEMENT:
			// break文
			genBreakStatement();
			break;
		case CONTINUE_STATEMENT:
			// continue文
			genContinueStatement();
			break;
		case RETURN_STATEMENT:
			// return文
			genReturnStatement((ReturnStatement)statement);
			break;
		case CASE_STATEMENT:
			// case文
			genCaseStatement((CaseStatement)statement);
			break;
		case DEFAULT_STATEMENT:
			// default文
			genDefaultStatement((DefaultStatement)statement);
			break;
		case TYPELOCK_STATEMENT:
			// typelock文
			genTypelockStatement((TypelockStatement)statement);
			break;
		case INVALIDATE_STATEMENT:
			// invalidate文
			genInvalidateStatement((InvalidateStatement)statement);
			break;
		default:
			// 未定義種類
			error(1);
			break;
		}
	}
	
	/**
	 * Every expression leaves a value, and an expression statement discards it with POP.
	 */
	private void genExpressionStatement(ExpressionStatement s)
	{ genExpression(s.expression); genCode(MOKA_OPCODE.POP); }
	
	/**
	 * Layout: condition, JUMP to the table, body, JUMP to end, then an STPCOPY/EQJUMP pair per
	 * case in source order, a JUMP to default if there is one, and at end a POP of the condition.
	 * The condition value stays on the evaluation stack during the body, which is why return and
	 * continue pop it. For example, cases at 10 and 14 and a default at 18 give STPCOPY, EQJUMP
	 * v→10, STPCOPY, EQJUMP v→14, JUMP 18, POP.
	 */
	private void genSwitchStatement(SwitchStatement s)
	{
		boolean gf = global;
		boolean inSwitchBuff = inSwitch;
		MokaCode pushVarCode = null;
		if(gf){ genCode(MOKA_OPCODE.PUSHVAR); pushVarCode = getCodeTop(); pushVar(); }
		else{ pushVar(); }
		int startPos = getCodeSize();
		
		// スタックに情報を追加
		LoopStackNode lsn = new LoopStackNode();
		lsn.jump2startCode.v1 = new MokaValue();
		// Marking the entry as a switch lets break leave it while continue skips past it.
		lsn.isSwitch = true;
		loopStack.push(lsn);
		SwitchStackNode ssn = new SwitchStackNode();
		switchStack.push(ssn);
		inSwitch = true;
		
		genExpression(s.cond);
		if(error) return;
		// Patched at the end to the table's start, which is known only after the body has run.
		MokaCode jump2mapCode = genCode(MOKA_OPCODE.JUMP);
		
		genBlockWithoutVar(s.block);
		MokaCode jump2endCode = genCode(MOKA_OPCODE.JUMP);
		// caseの値ごとのジャンプ表
		int jumpMapStartPos = getCodeSize();
		// Positions and values were recorded by genCaseStatement and genDefaultStatement while the
		// body was generated.
		int size = ssn.casePos.size();
		for(int i=0;i<size;i++)
		{
			genCode(MOKA_OPCODE.STPCOPY);
			genCode(MOKA_OPCODE.EQJUMP, ssn.condValues.get(i), new MokaValue(ssn.casePos.get(i).intValue()));
		}
		// With no default and no matching case, control falls through to the POP at end.
		if(ssn.defaultPos!=-1)
		{
			genCode(MOKA_OPCODE.JUMP, ssn.defaultPos);
		}
		
		// Break inside the switch jumps to endPos, so it also runs the POP emitted here, the
		// same as normal completion through jump2endCode.
		int endPos = getCodeSize();
		genCode(MOKA_OPCODE.POP);
		
		jump2mapCode.v1 = new MokaValue(jumpMapStartPos);
		jump2endCode.v1 = new MokaValue(endPos);
		// Every break in this switch appended this same MokaCode object, so setting v1 once fixes
		// all of them.
		lsn.jump2endCode.v1 = new MokaValue(endPos);
		lsn.jump2startCode.v1 = new MokaValue(startPos);
		
		switchStack.pop();
		inSwitch = inSwitchBuff;
		loopStack.pop();
		if(gf){
			int varSize = varStack.peek().count;
			popVar();
			genCode(MOKA_OPCODE.POPVAR);
			pushVarCode.v1 = new MokaValue(varSize);
		}
		else{ popVar(); }
	}
	
	/**
	 * Layout: start, condition, JUMPF2 to end, body, JUMP to start, end. continue goes to start,
	 * so the condition is evaluated again.
	 */
	private void genWhileStatement(WhileStatement s)
	{
		boolean gf = global;
		MokaCode pushVarCode = null;
		if(gf){ genCode(MOKA_OPCODE.PUSHVAR); pushVarCode = getCodeTop(); pushVar(); }
		else{ pushVar(); }
		// Taken after PUSHVAR, so each iteration jumps back past the scope setup.
		int startPos = getCodeSize();
		
		// スタックに情報を追加
		LoopStackNode lsn = new LoopStackNode();
		// The continue target is known before the body and set now; break's target is patched
		// after the body.
		lsn.jump2startCode.v1 = new MokaValue(startPos);
		loopStack.push(lsn);
		
		// while
		genExpression(s.cond);
		if(error) return;
		genCode(MOKA_OPCODE.JUMPF2);
		MokaCode jumpf2endCode = getCodeTop();
		
		genBlockWithoutVar(s.block); if(error) return;
		genCode(MOKA_OPCODE.JUMP);
		MokaCode jump2startCode = getCodeTop();
		
		int endPos = getCodeSize();
		jumpf2endCode.v1 = new MokaValue(endPos);
		jump2startCode.v1 = new MokaValue(startPos);
		lsn.jump2endCode.v1 = new MokaValue(endPos);
		
		loopStack.pop();
		if(gf){
			int varSize = varStack.peek().count;
			popVar();
			genCode(MOKA_OPCODE.POPVAR);
			pushVarCode.v1 = new MokaValue(varSize);
		}
		else{ popVar(); }
	}
	
	/**
	 * Layout: the init expressions once, each popped; start: the condition with JUMPF2 to end; the
	 * body; the loop expressions, each popped; JUMP to start; end. Without a condition no JUMPF2
	 * is emitted, so only break or return leave the loop.
	 */
	private void genForStatement(ForStatement s)
	{
		boolean gf = global;
		MokaCode pushVarCode = null;
		if(gf){ genCode(MOKA_OPCODE.PUSHVAR); pushVarCode = getCodeTop(); pushVar(); }
		else{ pushVar(); }
		int startPos;
		MokaCode jumpf2endCode=null;
		
		LoopStackNode lsn = new LoopStackNode(); // スタックに情報を追加
		loopStack.push(lsn);
		
		// 初期化部
		if(s.initExpressions!=null)
		{
			for(int i=0,size=s.initExpressions.size();i<size;i++)
			{
				genExpression(s.initExpressions.get(i)); if(error) return;
				genCode(MOKA_OPCODE.POP);
			}
		}
		// Set after the init expressions so they run only once.
		startPos = getCodeSize();
		
		// 条件部
		if(s.condExpression!=null)
		{
			genExpression(s.condExpression); if(error) return;
			genCode(MOKA_OPCODE.JUMPF2);
			jumpf2endCode = getCodeTop();
		}
		
		genBlockWithoutVar(s.block); if(error) return;
		
		// ループ式
		int loopExpPos = getCodeSize();
		if(s.loopExpressions!=null)
		{
			for(int i=0,size=s.loopExpressions.size();i<size;i++)
			{
				genExpression(s.loopExpressions.get(i)); if(error) return;
				genCode(MOKA_OPCODE.POP);
			}
		}
		genCode(MOKA_OPCODE.JUMP);
		MokaCode jump2startCode = getCodeTop();
		
		int endPos = getCodeSize();
		if(jumpf2endCode!=null) jumpf2endCode.v1 = new MokaValue(endPos);
		jump2startCode.v1 = new MokaValue(startPos);
		
		lsn.jump2endCode.v1 = new MokaValue(endPos);
		// Unlike while, continue lands on the loop expressions so that the step still runs before
		// the condition.
		lsn.jump2startCode.v1 = new MokaValue(loopExpPos); // continueがloop式へ飛べるように
		
		loopStack.pop();
		if(gf){
			int varSize = varStack.peek().count;
			popVar();
			genCode(MOKA_OPCODE.POPVAR);
			pushVarCode.v1 = new MokaValue(varSize);
		}
		else{ popVar(); }
	}
	
	/**
	 * Emits one POP for every switch on switchStack before returning, as the comment below
	 * says, so those values are dropped from the evaluation stack.
	 */
	private void genReturnStatement(ReturnStatement s)
	{
		// switch文をネストしている回数分, 評価スタックを単純に戻す
		if(!switchStack.empty() && inSwitch)
		{
			int size = switchStack.size();
			for(int i=0;i<size;i++){ genCode(MOKA_OPCODE.POP); }
		}
		
		// RETURN's operand is 1 when a value has been pushed and 0 otherwise; the body's closing
		// RETURN uses 0.
		if(s.expression!=null)
		{
			genExpression(s.expression);
			genCode(MOKA_OPCODE.RETURN,1);
		}
		else{ genCode(MOKA_OPCODE.RETURN,0); }
	}
	
	/**
	 * Appends the loop's shared jump2endCode object itself, not a copy, so the patch made after
	 * the loop reaches every break. Outside any loop or switch, error 3 is not used; error 2 is
	 * raised instead.
	 */
	private void genBreakStatement()
	{
		if(!loopStack.empty()) genCode(loopStack.peek().jump2endCode);
		else error(2);
	}
	
	/**
	 * For example, continue inside a switch inside a while emits one POP for the switch value and
	 * then the while's shared jump to its condition.
	 */
	private void genContinueStatement()
	{
		LoopStackNode lsn = null;
		if(!loopStack.empty())
		{
			// Searches from the innermost entry outward and takes the first non-switch one. Error
			// 3 is raised only when no loop is found. Each switch passed on the way has its value
			// on the evaluation stack, so one POP drops it before the jump.
			for(int i=loopStack.size()-1;i>=0;i--)
			{
				lsn = loopStack.get(i);
				if(!lsn.isSwitch){ genCode(lsn.jump2startCode); return; } // 最新のloopに向けてジャンプ
				genCode(MOKA_OPCODE.POP);
			}
		}
		// Reached when loopStack is empty or holds only switches.
		error(3);
	}
	
	/**
	 * Records the position of the next instruction as the default target; a later default in the
	 * same switch overwrites it. Outside a switch, error 4 is raised.
	 */
	private void genDefaultStatement(DefaultStatement s)
	{
		if(!switchStack.empty() && inSwitch){
			switchStack.peek().defaultPos = getCodeSize();
		}
		else error(4);
	}
	
	/**
	 * Positions and values go into parallel lists, in source order, that become the jump table.
	 * The value is the node's stored MokaValue, not compiled code. Outside a switch, error 5 is
	 * raised.
	 */
	private void genCaseStatement(CaseStatement s)
	{
		if(!switchStack.empty() && inSwitch){
			SwitchStackNode ssn = switchStack.peek();
			ssn.casePos.add(Integer.valueOf(getCodeSize()));
			ssn.condValues.add(s.condValue);
		}
		else error(5);
	}
	
	/**
	 * Layout: condition, JUMPF2 to else, then block, JUMP to end, else block, end. Without an
	 * else, genBlock emits nothing, so both targets equal the position after the JUMP. Each branch
	 * gets its own scope through genBlock.
	 */
	private void genIfStatement(IfStatement s)
	{
		genExpression(s.cond);
		genCode(MOKA_OPCODE.JUMPF2);
		MokaCode jump2elseCode = getCodeTop();
		genBlock(s.thenBlock);
		genCode(MOKA_OPCODE.JUMP);
		MokaCode jump2endCode = getCodeTop();
		
		int elseStartPos = getCodeSize();
		genBlock(s.elseBlock);
		int elseEndPos = getCodeSize();
		
		jump2elseCode.v1 = new MokaValue(elseStartPos);
		jump2endCode.v1 = new MokaValue(elseEndPos);
	}
	
	private void genInvalidateStatement(InvalidateStatement s)
	{
		int size = s.list.size();
		// Each listed expression is followed by its own INVALIDATE.
		for(int i=0;i<size;i++){ genExpression(s.list.get(i)); genCode(MOKA_OPCODE.INVALIDATE); }
	}
	
	/**
	 * Only a plain variable or an array element is accepted: the final LOAD becomes TYPELOCK and
	 * the final AACCESS becomes TYPELOCK2, and anything else raises error 11.
	 */
	private void genTypelockStatement(TypelockStatement s)
	{
		int size = s.list.size();
		for(int i=0;i<size;i++)
		{
			genExpression(s.list.get(i));
			MokaCode code = getCodeTop();
			// 直前の変数取得・配列取得命令をtypelock命令に置き換える
			switch(code.opcode)
			{
			case MOKA_OPCODE.LOAD:
				code.opcode = MOKA_OPCODE.TYPELOCK;
				break;
			case MOKA_OPCODE.AACCESS:
				code.opcode = MOKA_OPCODE.TYPELOCK2;
				break;
			default:
				error(11);
				break;
			}
		}
	}
	
	private void genExpression(Expression expression)
	{
		if(error) return;
		if(expression==null) return;
		// Set before dispatch so that the instructions and any error from this subtree carry the
		// expression's line.
		nowLine = expression.line;
		switch(expression.expressionType){
		case LITERAL:
			// 即値
			genCode(MOKA_OPCODE.PUSH, ((LiteralExpression)expression).value);
			break;
		case VARIABLE:
			// 変数、または関数名
			genVariableExpression((VariableExpression)expression);
			break;
		case BINARY:
			// 二項演算
			genBinaryExpression((BinaryExpression)expression);
			break;
		case DEFINE_VAR:
			// 変数宣言式
			genDefineVarExpression((DefineVarExpression)expression);
			break;
		case DEFINE_ARRAY:
			// 配列作成式
			genDefineArrayExpression((DefineArrayExpression)expression);
			break;
		case DEFINE_DIC:
			// 連想配列作成式
			genDefineDicArrayExpression((DefineDicArrayExpression)expression);
			break;
		case POSTFIX:
			// 後置式
			genPostfixExpression((PostfixExpression)expression);
			break;
		case AFTER_INCREMENT:
			// 後置変数名++式
			genAfterIncrementExpression((AfterIncrementExpression)expression);
			break;
		case AFTER_DECREMENT:
			// 後置変数名--式
			genAfterDecrementExpression((AfterDecrementExpression)expression);
			break;
		case ACCESS_ARRAY:
			// 配列アクセス式
			genAccessArrayExpression((AccessArrayExpression)expression);
			break;
		case FUNCTION_CALL:
			// 関数呼び出し
			genFunctionCallExpression((FunctionCallExpression)expression);
			break;
		case BEFORE_POSTFIX:
			// 変数前置式
			genBeforePostfixExpression((BeforePostfixExpression)expression);
			break;
		case CAST:
			// キャスト式
			genCastExpression((CastExpression)expression);
			break;
		default:
			// 未定義種類
			error(6);
			break;
		}
	}
	
	/**
	 * Lookup order is local scopes from innermost out to the function's null marker, then the
	 * globals, then script functions, then built-in functions. A name found nowhere emits PUSHV.
	 */
	private void genVariableExpression(VariableExpression e)
	{
		// For example, a local x in slot 3 gives LOAD 3,0 and a global in slot 3 gives LOAD 3,1.
		// Later rewrites into ASSIGN, AINC, TYPELOCK and others depend on this LOAD being the last
		// instruction.
		if(!global){
			for(int i=varStack.size()-1;i>=0;i--)
			{
				VariableData var = varStack.get(i);
				if(var==null) break;
				Integer varNum = var.getNum(e.name);
				if(varNum!=null){
					genCode(MOKA_OPCODE.LOAD, varNum.intValue(),0);
					return;
				}
			}
			Integer varNum = globalVar.getNum(e.name);
			if(varNum!= null){
				genCode(MOKA_OPCODE.LOAD, varNum.intValue(),1);
				return;
			}
		}
		else{
			// At top level outside every block only globals exist, so local scopes are not
			// searched.
			Integer varNum = globalVar.getNum(e.name);
			if(varNum!=null){
				genCode(MOKA_OPCODE.LOAD, varNum.intValue(),1);
				return;
			}
		}
		
		Integer funcNum = funcNumMap.get(e.name);
		if(funcNum!=null){
			genCode(MOKA_OPCODE.PUSH, MokaValue.newMokaFunc(funcNum.intValue()));
		}
		else if(function.contains(e.name)){
			genCode(MOKA_OPCODE.PUSH, MokaValue.newBuiltInFunc(function.getFunctionNum(e.name)));
		}
		else{
			// emptyValue
			genCode(MOKA_OPCODE.PUSHV);
		}
	}
	
	private void genBinaryExpression(BinaryExpression e)
	{
		MokaCode tmpCode1;
		switch(e.op){
		case LOR:
			// ||
			genExpression(e.left); if(error)return;
			// The jump target is patched to the position right after LOR, so when the jump is
			// taken the right operand and LOR are skipped. LAND below works the same way with
			// JUMPF and LAND.
			tmpCode1 = genCode(MOKA_OPCODE.JUMPT);
			genExpression(e.right); if(error)return;
			genCode(MOKA_OPCODE.LOR);
			tmpCode1.v1 = new MokaValue(getCodeSize());
			break;
		case LAND:
			// &&
			genExpression(e.left); if(error)return;
			tmpCode1 = genCode(MOKA_OPCODE.JUMPF);
			genExpression(e.right); if(error)return;
			genCode(MOKA_OPCODE.LAND);
			tmpCode1.v1 = new MokaValue(getCodeSize());
			break;
		// The right side is generated first, then the left, whose final LOAD becomes ASSIGN with
		// the same slot operands, or whose final AACCESS becomes ASSIGNA2. For example, x = 5 with
		// x in local slot 1 gives PUSH 5, ASSIGN 1,0. Any other target, such as a literal, raises
		// error 8.
		case ASSIGN:
			// =
			genExpression(e.right); if(error) return;
			genExpression(e.left); if(error) return;
			tmpCode1 = getCodeTop();
			switch(tmpCode1.opcode)
			{
			case MOKA_OPCODE.LOAD:
				tmpCode1.opcode = MOKA_OPCODE.ASSIGN;
				break;
			case MOKA_OPCODE.AACCESS:
				tmpCode1.opcode = MOKA_OPCODE.ASSIGNA2;
				break;
			default:
				error(8);
				break;
			}
			break;
		case ADD_ASSIGN:
		case SUB_ASSIGN:
		case MUL_ASSIGN:
		case DIV_ASSIGN:
		case MOD_ASSIGN:
		case OR_ASSIGN:
		case AND_ASSIGN:
		case XOR_ASSIGN:
		case LSHIFT_ASSIGN:
		case RSHIFT_ASSIGN:
			// += -= *= /= %= |= &= ^= <<= >>=
			genExpression(e.left); if(error) return;
			tmpCode1 = getCodeTop();
			switch(tmpCode1.opcode)
			{
			// The LOAD stays to read the old value. For example, x += 2 with x in local slot 1
			// gives LOAD 1,0, PUSH 2, ADD, ASSIGN 1,0.
			case MOKA_OPCODE.LOAD:
				// 変数：演算してから代入
				genExpression(e.right); if(error) return;
			switch(e.op){
			case ADD_ASSIGN:    genCode(MOKA_OPCODE.ADD); break;
			case SUB_ASSIGN:    genCode(MOKA_OPCODE.SUB); break;
			case MUL_ASSIGN:    genCode(MOKA_OPCODE.MUL); break;
			case DIV_ASSIGN:    genCode(MOKA_OPCODE.DIV); break;
			case MOD_ASSIGN:    genCode(MOKA_OPCODE.MOD); break;
			case OR_ASSIGN:     genCode(MOKA_OPCODE.OR); break;
			case AND_ASSIGN:    genCode(MOKA_OPCODE.AND); break;
			case XOR_ASSIGN:    genCode(MOKA_OPCODE.XOR); break;
			case LSHIFT_ASSIGN: genCode(MOKA_OPCODE.LSHIFT); break;
			case RSHIFT_ASSIGN: genCode(MOKA_OPCODE.RSHIFT); break;
			default: break;
			}
				if(tmpCode1.opcode==MOKA_OPCODE.LOAD) genCode(MOKA_OPCODE.ASSIGN, tmpCode1.v1, tmpCode1.v2);
				break;
			// The element read is removed, so the code for the array and index is followed
			// directly by the right operand and one combined instruction, as in ADD_ASSIGN_A.
			case MOKA_OPCODE.AACCESS:
				// 配列要素：取得命令を外し、複合代入命令を使う
				rmCodeTop();
				genExpression(e.right); if(error) return;
			switch(e.op){
			case ADD_ASSIGN:    genCode(MOKA_OPCODE.ADD_ASSIGN_A); break;
			case SUB_ASSIGN:    genCode(MOKA_OPCODE.SUB_ASSIGN_A); break;
			case MUL_ASSIGN:    genCode(MOKA_OPCODE.MUL_ASSIGN_A); break;
			case DIV_ASSIGN:    genCode(MOKA_OPCODE.DIV_ASSIGN_A); break;
			case MOD_ASSIGN:    genCode(MOKA_OPCODE.MOD_ASSIGN_A); break;
			case OR_ASSIGN:     genCode(MOKA_OPCODE.OR_ASSIGN_A); break;
			case AND_ASSIGN:    genCode(MOKA_OPCODE.AND_ASSIGN_A); break;
			case XOR_ASSIGN:    genCode(MOKA_OPCODE.XOR_ASSIGN_A); break;
			case LSHIFT_ASSIGN: genCode(MOKA_OPCODE.LSHIFT_ASSIGN_A); break;
			case RSHIFT_ASSIGN: genCode(MOKA_OPCODE.RSHIFT_ASSIGN_A); break;
			default: break;
			}
				break;
			default:
				error(8);
				break;
			}
			break;
		default:
			// Both operands are emitted first, then the operator; an operator not listed emits
			// nothing after its operands.
			genExpression(e.left); if(error) return;
			genExpression(e.right); if(error) return;
			switch(e.op){
			case PLUS:         genCode(MOKA_OPCODE.ADD); break;
			case MINUS:        genCode(MOKA_OPCODE.SUB); break;
			case MUL:          genCode(MOKA_OPCODE.MUL); break;
			case DIV:          genCode(MOKA_OPCODE.DIV); break;
			case MOD:          genCode(MOKA_OPCODE.MOD); break;
			case OR:           genCode(MOKA_OPCODE.OR); break;
			case AND:          genCode(MOKA_OPCODE.AND); break;
			case XOR:          genCode(MOKA_OPCODE.XOR); break;
			case BNOT:         genCode(MOKA_OPCODE.BNOT); break;
			case LSHIFT:       genCode(MOKA_OPCODE.LSHIFT); break;
			case RSHIFT:       genCode(MOKA_OPCODE.RSHIFT); break;
			case EQUAL:        genCode(MOKA_OPCODE.EQUAL); break;
			case NOTEQUAL:     genCode(MOKA_OPCODE.NEQUAL); break;
			case TEQUAL:       genCode(MOKA_OPCODE.TEQUAL); break;
			case NOTTEQUAL:    genCode(MOKA_OPCODE.NTEQUAL); break;
			case GREAT:        genCode(MOKA_OPCODE.GREAT); break;
			case GREATEQUAL:   genCode(MOKA_OPCODE.GRTEQ); break;
			case LESS:         genCode(MOKA_OPCODE.LESS); break;
			case LESSEQUAL:    genCode(MOKA_OPCODE.LESEQ); break;
			default: break;
			}
			break;
		}
	}
	
	/**
	 * For example, [a, b] gives NEWARRAY, code for a, ASSIGNA 0, code for b, ASSIGNA 1.
	 */
	private void genDefineArrayExpression(DefineArrayExpression e)
	{
		genCode(MOKA_OPCODE.NEWARRAY);
		for(int i=0, size=e.expressionsCount; i<size; i++)
		{
			genExpression(e.expressions.get(i)); if(error) break;
			genCode(MOKA_OPCODE.ASSIGNA, i);
		}
	}
	
	/**
	 * Each value is followed by ASSIGND carrying its key name as a string.
	 */
	private void genDefineDicArrayExpression(DefineDicArrayExpression e)
	{
		genCode(MOKA_OPCODE.NEWDIC);
		for(int i=0,size=e.count; i<size && !error; i++)
		{
			genExpression(e.expressions.get(i)); if(error) break;
			genCode(MOKA_OPCODE.ASSIGND, e.names.get(i));
		}
	}
	
	/**
	 * The last entry of tos is emitted first, directly after the operand.
	 */
	private void genCastExpression(CastExpression e)
	{
		genExpression(e.expression);
		for(int i=e.tos.size()-1;i>=0;i--)
		{
			genCode(MOKA_OPCODE.CAST,e.tos.get(i).intValue());
		}
	}
	
	/**
	 * Top-level declarations outside blocks go to globalVar with operand 1; all others go to the
	 * innermost local scope with operand 0.
	 */
	private void genDefineVarExpression(DefineVarExpression e)
	{
		VariableData var;
		int gf;
		if(global){ var = globalVar; gf=1; }
		else{ var = varStack.peek(); gf=0; }
		int nameSize = e.names.size();
		int varNum=-1;
		for(int i=0; i<nameSize; i++)
		{
			Expression init = e.initExpressions.get(i);
			String name = e.names.get(i);
			// Declaring a name that already exists re-initialises it: with PUSHN if it has no
			// initializer, or with the initializer's value if it has one.
			if(var.contains(name)){
				varNum = var.getNum(name);
				if(init==null){
					genCode(MOKA_OPCODE.PUSHN);
					genCode(MOKA_OPCODE.ASSIGN, varNum, gf);
					genCode(MOKA_OPCODE.POP);
				}
				else{
					genExpression(init);
					genCode(MOKA_OPCODE.ASSIGN, varNum, gf);
					genCode(MOKA_OPCODE.POP);
				}
			}
			else{
				if(init!=null){
					// The initializer is generated before the name is added, so a reference to the
					// same name inside it resolves to an outer variable, a global or a function.
					genExpression(init);
					varNum = var.add(name);
					genCode(MOKA_OPCODE.ASSIGN, varNum, gf);
					genCode(MOKA_OPCODE.POP);
				}
				else{ varNum = var.add(name); }
			}
		}
		// Leaves the last declared variable's value as the expression's value. For example, in a
		// fresh function scope with two slots used, a, b=5 gives b's code, ASSIGN 3,0, POP, LOAD
		// 3,0.
		if(varNum!=-1) genCode(MOKA_OPCODE.LOAD,varNum, gf);
	}
	
	/**
	 * Emits the base and then each postfix part in order. Parts such as indexing, calls and ++/--
	 * work on the code of what precedes them, so they have to follow it in the list.
	 */
	private void genPostfixExpression(PostfixExpression e)
	{
		genExpression(e.id);
		int size = e.expressions.size();
		for(int i=0;i<size && !error;i++)
		{
			genExpression(e.expressions.get(i));
		}
	}
	
	private void genAccessArrayExpression(AccessArrayExpression e)
	{
		// The array comes from the preceding code in the postfix chain; only the index and AACCESS
		// are emitted here.
		genExpression(e.index);
		genCode(MOKA_OPCODE.AACCESS);
	}
	
	/**
	 * Generates no operand of its own: it rewrites the instruction just emitted for the preceding
	 * postfix part.
	 */
	private void genAfterIncrementExpression(AfterIncrementExpression e)
	{
		// Rewrites the operand's last instruction, which must be LOAD or AACCESS; otherwise error 9
		// is raised. The decrement below does the same and raises error 10.
		MokaCode tmpCode = getCodeTop();
		switch(tmpCode.opcode)
		{
		case MOKA_OPCODE.LOAD:
			tmpCode.opcode = MOKA_OPCODE.AINC;
			break;
		case MOKA_OPCODE.AACCESS:
			tmpCode.opcode = MOKA_OPCODE.AAINC;
			break;
		default:
			error(9);
			break;
		}
	}
	
	private void genAfterDecrementExpression(AfterDecrementExpression e)
	{
		MokaCode tmpCode = getCodeTop();
		switch(tmpCode.opcode)
		{
		case MOKA_OPCODE.LOAD:
			tmpCode.opcode = MOKA_OPCODE.ADEC;
			break;
		case MOKA_OPCODE.AACCESS:
			tmpCode.opcode = MOKA_OPCODE.AADEC;
			break;
		default:
			error(10);
			break;
		}
	}
	
	private void genFunctionCallExpression(FunctionCallExpression e)
	{
		// Whatever is being called is emitted before this method runs. For example, f(1, 2)
		// continues with PUSH 1, PUSH 2, PUSH 2, CALL.
		for(int i=0;i<e.actualArgsCount;i++)
		{
			genExpression(e.actualArgs.get(i));
		}
		// The arguments are pushed in order, followed by their count as a literal, before CALL.
		genCode(MOKA_OPCODE.PUSH, e.actualArgsCount);
		genCode(MOKA_OPCODE.CALL);
	}
	
	private void genBeforePostfixExpression(BeforePostfixExpression e)
	{
		// The operand is emitted first. ++ and -- then rewrite its last instruction, raising error
		// 9 or 10 like the postfix forms, and the other operators append one unary instruction.
		genExpression(e.expression);
		MokaCode tmpCode;
		switch(e.op)
		{
		case INCREMENT:
			tmpCode = getCodeTop();
			switch(tmpCode.opcode)
			{
			case MOKA_OPCODE.LOAD:
				tmpCode.opcode = MOKA_OPCODE.BINC;
				break;
			case MOKA_OPCODE.AACCESS:
				tmpCode.opcode = MOKA_OPCODE.ABINC;
				break;
			default:
				error(9);
				break;
			}
			break;
		case DECREMENT:
			tmpCode = getCodeTop();
			switch(tmpCode.opcode)
			{
			case MOKA_OPCODE.LOAD:
				tmpCode.opcode = MOKA_OPCODE.BDEC;
				break;
			case MOKA_OPCODE.AACCESS:
				tmpCode.opcode = MOKA_OPCODE.ABDEC;
				break;
			default:
				error(10);
				break;
			}
			break;
		case PLUS:
			genCode(MOKA_OPCODE.UPLUS);
			break;
		case MINUS:
			genCode(MOKA_OPCODE.UNEG);
			break;
		case NOT:
			genCode(MOKA_OPCODE.NOT);
			break;
		case BNOT:
			genCode(MOKA_OPCODE.BNOT);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns null when nothing has been emitted yet.
	 */
	private MokaCode getCodeTop()
	{
		if(nowCode.size()==0) return null;
		return nowCode.get(nowCode.size()-1);
	}
	
	/**
	 * Assumes at least one instruction exists.
	 */
	private void rmCodeTop()
	{
		nowCode.remove(nowCode.size()-1);
	}
	
	private int getCodeSize()
	{
		return nowCode.size();
	}
	
	private MokaCode genCode(int opcode)
	{
		return genCode(opcode, null, null);
	}
	
	private MokaCode genCode(int opcode, int intValue)
	{
		return genCode(opcode, new MokaValue(intValue), null);
	}
	
	private MokaCode genCode(int opcode, int intValue1, int intValue2)
	{
		return genCode(opcode, new MokaValue(intValue1), new MokaValue(intValue2));
	}
	
	private MokaCode genCode(int opcode, String stringValue)
	{
		return genCode(opcode, new MokaValue(stringValue), null);
	}
	
	private MokaCode genCode(int opcode, MokaValue value1)
	{
		return genCode(opcode, value1, null);
	}
	
	/**
	 * Each new instruction takes the current nowLine and is returned so that the caller can patch
	 * its operands later.
	 */
	private MokaCode genCode(int opcode, MokaValue value1, MokaValue value2)
	{
		MokaCode code = new MokaCode();
		code.opcode = opcode;
		code.v1 = value1;
		code.v2 = value2;
		code.line = nowLine;
		nowCode.add(code);
		return code;
	}
	
	/**
	 * Adds the given instance rather than a copy, which lets every break or continue share one
	 * jump patched in a single place.
	 */
	private MokaCode genCode(MokaCode code)
	{
		nowCode.add(code);
		return code;
	}
	
	public void debug_printCode()
	{
		System.out.println("----------------------------------------");
		debug_printCode(topCode);
		System.out.println("----------------------------------------");
	}
	
	public void debug_printFunction()
	{
		for(int i=0, size=funcCode.size(); i<size; i++)
		{
			FunctionCode fc = funcCode.get(i);
			System.out.println("----------------------------------------");
			System.out.println("function "+i);
			debug_printCode(fc.codes);
			System.out.println("----------------------------------------");
		}
		System.out.println("----------------------------------------");
	}
	
	public static void debug_printCode(ArrayList<MokaCode> code)
	{ debug_printCode(code.toArray(new MokaCode[0])); }
	
	public static void debug_printCode(MokaCode[] codes)
	{
		if(codes==null) return;
		for(int i=0; i<codes.length; i++){
			debug_printCode(i, codes[i]);
		}
	}
	
	public static void debug_printCode(int i, MokaCode c)
	{ System.out.println(i+" : "+c); }
	
	public void debug_printVariable()
	{
		debug_printVariable(globalVar, 0);
	}
	
	/**
	 * The size argument is only printed as a header label.
	 */
	public void debug_printVariable(VariableData var, int size)
	{
		Iterator<String> it = var.varList.keySet().iterator();
		System.out.println(size+"---------------------------------------");
		while(it.hasNext())
		{
			String key = it.next();
			System.out.println(var.varList.get(key)+": "+key);
		}
		System.out.println("----------------------------------------");
	}
	
	/**
	 * Maps names to slots, with count as the next free slot. Because pushVar seeds count from the
	 * enclosing scope, slots are offsets within the whole frame, not within one scope.
	 */
	public static class VariableData
	{
		public HashMap<String, Integer> varList = new HashMap<String, Integer>();
		public int count = 0;
		
		public boolean contains(String name)
		{
			return varList.containsKey(name);
		}
		
		/**
		 * A name already present keeps its slot and count does not advance; a new name takes
		 * count, which is then incremented.
		 */
		public int add(String name)
		{
			if(varList.containsKey(name)){
				return varList.get(name).intValue();
			}
			varList.put(name, count);
			return count++;
		}
		
		public Integer getNum(String name)
		{
			return varList.get(name);
		}
	}
	
	
	/**
	 * Holds two pre-built JUMP instructions with line -1 that break and continue append directly;
	 * their targets are filled in once the loop's end is known.
	 */
	public static class LoopStackNode
	{
		/** continueした時にジャンプする位置 */
		public MokaCode jump2startCode;
		/** breakした時にジャンプする位置 */
		public MokaCode jump2endCode;
		public boolean isSwitch;
		public LoopStackNode()
		{
			jump2startCode = new MokaCode();
			jump2startCode.opcode = MOKA_OPCODE.JUMP;
			jump2startCode.line = -1;
			jump2endCode = new MokaCode();
			jump2endCode.opcode = MOKA_OPCODE.JUMP;
			jump2endCode.line = -1;
			isSwitch = false;
		}
	}
	
	
	/**
	 * casePos and condValues stay parallel, one entry per case; defaultPos -1 means there is no
	 * default.
	 */
	public static class SwitchStackNode
	{
		public int defaultPos = -1;
		public ArrayList<Integer> casePos = new ArrayList<Integer>();
		public ArrayList<MokaValue> condValues = new ArrayList<MokaValue>();
	}
}
