/*
 * Holds the interpreter's table of built-in functions along with the implementation of each one.
 * init fills a name-to-index HashMap and a parallel array of BuiltInFunction objects. A caller
 * resolves a name with contains and getFunctionNum, then invokes the function through call with
 * the evaluated arguments. Most functions write their result into one shared static MokaValue and
 * return that same object, so a result stays valid only until the next built-in call overwrites
 * it. For missing or unusable arguments, most functions return a MokaValue constant (NULL, FALSE,
 * VOID, MINUSONE), -1 or an empty string instead of throwing.
 */
package net.solvavia.moka;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * 関数テーブル
 */
public class MokaFunction {
	
	/**
	 * Private and empty, because every member is static and no instance is created here.
	 */
	private MokaFunction(){}
	
	/** 戻り値用MokaValue */
	private static MokaValue reValue=new MokaValue();
	/**
	 * Only call fills this holder, when a function returns null. Keeping it separate leaves
	 * reValue alone. reValue is the return slot the functions share: each function that returns it
	 * overwrites the previous result, so a caller must read or copy it before invoking another
	 * built-in.
	 */
	private static MokaValue reValue2=new MokaValue();
	
	
	/** Moka情報 */
	private static MokaValue mokaInfo = null;
	
	
	/**
	 * 組み込み関数インターフェース
	 */
	public static interface BuiltInFunction {
		/**
		 * Receives the argument list already evaluated by the caller. A null return is turned by
		 * call into reValue2, tagged with the function's index.
		 */
		MokaValue function(ArrayList<MokaValue> args);
	}

	
	/**
	 * Stays null until init runs, and init tests that null to run only once. Maps a case-sensitive
	 * name to an index in funcList, so two names such as arraycount and arraylen can point at
	 * separate instances.
	 */
	private static HashMap<String, Integer> funcMap=null;
	/**
	 * Indexed by the values stored in funcMap. It starts with 100 slots and grows by 10 at a time
	 * in addFunction.
	 */
	private static BuiltInFunction[] funcList;
	/**
	 * Number of filled slots in funcList, which is also the index the next addFunction call will
	 * use.
	 */
	private static int  funcCount=0;
	
