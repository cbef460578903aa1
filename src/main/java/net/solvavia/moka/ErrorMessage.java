/*
 * Maps numeric error ids from the parser, code generator, code executor and tree optimizer to
 * message texts, and sends error text to a stream or a log file. Each lookup method reads its own
 * table, so an id is the message's position in that table, and appending keeps existing ids
 * stable. printError writes to a replaceable stream that starts as standard error, and
 * outputErrorlog writes a single message to a file.
 */
package net.solvavia.moka;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * エラーメッセージクラス
 * 各クラスで発生したエラーのメッセージ処理全般を行うクラスです
 *
 */
class ErrorMessage{
	// コンパイルエラー
	public static final String[] parserErrorMessage = {
		"ブロックが } で閉じられていません",
		"default の後に : が無い",
		"case は 整数、実数、文字列、真偽値、null、void のリテラルのみ",
		"関数の宣言には関数名が必要です。",
		"関数の引数を()で指定してください",
		"関数宣言中に予期せぬ終了",
		"不正な引数名",
		"引数は , で区切って記述する",
		"関数宣言には {} が必要",
		"関数のブロックを取得中にエラー",
		"while文の条件が空",
		"switch文の条件式でエラー",
		"switch文のブロックが } で閉じられていません",
		")があるべき場所にありません。",
		"予期せぬトークン ",
		"配列アクセスは [ ] で行う",
		"ドット演算子の後ろは必ず識別子です",
		"配列宣言の要素は , で区切る",
		"辞書配列のキーに使えるのは文字列のみです",
		"辞書配列のキーと値は => か : で区切ります",
		"辞書配列宣言の要素は , で区切ります",
		"関数呼び出しの表記がおかしい",
		"行末にセミコロン;が無い",
		"IDがくるべき場所に別の文字がある",
		"( があるべき場所に無い",
		"正しくない文法 ",
		"演算対象が無い",
		"演算対象がおかしい",
		"case の後に : が無い"
	};

	// 実行エラー
	public static final String[] codeExecutorErrorMessage = {
		"不正な関数呼び出し（関数への参照でない）",
		"真偽値以外で分岐しようとした",
		"配列のインデックスが整数でない",
		"辞書配列のキーが文字列でない",
		"配列参照以外で配列アクセスしようとした",
		"演算エラー",
		"整数、実数以外はインクリメントできない",
		"スタックオーバーフロー",
		"キャストに失敗",
		"無効化されている関数にアクセスした",
		"変数が型ロックされています"
	};

	// コード生成エラー
	public static final String[] codeGeneratorErrorMessage = {
		"変数スコープがおかしい",
		"存在しない種類の文",
		"break 文の位置が正しくない",
		"continue 文の位置が正しくない",
		"default 文は switch 文の内部にしか書けない",
		"case 文は switch 文の内部にしか書けない",
		"存在しない種類の式",
		"宣言されていない変数が使用されました",
		"代入演算の左辺は変数以外認められません",
		"変数以外はインクリメントできない",
		"変数以外はデクリメントできない",
		"型ロックできるのは変数のみ"
	};

	// 木の最適化エラー
	public static final String[] treeOptimizerErrorMessage = {
		"演算エラー",
		"キャストに失敗",
		"定数の単項マイナスに失敗",
	};

	/**
	 * Ids must be non-negative. An id at or past the table length returns a fallback text that
	 * carries the id: the parser table has 29 entries, so id 29 gives "不明なエラー(parser error 29)".
	 */
	public static String parserError(int message_id){
		return message_id<parserErrorMessage.length ?
				parserErrorMessage[message_id] : "不明なエラー(parser error " + message_id + ")";
	}

	public static String codeExecutorError(int message_id){
		return message_id<codeExecutorErrorMessage.length ?
				codeExecutorErrorMessage[message_id] : "不明なエラー(code executor error " + message_id + ")";
	}

	public static String codeGeneratorError(int message_id){
		return message_id<codeGeneratorErrorMessage.length ?
				codeGeneratorErrorMessage[message_id] : "不明なエラー(code generator error " + message_id + ")";
	}

	public static String treeOptimizerError(int message_id){
		return message_id<treeOptimizerErrorMessage.length ?
				treeOptimizerErrorMessage[message_id] : "不明なエラー(tree optimizer error " + message_id + ")";
	}

	/** エラー時にログを output するか */
	public static boolean flag_outputErrorlog = true;

	/**
	 * Each call recreates errorlog.txt in the working directory, so only the latest message stays
	 * in it. Nothing is written while flag_outputErrorlog is false.
	 */
	public final static void outputErrorlog(String message){
		if( flag_outputErrorlog ){
			try {
				PrintStream o = new PrintStream("errorlog.txt");
				o.println(message);
				o.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts as System.err. setErrorStream can replace it, and passing null makes printError fall
	 * back to System.err.println.
	 */
	private static OutputStream stream = System.err;
	public final static void setErrorStream(OutputStream _stream){
		stream = _stream;
	}

	public final static void printError(String m){
		if( stream == null ){
			System.err.println(m);
		}
		else{
			try {
				// The message goes out as UTF-8 bytes followed by a single '\n' byte, whatever the
				// platform encoding or line separator. Write failures are only printed, never
				// rethrown.
				stream.write(m.getBytes("UTF-8"));
				stream.write('\n');
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
