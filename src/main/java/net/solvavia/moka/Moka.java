package net.solvavia.moka;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Runs a script through parse, code generation, optional optimization and execution; each stage's
 * time in milliseconds is kept in the public time fields.
 */
public class Moka {

	/** Moka プログラミング言語のバージョン */
	public static final String VERSION   = "1.6.0";
	
	/** Moka プログラミング言語のリリース日 */
	public static final String RELEASE   = "2012.08.11";
	
	/** Moka プログラミング言語のコピーライト */
	public static final String COPYRIGHT = "Copyright 2012 Example Works All Rights Reserved.";

	/** スクリプトファイルの文字コード */
	public static String fileencoding = "UTF-8";
	
	/** 構文解析器 */
	private ScriptParser parser;
	
	/** コードジェネレータ。スクリプトを構文木から中間言語に変換 */
	private CodeGenerator generator;
	
	/** コードエグゼキュータ。中間言語を実行 */
	private CodeExecutor executor;

	/** 中間言語出力部分 */
	private CodeOutputUnit outputer = null;
	
	/** スクリプトから登録・呼出・実行する関数を管理 */
	private MokaFunction function;
	
	/** Mokaプログラミング言語でJavaのクラスを操作するためのクラス */
	private MokaJavaObject javaobject;

	/** true にすると構文木をデバッグ出力する(構文解析終了時) */
	public boolean flag_printTree = false;
	
	/** true にすると中間言語をデバッグ出力する(最適化終了後) */
	public boolean flag_printCode = false;
	
	/** true にするとスタックをデバッグ出力する(実行終了時) */
	public boolean flag_printStack = false;
	
	/** true なら最適化する(デフォルトtrue) */
	public boolean flag_optimize = true;
	
	/** true ならファイルに出力する(スクリプトファイル名＋".mc") */
	public boolean flag_outputCode = false;
	
	/** true ならエラーログを出力する */
	public boolean flag_outputErrorlog = false;
	
	/** true ならsaveArrayをしたとき読みやすい形式で保存(デフォルトfalse) */
	public boolean flag_saveArrayIndent = false;
	
	/** ファイルを文字列にかかった時間 */
	public long filereadTime = 0;
	
	/** 構文解析にかかった時間 */
	public long parseTime = 0;
	
	/** 中間言語生成にかかった時間 */
	public long generateTime = 0;
	
	/** 中間言語最適化にかかった時間 */
	public long optimazeTime = 0;
	
	/** 中間言語実行にかかった時間 */
	public long executeTime = 0;
	
	
	/** 実行するスクリプトのファイル名 */
	String filename = null;
	
	/** スクリプトファイルを文字列にするクラス。nullならデフォルトのものを使用 */
	private static Leader filereader = null;

	/** コードエグゼキュータの実行の二重呼び出しになったらtrue */
	private boolean nowExecuting = false;
	
	
	/** スクリプトファイルを文字列にするインターフェース */
	public interface Leader{
		/** 指定したファイルをStringにして返す */
		public String getFileString(String fileName, String charset);
	};
	