	/**
	 * 初期化
	 */
	static final void init(){
		// Makes repeated calls do nothing after the first, including the nested calls that
		// addFunction makes below.
		if(funcMap!=null) return;
		
		funcCount=0;
		// funcMap must be assigned before the first addFunction call. addFunction calls init
		// again, and with funcMap still null that nested init would start over and recurse without
		// end.
		funcMap=new HashMap<String, Integer>();
		// The 61 names registered below fit in these 100 slots, leaving 39 free before addFunction
		// has to grow the array.
		funcList=new BuiltInFunction[100];
		
		// Built once and kept in mokaInfo. getmokainfo hands back this same object on every call
		// rather than a fresh dictionary.
		mokaInfo = MokaValue.getNewDic();
		mokaInfo.addDicValue("VERSION", new MokaValue("1.5.4"));
		mokaInfo.addDicValue("RELEASE", new MokaValue("2012.02.28"));
		mokaInfo.addDicValue("COPYRIGHT", new MokaValue("Copyright 2012 Example Studio All Rights Reserved."));
		
		// 関数追加
		addFunction("getmokainfo", new GetMokaInfo());
		
		// The exec forms report only success, as TRUE or FALSE. The eval forms return the value
		// left on top of the nested interpreter's stack.
		addFunction("execstorage", new ExecStorage());
		addFunction("execscript", new ExecScript());
		addFunction("evalstorage", new EvalStorage());
		addFunction("evalscript", new EvalScript());
		
		addFunction("typeof", new Typeof());
		
		addFunction("gettime", new GetTime());
		addFunction("getdate", new GetDate());
		addFunction("getdatedic", new GetDateDic());
		
		addFunction("print",new Print());
		addFunction("println",new Println());
		
		addFunction("fread",new FileRead());
		addFunction("fwrite",new FileWrite());
		
		addFunction("strsplit", new StrSplit());
		addFunction("strlen", new StrLen());
		addFunction("strsub", new StrSub());
		addFunction("strchr", new StrChr());
		addFunction("strpos", new StrPos());
		addFunction("strlpos", new StrLastPos());
		
		addFunction("tolower", new ToLower());
		addFunction("toupper", new ToUpper());
		
		addFunction("isint", new IsInt());
		addFunction("isreal", new IsReal());
		
		addFunction("strtrim", new StrTrim());
		addFunction("replaceall",new ReplaceAll());
		addFunction("replacefirst",new ReplaceFirst());
		
		addFunction("sin", new Sin());
		addFunction("cos", new Cos());
		addFunction("tan", new Tan());
		addFunction("asin", new ArcSin());
		addFunction("acos", new ArcCos());
		addFunction("atan", new ArcTan());
		addFunction("atan2", new ArcTan2());
		
		addFunction("abs", new Abs());
		addFunction("sqrt", new Sqrt());
		addFunction("cbrt", new Cbrt());
		addFunction("exp", new Exp());
		addFunction("log", new Log());
		addFunction("log10", new Log10());
		addFunction("max", new Max());
		addFunction("min", new Min());
		addFunction("rand", new Rand());
		addFunction("pow", new Pow());
		
		addFunction("arraysave",new ArraySave());
		addFunction("arrayload",new ArrayLoad());
		addFunction("arraycount",new ArrayCount());
		// Same class as arraycount under a second name. Each name gets its own instance and its
		// own index.
		addFunction("arraylen",new ArrayCount());
		addFunction("arraydel",new ArrayDelete());
		addFunction("arrayreverse",new ArrayReverse());
		addFunction("arraycopy",new ArrayCopy());
		
		addFunction("dicsave",new DicSave());
		addFunction("dicload",new DicLoad());
		addFunction("diccount",new DicCount());
		// Same class as diccount under a second name, registered as a separate instance.
		addFunction("diclen",new DicCount());
		addFunction("dicdel",new DicDelete());
		addFunction("diccopy",new DicCopy());
		addFunction("dickeys",new DicKeys());
		addFunction("dicvalues",new DicValues());
		addFunction("dicsplit",new DicSplit());
		
		// Registered with capital letters. funcMap lookups are case-sensitive, so a script must
		// write Len and Copy exactly as shown.
		addFunction("Len", new Length());
		addFunction("Copy", new Copy());
	}
	
	
	/**
	 * 「getMokaInfo()」
	 * mokaの情報を参照用辞書型にして返す
	 * @param v0 なし
	 * @return {VERSION, RELEASE, COPYRIGHT}
	 */
	static class GetMokaInfo implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			// Ignores any arguments and returns the mokaInfo dictionary object itself, not a copy.
			return mokaInfo;
		}
	}
	
	
	/**
	 * 「execStorage(v0)」
	 * 指定ファイルをスクリプトとして実行する
	 * 同じ変数名にアクセスできる
	 * @param v0 スクリプトファイル名
	 * @return 成功時 true
	 */
	static class ExecStorage implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			// An empty argument list gives FALSE before any environment is entered.
			if(args.size()==0) return MokaValue.FALSE;
			
			MokaValue value=args.get(0);
			// The argument is used only when cast(5) succeeds, and its stringValue is taken as the
			// file path. Anything else gives FALSE.
			if(value.cast(5)){
				// enterNewEnv and exitEnv bracket the nested run. exitEnv is called before either
				// result is returned, so the environment is left whether or not the file ran.
				Global.enterNewEnv();
				Moka moka=new Moka(true);
				
				boolean result=moka.executeFile(value.stringValue);
				Global.exitEnv();
				if(result) return MokaValue.TRUE;
				
				return MokaValue.FALSE;
			}else{
				return MokaValue.FALSE;
			}
		}
	}
	
	
	/**
	 * 「execScript(v0)」
	 * 指定した文字列をスクリプトとして実行する
	 * 同じ変数名にアクセスできる
	 * @param v0 スクリプト
	 * @return 成功時 true
	 */
	static class ExecScript implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			// Same flow as execstorage, except the string is the script text itself rather than a
			// path.
			if(args.size()==0) return MokaValue.FALSE;
			
			MokaValue value=args.get(0);
			if(value.cast(5)){
				Global.enterNewEnv();
				Moka moka=new Moka(true);
				boolean result=moka.executeScript(value.stringValue);
				Global.exitEnv();
				if(result) return MokaValue.TRUE;
				return MokaValue.FALSE;
			}else{
				return MokaValue.FALSE;
			}
		}
	}
	
	
	/**
	 * 「evalStorage(v0)」
	 * 指定ファイルをスクリプトとして実行し、最後に実行した式の値を返す
	 * 同じ変数名にアクセスできる
	 * @param v0 スクリプトファイル名
	 * @return mokaスクリプトの戻り値
	 */
	static class EvalStorage implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			// Failure is marked with VOID rather than FALSE here, because a successful eval can
			// return any value, including FALSE.
			if(args.size()==0) return MokaValue.VOID;
			
			MokaValue value=args.get(0);
			if(value.cast(5)){
				Global.enterNewEnv();
				Moka moka=new Moka(true);
				// Optimization and code output are switched off on this nested interpreter only.
				// The exec forms leave the flags as the constructor sets them.
				moka.flag_optimize=false;
				moka.flag_outputCode=false;
				boolean result=moka.executeFile(value.stringValue);
				
				if(result){
					// The stack top is copied into reValue while the nested environment is still
					// entered. exitEnv follows on both the success and failure paths.
					reValue.assign(moka.getStackTop());
					Global.exitEnv();
					return reValue;
				}
				Global.exitEnv();
				return MokaValue.VOID;
			}
			return MokaValue.VOID;
		}
	}
	
	
	/**
	 * 「evalScript(v0)」
	 * スクリプトを実行し、最後に実行した式の値を返す
	 * 同じ変数名にアクセスできる
	 * @param v0 スクリプト
	 * @return mokaスクリプトの戻り値
	 */
	static class EvalScript implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			// Same as evalstorage, except the argument is script text passed to executeScript.
			if(args.size()==0) return MokaValue.VOID;
			
			MokaValue value=args.get(0);
			if(value.cast(5)){
				Global.enterNewEnv();
				Moka moka=new Moka(true);
				moka.flag_optimize=false;
				moka.flag_outputCode=false;
				boolean result=moka.executeScript(value.stringValue);
				
				if(result){
					reValue.assign(moka.getStackTop());
					Global.exitEnv();
					return reValue;
				}
				Global.exitEnv();
				return MokaValue.VOID;
			}
			return MokaValue.VOID;
		}
	}
	
	
	/**
	 * 「typeof(v0)」
	 * @param v0 変数
	 * @return 変数の型を示す整数値(MokaValueクラスの定数値で判断)
	 */
	static class Typeof implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			// With no argument the result is NULL, not a type code.
			if(args.size()==0) return MokaValue.NULL;
			MokaValue value = args.get(0);
			reValue.assign(value.typeOf());
			return reValue;
		}
	}
	
	
	/**
	 * 「getTime()」
	 * @return 現在の時刻をミリ秒で返す
	 */
	static class GetTime implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			// Returns epoch milliseconds as a long and ignores any arguments.
			reValue.assign(System.currentTimeMillis());
			return reValue;
		}
	}
	
	
	/**
	 * 「getDate()」
	 * @return 現在の日時
	 */
	static class GetDate implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			// Calendar.getInstance uses the default time zone and locale.
			Calendar calendar=Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int second = calendar.get(Calendar.SECOND);
			// Calendar.MONTH counts from 0, hence month + 1, and no field is zero-padded. For
			// example, month index 2, day 7, hour 9, minute 5 and second 3 give year/3/7 9:5:3.
			String str = ""+year + "/" + (month + 1) + "/" + day + " " + hour + ":" + minute + ":" + second;
			reValue.assign(str);
			return reValue;
		}
	}
	
	
	/**
	 * 「getDateDic()」
	 * @return 現在の日時を格納した辞書
	 */
	static class GetDateDic implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			Calendar calendar=Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int second = calendar.get(Calendar.SECOND);
			
			// reValue is reset to an empty HashMap before the six entries are added.
			reValue.assign(new HashMap<String, MokaValue>());
			reValue.addDicValue("YEAR", new MokaValue(year));
			// MONTH is stored exactly as Calendar returns it, counting from 0, so March is 2 here
			// while getdate would print 3.
			reValue.addDicValue("MONTH", new MokaValue(month));
			reValue.addDicValue("DAY", new MokaValue(day));
			reValue.addDicValue("HOUR", new MokaValue(hour));
			reValue.addDicValue("MINUTE", new MokaValue(minute));
			reValue.addDicValue("SECOND", new MokaValue(second));
			
			return reValue;
		}
	}
	
	
	/**
	 * 「print(args...)」
	 * @param args0... 表示する文字列
	 * @return 文字列
	 */
	static class Print implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			int c = args.size();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < c; i++) {
				// Each argument is appended in order using its toString form, with no separator
				// between them.
				sb.append(args.get(i));
			}
			String str = sb.toString();
			System.out.print(str);
			// The joined text is returned as well as printed.
			reValue.assign(str);
			return reValue;
		}
	}
	
	
	/**
	 * 「println(v0)」
	 * @param v0 表示する文字列
	 * @return 文字列
	 */
	static class Println implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			int c = args.size();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < c; i++) {
				sb.append(args.get(i));
			}
			String str = sb.toString();
			System.out.print(str);
			// The newline goes only to standard output. The returned string does not end with it.
			System.out.print('\n');
			reValue.assign(str);
			return reValue;
		}
	}
	
	
	/**
	 * 「fread(fileName)」
	 * 指定したファイルをロードし内容を文字列として返す
	 * @param fileName ファイル名
	 * @return ファイルの内容
	 */
	static class FileRead implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() == 0) return MokaValue.NULL;
			MokaValue v=args.get(0);
			// A missing argument, or one that fails cast(5), gives NULL.
			if (v.cast(5) == false)
				return MokaValue.NULL;
			String filename = v.stringValue;
			
			File file = new File(filename);
			// A path that does not exist gives NULL before any read is tried.
			if (!file.exists()) return MokaValue.NULL;
			long size = file.length();
			// A file of Integer.MAX_VALUE bytes or more cannot fit in a byte array, so it gives
			// NULL.
			if (size >= Integer.MAX_VALUE) return MokaValue.NULL;
			byte[] array=new byte[(int)size];
			
			try (FileInputStream fis = new FileInputStream(file)) {
				// A single read call fills the buffer. try-with-resources closes the stream
				// whether or not the read throws.
				fis.read(array);
			} catch (IOException e) {
				e.printStackTrace();
				return MokaValue.NULL;
			}
			
			try {
				// The bytes are decoded as UTF-8, and the text is returned in reValue.
				reValue.assign(new String(array,"UTF-8"));
				return reValue;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return MokaValue.NULL;
			}
		}
	}
	
	
	/**
	 * 「fwrite(fileName,str)」
	 * 指定したファイルに文字列を書き込む
	 * @param v0 ファイル名
	 * @param v1 文字列
	 * @return 書き込み成功時に1
	 */
	static class FileWrite implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			// Fewer than two arguments, or either argument failing cast(5), gives FALSE.
			if (args.size() < 2) return MokaValue.FALSE;
			
			MokaValue v1 = args.get(0);
			MokaValue v2 = args.get(1);
			if (v1.cast(5) && v2.cast(5)) {
				
				FileOutputStream fos = null;
				File file = new File(v1.stringValue);
				try{
					// MokaUtil.mkdir is called on the target file before the stream is opened.
					MokaUtil.mkdir(file);
					// FileOutputStream without an append flag truncates an existing file, so the
					// new text replaces any earlier content.
					fos = new FileOutputStream(file);
					// The string is encoded as UTF-8. The inner finally closes the stream even
					// when write throws, and any exception from mkdir, open, write or close ends
					// in FALSE.
					try { fos.write(v2.stringValue.getBytes("UTF-8")); }
					finally { fos.close(); }
				}catch(Exception e){
					e.printStackTrace();
					return MokaValue.FALSE;
				}
				
				return MokaValue.TRUE;
			}
			return MokaValue.FALSE;
		}
	}
	
	
	/**
	 * 「strsplit(v0,v1)」
	 * 指定した文字列で指定した文字列を分割し配列を生成
	 * @param v0 文字列
	 * @param v1 指定文字列
	 * @return 文字列を指定した文字列で分割した配列
	 */
	static class StrSplit implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() < 2) return MokaValue.NULL;
			
			MokaValue value1 = args.get(0);
			MokaValue value2 = args.get(1);
			if (value1.cast(5) && value2.cast(5)) {
				// String.split treats the separator as a regular expression and drops trailing
				// empty parts. For example, splitting a,b,, on a comma gives two elements, and
				// splitting on a dot gives none because every character matches.
				String[] strs = value1.stringValue.split(value2.stringValue);
				int len = strs.length;
				ArrayList<MokaValue> array=new ArrayList<MokaValue>();
				for (int i = 0; i < len; i++) {
					array.add(new MokaValue(strs[i]));
				}
				// Each part is wrapped in a new MokaValue, and the new list is returned in
				// reValue.
				reValue.assign(array);
				return reValue;
			} else {
				return MokaValue.NULL;
			}
		}
	}
	
	
	/**
	 * 「strlen(v0)」
	 * 文字列の長さを数える
	 * @param v0 文字列
	 * @return 文字列の長さ 失敗時は-1
	 */
	static class StrLen implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			// reValue is preset to -1 so that each early return below yields -1.
			reValue.assign(-1L);
			if (args.size() == 0) return reValue;
			MokaValue v = args.get(0);
			// The type is tested without any cast, so a number argument gives -1 rather than the
			// length of its text.
			if (v.type!=5) return reValue;
			// String.length counts UTF-16 code units.
			reValue.assign(v.stringValue.length());
			return reValue;
		}
	}
	
	
	/**
	 * 「strchr(v0,v1)」
	 * 指定した文字列の指定した位置の文字を返す
	 * @param v0 文字列
	 * @param v1 指定位置（1文字目が0）
	 * @return 指定した文字
	 */
	static class StrChr implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() < 2) return MokaValue.NULL;
			
			MokaValue str = args.get(0);
			MokaValue index = args.get(1);
			if (str.type == 5 && index.type == 3) {
				// index must already be type 3, because no cast is done. strchr("abc",1) gives
				// "b", and a negative index or one equal to or past the length gives NULL.
				if (index.intValue >= 0 && str.stringValue.length() > index.intValue) {
					// The (int) narrowing is taken only after the check above has kept the index
					// within the string length.
					String r = String.valueOf(str.stringValue.charAt((int) index.intValue));
					reValue.assign(r);
					return reValue;
				} else {
					return MokaValue.NULL;
				}
			} else {
				return MokaValue.NULL;
			}
		}
	}
	
	
	/**
	 * 「strsub(v0,v1,v2)」
	 * 指定した文字列の指定部分を返す
	 * @param v0 文字列
	 * @param v1 カット開始位置（1文字目が0）
	 * @param v2 カット終了位置（1文字目が0でカットしない）
	 * @return 指定した文字列の一部分
	 */
	static class StrSub implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			int size = args.size();
			// Fewer than two arguments give NULL. Any arguments after the third are ignored.
			if (size < 2) return MokaValue.NULL;
			
			MokaValue str = args.get(0);
			if (str.cast(5) == false) return MokaValue.NULL;
			int len = str.stringValue.length();
			
			int start, end;
			// With two arguments the substring runs to the end of the string. strsub of hello from
			// 5 has start 5 and end 5, passes the later check and gives an empty string, while
			// start 6 gives NULL.
			if (size == 2) {
				MokaValue v2 = args.get(1);
				if (v2.cast(3) == false) return MokaValue.NULL;
				start = (int) v2.intValue;
				end = len;
			} else {
				MokaValue v2 = args.get(1);
				MokaValue v3 = args.get(2);
				if (v2.cast(3) == false || v3.cast(3) == false) return MokaValue.NULL;
				start = (int) v2.intValue;
				end = (int) v3.intValue;
				// An end past the string is clamped to its length, so strsub of hello from 1 to 99
				// gives ello, and from 1 to 3 gives el.
				if (end > len) end = len;
				// In the three-argument form an empty or reversed range gives NULL, for example
				// start 3 with end 3.
				if (start >= end) return MokaValue.NULL;
			}
			// A negative start, or one past the end, gives NULL too.
			if (start < 0 || start > end) return MokaValue.NULL;
			String s = str.stringValue.substring(start, end);
			reValue.assign(s);
			return reValue;
		}
	}
	
	
	/**
	 * 「strpos(v0,v1)」
	 * 指定した文字列に指定した文字列が含まれている位置を返す
	 * @param v0 文字列
	 * @param v1 検索文字列
	 * @return 検索文字列の位置 見つからない場合は-1
	 */
	static class StrPos implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			// Preset to -1. Both arguments must already be type 5, because no cast is done.
			reValue.assign(-1L);
			if (args.size() < 2) return reValue;
			
			MokaValue value1 = args.get(0);
			MokaValue value2 = args.get(1);
			if (value1.type == 5 && value2.type == 5) {
				// indexOf returns -1 when the needle is absent and 0 for an empty needle.
				int index = value1.stringValue.indexOf(value2.stringValue);
				reValue.assign(index);
				return reValue;
			}else{
				return reValue;
			}
		}
	}
	
	
	/**
	 * 「strlpos(v0,v1)」
	 * 指定した文字列に指定した文字列が含まれている位置を後ろから探して返す
	 * @param v0 文字列
	 * @param v1 検索文字列
	 * @return 検索文字列の位置 見つからない場合は-1
	 */
	static class StrLastPos implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			reValue.assign(-1L);
			if (args.size() < 2) return reValue;
			
			MokaValue value1 = args.get(0);
			MokaValue value2 = args.get(1);
			if (value1.type == 5 && value2.type == 5) {
				// lastIndexOf returns the start of the last match, so searching ab in abab gives
				// 2. An empty needle gives the string's length.
				int index = value1.stringValue.lastIndexOf(value2.stringValue);
				reValue.assign(index);
				return reValue;
			}else{
				return reValue;
			}
		}
	}
	
	
	/**
	 * 「isint(v0)」
	 * v0が整数かどうか判べる。
	 * @param v0 文字列
	 * @return v0を整数として扱える場合は1、できないときは0を返す。
	 */
	static class IsInt implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() == 0) return MokaValue.FALSE;
			MokaValue value = args.get(0);
			// Both casts must succeed, in this order. If cast(5) fails, cast(3) is never tried,
			// because the && short-circuits.
			if (value.cast(5) && value.cast(3)) return MokaValue.TRUE;
			return MokaValue.FALSE;
		}
	}
	
	
	/**
	 * 「isreal(v0)」
	 * 文字列が実数かどうか判べる。
	 * @param v0 文字列
	 * @return 文字列を実数として扱える場合は1、できないときは0を返す。
	 */
	static class IsReal implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() == 0) return MokaValue.FALSE;
			MokaValue value = args.get(0);
			// Same test as isint, with cast(4) as the second step.
			if (value.cast(5) && value.cast(4)) return MokaValue.TRUE;
			return MokaValue.FALSE;
		}
	}
	
	
	/**
	 * tolower(v0)
	 * 文字列に含まれるアルファベットを小文字に変換する
	 * @param v0 文字列
	 * @return 変換後文字列
	 */
	static class ToLower implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() == 0) return MokaValue.NULL;
			MokaValue value = args.get(0);
			if (value.cast(5)) {
				// toLowerCase with no argument follows the default locale.
				reValue.assign(value.stringValue.toLowerCase());
				return reValue;
			}else{
				return MokaValue.NULL;
			}
		}
	}
	
	
	/**
	 * 「toupper(v0)」
	 * 文字列に含まれるアルファベットを大文字に変換する
	 * @param v0 文字列
	 * @return 変換後文字列
	 */
	static class ToUpper implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() == 0) return MokaValue.NULL;
			MokaValue value = args.get(0);
			if (value.cast(5)) {
				// toUpperCase also follows the default locale and can lengthen the string; for
				// example, a German sharp s becomes SS.
				reValue.assign(value.stringValue.toUpperCase());
				return reValue;
			}else{
				return MokaValue.NULL;
			}
		}
	}
	
	
	/**
	 * 「strtrim(v0,bool)」
	 * 文字列の左右の空白文字を削除する。
	 * bool引数が1の場合、全角の空白文字も含めて削除する。
	 * @param v0 文字列
	 * @param bool スペース以外の空白文字も含むかどうか
	 * @return トリムされた文字列
	 */
	static class StrTrim implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			// With no argument, or one that fails cast(5), the result is an empty string rather
			// than NULL.
			if (args.size() == 0) {
				reValue.assign("");
			} else {
				MokaValue value = args.get(0);
				if (value.cast(5)) {
					// Only a second argument whose getBoolValue is 1 adds the U+3000 ideographic
					// space to the set. Otherwise just tabs and ASCII spaces are removed.
					if (args.size() >= 2 && args.get(1).getBoolValue() == 1) {
						// Line breaks are in neither set, so they stay. With the flag, a string
						// starting with U+3000 then a space loses both characters. Without it, the
						// match at the start is empty because U+3000 comes first, and that end is
						// left as is.
						reValue.assign(value.stringValue.replaceAll("^[\\t \u3000]*", "").replaceAll("[\\t \u3000]*$", ""));
					} else {
						reValue.assign(value.stringValue.replaceAll("^[\\t ]*", "").replaceAll("[\\t ]*$", ""));
					}
				} else {
					reValue.assign("");
				}
			}
			return reValue;
		}
	}
	
	
	/**
	 * 「replaceAll(args, pattern, repl)」
	 * 文字列中の加工対象（pattern）を別の文字列（repl）に置換する
	 * @param args 文字列
	 * @param pattern 加工対象(正規表現)
	 * @param repl 変更後の文字列
	 * @return 加工後の文字列
	 */
	static class ReplaceAll implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			
			int size = args.size();
			// Fewer than three arguments, a failed cast or a thrown exception all give an empty
			// string.
			if (size < 3) {
				reValue.assign("");
			} else {
				MokaValue str = args.get(0);
				MokaValue src = args.get(1);
				MokaValue dst = args.get(2);
				if (str.cast(5) && src.cast(5) && dst.cast(5)) {
					try {
						// The pattern is a regular expression, and the replacement may use $ group
						// references. Replacing a dot in a.b with a dash gives three dashes. An
						// invalid pattern, or a lone $ in the replacement, throws and is caught.
						reValue.assign(str.stringValue.replaceAll(src.stringValue, dst.stringValue));
					} catch (Exception e) {
						reValue.assign("");
					}
				} else {
					reValue.assign("");
				}
			}
			return reValue;
		}
	}
	
	
	/**
	 * 「replaceFirst(args, pattern, repl)」
	 * 文字列中の加工対象（pattern）を別の文字列（repl）に置換する
	 * 加工対象が複数ある場合は最初のものだけを変更する
	 * @param args 文字列
	 * @param pattern 加工対象(正規表現)
	 * @param repl 変更後の文字列
	 * @return 加工後の文字列
	 */
	static class ReplaceFirst implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			
			int size = args.size();
			if (size < 3) {
				reValue.assign("");
			} else {
				MokaValue str = args.get(0);
				MokaValue src = args.get(1);
				MokaValue dst = args.get(2);
				if (str.cast(5) && src.cast(5) && dst.cast(5)) {
					try {
						// Only the first match is replaced. Errors are handled the same way as in
						// replaceall.
						reValue.assign(str.stringValue.replaceFirst(src.stringValue, dst.stringValue));
					} catch (Exception e) {
						reValue.assign("");
					}
				} else {
					reValue.assign("");
				}
			}
			return reValue;
		}
	}
	
	
