/*
 * Runs compiled Moka code on a fixed array of 500 reusable value slots, with a call stack of saved
 * code arrays and program counters and a stack of variable frames. execute() starts at the
 * generator's top-level code and executeFunction() enters one Moka function with given arguments;
 * both reset the run state and then hand control to executeCodes(), which dispatches one opcode
 * per step until the code runs out, END or a top-level RETURN runs, an error clears loopFlag, or
 * the stack nears its limit. CALL goes through call(), which either runs a host function through
 * function.call at once or lets callMokaFunc save the caller, build a frame from the arguments and
 * switch to the callee's codes; RETURN restores them via returnFunc. Globals live in one
 * VariableNode that a successor executor can share, and getStackTop() reads the result that the
 * last pop left just above sp.
 */
package net.solvavia.moka;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * All run state lives in instance fields shared by every method, so a nested run inside one call
 * must save and restore what it changes, as instantExecute does for pc, codes and codeLength.
 */
class CodeExecutor {

	/**
	 * Supplies the file name used in error messages.
	 */
	private Moka owner;

	/**
	 * Source of the top-level code, the global variable count and the per-function code table that
	 * callMokaFunc and invalidate read by function number.
	 */
	public CodeGenerator generator;

	/** 関数 */
	public MokaFunction function;

	/** javaクラス */
	public MokaJavaObject jclass;

	/** 変数用クラス */
	public static class VariableNode {

		/** 引数、ローカル変数、一時変数用 */
		public MokaValue[] v;

		/**
		 * size is the slot count of a frame or of the global table; 0 gives an empty node that
		 * changeSize can grow later.
		 */
		public VariableNode(int size) {
			v = new MokaValue[size];
			// Every slot starts with its own value so LOAD and ASSIGN never meet null.
			for (int i = 0; i < size; i++) {
				v[i] = new MokaValue();
			}
		}

		/**
		 * Grows the table to size slots and never shrinks it. Existing MokaValue objects move by
		 * reference into the new array, so their values and type locks survive, and only the new
		 * tail gets fresh values. Example: length 3 and size 5 keep slots 0 to 2 and add 3 and 4;
		 * size 2 does nothing.
		 */
		public void changeSize(int size) {
			if (v.length < size) {
				MokaValue[] newValues = new MokaValue[size];

				for (int i = 0; i < v.length; i++) {
					newValues[i] = v[i];
				}

				for (int i = v.length; i < size; i++) {
					newValues[i] = new MokaValue();
				}

				// The node object itself stays the same, so every executor that shares this node
				// sees the larger table.
				v = newValues;
			}
		}
	}

	/** コールスタック用クラス */
	public static class CallStackData {
		/**
		 * Caller's pc when the frame was entered; 0 for the entry frame built by executeFunction.
		 */
		public int pc;
		/**
		 * Number of the function being entered, not of the caller; returnFunc pushes it back as a
		 * function value when the callee returns nothing.
		 */
		public int funcNum;
		/**
		 * Caller's code array; null for the entry frame of executeFunction, which makes returning
		 * from it end the run.
		 */
		public MokaCode[] codes;

		public CallStackData(int pc, MokaCode[] codes, int funcNum) {
			this.pc = pc;
			this.codes = codes;
			this.funcNum = funcNum;
		}
	}

	/** 変数スタック保持用 */
	public Stack<VariableNode> varStack = new Stack<VariableNode>();

	/** 現在の変数 */
	public VariableNode nowVar; // 実行時の変数

	/** グローバル変数 */
	public VariableNode globalVar = null;

	/** 実行コード配列 */
	private MokaCode[] codes; // 現在実行中のコード配列

	/** コードポインタ */
	private int pc; // インデックスポインタ

	/** コード長 */
	private int codeLength;

	/** 内部スタックのサイズ */
	private static final int STACK_SIZE = 500;

	/** 内部スタック */
	private MokaValue[] stack = new MokaValue[STACK_SIZE];

	/** スタックポインタ */
	private int sp;

	/** 作業変数 */
	private boolean loopFlag = true;

	/** エラーフラグ */
	public boolean error = false;

	/** コールスタック */
	private Stack<CallStackData> callStack = new Stack<CallStackData>();

	/** デバッグ用 実行時間 */
	public long time = 0;

	/** コンストラクター */
	public CodeExecutor(Moka owner) {

		this.owner = owner;

		// Every slot gets its own object once; pushes write into these objects with assign instead
		// of replacing them, so the slots are reused for the whole life of the executor.
		for (int i = 0; i < STACK_SIZE; i++) {
			stack[i] = new MokaValue();
		}

		// An empty global table; execute() grows it to the generator's global count before
		// running.
		globalVar = new VariableNode(0);
	}

	/** 前任クラスからグローバル変数を引き継ぐ */
	public CodeExecutor(Moka owner, CodeExecutor predecessor) {

		this.owner = owner;

		for (int i = 0; i < STACK_SIZE; i++) {
			stack[i] = new MokaValue();
		}

		// The same node object is shared, not copied, so globals written by either executor are
		// visible to the other, and a later changeSize on either grows the shared table.
		globalVar = predecessor.globalVar;
	}

	/**
	 * Reports a script error with the file name and, when the current instruction carries a line
	 * other than -1, that line, then stops executeCodes by clearing loopFlag and sets error for
	 * callers to inspect. pc must still index codes when this runs.
	 */
	private void error(String message) {

		String str;
		if (codes != null && codes[pc].line != -1) {
			str = "error! " + owner.filename + " line:" + codes[pc].line + " " + message;
		}
		else {
			str = "error! " + owner.filename + " " + message;
		}

		ErrorMessage.printError(str);
		ErrorMessage.outputErrorlog(str);
		// Only the flag stops the loop; the current case still finishes its remaining steps and,
		// unless it continues, the pc++ at the bottom of the loop still runs.
		loopFlag = false;
		error = true;
	}

	//===========================================================
	// エラーメッセージ
	//===========================================================
	private void error(int code) {
		// Turns the executor error number into text through ErrorMessage.codeExecutorError.
		error(ErrorMessage.codeExecutorError(code));
	}

	private void error(int code, String message) {
		// The extra text is appended directly, so callers supply their own separator, as call()
		// does with its parenthesized type name.
		error(ErrorMessage.codeExecutorError(code) + message);
	}

	private void error(int code, int opcode) {
		// Appends a space and the opcode number; the operator cases use this when a MokaValue
		// operation reports failure.
		error(ErrorMessage.codeExecutorError(code) + " " + opcode);
	}