	/** コンストラクタ */
	public Moka(){
		// The shared function table is set up before any part is built. javaobject is made before
		// function because MokaFunction takes it, and javaobject.init runs last because it needs
		// both function and generator.
		MokaFunction.init();
		parser = new ScriptParser();
		generator = new CodeGenerator(this);
		executor = new CodeExecutor(this);
		javaobject = new MokaJavaObject(this);
		function = new MokaFunction(this,javaobject);
		javaobject.init(function, generator);
	}
	/**
	 * コンストラクタ(cloneのために用意)
	 * これを利用すれば以下のようにスクリプトを実行できる<br>
	 * Moka moka = new Moka();<br>
	 * moka.executeFile("*.mk");<br>
	 * Moka subMoka = new Moka(moka);
	 * subMoka.executeFile("*.mk");<br>
	 * @param parent
	 */
	public Moka(Moka parent){
		// parser and javaobject are shared with the parent; generator, executor and function are
		// built from the parent's. javaobject still refers to the parent's function and generator.
		// Timing fields, filename and outputer are not copied.
		parser = parent.parser;
		generator = new CodeGenerator(this, parent.generator);
		executor = new CodeExecutor(this, parent.executor);
		function = new MokaFunction(this,parent.function);
		javaobject = parent.javaobject;
		flag_printTree = parent.flag_printTree;
		flag_printCode = parent.flag_printCode;
		flag_printStack = parent.flag_printStack;
		flag_optimize = parent.flag_optimize;
		flag_outputCode = parent.flag_outputCode;
		flag_outputErrorlog = parent.flag_outputErrorlog;
		flag_saveArrayIndent = parent.flag_saveArrayIndent;
	}
	/** エラーメッセージの出力先を設定 */
	public static void setErrorStream(OutputStream out){
		ErrorMessage.setErrorStream(out);
	}
	/** ファイルから文字列を取得するクラスを設定(デフォルトはnull) */
	public static void setFileStringReader(Leader fileReader){
		// Static, so the reader applies to every Moka instance.
		filereader = fileReader;
	}
	/**
	 * ファイルの内容をfileencodingの文字コードで文字列にして返す。
	 * ファイルが存在しないなど取得できない場合は null を返す。
	 * @param fileName 取得したいファイルの名前
	 */
	public String getFileString(String fileName){
		long start,end;
		start = System.currentTimeMillis();
		byte[] bb;			//読み込み用バイト配列
		String filestr;		//ファイルを文字列にして返したいStringだよ
		
		// With a reader set, there is no existence or size check here, and whatever it returns,
		// null included, is passed on.
		if(filereader != null){
			//スクリプトをStringにするクラスが登録されていたら
			filestr = filereader.getFileString(fileName, fileencoding);
		}else{
			//登録されていなければこっちでやる
			File file = new File(fileName);
			if(!file.exists()){
				System.out.println(fileName+" が見つかりません");
				return null;
			}
			long size = file.length();
			// A Java array index is an int, so files of Integer.MAX_VALUE bytes or more are
			// refused.
			if(size >= Integer.MAX_VALUE){
				System.out.println("ファイルサイズが大きすぎます");
				return null;
			}
			
			bb = new byte[(int)size];
			try (FileInputStream fis = new FileInputStream(file)) {
				fis.read(bb);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			try {
				filestr = new String(bb, fileencoding);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// On an unsupported encoding this returns a script that prints the message instead
				// of returning null, so the run still goes ahead.
				filestr = "println('"+fileencoding+" エンコードはサポートされていません');";
			}
		}
		end = System.currentTimeMillis();
		filereadTime = end - start;
		return filestr;
		
	}
	
	/**
	 * Mokaで読み込むスクリプトのデフォルトのエンコードを設定する。
	 * エンコード指定のないそれ以降のスクリプトファイルに適用される。
	 * @param encoding エンコード名(UTF-8など)
	 */
	public static void setFileEncoding(String encoding){
		// Static: affects all instances and every later read without an explicit encoding.
		fileencoding = encoding;
	}
	
	/**
	 * Mokaスクリプトファイルを実行する
	 * @param fileName 実行するスクリプトファイル名
	 * @return 最終的にエラーが発生せず終了したら true
	 */
	public boolean executeFile(String fileName){
		filename = fileName;
		String s = getFileString(fileName);
		if(s == null) return false;
		return executeScript2(s.toCharArray());
	}
	
	/**
	 * 与えられた文字列をMokaスクリプトとして実行する。
	 * @param str Mokaスクリプトを持つ文字列
	 * @return 最終的にエラーが発生せず終了したら true
	 */
	public boolean executeScript(String str){
		// The script text, minus line breaks, becomes the name; "a=1;\nb=2;" gives "STR:a=1;b=2;".
		// With flag_outputCode this name plus ".mc" is the output file.
		filename = "STR:" + str.replaceAll("\n|\r", "");
		return executeScript2(str.toCharArray());
	}
	
	/**
	 * 与えられた文字配列をMokaスクリプトとして実行する
	 * @param script Mokaスクリプトを持つ文字配列
	 * @return 最終的にエラーが発生せず終了したら true
	 */
	public boolean executeScript(char[] script){
		filename = "STR";
		return executeScript2(script);
	}
	
	/**
	 * executeFile(), executeScript()からのパスが合流する
	 */
	boolean executeScript2(char[] script){
		if(script == null) return false;
		
		// These are static settings, copied from this instance before every run, so the instance
		// that ran last decides them.
		ErrorMessage.flag_outputErrorlog = flag_outputErrorlog;
		SaveArrays.flag_indent = flag_saveArrayIndent;
		parser.optimize = flag_optimize;
		boolean b = parser.addScript(filename,script);
		
		// parseTime is recorded even when parsing fails.
		parseTime = parser.time;
		if(!b){ return false; }
		
		//構文木表示(デバッグ用)
		if(flag_printTree){
			TreeExecutor.debug_print_syntaxTree(parser.syntaxTree);
		}
		
		b = generator.generate(parser.syntaxTree, function);
		generateTime = generator.time;
		if(!b){ return false; }
		
		//最適化
		if(flag_optimize){
			CodeOptimizer.optimize(generator);
			// The optimization time is read from the parser, not from CodeOptimizer.
			optimazeTime = parser.optimazeTime;
		}else{
			optimazeTime = 0;
		}
		
		//中間言語のデバッグ出力とファイル出力
		if(flag_printCode){
			generator.debug_printCode();
		}
		if(flag_outputCode){
			if(outputer==null) outputer = new CodeOutputUnit();
			outputer.output(generator,filename+".mc");
		}

		// A run started while another is still executing, for example from a called function, gets
		// a new executor so the running one's state is left alone. Its own error flag decides the
		// result.
		boolean error;
		if(nowExecuting){
			//もし前回の実行が終わっていなかったら
			CodeExecutor e = new CodeExecutor(this);
			e.execute(generator, function,javaobject);
			executeTime = e.time;
			error = e.error;
		}else{
			//二重実行でないなら
			nowExecuting = true;
			executor.execute(generator, function,javaobject);
			executeTime = executor.time;
			error = executor.error;
			nowExecuting = false;
		}
		// The generated code is released after execution and before the stack is printed.
		generator.free();
		
		if(flag_printStack){
			executor.debug_printStack(5);
		}

		return ! error;
	}
	
	/** 一番上にあるスタックの値(return時の値など)を取得 */
	public MokaValue getStackTop(){
		return executor.getStackTop();
	}
	
	/** [デバッグ用] スタックをdepth個分だけprints */
	public void printStack(int depth){
		executor.debug_printStack(depth);
	}
	
	/**
	 * Moka実行環境では関数は名前で登録する。
	 * @param funcName Moka側での関数名
	 * @param builtIn 登録したい関数
	 */
	public void addFunction(String funcName, MokaFunction.BuiltInFunction builtIn){
		function.addFunction(funcName, builtIn);
	}
	
	/**
	 * 登録されている関数を返す
	 * @param funcName 登録されている関数の名前
	 * @return 見つかった場合、その関数。見つからなかったらnull
	 */
	public MokaFunction.BuiltInFunction getFunction(String funcName){
		return function.getFunction(funcName);
	}
	
	
	/**
	 * 与えられた文字列をエスケープします。
	 * @param str エスケープしたい文字列
	 * @return エスケープした文字列
	 */
	public static String escape(String str){
		// Backslashes must be doubled first. Otherwise the backslashes added by the later
		// replacements would be doubled too; a tab becomes backslash plus t, not two backslashes
		// plus t.
		str = str.replace("\\", "\\\\");
		str = str.replace("\0", "\\0");
		str = str.replace("\n", "\\n");
		str = str.replace("\r", "\\r");
		str = str.replace("\t", "\\t");
		str = str.replace("\b", "\\b");
		str = str.replace("\f", "\\f");
		str = str.replace("\"", "\\\"");
		str = str.replace("'", "\\'");
		return str;
	}
	

	/**
	 * Mokaスクリプトで定義された関数を呼び出す。
	 * @param function Mokaスクリプト上で定義された関数。
	 * 			         ただしMokaValue型
	 * @param args スクリプトの関数に引数として渡す引数。
	 * 			   function または args が null の場合は実行せず false を返す。
	 */
	public boolean execFunction(MokaValue function, ArrayList<MokaValue> args){
		// Null function or args return false without running anything.
		if(function==null || args==null) return false;
		
		boolean re;
		// Same reentry rule as executeScript2: a nested call runs on a new executor.
		if(nowExecuting){
			//もし前回の実行が終わっていなかったら
			CodeExecutor e = new CodeExecutor(this);
			re = e.executeFunction(function, args, generator, this.function,javaobject);
		}else{
			//二重実行でないなら
			nowExecuting = true;
			re = executor.executeFunction(function, args, generator, this.function,javaobject);
			nowExecuting = false;
		}
		return re;
	}
	
}