// -------------------------------- 数学関数 --------------------------------
	
	
	/**
	 * 「sin(v0)」
	 * v0のsinを返す
	 * @param v0 実数（ラジアン角）
	 * @return v0のsin値
	 */
	static class Sin implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() == 0) return MokaValue.NULL;
			MokaValue value = args.get(0);
			// Any value that cast(4) accepts is used as an angle in radians. Otherwise the result
			// is NULL.
			if (value.cast(4)) {
				reValue.assign(Math.sin(value.realValue));
				return reValue;
			}else{
				return MokaValue.NULL;
			}
		}
	}
	
	
	/**
	 * 「cos(v0)」
	 * v0のcosを返す
	 * @param v0 実数（ラジアン角）
	 * @return v0のcos値
	 */
	static class Cos implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() == 0) return MokaValue.NULL;
			MokaValue value = args.get(0);
			if (value.cast(4)) {
				reValue.assign(Math.cos(value.realValue));
				return reValue;
			}else{
				return MokaValue.NULL;
			}
		}
	}
	
	
	/**
	 * 「tan(v0)」
	 * v0のtanを返す
	 * @param v0 実数（ラジアン角）
	 * @return v0のtan値
	 */
	static class Tan implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() == 0) return MokaValue.NULL;
			MokaValue value = args.get(0);
			if (value.cast(4)) {
				reValue.assign(Math.tan(value.realValue));
				return reValue;
			}else{
				return MokaValue.NULL;
			}
		}
	}
	
	
	/**
	 * 「asin(v0)」
	 * v0のsinの逆関数値を返す
	 * @param v0 実数
	 * @return v0のsinの逆関数値
	 */
	static class ArcSin implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() == 0) return MokaValue.NULL;
			MokaValue value = args.get(0);
			if (value.cast(4)) {
				// Math.asin gives NaN for input outside -1 to 1, and that NaN is returned as a
				// value, not as NULL.
				reValue.assign(Math.asin(value.realValue));
				return reValue;
			}else{
				return MokaValue.NULL;
			}
		}
	}
	
	
	/**
	 * 「acos(v0)」
	 * v0のcosの逆関数値を返す
	 * @param v0 実数
	 * @return v0のcosの逆関数値
	 */
	static class ArcCos implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() == 0) return MokaValue.NULL;
			MokaValue value = args.get(0);
			if (value.cast(4)) {
				// As with asin, input outside -1 to 1 yields NaN rather than NULL.
				reValue.assign(Math.acos(value.realValue));
				return reValue;
			}else{
				return MokaValue.NULL;
			}
		}
	}
	
	
	/**
	 * 「atan(v0)」
	 * v0のtanの逆関数値を返す
	 * @param v0 実数
	 * @return v0のtanの逆関数値
	 */
	static class ArcTan implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() == 0) return MokaValue.NULL;
			MokaValue value = args.get(0);
			if (value.cast(4)) {
				reValue.assign(Math.atan(value.realValue));
				return reValue;
			}else{
				return MokaValue.NULL;
			}
		}
	}
	
	
	/**
	 * 「atan2(v0,v1)」
	 * @param v1 実数
	 * @param v0 実数
	 * @return v0,v1に対応する値
	 */
	static class ArcTan2 implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() < 2) return MokaValue.NULL;
			MokaValue value1 = args.get(0);
			MokaValue value2 = args.get(1);
			if (value1.cast(4) && value2.cast(4)) {
				// The first argument is y and the second is x, in the order Math.atan2 takes them.
				// For example, atan2(1,0) gives about 1.5708.
				reValue.assign(Math.atan2(value1.realValue, value2.realValue));
				return reValue;
			}else{
				return MokaValue.NULL;
			}
		}
	}
	
	
	/**
	 * 「abs(v0)」
	 * 実数の絶対値を返す
	 * @param v0 実数
	 * @return v0の絶対値
	 */
	static class Abs implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() == 0) return MokaValue.NULL;
			MokaValue value = args.get(0);
			if (value.cast(4)) {
				// An integer argument also goes through cast(4), so the absolute value comes from
				// the double overload.
				reValue.assign(Math.abs(value.realValue));
				return reValue;
			}else{
				return MokaValue.NULL;
			}
		}
	}
	
	
	/**
	 * 「sqrt(v0)」
	 * v0の平方根を返す
	 * @param v0 実数
	 * @return v0の平方根
	 */
	static class Sqrt implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() == 0) return MokaValue.NULL;
			MokaValue value = args.get(0);
			if (value.cast(4)) {
				// A negative input gives NaN, not NULL.
				reValue.assign(Math.sqrt(value.realValue));
				return reValue;
			}else{
				return MokaValue.NULL;
			}
		}
	}
	
	
	/**
	 * 「cbrt(v0)」
	 * v0の立方根を返す
	 * @param v0 実数
	 * @return v0の立方根
	 */
	static class Cbrt implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() == 0) return MokaValue.NULL;
			MokaValue value = args.get(0);
			if (value.cast(4)) {
				reValue.assign(Math.cbrt(value.realValue));
				return reValue;
			}else{
				return MokaValue.NULL;
			}
		}
	}
	
	
	/**
	 * 「exp(v0)」
	 * 自然対数の底eのv0乗を返す
	 * @param v0 実数
	 * @return 自然対数の底eのv0乗
	 */
	static class Exp implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() == 0) return MokaValue.NULL;
			MokaValue value = args.get(0);
			if (value.cast(4)) {
				reValue.assign(Math.exp(value.realValue));
				return reValue;
			}else{
				return MokaValue.NULL;
			}
		}
	}
	
	
	/**
	 * 「log(v0)」
	 * v0の自然対数を返す
	 * @param v0 実数
	 * @return v0の自然対数
	 */
	static class Log implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() == 0) return MokaValue.NULL;
			MokaValue value = args.get(0);
			if (value.cast(4)) {
				// log of 0 gives negative infinity, and a negative input gives NaN.
				reValue.assign(Math.log(value.realValue));
				return reValue;
			}else{
				return MokaValue.NULL;
			}
		}
	}
	
	
	/**
	 * 「log10(v0)」
	 * v0の対数（底は10）を返す
	 * @param v0 実数
	 * @return v0の対数
	 */
	static class Log10 implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() == 0) return MokaValue.NULL;
			MokaValue value = args.get(0);
			if (value.cast(4)) {
				reValue.assign(Math.log10(value.realValue));
				return reValue;
			}else{
				return MokaValue.NULL;
			}
		}
	}
	
	
	/**
	 * 「max(v0,v1)」
	 * 二つの値のうち大きい方を返す
	 * @param v0 数値
	 * @param v1 数値
	 * @return v0,v1のうち大きい方
	 */
	static class Max implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() < 2) return MokaValue.NULL;
			
			MokaValue value1 = args.get(0);
			MokaValue value2 = args.get(1);
			
			// 3: 整数, 4: 実数
			switch (value1.type) {
				case 3:
					switch (value2.type) {
						case 3:
							reValue.assign(Math.max(value1.intValue, value2.intValue));
							return reValue;
						case 4:
							reValue.assign(Math.max(value1.intValue, value2.realValue));
							return reValue;
						default:
							// Reached when value1 is an integer and value2 is neither an integer
							// nor a real. A value2 that cast(4) rejects gives NULL.
							if (value1.cast(4) && value2.cast(4)) {
								reValue.assign(Math.max(value1.realValue, value2.realValue));
								return reValue;
							}
							return MokaValue.NULL;
					}
				case 4:
					switch (value2.type) {
						case 3:
							reValue.assign(Math.max(value1.realValue, value2.intValue));
							return reValue;
						case 4:
							reValue.assign(Math.max(value1.realValue, value2.realValue));
							return reValue;
						default:
							if (value1.cast(4) && value2.cast(4)) {
								reValue.assign(Math.max(value1.realValue, value2.realValue));
								return reValue;
							}
							return MokaValue.NULL;
					}
				default:
					// Handles a first argument of any other type, even when the second one is an
					// integer or a real.
					if (value1.cast(4) && value2.cast(4)) {
						reValue.assign(Math.max(value1.realValue, value2.realValue));
						return reValue;
					}
					return MokaValue.NULL;
			}
			
		}
	}
	
	
	/**
	 * 「min(v0,v1)」
	 * 二つの値のうち小さい方を返す
	 * @param v0 数値
	 * @param v1 数値
	 * @return v0,v1のうち小さい方
	 */
	static class Min implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() < 2) return MokaValue.NULL;
			
			MokaValue value1 = args.get(0);
			MokaValue value2 = args.get(1);
			
			// 3: 整数, 4: 実数
			switch (value1.type) {
				case 3:
					switch (value2.type) {
						case 3:
							reValue.assign(Math.min(value1.intValue, value2.intValue));
							return reValue;
						case 4:
							reValue.assign(Math.min(value1.intValue, value2.realValue));
							return reValue;
						default:
							if (value1.cast(4) && value2.cast(4)) {
								reValue.assign(Math.min(value1.realValue, value2.realValue));
								return reValue;
							}
							return MokaValue.NULL;
					}
				case 4:
					switch (value2.type) {
						case 3:
							reValue.assign(Math.min(value1.realValue, value2.intValue));
							return reValue;
						case 4:
							reValue.assign(Math.min(value1.realValue, value2.realValue));
							return reValue;
						default:
							if (value1.cast(4) && value2.cast(4)) {
								reValue.assign(Math.min(value1.realValue, value2.realValue));
								return reValue;
							}
							return MokaValue.NULL;
					}
				default:
					if (value1.cast(4) && value2.cast(4)) {
						reValue.assign(Math.min(value1.realValue, value2.realValue));
						return reValue;
					}
					return MokaValue.NULL;
			}
			
		}
	}
	
	
	/**
	 * 「rand()」
	 * 0以上1未満の疑似乱数を返す
	 * @param なし
	 * @return 疑似乱数値
	 */
	static class Rand implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			// Ignores any arguments. Math.random returns a value of at least 0 and below 1.
			reValue.assign(Math.random());
			return reValue;
		}
	}
	/**
	 * 「pow(v0,v1)」
	 * v0のv1乗を返す
	 * @param v0 数値
	 * @param v1 数値
	 * @return v0のv1乗
	 */
	static class Pow implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() < 2) return MokaValue.NULL;
			
			MokaValue value1 = args.get(0);
			MokaValue value2 = args.get(1);
			// Both arguments are cast to real even when they are integers, so pow(2,3) passes the
			// double 8.0 to assign.
			if (value1.cast(4) && value2.cast(4)) {
				reValue.assign(Math.pow(value1.realValue, value2.realValue));
				return reValue;
			}else{
				return MokaValue.NULL;
			}
		}
	}
	
	
	/**
	 * 「arraySave(array)」
	 * 配列の内容をMoka文字列に変換して返す
	 * @param array 対象配列
	 * @return Moka文字列
	 */
	static class ArraySave implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() == 0) return MokaValue.NULL;
			MokaValue array = args.get(0);
			// Only a value of type 9 is accepted. No cast is tried, so anything else gives NULL.
			if (array.type != 9) return MokaValue.NULL;
			// The text comes from SaveArrays.saveArray and is returned in reValue.
			reValue.assign(SaveArrays.saveArray(array,0));
			return reValue;
		}
	}
	
	
	/**
	 * 「arrayLoad(str)」
	 * Moka文字列を配列に変換して返す
	 * @param str Moka文字列
	 * @return Moka配列
	 */
	static class ArrayLoad implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() == 0) return MokaValue.NULL;
			MokaValue str = args.get(0);
			if (str.type!=5) return MokaValue.NULL;
			// The loader's result is returned as is, not through reValue, so a later built-in call
			// does not overwrite it.
			MokaValue array=SaveArrays.loadArray(str);
			return array;
		}
	}
	

	/**
	 * 「arraycount()」
	 * 配列の要素数を数える
	 * 失敗時は-1を返す
	 * @param v0 配列
	 * @return 配列の要素数
	 */
	static class ArrayCount implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			// No argument, or an argument that is not an array, gives the shared MINUSONE
			// constant.
			if (args.size() == 0) return MokaValue.MINUSONE;
			MokaValue value = args.get(0);
			if (value.type!=9) return MokaValue.MINUSONE;
			// Counts only the top level of the array.
			reValue.assign(value.array.size());
			return reValue;
		}
	}
	
	
	/**
	 * 「arraydelete(array,index)」
	 * 指定した配列から指定したインデックスの要素を削除する
	 * @param v0 配列
	 * @param v1 インデックス
	 * @return 成功時にtrue
	 */
	static class ArrayDelete implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() < 2) return MokaValue.FALSE;
			
			MokaValue array = args.get(0);
			MokaValue index = args.get(1);
			// The array is changed in place, so the caller's variable sees the removal. The index
			// goes through cast(3) first.
			if (array.type == 9 && index.cast(3)) {
				// A negative index, or one equal to size, gives FALSE, for example index 3 on a
				// 3-element array.
				if (index.intValue >= 0 && index.intValue < array.array.size()) {
					// The (int) cast makes this call bind to remove(int index). A long argument
					// would be boxed and bind to remove(Object) instead.
					array.array.remove((int) index.intValue);
					return MokaValue.TRUE;
				} else {
					return MokaValue.FALSE;
				}
			}else{
				return MokaValue.FALSE;
			}
		}
	}
	
	
	/**
	 * 「arrayReverse(v0)」
	 * 引数で与えられた配列の要素を逆順に並び替えた配列を返す。
	 * @param v0 配列
	 * @return 要素が逆順に並び替えられた配列
	 */
	static class ArrayReverse implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() == 0) return MokaValue.NULL;
			MokaValue value = args.get(0);
			// The source array is left untouched. A new list is built from the last element back
			// to the first, each element wrapped in a new MokaValue constructed from it.
			if (value.type != 9) return MokaValue.NULL;
			int size = value.array.size();
			ArrayList<MokaValue> list = new ArrayList<MokaValue>();
			for (int i = size - 1; i >= 0; i--) {
				list.add(new MokaValue(value.array.get(i)));
			}
			reValue.assign(list);
			return reValue;
		}
	}
	
	
	/**
	 * 「arrayCopy(v0)」
	 * 配列値のコピーを返す
	 * @param v0 配列
	 * @return 配列のコピー
	 */
	static class ArrayCopy implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() == 0) return MokaValue.NULL;
			MokaValue value = args.get(0);
			if (value.type != 9) return MokaValue.NULL;
			
			int size = value.array.size();
			ArrayList<MokaValue> list = new ArrayList<MokaValue>();
			for (int i = 0; i < size; i++) {
				// Order is kept, and each element is a new MokaValue built from the original.
				list.add(new MokaValue(value.array.get(i)));
			}
			reValue.assign(list);
			return reValue;
		}
	}
	
	
	/**
	 * 「dicSave(dic)」
	 * 辞書の内容をMoka文字列に変換して返す
	 * @param dic 対象辞書
	 * @return Moka文字列
	 */
	static class DicSave implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() == 0) return MokaValue.NULL;
			MokaValue dic = args.get(0);
			// Only type 10 is accepted, and no cast is tried.
			if (dic.type != 10) return MokaValue.NULL;
			reValue.assign(SaveArrays.saveDic(dic,0));
			return reValue;
		}
	}
	
	
	/**
	 * 「dicLoad(str)」
	 * Moka文字列を辞書に変換して返す
	 * @param str Moka文字列
	 * @return Moka辞書
	 */
	static class DicLoad implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() == 0) return MokaValue.NULL;
			MokaValue str = args.get(0);
			if (str.type!=5) return MokaValue.NULL;
			// Returned directly, as in arrayload, so later built-in calls do not overwrite it.
			MokaValue dic=SaveArrays.loadDic(str);
			return dic;
		}
	}
	
	
	/**
	 * 「diccount()」
	 * 辞書の要素数を数える
	 * @param v0 辞書
	 * @return 要素数
	 */
	static class DicCount implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() == 0) return MokaValue.MINUSONE;
			MokaValue value = args.get(0);
			if(value.type!=10) return MokaValue.MINUSONE;
			// Counts top-level entries only.
			reValue.assign(value.dic.size());
			return reValue;
		}
	}
	
	
	/**
	 * 「dicdelete(v0,v1)」
	 * 辞書v0からkeyがv1の要素を削除する
	 * @param v0 辞書
	 * @param v1 キー
	 * @return 成功時にtrue
	 */
	static class DicDelete implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() < 2) return MokaValue.FALSE;
			
			MokaValue value1 = args.get(0);
			MokaValue value2 = args.get(1);
			// The key goes through cast(5). The dictionary must already be type 10 and is changed
			// in place.
			if (value1.type == 10 && value2.cast(5)) {
				// An absent key gives FALSE, so deleting the same key twice returns TRUE and then
				// FALSE.
				if (value1.dic.containsKey(value2.stringValue)) {
					value1.dic.remove(value2.stringValue);
					return MokaValue.TRUE;
				}
			}
			return MokaValue.FALSE;
		}
	}
	
	
	/**
	 * 「dicCopy(v0)」
	 * 下位配列以下の要素含め、ディープコピーを返す
	 * @param v0 辞書
	 * @return 辞書のコピー
	 */
	static class DicCopy implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() == 0) return MokaValue.NULL;
			MokaValue value = args.get(0);
			if (value.type != 10) return MokaValue.NULL;
			
			HashMap<String, MokaValue> dic = new HashMap<String, MokaValue>();
			// Each value is wrapped in a new MokaValue built from the original and stored under
			// the same key.
			for (String key : value.dic.keySet()) {
				dic.put(key, new MokaValue(value.dic.get(key)));
			}
			reValue.assign(dic);
			return reValue;
		}
	}
	
	
	/**
	 * 「dickeys(v0)」
	 * 辞書の要素からキーのみ取り出して配列にして返す
	 * @param v0 辞書
	 * @return 辞書のキーの配列
	 */
	static class DicKeys implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() == 0) return MokaValue.NULL;
			MokaValue dic = args.get(0);
			if (dic.type!=10) return MokaValue.NULL;
			
			ArrayList<MokaValue> array = new ArrayList<MokaValue>();
			// Keys come out in the map's iteration order, not sorted.
			for(String key: dic.dic.keySet()){
				array.add(new MokaValue(key));
			}
			reValue.assign(array);
			return reValue;
		}
	}
	
	
	/**
	 * 「dicValue(v0)」
	 * 辞書の要素から値のみ取り出して配列にして返す
	 * @param v0 辞書
	 * @return 辞書の値の配列
	 */
	static class DicValues implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() == 0) return MokaValue.NULL;
			MokaValue dic = args.get(0);
			if (dic.type!=10) return MokaValue.NULL;
			
			ArrayList<MokaValue> array = new ArrayList<MokaValue>();
			for(String key: dic.dic.keySet()){
				array.add(new MokaValue(dic.dic.get(key)));
			}
			reValue.assign(array);
			return reValue;
		}
	}
	
	
	/**
	 * 「dicSplit(v0)」
	 * 辞書の要素をキーと値に分解し、二つの配列からなる辞書にして返す
	 * キーは"keys"で、値は"values"で参照可能。
	 * @param v0 辞書
	 * @return {"keys":キーの配列, "values":値の配列}
	 */
	static class DicSplit implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() == 0) return MokaValue.NULL;
			MokaValue dic = args.get(0);
			if (dic.type!=10) return MokaValue.NULL;
			
			ArrayList<MokaValue> keys = new ArrayList<MokaValue>();
			ArrayList<MokaValue> values = new ArrayList<MokaValue>();
			// Keys and values are filled in the same loop, so position i of keys pairs with
			// position i of values.
			for(String key: dic.dic.keySet()){
				keys.add(new MokaValue(key));
				values.add(new MokaValue(dic.dic.get(key)));
			}
			
			// reValue is reset to a new map that holds the two arrays under keys and values.
			reValue.assign(new HashMap<String, MokaValue>());
			reValue.addDicValue("keys", new MokaValue(keys));
			reValue.addDicValue("values", new MokaValue(values));
			return reValue;
		}
	}
	
	
	/**
	 * 「Len(values)」
	 * valuesの要素数を取得する
	 * 文字列、配列、辞書に対応
	 * @param values 文字列、配列または辞書
	 * @return 要素数 失敗時は-1
	 */
	static class Length implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			if (args.size() == 0) return MokaValue.MINUSONE;
			MokaValue value = args.get(0);
			// Strings count characters, arrays count elements and dictionaries count entries, each
			// at the top level only. Any other type gives MINUSONE.
			switch (value.type) {
				case 5:
					reValue.assign(value.stringValue.length());
					break;
				case 9:
					reValue.assign(value.array.size());
					break;
				case 10:
					reValue.assign(value.dic.size());
					break;
				default:
					return MokaValue.MINUSONE;
			}
			return reValue;
		}
	}
	
	
	/**
	 * 「Copy(value)」
	 * 配列、辞書の場合は要素をコピーした値を返す
	 * それ以外の場合は値をそのまま代入して返す
	 * @param value コピー元
	 * @return コピーした値
	 */
	static class Copy implements BuiltInFunction {
		@Override
		public MokaValue function(ArrayList<MokaValue> args) {
			// No argument gives VOID, unlike Len, which gives MINUSONE.
			if (args.size() == 0) return MokaValue.VOID;
			MokaValue value = args.get(0);
			// Arrays and dictionaries get a new container, with each element rebuilt as in
			// arraycopy and diccopy. Any other value is simply assigned into reValue.
			switch(value.type){
			case 9:{
				int size = value.array.size();
				ArrayList<MokaValue> list = new ArrayList<MokaValue>();
				for (int i = 0; i < size; i++) {
					list.add(new MokaValue(value.array.get(i)));
				}
				reValue.assign(list);
				break;
			}
			case 10:{
				HashMap<String, MokaValue> dic = new HashMap<String, MokaValue>();
				for (String key : value.dic.keySet()) {
					dic.put(key, new MokaValue(value.dic.get(key)));
				}
				reValue.assign(dic);
				break;
			}
			default:
				reValue.assign(value);
			}
			return reValue;
		}
	}


	/**
	 * 関数定義を追加する
	 * @param funcName 関数名
	 * @param function 実装された関数
	 */
	public static final void addFunction(String funcName, BuiltInFunction function){
		// Calling init first lets addFunction work before the table exists. Inside init, this
		// nested call returns at once because funcMap is already set.
		init();
		// When every slot is used, the array grows by 10, so the 101st function triggers the first
		// growth to 110 slots.
		if(funcCount>=funcList.length){
			// 関数リストを再確保
			BuiltInFunction[] newList = new BuiltInFunction[funcList.length + 10];
			System.arraycopy(funcList, 0, newList, 0, funcList.length);
			funcList = newList;
		}
		// A name that is already present is remapped to the new index. The old function stays in
		// its slot but can no longer be reached by that name, and funcCount still grows.
		funcMap.put(funcName, funcCount);
		funcList[funcCount] = function;
		funcCount++;
	}

	
	
	/**
	 * 関数が存在するか確認
	 * @param name 関数名
	 * @return 存在するならtrue
	 */
	static boolean contains(String name) {
		// Requires init to have run, since funcMap starts out null.
		return funcMap.containsKey(name);
	}
	
	
	/**
	 * 関数番号を取得
	 * @param name 関数名
	 * @return 関数番号
	 */
	static int getFunctionNum(String name) {
		// The Integer from the map is unboxed, so an unknown name throws NullPointerException.
		// Check the name with contains first.
		return funcMap.get(name);
	}
	
	
	/**
	 * 関数を呼び出す
	 * @param num 番号
	 * @param args 引数
	 * @return 関数の戻り値
	 */
	static MokaValue call(int num, ArrayList<MokaValue> args){
		// num is used directly as an array index, so it must be a value handed out by
		// getFunctionNum.
		MokaValue re=funcList[num].function(args);
		// A null result is replaced by reValue2 after assignBFunc(num) fills it, so every call
		// that completes returns a MokaValue.
		if(re==null){
			reValue2.assignBFunc(num);
			return reValue2;
		}
		return re;
	}
	
	
}