	//===========================================================
	// 指定された関数を実行します
	// args.size() == 0 で引数なし
	//===========================================================
	public boolean executeFunction(MokaValue func, ArrayList<MokaValue> args,
			CodeGenerator generator, MokaFunction function, MokaJavaObject jclass) {

		// Only FUNCTION values, which are Moka functions, can be run here. Any other value returns
		// false before any state changes.
		if (func.type != MOKA_VALUE_TYPE.FUNCTION) { // moka関数以外
			return false;
		}

		// From here all run state is reset, so anything left from an earlier run, including a
		// pending error, is discarded.
		this.generator = generator;
		this.function = function;
		this.jclass = jclass;
		sp = -1;
		pc = 0;
		loopFlag = true;
		error = false;

		callStack.clear();
		varStack.clear();
		nowVar = null;
		// With codes null, callMokaFunc saves a frame whose code array is null; when the function
		// returns, returnFunc sets codeLength to 0 and the loop ends instead of resuming caller
		// code.
		codes = null;
		int actualArgsCount = args.size();
		MokaValue refFuncValue = func;
		// Function values carry their function number in intValue.
		int funcNum = (int)func.intValue;
		// スタックに関数をプッシュ
		stack[++sp].assign(func);

		// 引数をプッシュ
		for (int i = 0; i < actualArgsCount; i++) {
			stack[++sp].assign(args.get(i));
		}

		// 引数の数をプッシュ
		stack[++sp].assign(actualArgsCount);

		// The stack now holds the function, the arguments and their count, the same layout a CALL
		// instruction finds, so callMokaFunc reads it the same way. Example: two arguments give
		// the function in slot 0, arguments in 1 and 2, the count in 3 and sp 3; after the call
		// setup sp is -1.
		callMokaFunc(actualArgsCount, refFuncValue, funcNum);

		try {
			// Runs until the entry function returns or an error stops the loop. Script errors
			// reported through error() do not throw, so they still return true with the error
			// field set; only a thrown exception returns false.
			executeCodes();

			sp = -1; // スタックをリセット

		} catch (Exception e) {
			e.printStackTrace();
			sp = -1; // スタックをリセット
			return false;
		}

		return true;
	}

