/*
 * Converts MokaValue arrays and dictionaries to a bracketed, comma-separated text form and parses
 * that text back. Saving recurses from saveValue through saveArray and saveDic, and flag_indent
 * and indent_width decide whether newlines and indentation are written. Loading starts at the
 * public loadArray or loadDic, which load the text into the single static lexer and consume the
 * opening bracket. The private recursive loaders then pull tokens from that same lexer, so nested
 * parsing relies on its shared position. Scalar tokens are decoded into one shared tmpValue, which
 * callers wrap in a new MokaValue before storing.
 */
package net.solvavia.moka;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class SaveArrays {
	
	/**
	 * Shared by all load calls, including nested ones; each public loader resets its input with
	 * setScriptString before reading.
	 */
	private static ScriptLexer lexer = new ScriptLexer();
    
    /**
     * When false, indent returns an empty string, so output is written on one line.
     */
    public static boolean flag_indent = false;
    
    public static String indent_width = "  ";
    
    /**
     * Scratch holder overwritten by each scalar token in loadValue; anything kept must be wrapped
     * in a new MokaValue before the next token is decoded.
     */
    private static MokaValue tmpValue = new MokaValue();



	/**
	 * Only a non-empty STRING is parsed. Any other input, or text not starting with '[',
	 * yields an empty array.
	 */
	public static MokaValue loadArray(MokaValue source) {
		
		MokaValue dst;
		
		if (source.type != MOKA_VALUE_TYPE.STRING || source.stringValue().length() == 0) {
			dst = MokaValue.getNewArray();
		}
		else {
			lexer.setScriptString(source.stringValue().toCharArray());
			
			ScriptLexer.Token token = lexer.getToken();
			// Text not starting with '[', such as "{...}", falls to the else branch and yields an
			// empty array rather than an error.
			if (token.type == MOKA_TOKEN_TYPE.LBRACKET) {
				dst = loadArray();
				// Moves the lexer past the closing bracket; the returned token isn't inspected.
				token = lexer.getToken(); // get ']'.
			}
			else {
				dst = MokaValue.getNewArray();
			}
		}
		
		return dst;
	}
	
	
	public static MokaValue loadDic(MokaValue source) {
		
		MokaValue dst;
		
		// Mirrors loadArray: non-string or empty input gives an empty dictionary.
		if (source.type != MOKA_VALUE_TYPE.STRING || source.stringValue().length() == 0) {
			dst = MokaValue.getNewDic();
		}
		else {
			lexer.setScriptString(source.stringValue().toCharArray());
			
			ScriptLexer.Token token = lexer.getToken();
			if (token.type == MOKA_TOKEN_TYPE.LCUR) {
				dst = loadDic();
				token = lexer.getToken(); // get '}'.
			}
			else {
				dst = MokaValue.getNewDic();
			}
		}
		
		return dst;
	}
	
	/**
	 * Commas and any other token types that loadValue doesn't handle come back as null and are
	 * skipped, so "[1,2,]" yields two elements; reading stops at ']' or at the end of input.
	 */
	private static MokaValue loadArray() {
		ArrayList<MokaValue> array = new ArrayList<MokaValue>();
		
		ScriptLexer.Token token = lexer.getToken();
		while (token.type != MOKA_TOKEN_TYPE.NULLTOKEN && token.type != MOKA_TOKEN_TYPE.RBRACKET) {
			MokaValue value = loadValue(token);

			// The next token is read only after loadValue returns, because for a nested '[' or '{'
			// loadValue has already consumed tokens up to and including its closing bracket.
			token = lexer.getToken();
			
			if (value != null) {
				// A fresh MokaValue is stored because value may be tmpValue, which the next scalar
				// overwrites.
				array.add(new MokaValue(value));
			}
		}
		
		return new MokaValue(array);
	}
	
	private static MokaValue loadDic() {
		HashMap<String, MokaValue> dic = new HashMap<String, MokaValue>();
		
		// 読み込み
		ScriptLexer.Token token = lexer.getToken(); // keyの名前.
		// Expects key, ':', value, then ',' or '}'; a trailing comma is tolerated: for {"a":1,}
		// the token read after ',' is '}', which ends the loop.
		while (token.type != MOKA_TOKEN_TYPE.NULLTOKEN && token.type != MOKA_TOKEN_TYPE.RCUR) {
			MokaValue value = loadValue(token);
			// A non-string key, for example a number, stops parsing and returns the entries read
			// so far.
			if (value == null || value.type != MOKA_VALUE_TYPE.STRING) break;
			String key = value.stringValue();
			
			// The ':' token is consumed without checking its type.
			token = lexer.getToken(); // get ':'.
			token = lexer.getToken(); // value.
			
			value = loadValue(token);
			if (value == null) break;
			if (value != null) {
				dic.put(key, new MokaValue(value)); // キーと値をセット
			}
			
			token = lexer.getToken(); // ',' or '}'.
			if (token.type == MOKA_TOKEN_TYPE.RCUR) {
				break;
			}
			
			token = lexer.getToken(); // next key.
		}
		
		return new MokaValue(dic);
	}
	
	/**
	 * 字句から MokaValue を作成
	 * @param token 字句
	 * @return MokaValue
	 */
	private static MokaValue loadValue(ScriptLexer.Token token) {
		MokaValue value = null;
		
		switch (token.type) {
		case LBRACKET:
			value = loadArray();
			break;
		case LCUR:
			value = loadDic();
			break;
		case TRUE:
			tmpValue.assignBoolean(1L);
			value = tmpValue;
			break;
		case FALSE:
			tmpValue.assignBoolean(0L);
			value = tmpValue;
			break;
		case VOID:
			value = MokaValue.VOID;
			break;
		case NULL:
			value = MokaValue.NULL;
			break;
		case INTEGER_LITERAL:
			// Long.decode also accepts hexadecimal and octal forms, e.g. "0x1F" gives 31, and
			// throws NumberFormatException on malformed text.
			tmpValue.assign(Long.decode(token.str));
			value = tmpValue;
			break;
		case REAL_LITERAL:
			tmpValue.assign(Double.valueOf(token.str));
			value = tmpValue;
			break;
		case STRING_LITERAL:
			tmpValue.assign(token.str);
			value = tmpValue;
			break;
		case ID:
			{
				// An id like "m12" splits into type 'm' and number 12, the form saveValue writes
				// for FUNCTION and BUILT_IN_FUNC.
				char idtype = token.str.charAt(0);
				// Integer.valueOf throws NumberFormatException if the text after the first
				// character isn't a decimal number.
				int idno = Integer.valueOf(token.str.substring(1));
				switch (idtype) {
				case 'm':
					tmpValue.assignMFunc(idno);
					break;
				case 'b':
					tmpValue.assignBFunc(idno);
					break;
				}
				value = tmpValue;
			}
		default:
			break;
		}

		return value;
	}
	
	/**
	 * 文字列を出力
	 * @param obj 出力したい値
	 * @return 出力した文字列
	 */
	public static String saveDic(MokaValue obj, int ndent) {
		StringBuilder sb = new StringBuilder();
		
		if (obj.type == MOKA_VALUE_TYPE.DIC) {
			if (flag_indent) {
				sb.append("{\n");
			}
			else {
				sb.append("{");
			}
			HashMap<String, MokaValue> dic = obj.dic();
			
			Iterator<Map.Entry<String, MokaValue>> it = dic.entrySet().iterator();
			// Entries go one level deeper than the braces; the closing brace is indented with
			// ndent - 1 after the loop.
			ndent++;
			
			if (flag_indent) {
				while (it.hasNext()) {
					Map.Entry<String, MokaValue> item = it.next();
					String key = item.getKey();
					MokaValue value = item.getValue();
					String val = saveValue(value, ndent);
					if (val != null) {
						sb.append(indent(ndent));
						sb.append('"');
						sb.append(Moka.escape(key));
						sb.append("\":");
						sb.append(val);
						// Every entry, including the last, ends with a comma, which loadDic
						// accepts.
						sb.append(",\n");
					}
				}
			}
			else {
				// In this branch flag_indent is false, so indent adds nothing and the depth passed
				// on has no effect on the text.
				while (it.hasNext()) {
					Map.Entry<String, MokaValue> item = it.next();
					String key = item.getKey();
					MokaValue value = item.getValue();
					String val = saveValue(value, ndent + 1);
					if (val != null) {
						sb.append(indent(ndent));
						sb.append('"');
						sb.append(Moka.escape(key));
						sb.append("\":");
						sb.append(val);
						sb.append(",");
					}
				}
			}
			sb.append(indent(ndent - 1));
			sb.append("}");
		}
		
		return sb.toString();
	}
	
	/**
	 * 文字列を出力
	 * @param obj 出力したい値
	 * @return 出力した文字列
	 */
	public static String saveArray(MokaValue obj, int ndent) {
		StringBuilder sb = new StringBuilder();
		
		// Non-array input gives an empty string. For example, [1,"a"] at depth 0 gives [1,"a",] on
		// one line, or "[\n  1,\n  \"a\",\n]" with flag_indent set.
		if (obj.type == MOKA_VALUE_TYPE.ARRAY) {
			if (flag_indent) {
				sb.append("[\n");
			}
			else {
				sb.append("[");
			}
			ndent++;
			ArrayList<MokaValue> arr = obj.array();
			int size = arr.size();
			
			if (flag_indent) {
				for (int i=0; i<size; i++) {
					String val = saveValue(arr.get(i), ndent);
					if (val != null) {
						sb.append(indent(ndent));
						sb.append(val);
						sb.append(",\n");
					}
				}
			}
			else {
				for (int i=0; i<size; i++) {
					String val = saveValue(arr.get(i), ndent);
					if (val != null) {
						sb.append(val);
						sb.append(",");
					}
				}
			}
			sb.append(indent(ndent - 1));
			sb.append("]");
		}
		
		return sb.toString();
	}

	/**
	 * 文字列を出力
	 * @param obj 出力したい値
	 * @return 出力した文字列
	 */
	public static String saveValue(MokaValue obj, int ndent) {
		String ret = "";
		
		switch (obj.type) {
		case MOKA_VALUE_TYPE.VOID:
			ret = "void";
			break;
		case MOKA_VALUE_TYPE.NULL:
			ret = "null";
			break;
		case MOKA_VALUE_TYPE.INTEGER:
			ret = obj.toString();
			break;
		case MOKA_VALUE_TYPE.REAL:
			ret = obj.toString();
			break;
		case MOKA_VALUE_TYPE.BOOLEAN:
			ret = obj.toString();
			break;
		case MOKA_VALUE_TYPE.STRING:
			// Strings are quoted and their content is passed through Moka.escape; dictionary keys
			// use the same form.
			ret = '"' + Moka.escape(obj.stringValue()) + '"';
			break;
		case MOKA_VALUE_TYPE.ARRAY:
			ret = saveArray(obj, ndent);
			break;
		case MOKA_VALUE_TYPE.DIC:
			ret = saveDic(obj, ndent);
			break;
		case MOKA_VALUE_TYPE.FUNCTION:
			// Written as an id such as m12, which loadValue's ID case reads back through
			// assignMFunc.
			ret = "m" + obj.intValue;
			break;
		case MOKA_VALUE_TYPE.BUILT_IN_FUNC:
			ret = "b" + obj.intValue;
			break;
		// Other types produce an empty string; since it isn't null, the collection savers still
		// emit it followed by a comma.
		default:
			ret = "";
			break;
		}
		
		return ret;
	}
	
    /**
     * Returns indent_width repeated i times when flag_indent is set, e.g. i = 2 gives four spaces
     * with the default width; otherwise it returns an empty string.
     */
    public static String indent(int i) {
        StringBuilder sb = new StringBuilder();
        if (flag_indent) {
            for (int idx=0; idx<i; idx++) {
                sb.append(indent_width);
            }
        }
        return sb.toString();
    }
}