	//===========================================================
	// コードを実行します
	//===========================================================
	public void execute(CodeGenerator generator, MokaFunction function, MokaJavaObject jclass) {

		long start = System.currentTimeMillis(); // 実行開始時刻

		this.generator = generator;

		// Top-level code starts at pc 0 with no caller frame, so a RETURN here finds an empty call
		// stack and stops the run.
		codes = generator.topCode;
		this.function = function;
		this.jclass = jclass;

		// グローバル変数の配列サイズ確保
		globalVar.changeSize(generator.globalVar.count);

		// The global table is grown without dropping slots, so globals from an earlier run or from
		// a predecessor executor keep their values, while the operand stack, frames and call stack
		// start empty.
		sp = -1;
		pc = 0;
		loopFlag = true;
		error = false;

		// 一旦スタックを空にする
		callStack.clear();
		varStack.clear();
		nowVar = null;

		try {
			executeCodes();

		} catch (Exception e) {
			// A thrown exception ends the run; the handler prints its trace plus a dump of sp, pc,
			// the current instruction, the call stack and the frame sizes.
			error = true;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(out);
			e.printStackTrace(ps);
			StringBuilder sb = new StringBuilder();
			sb.append(new String(out.toByteArray()));
			try {
				out.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			sb.append("----execute error-----------------------------\n");
			sb.append("sp = " + sp + "\n");
			if (sp >= 0) {
				sb.append("stack[sp] = " + stack[sp] + "\n");
			}
			sb.append("pc = " + pc + "\n");
			// opcodename maps the opcode number to its printable name.
			sb.append("codes[pc] = " + MokaCode.opcodename[codes[pc].opcode] + " " + codes[pc].v1 + " " + codes[pc].v2 + "\n");
			sb.append("call stack size = " + callStack.size() + "\n");
			if (!callStack.isEmpty()) {
				sb.append("call stack top funcNum = " + callStack.peek().funcNum + "\n");
			}

			if (nowVar != null) {
				sb.append("nvar data size = " + nowVar.v.length + "\n");
			}
			sb.append("gvar data size = " + globalVar.v.length + "\n");

			int size = varStack.size();
			for (int i = 0; i < size; i++) {
				sb.append("var " + i + " size = " + varStack.get(i).v.length + "\n");
			}

			// Shows the bottom five slots, 4 down to 0, with a star on the slot sp points at; the
			// clamp only matters if the count is raised past STACK_SIZE.
			size = 5; // スタックの表示数
			if (size >= STACK_SIZE) {
				size = STACK_SIZE;
			}
			size--;
			sb.append("---- stack -----------------------------------\n");
			for (int i = size; i >= 0; i--) {
				if (i == sp) {
					sb.append("* " + stack[i]);
				}
				else {
					sb.append("  " + stack[i]);
				}
				sb.append('\n');
			}

			ErrorMessage.printError(sb.toString());
		}

		// スタック内の値のclear
		for (int i = 1; i < STACK_SIZE; i++) { // 0番目は最終結果を保持
			// Many pops only move sp and leave the value in its slot, so this drops what the run
			// left behind.
			stack[i].clear();
		}

		long end = System.currentTimeMillis(); // 実行終了時刻

		// Wall-clock milliseconds for this execute() call, including any error report.
		time = end - start; // 実行にかかった時間（ミリ秒）
	}

	//===========================================================
	// call命令
	//===========================================================
	private void call() {

		// 引数の数
		int actualArgsCount = (int)stack[sp].intValue;

		// 呼び出す関数
		MokaValue refFuncValue = stack[sp - actualArgsCount - 1];
		// The stack holds the function, then the arguments, then their count at sp. Example: with
		// 2 arguments and sp 10, the count is in slot 10, the arguments in 8 and 9, and the
		// function in 10 - 2 - 1 = 7.
		int funcNum = (int)stack[sp - actualArgsCount - 1].intValue;

		// Moka functions switch code arrays and set pc themselves; host functions run to
		// completion inside this call.
		switch (refFuncValue.type) {
		case MOKA_VALUE_TYPE.FUNCTION: // moka関数の場合
			callMokaFunc(actualArgsCount, refFuncValue, funcNum);
			break;
		case MOKA_VALUE_TYPE.BUILT_IN_FUNC: // java関数の場合
			// The host function receives fresh MokaValue objects assigned from the slots, not the
			// slots themselves, which later pushes overwrite.
			ArrayList<MokaValue> args = new ArrayList<MokaValue>();
			for (int i = 0; i < actualArgsCount; i++) {
				MokaValue value = new MokaValue();
				value.assign(stack[sp - (actualArgsCount - i)]);
				args.add(value);
			}
			MokaValue reValue = function.call(funcNum, args);
			// Drops the arguments and the count so sp lands on the function's slot; with the
			// example above sp goes from 10 to 7. A non-null result overwrites that slot, while a
			// null result leaves the function value there as the call's result.
			sp -= (actualArgsCount + 1);
			if (reValue != null) {
				stack[sp].assign(reValue);
			}
			// CALL ends with continue, skipping the loop's pc++, so host calls advance pc here
			// while Moka calls get their pc from callMokaFunc and later returnFunc.
			pc++; // Moka関数以外は次のcodeも入れるため
			break;
		default:
			// Any other value type in the function slot is reported with its type name and the
			// stack is left as it is.
			error(0, "(" + refFuncValue.typeOf() + ")");
			break;
		}
	}

	//===========================================================
	// Moka関数をコールスタックに入れます
	//===========================================================
	private void callMokaFunc(int actualArgsCount, MokaValue refFuncValue, int funcNum) {

		// 元の実行状態をコールスタックへプッシュ
		CallStackData callData = new CallStackData(pc, codes, funcNum);
		callStack.push(callData);

		// 次の変数スコープを作成し、一時変数スタックにプッシュ
		// 引数を変数に格納
		FunctionCode funcCode = generator.funcCode.get(funcNum);
		// A null entry means the function number has no code, for instance after INVALIDATE
		// removed it; error(9) stops the loop before any frame is built.
		if (funcCode == null) {
			error(9);
			return;
		}

		// The frame holds varCount slots, and the first argCount of them receive the arguments in
		// order.
		nowVar = new VariableNode(funcCode.varCount);
		varStack.push(nowVar);

		// Actual arguments beyond argCount are not stored, but they are still removed from the
		// stack at the end.
		if (actualArgsCount >= funcCode.argCount) {
			// 省略された引数が無いはずの場合
			for (int i = 0; i < funcCode.argCount; i++) {
				// Same offsets as in call(): argument i of n sits at sp - (n - i).
				MokaValue value = stack[sp - (actualArgsCount - i)];
				nowVar.v[i].assign(value);
			}
		}
		else {
			// 引数が省略された場合の、デフォルト引数の設定
			// 実引数を取得しておく
			int i;
			for (i = 0; i < actualArgsCount; i++) {
				MokaValue value = stack[sp - (actualArgsCount - i)];
				nowVar.v[i].assign(value);
			}

			// 引数を設定しておく（省略分はデフォルト値）
			for (; i < funcCode.argCount; i++) {
				if (funcCode.argCodes[i] != null) {
					// 一時的に実行
					instantExecute(funcCode.argCodes[i]);
					nowVar.v[i].assign(stack[sp--]);
				}
			}
		}

		// コードを次のに更新
		codes = funcCode.codes;
		// The CALL case continues without pc++, so the callee's first instruction is not skipped.
		pc = 0; // 次コードの最初からスタート
		// executeCodes reads codeLength in its loop test, so it must follow the switch of code
		// arrays. Afterwards sp drops by the argument count plus 2, removing the count, the
		// arguments and the function value; with 2 arguments and sp 10 it ends at 6, just below
		// the function's slot, where the callee's result lands.
		codeLength = codes.length;

		// 引数、引数の数、関数ポインタを消す
		sp -= (actualArgsCount + 2);
	}

	//===========================================================
	// return 処理
	//===========================================================
	private void returnFunc(MokaValue v1) {
		// コールスタック先頭を取得
		CallStackData callData = callStack.pop();
		// コードを元に戻す
		codes = callData.codes;
		// This is the pc of the CALL instruction itself. The RETURN case then breaks to pc++, so
		// execution resumes after the call.
		pc = callData.pc;
		// codes is null only for the entry frame from executeFunction; codeLength 0 then makes the
		// loop test fail once the RETURN step adds one to pc.
		if (codes == null) { // 最後まで実行しきった場合
			codeLength = 0;
		}
		else {
			codeLength = codes.length;
		}
		// 一時変数スタック先頭を取得
		varStack.pop(); // 現在の変数のpop
		// 現在の変数を更新
		if (varStack.isEmpty()) {
			nowVar = null;
		}
		else {
			// Only the frame on top is popped, so block frames the callee opened with PUSHVAR must
			// already be closed by POPVAR for the caller's frame to become current again.
			nowVar = varStack.peek();
		}

		// A RETURN whose v1 is null or 0 has no return value. A function value for the callee's
		// number is pushed instead, so the caller always finds one result slot.
		if (v1 == null || v1.intValue == 0) {
			stack[++sp].assignMFunc(callData.funcNum);
		}
	}

	//===========================================================
	// 指定されたコードを即時実行します
	//===========================================================
	private void instantExecute(MokaCode[] instCodes) {
		// 元の実行状態を退避
		int _pc = pc;
		MokaCode[] _codes = codes;
		int _codeLength = codeLength;

		// instCodes run on the same operand stack and frames, and whatever they leave on top stays
		// for the caller to pop, as callMokaFunc does for default arguments. Only pc, codes and
		// codeLength are restored; loopFlag stays as the nested run left it.
		pc = 0;
		codes = instCodes;
		codeLength = codes.length;

		executeCodes();

		// 元に戻す
		pc = _pc;
		codes = _codes;
		codeLength = _codeLength;
	}

	//===========================================================
	// 関数の無効化
	//===========================================================
	private void invalidate(MokaValue value) {

		// A function value loses its code and its table entry, so any later call or invalidate of
		// the same number reports error(9); the value itself stays on the stack.
		if (value.type == MOKA_VALUE_TYPE.FUNCTION) { // 関数が指定された場合

			int funcNum = (int)value.intValue; // 関数番号を取得
			FunctionCode funcCode = generator.funcCode.get(funcNum); // その関数コードを取得
			if (funcCode == null) { // already invalidated
				error(9);
				return;
			}

			funcCode.argCodes = null; // 引数コードを消す
			funcCode.codes = null;

			generator.funcCode.set(funcNum, null);
		}
		else {
			// A value that is not a function is overwritten in place by assignBoolean(0), which
			// then stands as the result.
			stack[sp].assignBoolean(0);
		}
	}

	//===========================================================
	// コード実行
	//===========================================================
	public void executeCodes() {

		// With no code array nothing runs and loopFlag keeps its value.
		if (codes == null) {
			return;
		}
		// Resetting codeLength and loopFlag here lets instantExecute and both entry points reuse
		// this loop; pc and sp are set by whoever calls it.
		codeLength = codes.length;
		loopFlag = true;

		// コードの最後か、エラーが出るまで繰り返す
		// The loop stops while one slot is still free above sp, so no push runs past the array
		// and getStackTop can still read the slot above sp.
		while (pc < codeLength && loopFlag && sp < STACK_SIZE - 2) {
			// Each case either breaks to the pc++ at the bottom or sets pc itself and continues,
			// as the jumps and CALL do.
			MokaCode code = codes[pc]; // 現在のcodeを取得
			switch (code.opcode) {

			case MOKA_OPCODE.END:
				loopFlag = false;
				break;

			// Only moves sp; the popped value stays in the slot above sp until something
			// overwrites or clears it.
			case MOKA_OPCODE.POP:
				sp--;
				break;

			// All literal push forms copy the constant stored in the instruction.
			case MOKA_OPCODE.PUSH:
			case MOKA_OPCODE.PUSHI:
			case MOKA_OPCODE.PUSHR:
			case MOKA_OPCODE.PUSHB:
			case MOKA_OPCODE.PUSHS:
			case MOKA_OPCODE.PUSHF:
			case MOKA_OPCODE.PUSHBF:
				stack[++sp].assign(code.v1);
				break;

			// Duplicates the top value into the next slot.
			case MOKA_OPCODE.STPCOPY:
				stack[sp + 1].assign(stack[sp]);
				sp++;
				break;

			// Pushes the index of this PUSHPC instruction itself.
			case MOKA_OPCODE.PUSHPC:
				stack[++sp].assign(pc);
				break;

			case MOKA_OPCODE.PUSHVAR: // 変数を定義
				// Block scopes share varStack with function frames, and POPVAR makes the previous
				// node current again.
				nowVar = new VariableNode((int)code.v1.intValue);
				varStack.push(nowVar);
				break;

			case MOKA_OPCODE.POPVAR: // 変数を消す
				varStack.pop();
				if (varStack.empty()) {
					nowVar = null;
				}
				else {
					nowVar = varStack.peek();
				}
				break;

			// v2 equal to 1 selects the global table; anything else, including a missing v2,
			// selects the current frame, and v1 is the slot index. Example: v1 3 with v2 1 pushes
			// globalVar.v[3].
			case MOKA_OPCODE.LOAD:
				if (code.v2 != null && code.v2.intValue == 1) {
					stack[++sp].assign(globalVar.v[(int)code.v1.intValue]);
				}
				else{
					stack[++sp].assign(nowVar.v[(int)code.v1.intValue]);
				}
				break;

			// The value is not popped, so an assignment also leaves its value as the expression
			// result.
			case MOKA_OPCODE.ASSIGN:
				MokaValue target;
				if (code.v2 != null && code.v2.intValue == 1) {
					target = globalVar.v[(int)code.v1.intValue];
				} else {
					target = nowVar.v[(int)code.v1.intValue];
				}

				// A locked target accepts only a value of the same type; on a mismatch it is left
				// unchanged and error(10) stops the run.
				if (target.typelocked) { // 型が固定されている場合
					if (target.type != stack[sp].type) {
						error(10);
					}
					else{
						target.assign(stack[sp]);
					}
				}
				else {
					target.assign(stack[sp]);
				}
				break;

			// Converts the top value in place to the type number in v1; a locked value or a failed
			// conversion stops the run with error(10) or error(8).
			case MOKA_OPCODE.CAST:
				if (stack[sp].typelocked) { // 型が固定されている場合
					error(10);
					loopFlag = false;
				}
				else{
					loopFlag = stack[sp].cast((int)code.v1.intValue);
					if (!loopFlag) {
						error(8);
					}
				}
				break;

			case MOKA_OPCODE.NEWARRAY: // スタックにarrayをpush
				stack[++sp].assign(new ArrayList<MokaValue>());
				break;

			case MOKA_OPCODE.NEWDIC: // スタックにdictionaryをpush
				stack[++sp].assign(new HashMap<String, MokaValue>());
				break;

			// Builds array literals: pops the element, inserts a new MokaValue copy at index v1 of
			// the array below it, then clears the popped slot. ArrayList.add throws when v1
			// exceeds the current size, so index 0 then 1 works on a new array but index 1 first
			// does not; the exception reaches the handler in execute or executeFunction.
			case MOKA_OPCODE.ASSIGNA:
			{
				MokaValue element = stack[sp--];
				ArrayList<MokaValue> array = stack[sp].array();
				array.add((int)code.v1.intValue, new MokaValue(element));
				stack[sp].assign(array);
				element.clear();
				break;
			}

			// Same for dictionary literals, keyed by the string form of v1; a repeated key
			// replaces the earlier entry, as HashMap.put does.
			case MOKA_OPCODE.ASSIGND:
			{
				MokaValue element = stack[sp--];
				HashMap<String, MokaValue> dic = stack[sp].dic();
				dic.put(code.v1.stringValue(), new MokaValue(element));
				stack[sp].assign(dic);
				element.clear();
				break;
			}

			// The stack holds value, container and key from bottom to top. Key and container are
			// popped and their slots cleared, while the value stays on top as the expression
			// result. The key is converted in place to an integer for arrays or a string for
			// dictionaries; failure gives error(2) or error(3), and any other container type gives
			// error(4).
			case MOKA_OPCODE.ASSIGNA2:
			{
				MokaValue key = stack[sp--];
				MokaValue container = stack[sp--];
				MokaValue value = stack[sp];

				switch (container.type) {
				case MOKA_VALUE_TYPE.ARRAY: // 配列
					if (key.cast(MOKA_VALUE_TYPE.INTEGER)) {
						int index = (int)key.intValue;
						MokaValue element = container.getArrayValue(index);

						// Locked elements follow the same rule as ASSIGN.
						if (element.typelocked) { // 型が固定されている場合
							if (element.type != value.type) {
								error(10);
							}
							else{
								element.assign(value);
							}
						}
						else {
							element.assign(value);
						}

					}
					else{
						error(2);
					}
					break;

				case MOKA_VALUE_TYPE.DIC: // 辞書
					if (key.cast(MOKA_VALUE_TYPE.STRING)) {
						MokaValue element = container.getDicValue(key.stringValue());

						if (element.typelocked) { // 型が固定されている場合
							if (element.type != value.type) {
								error(10);
							}
							else{
								element.assign(value);
							}
						}
						else {
							element.assign(value);
						}

					}
					else{
						error(3);
					}
					break;

				default:
					error(4);
					break;
				}

				key.clear();
				container.clear();
				break;
			}

			// Replaces the container on top with the element at the popped key, with the same key
			// conversion and errors as ASSIGNA2.
			case MOKA_OPCODE.AACCESS:
			{
				MokaValue key = stack[sp--];
				MokaValue container = stack[sp];

				switch (container.type) {
				case MOKA_VALUE_TYPE.ARRAY:
					if (key.cast(MOKA_VALUE_TYPE.INTEGER)) {
						int index = (int)key.intValue;
						stack[sp].assign(container.getArrayValue(index));
					}
					else{
						error(2);
					}
					break;

				case MOKA_VALUE_TYPE.DIC:
					if (key.cast(MOKA_VALUE_TYPE.STRING)) {
						stack[sp].assign(container.getDicValue(key.stringValue()));
					}
					else{
						error(3);
					}
					break;

				default:
					error(4);
					break;
				}

				key.clear();
				break;
			}

			// Absolute jump to index v1; continue skips pc++ so the target instruction runs next.
			case MOKA_OPCODE.JUMP:
				pc = (int)code.v1.intValue;
				continue; // 変更されたpcから実行するために次へ

			// getBoolValue gives 1, 0 or -1, and -1 stops the run with error(1). JUMPT and JUMPF
			// leave the condition on the stack, while JUMPT2 and JUMPF2 pop it whether or not they
			// jump.
			case MOKA_OPCODE.JUMPT:
				switch (stack[sp].getBoolValue()) {
				case -1:
					loopFlag = false;
					error(1);
					break;
				case 1:
					pc = (int)code.v1.intValue;
					continue; // 変更されたpcから実行するために次へ
				}
				break;

			case MOKA_OPCODE.JUMPT2:
				switch (stack[sp--].getBoolValue()) {
				case -1:
					loopFlag = false;
					error(1);
					break;
				case 1:
					pc = (int)code.v1.intValue;
					continue; // 変更されたpcから実行するために次へ
				}
				break;

			// JUMPF and JUMPF2 mirror the forms above and jump on 0 instead of 1.
			case MOKA_OPCODE.JUMPF:
				switch (stack[sp].getBoolValue()) {
				case -1:
					loopFlag = false;
					error(1);
					break;
				case 0:
					pc = (int)code.v1.intValue;
					continue; // 変更されたpcから実行するために次へ
				}
				break;

			case MOKA_OPCODE.JUMPF2:
				switch (stack[sp--].getBoolValue()) {
				case -1:
					loopFlag = false;
					error(1);
					break;
				case 0:
					pc = (int)code.v1.intValue;
					continue; // 変更されたpcから実行するために次へ
				}
				break;

			// Pops a value and jumps to v2 when it matches the constant in v1. As in the EQUAL
			// case, equalValue returns whether the comparison worked and leaves the result in its
			// receiver, so a nonzero intValue afterwards means a match; without one, execution
			// falls through to the next instruction.
			case MOKA_OPCODE.EQJUMP:
			{
				MokaValue value = stack[sp--];
				MokaValue constant = code.v1;

				if (value.equalValue(constant) && value.intValue != 0) {
					pc = (int)code.v2.intValue;
					value.clear();
					continue; // 変更されたpcから実行するために次へ
				}
				break;
			}

			// With no caller frame this ends the run; the value case lowers sp so getStackTop
			// finds the value just above it.
			case MOKA_OPCODE.RETURN:
				if (callStack.empty()) {
					loopFlag = false;
					if (code.v1.intValue == 1) {
						sp--;
					}
				}
				else{
					returnFunc(code.v1);
				}
				break;

			// call() sets pc itself: to 0 in the callee for Moka functions, or past the CALL for
			// host functions.
			case MOKA_OPCODE.CALL:
				call();
				continue; // 関数用に次へ

			// Binary operators combine the two top slots: the lower one is the receiver and keeps
			// the result, the upper one is cleared and popped. Example: with sp 5, slot 4 is
			// updated from slot 5 and sp becomes 4. A false return stops the run with error 5 and
			// the opcode, and every case down to NTEQUAL follows this pattern.
			case MOKA_OPCODE.ADD:
				loopFlag = stack[sp - 1].add(stack[sp]);
				if (!loopFlag) {
					error(5, code.opcode);
				}
				stack[sp].clear();
				sp--;
				break;

			case MOKA_OPCODE.SUB:
				loopFlag = stack[sp - 1].sub(stack[sp]);
				if (!loopFlag) {
					error(5, code.opcode);
				}
				stack[sp].clear();
				sp--;
				break;

			case MOKA_OPCODE.MUL:
				loopFlag = stack[sp - 1].mul(stack[sp]);
				if (!loopFlag) {
					error(5, code.opcode);
				}
				stack[sp].clear();
				sp--;
				break;

			case MOKA_OPCODE.DIV:
				loopFlag = stack[sp - 1].div(stack[sp]);
				if (!loopFlag) {
					error(5, code.opcode);
				}
				stack[sp].clear();
				sp--;
				break;

			case MOKA_OPCODE.MOD:
				loopFlag = stack[sp - 1].mod(stack[sp]);
				if (!loopFlag) {
					error(5, code.opcode);
				}
				stack[sp].clear();
				sp--;
				break;

			case MOKA_OPCODE.OR:
				loopFlag = stack[sp - 1].or(stack[sp]);
				if (!loopFlag) {
					error(5, code.opcode);
				}
				stack[sp].clear();
				sp--;
				break;

			case MOKA_OPCODE.AND:
				loopFlag = stack[sp - 1].and(stack[sp]);
				if (!loopFlag) {
					error(5, code.opcode);
				}
				stack[sp].clear();
				sp--;
				break;

			case MOKA_OPCODE.XOR:
				loopFlag = stack[sp - 1].xor(stack[sp]);
				if (!loopFlag) {
					error(5, code.opcode);
				}
				stack[sp].clear();
				sp--;
				break;

			case MOKA_OPCODE.LSHIFT:
				loopFlag = stack[sp - 1].lshift(stack[sp]);
				if (!loopFlag) {
					error(5, code.opcode);
				}
				stack[sp].clear();
				sp--;
				break;

			case MOKA_OPCODE.RSHIFT:
				loopFlag = stack[sp - 1].rshift(stack[sp]);
				if (!loopFlag) {
					error(5, code.opcode);
				}
				stack[sp].clear();
				sp--;
				break;

			case MOKA_OPCODE.LOR:
				loopFlag = stack[sp - 1].l_or(stack[sp]);
				if (!loopFlag) {
					error(5, code.opcode);
				}
				stack[sp].clear();
				sp--;
				break;

			case MOKA_OPCODE.LAND:
				loopFlag = stack[sp - 1].l_and(stack[sp]);
				if (!loopFlag) {
					error(5, code.opcode);
				}
				stack[sp].clear();
				sp--;
				break;

			case MOKA_OPCODE.LESS:
				loopFlag = stack[sp - 1].less(stack[sp]);
				if (!loopFlag) {
					error(5, code.opcode);
				}
				stack[sp].clear();
				sp--;
				break;

			case MOKA_OPCODE.GREAT:
				loopFlag = stack[sp - 1].great(stack[sp]);
				if (!loopFlag) {
					error(5, code.opcode);
				}
				stack[sp].clear();
				sp--;
				break;

			case MOKA_OPCODE.LESEQ:
				loopFlag = stack[sp - 1].lessEq(stack[sp]);
				if (!loopFlag) {
					error(5, code.opcode);
				}
				stack[sp].clear();
				sp--;
				break;

			case MOKA_OPCODE.GRTEQ:
				loopFlag = stack[sp - 1].greatEq(stack[sp]);
				if (!loopFlag) {
					error(5, code.opcode);
				}
				stack[sp].clear();
				sp--;
				break;

			case MOKA_OPCODE.EQUAL:
				loopFlag = stack[sp - 1].equalValue(stack[sp]);
				if (!loopFlag) {
					error(5, code.opcode);
				}
				stack[sp].clear();
				sp--;
				break;

			case MOKA_OPCODE.NEQUAL:
				loopFlag = stack[sp - 1].notEqual(stack[sp]);
				if (!loopFlag) {
					error(5, code.opcode);
				}
				stack[sp].clear();
				sp--;
				break;

			case MOKA_OPCODE.TEQUAL:
				loopFlag = stack[sp - 1].tEqual(stack[sp]);
				if (!loopFlag) {
					error(5, code.opcode);
				}
				stack[sp].clear();
				sp--;
				break;

			case MOKA_OPCODE.NTEQUAL:
				loopFlag = stack[sp - 1].notTEqual(stack[sp]);
				if (!loopFlag) {
					error(5, code.opcode);
				}
				stack[sp].clear();
				sp--;
				break;

			// Unary operators rewrite the top value in place without changing sp.
			case MOKA_OPCODE.BNOT:
				loopFlag = stack[sp].b_not();
				if (!loopFlag) {
					error(5, code.opcode);
				}
				break;

			case MOKA_OPCODE.NOT:
				loopFlag = stack[sp].u_not();
				if (!loopFlag) {
					error(5, code.opcode);
				}
				break;

			case MOKA_OPCODE.UNEG:
				loopFlag = stack[sp].u_neg();
				if (!loopFlag) {
					error(5, code.opcode);
				}
				break;

			case MOKA_OPCODE.UPLUS:
				loopFlag = stack[sp].u_plus();
				if (!loopFlag) {
					error(5, code.opcode);
				}
				break;

			// Pre-increment of a variable: the variable changes first and its new value is pushed;
			// v2 1 selects a global, as in LOAD.
			case MOKA_OPCODE.BINC:
			{
				MokaValue element;
				if (code.v2 != null && code.v2.intValue == 1) {
					element = globalVar.v[(int)codes[pc].v1.intValue];
				} else {
					element = nowVar.v[(int)codes[pc].v1.intValue];
				}
				loopFlag = element.increment();

				stack[++sp].assign(element);

				if (!loopFlag) {
					error(6);
				}
				break;
			}

			// Pre-decrement, same shape as BINC.
			case MOKA_OPCODE.BDEC:
			{
				MokaValue element;
				if (code.v2 != null && code.v2.intValue == 1) {
					element = globalVar.v[(int)codes[pc].v1.intValue];
				} else {
					element = nowVar.v[(int)codes[pc].v1.intValue];
				}
				loopFlag = element.decrement();

				stack[++sp].assign(element);

				if (!loopFlag) {
					error(6);
				}
				break;
			}

			// Post-increment: the value is pushed before the variable changes, so the expression
			// sees the value from before the change.
			case MOKA_OPCODE.AINC:
			{
				MokaValue element;
				if (code.v2 != null && code.v2.intValue == 1) {
					element = globalVar.v[(int)codes[pc].v1.intValue];
				} else {
					element = nowVar.v[(int)codes[pc].v1.intValue];
				}
				stack[++sp].assign(element);
				loopFlag = element.increment();

				if (!loopFlag) {
					error(6);
				}
				break;
			}

			// Post-decrement, same shape as AINC.
			case MOKA_OPCODE.ADEC:
			{
				MokaValue element;
				if (code.v2 != null && code.v2.intValue == 1) {
					element = globalVar.v[(int)codes[pc].v1.intValue];
				} else {
					element = nowVar.v[(int)codes[pc].v1.intValue];
				}
				stack[++sp].assign(element);
				loopFlag = element.decrement();

				if (!loopFlag) {
					error(6);
				}
				break;
			}

			// Pre-increment of a container element: pops the key, changes the element, and puts
			// its new value in the container's slot; key conversion and errors match AACCESS.
			case MOKA_OPCODE.ABINC:
			{
				MokaValue key = stack[sp--];
				MokaValue container = stack[sp];

				switch (container.type) {
				case MOKA_VALUE_TYPE.ARRAY:
					if (key.cast(MOKA_VALUE_TYPE.INTEGER)) {
						int index = (int)key.intValue;
						MokaValue element = container.getArrayValue(index);

						loopFlag = element.increment();
						stack[sp].assign(element);

						if (!loopFlag) {
							error(6);
						}
					}
					else{
						error(2);
					}
					break;

				case MOKA_VALUE_TYPE.DIC:
					if (key.cast(MOKA_VALUE_TYPE.STRING)) {
						MokaValue element = container.getDicValue(key.stringValue());

						loopFlag = element.increment();
						stack[sp].assign(element);

						if (!loopFlag) {
							error(6);
						}
					}
					else{
						error(3);
					}
					break;

				default:
					error(4);
					break;
				}

				key.clear();
				break;
			}

			// Pre-decrement of an element, same shape as ABINC.
			case MOKA_OPCODE.ABDEC:
			{
				MokaValue key = stack[sp--];
				MokaValue container = stack[sp];

				switch (container.type) {
				case MOKA_VALUE_TYPE.ARRAY:
					if (key.cast(MOKA_VALUE_TYPE.INTEGER)) {
						int index = (int)key.intValue;
						MokaValue element = container.getArrayValue(index);

						loopFlag = element.decrement();
						stack[sp].assign(element);

						if (!loopFlag) {
							error(6);
						}
					}
					else{
						error(2);
					}
					break;

				case MOKA_VALUE_TYPE.DIC:
					if (key.cast(MOKA_VALUE_TYPE.STRING)) {
						MokaValue element = container.getDicValue(key.stringValue());

						loopFlag = element.decrement();
						stack[sp].assign(element);

						if (!loopFlag) {
							error(6);
						}
					}
					else{
						error(3);
					}
					break;

				default:
					error(4);
					break;
				}

				key.clear();
				break;
			}

			// Post-increment of an element: the container's slot receives the element's value
			// before the change.
			case MOKA_OPCODE.AAINC:
			{
				MokaValue key = stack[sp--];
				MokaValue container = stack[sp];

				switch (container.type) {
				case MOKA_VALUE_TYPE.ARRAY:
					if (key.cast(MOKA_VALUE_TYPE.INTEGER)) {
						int index = (int)key.intValue;
						MokaValue element = container.getArrayValue(index);

						stack[sp].assign(element);
						loopFlag = element.increment();

						if (!loopFlag) {
							error(6);
						}
					}
					else{
						error(2);
					}
					break;

				case MOKA_VALUE_TYPE.DIC:
					if (key.cast(MOKA_VALUE_TYPE.STRING)) {
						MokaValue element = container.getDicValue(key.stringValue());

						stack[sp].assign(element);
						loopFlag = element.increment();

						if (!loopFlag) {
							error(6);
						}
					}
					else{
						error(3);
					}
					break;

				default:
					error(4);
					break;
				}

				key.clear();
				break;
			}

			// Post-decrement of an element, same shape as AAINC.
			case MOKA_OPCODE.AADEC:
			{
				MokaValue key = stack[sp--];
				MokaValue container = stack[sp];

				switch (container.type) {
				case MOKA_VALUE_TYPE.ARRAY:
					if (key.cast(MOKA_VALUE_TYPE.INTEGER)) {
						int index = (int)key.intValue;
						MokaValue element = container.getArrayValue(index);

						stack[sp].assign(element);
						loopFlag = element.decrement();

						if (!loopFlag) {
							error(6);
						}
					}
					else{
						error(2);
					}
					break;

				case MOKA_VALUE_TYPE.DIC:
					if (key.cast(MOKA_VALUE_TYPE.STRING)) {
						MokaValue element = container.getDicValue(key.stringValue());

						stack[sp].assign(element);
						loopFlag = element.decrement();

						if (!loopFlag) {
							error(6);
						}
					}
					else{
						error(3);
					}
					break;

				default:
					error(4);
					break;
				}

				key.clear();
				break;
			}

			// Compound assignment into an element: the stack holds container, key and operand from
			// bottom to top. The operator updates the element in place, the container's slot then
			// takes the operand's value, and the operand and key slots are cleared. The cases
			// through RSHIFT_ASSIGN_A differ only in the operator called.
			case MOKA_OPCODE.ADD_ASSIGN_A:
			{
				MokaValue operand = stack[sp--]; // 右辺値を取得
				MokaValue key = stack[sp--];
				MokaValue container = stack[sp];

				switch (container.type) {
				case MOKA_VALUE_TYPE.ARRAY:
					if (key.cast(MOKA_VALUE_TYPE.INTEGER)) {
						int index = (int)key.intValue;
						MokaValue element = container.getArrayValue(index);
						loopFlag = element.add(operand);
					}
					else{
						error(2);
					}
					break;

				case MOKA_VALUE_TYPE.DIC:
					if (key.cast(MOKA_VALUE_TYPE.STRING)) {
						MokaValue element = container.getDicValue(key.stringValue());
						loopFlag = element.add(operand);
					}
					else{
						error(3);
					}
					break;

				default:
					error(4);
					break;
				}

				stack[sp].assign(operand);

				if (!loopFlag) {
					error(5, code.opcode);
				}

				operand.clear();
				key.clear();
				break;
			}

			case MOKA_OPCODE.SUB_ASSIGN_A:
			{
				MokaValue operand = stack[sp--]; // 右辺値を取得
				MokaValue key = stack[sp--];
				MokaValue container = stack[sp];

				switch (container.type) {
				case MOKA_VALUE_TYPE.ARRAY:
					if (key.cast(MOKA_VALUE_TYPE.INTEGER)) {
						int index = (int)key.intValue;
						MokaValue element = container.getArrayValue(index);
						loopFlag = element.sub(operand);
					}
					else{
						error(2);
					}
					break;

				case MOKA_VALUE_TYPE.DIC:
					if (key.cast(MOKA_VALUE_TYPE.STRING)) {
						MokaValue element = container.getDicValue(key.stringValue());
						loopFlag = element.sub(operand);
					}
					else{
						error(3);
					}
					break;

				default:
					error(4);
					break;
				}

				stack[sp].assign(operand);

				if (!loopFlag) {
					error(5, code.opcode);
				}

				operand.clear();
				key.clear();
				break;
			}

			case MOKA_OPCODE.MUL_ASSIGN_A:
			{
				MokaValue operand = stack[sp--]; // 右辺値を取得
				MokaValue key = stack[sp--];
				MokaValue container = stack[sp];

				switch (container.type) {
				case MOKA_VALUE_TYPE.ARRAY:
					if (key.cast(MOKA_VALUE_TYPE.INTEGER)) {
						int index = (int)key.intValue;
						MokaValue element = container.getArrayValue(index);
						loopFlag = element.mul(operand);
					}
					else{
						error(2);
					}
					break;

				case MOKA_VALUE_TYPE.DIC:
					if (key.cast(MOKA_VALUE_TYPE.STRING)) {
						MokaValue element = container.getDicValue(key.stringValue());
						loopFlag = element.mul(operand);
					}
					else{
						error(3);
					}
					break;

				default:
					error(4);
					break;
				}

				stack[sp].assign(operand);

				if (!loopFlag) {
					error(5, code.opcode);
				}

				operand.clear();
				key.clear();
				break;
			}

			case MOKA_OPCODE.DIV_ASSIGN_A:
			{
				MokaValue operand = stack[sp--]; // 右辺値を取得
				MokaValue key = stack[sp--];
				MokaValue container = stack[sp];

				switch (container.type) {
				case MOKA_VALUE_TYPE.ARRAY:
					if (key.cast(MOKA_VALUE_TYPE.INTEGER)) {
						int index = (int)key.intValue;
						MokaValue element = container.getArrayValue(index);
						loopFlag = element.div(operand);
					}
					else{
						error(2);
					}
					break;

				case MOKA_VALUE_TYPE.DIC:
					if (key.cast(MOKA_VALUE_TYPE.STRING)) {
						MokaValue element = container.getDicValue(key.stringValue());
						loopFlag = element.div(operand);
					}
					else{
						error(3);
					}
					break;

				default:
					error(4);
					break;
				}

				stack[sp].assign(operand);

				if (!loopFlag) {
					error(5, code.opcode);
				}

				operand.clear();
				key.clear();
				break;
			}

			case MOKA_OPCODE.MOD_ASSIGN_A:
			{
				MokaValue operand = stack[sp--]; // 右辺値を取得
				MokaValue key = stack[sp--];
				MokaValue container = stack[sp];

				switch (container.type) {
				case MOKA_VALUE_TYPE.ARRAY:
					if (key.cast(MOKA_VALUE_TYPE.INTEGER)) {
						int index = (int)key.intValue;
						MokaValue element = container.getArrayValue(index);
						loopFlag = element.mod(operand);
					}
					else{
						error(2);
					}
					break;

				case MOKA_VALUE_TYPE.DIC:
					if (key.cast(MOKA_VALUE_TYPE.STRING)) {
						MokaValue element = container.getDicValue(key.stringValue());
						loopFlag = element.mod(operand);
					}
					else{
						error(3);
					}
					break;

				default:
					error(4);
					break;
				}

				stack[sp].assign(operand);

				if (!loopFlag) {
					error(5, code.opcode);
				}

				operand.clear();
				key.clear();
				break;
			}

			case MOKA_OPCODE.XOR_ASSIGN_A:
			{
				MokaValue operand = stack[sp--]; // 右辺値を取得
				MokaValue key = stack[sp--];
				MokaValue container = stack[sp];

				switch (container.type) {
				case MOKA_VALUE_TYPE.ARRAY:
					if (key.cast(MOKA_VALUE_TYPE.INTEGER)) {
						int index = (int)key.intValue;
						MokaValue element = container.getArrayValue(index);
						loopFlag = element.xor(operand);
					}
					else{
						error(2);
					}
					break;

				case MOKA_VALUE_TYPE.DIC:
					if (key.cast(MOKA_VALUE_TYPE.STRING)) {
						MokaValue element = container.getDicValue(key.stringValue());
						loopFlag = element.xor(operand);
					}
					else{
						error(3);
					}
					break;

				default:
					error(4);
					break;
				}

				stack[sp].assign(operand);

				if (!loopFlag) {
					error(5, code.opcode);
				}

				operand.clear();
				key.clear();
				break;
			}

			case MOKA_OPCODE.OR_ASSIGN_A:
			{
				MokaValue operand = stack[sp--]; // 右辺値を取得
				MokaValue key = stack[sp--];
				MokaValue container = stack[sp];

				switch (container.type) {
				case MOKA_VALUE_TYPE.ARRAY:
					if (key.cast(MOKA_VALUE_TYPE.INTEGER)) {
						int index = (int)key.intValue;
						MokaValue element = container.getArrayValue(index);
						loopFlag = element.or(operand);
					}
					else{
						error(2);
					}
					break;

				case MOKA_VALUE_TYPE.DIC:
					if (key.cast(MOKA_VALUE_TYPE.STRING)) {
						MokaValue element = container.getDicValue(key.stringValue());
						loopFlag = element.or(operand);
					}
					else{
						error(3);
					}
					break;

				default:
					error(4);
					break;
				}

				stack[sp].assign(operand);

				if (!loopFlag) {
					error(5, code.opcode);
				}

				operand.clear();
				key.clear();
				break;
			}

			case MOKA_OPCODE.AND_ASSIGN_A:
			{
				MokaValue operand = stack[sp--]; // 右辺値を取得
				MokaValue key = stack[sp--];
				MokaValue container = stack[sp];

				switch (container.type) {
				case MOKA_VALUE_TYPE.ARRAY:
					if (key.cast(MOKA_VALUE_TYPE.INTEGER)) {
						int index = (int)key.intValue;
						MokaValue element = container.getArrayValue(index);
						loopFlag = element.and(operand);
					}
					else{
						error(2);
					}
					break;

				case MOKA_VALUE_TYPE.DIC:
					if (key.cast(MOKA_VALUE_TYPE.STRING)) {
						MokaValue element = container.getDicValue(key.stringValue());
						loopFlag = element.and(operand);
					}
					else{
						error(3);
					}
					break;

				default:
					error(4);
					break;
				}

				stack[sp].assign(operand);

				if (!loopFlag) {
					error(5, code.opcode);
				}

				operand.clear();
				key.clear();
				break;
			}

			case MOKA_OPCODE.LSHIFT_ASSIGN_A:
			{
				MokaValue operand = stack[sp--]; // 右辺値を取得
				MokaValue key = stack[sp--];
				MokaValue container = stack[sp];

				switch (container.type) {
				case MOKA_VALUE_TYPE.ARRAY:
					if (key.cast(MOKA_VALUE_TYPE.INTEGER)) {
						int index = (int)key.intValue;
						MokaValue element = container.getArrayValue(index);
						loopFlag = element.lshift(operand);
					}
					else{
						error(2);
					}
					break;

				case MOKA_VALUE_TYPE.DIC:
					if (key.cast(MOKA_VALUE_TYPE.STRING)) {
						MokaValue element = container.getDicValue(key.stringValue());
						loopFlag = element.lshift(operand);
					}
					else{
						error(3);
					}
					break;

				default:
					error(4);
					break;
				}

				stack[sp].assign(operand);

				if (!loopFlag) {
					error(5, code.opcode);
				}

				operand.clear();
				key.clear();
				break;
			}

			case MOKA_OPCODE.RSHIFT_ASSIGN_A:
			{
				MokaValue operand = stack[sp--]; // 右辺値を取得
				MokaValue key = stack[sp--];
				MokaValue container = stack[sp];

				switch (container.type) {
				case MOKA_VALUE_TYPE.ARRAY:
					if (key.cast(MOKA_VALUE_TYPE.INTEGER)) {
						int index = (int)key.intValue;
						MokaValue element = container.getArrayValue(index);
						loopFlag = element.rshift(operand);
					}
					else{
						error(2);
					}
					break;

				case MOKA_VALUE_TYPE.DIC:
					if (key.cast(MOKA_VALUE_TYPE.STRING)) {
						MokaValue element = container.getDicValue(key.stringValue());
						loopFlag = element.rshift(operand);
					}
					else{
						error(3);
					}
					break;

				default:
					error(4);
					break;
				}

				stack[sp].assign(operand);

				if (!loopFlag) {
					error(5, code.opcode);
				}

				operand.clear();
				key.clear();
				break;
			}

			// PUSHN and PUSHV assign the shared NULL and VOID constants into the new slot.
			case MOKA_OPCODE.PUSHN:
				stack[++sp].assign(MokaValue.NULL);
				break;

			case MOKA_OPCODE.PUSHV:
				stack[++sp].assign(MokaValue.VOID);
				break;

			// Works on the top value without popping it; see invalidate.
			case MOKA_OPCODE.INVALIDATE:
				invalidate(stack[sp]);
				break;

			case MOKA_OPCODE.TYPELOCK:
			{
				MokaValue lockTarget;
				if (code.v2 != null && code.v2.intValue == 1) {
					lockTarget = globalVar.v[(int)code.v1.intValue];
				} else {
					lockTarget = nowVar.v[(int)code.v1.intValue];
				}
				// Only marks the variable. The check happens on later ASSIGN and ASSIGNA2.
				lockTarget.typelocked = true;
				break;
			}

			// Locks a container element: pops both the key and the container, with the key
			// conversion and errors of ASSIGNA2, so later ASSIGNA2 writes to that element must
			// keep its type.
			case MOKA_OPCODE.TYPELOCK2:
			{
				MokaValue key = stack[sp--];
				MokaValue container = stack[sp--];

				switch (container.type) {
				case MOKA_VALUE_TYPE.ARRAY:
					if (key.cast(MOKA_VALUE_TYPE.INTEGER)) {
						int index = (int)key.intValue;
						MokaValue element = container.getArrayValue(index);
						element.typelocked = true;
					}
					else{
						error(2);
					}
					break;

				case MOKA_VALUE_TYPE.DIC:
					if (key.cast(MOKA_VALUE_TYPE.STRING)) {
						MokaValue element = container.getDicValue(key.stringValue());
						element.typelocked = true;
					}
					else{
						error(3);
					}
					break;

				default:
					error(4);
					break;
				}

				break;
			}

			// Opcodes without a case here do nothing and only advance pc.
			default:
				break; // ここでは何もしない
			}

			pc++;
		}

		// Reaching this with sp at STACK_SIZE - 2 means the loop stopped on the stack limit; pc
		// moves back one so error(7) reports the line of the preceding instruction, which on
		// straight-line code is the one that made the last push.
		if (sp >= STACK_SIZE - 2) {
			pc--;
			error(7);
		}
	}

	/**
	 * 最後まで残ったstackの最後のデータが結果とするためgetする
	 */
	public MokaValue getStackTop() {
		// The slot just above sp holds the last value popped. A top-level RETURN that carries a
		// value drops it with sp-- and leaves it there. Example: the result sits in slot 0 with sp
		// 0, RETURN lowers sp to -1, and this reads stack[0]. execute() clears slots from 1 upward
		// only, so slot 0 survives.
		return stack[sp + 1];
	}

	//===========================================================
	// 以降がデバッグ用
	//===========================================================

	/**
	 * スタックの内容表示（デバッグ用）
	 */
	public void debug_printStack(int size) {

		// Prints slots size-1 down to 0, marking sp with a star, with size capped at STACK_SIZE.
		// Example: size 3 prints slots 2, 1 and 0.
		if (size >= STACK_SIZE) {
			size = STACK_SIZE;
		}
		--size;

		System.out.println("---- stack -----------------------------------");
		for (int i = size; i >= 0; i--) {
			if (i == sp) {
				System.out.println("* " + stack[i]);
			}
			else{
				System.out.println("  " + stack[i]);
			}
		}
		System.out.println("---- stack -----------------------------------");
	}

	/**
	 * グローバル変数の中身
	 */
	public void debug_printVariable() {

		System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		// Prints each global slot index with its value.
		for (int i = 0; i < globalVar.v.length; i++) {
			System.out.println(i + " " + globalVar.v[i]);
		}
		System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
	}

}
