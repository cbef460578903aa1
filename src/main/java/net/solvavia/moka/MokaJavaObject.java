package net.solvavia.moka;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Mokaプログラミング言語でクラスの生成やメソッドの呼び出し、<br>
 * フィールドの値の操作をするための機能を提供する
 */
public class MokaJavaObject {
	
	/**
	 * Set once in the constructor; child Moka instances share this object, so it stays the parent.
	 */
	Moka owner;
	
	/** コードジェネレータ */
	CodeGenerator generator;
	
	/** 使用時にMokaから読み取り用 */
	MokaFunction function;
	
	/** 型判断のための準備 */
	static HashMap<String, Class> primitive = null;
	
	/** コンストラクタ */
	MokaJavaObject(Moka owner){
		this.owner = owner;
	}
	
	/** 初期化をする */
	void init(MokaFunction function, CodeGenerator generator){
		this.function = function;
		this.generator = generator;
		// Static and filled only once for all instances. Class.forName does not resolve primitive
		// names such as "int", hence this table.
		if(primitive == null){
			primitive = new HashMap<String, Class>();
			primitive.put("byte"   ,byte.class);
			primitive.put("short"  ,short.class);
			primitive.put("int"    ,int.class);
			primitive.put("long"   ,long.class);
			primitive.put("float"  ,float.class);
			primitive.put("double" ,double.class);
			primitive.put("char"   ,char.class);
			primitive.put("boolean",boolean.class);
		}
	}
	
	/**
	 * 引数の名前のクラスを返す
	 * @param name
	 * @return 引数から生成できるClassオブジェクト。失敗したら null
	 */
	Class getClass(String name){
		try {
			// Needs a fully qualified name such as "java.lang.String". On failure the trace is
			// printed and null returned; the newInstance overloads pass that null through.
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 引数の名前のクラスのインスタンスを生成する。
	 * @param name インスタンスを生成したいクラスの名前
	 * @return インスタンス。失敗したら null
	 */
	Object newInstance(String name){
		return newInstance(getClass(name));
	}

	/**
	 * 引数の名前のクラスのインスタンスを生成する。
	 * @param name インスタンスを生成したいクラスの名前
	 * @param argType 生成時に必要な引数の型
	 * @param args 生成にともない必要な引数
	 * @return インスタンス。失敗したら null
	 */
	Object newInstance(String name, Class[] argType, Object[] args){
		return newInstance(getClass(name), argType, args);
	}
	
	/**
	 * Class型からインスタンスを作成する。
	 * @param c インスタンスを生成したいクラスのClass
	 * @return インスタンス。失敗したら null
	 */
	Object newInstance(Class c){
		if(c == null) return null;
		try {
			// Works only for a class with an accessible no-argument constructor.
			return c.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Class型からインスタンスを作成する。
	 * Classが必要な引数との長さが合わなかったら null。
	 * @param c インスタンスを生成したいクラスのClass
	 * @param argType 生成時に必要な引数の型
	 * @param args 生成にともない必要な引数
	 * @return インスタンス。失敗したら null
	 */
	Object newInstance(Class c, Class[] argType, Object[] args){
		if(c==null || argType==null || args==null) return null;
		try {
			// getConstructor looks for a public constructor whose parameter types equal argType
			// exactly; any failure, thrown constructor exceptions included, ends in null.
			Constructor constructor = c.getConstructor(argType);
			return constructor.newInstance(args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * ArrayList&lt;MokaValue&gt; をClass#newInstanceに渡すためにClass型配列に変換する。
	 * @param argObj
	 * @return 与えられた引数の型を表すClass型配列
	 */
	Class[] getArgsTypes(ArrayList<MokaValue> argObj){
		if(argObj==null) return null;
		
		int len = argObj.size();
		Class[] classes = new Class[len];
		for(int i=0; i<len; ++i){
			// Each value's type is an index into TYPE_CLASS.
			classes[i] = MOKA_VALUE_TYPE.TYPE_CLASS[ argObj.get(i).type ];
		}
		return classes;
	}

	/**
	 * ArrayList&lt;MokaValue&gt; に含まれる文字列から、
	 * その文字列に該当するタイプのClass型に変換して配列に入れて返す。
	 * @param argObj
	 * @return 与えられた引数の型を表すClass型配列
	 */
	Class[] getArgsTypeFromString(ArrayList<MokaValue> argObj){
		if(argObj==null) return null;
		
		int len = argObj.size();
		Class[] classes = new Class[len];
		for(int i=0; i<len; ++i){
			MokaValue m = argObj.get(i);
			// VOID and NULL leave a null slot, as getJavaValue maps them to null. Other values
			// name a type: "int" gives int.class, "java.lang.String" gives String.class.
			if(m.type!=MOKA_VALUE_TYPE.NULL && m.type!=MOKA_VALUE_TYPE.VOID){
				//型1,2以外なら値を文字列にして型名とする
				String typeString = m.stringValue();
				try {
					if( primitive.containsKey(typeString) ){
						//primitiveリストに含まれていたら
						classes[i] = primitive.get(typeString);
					}else{
						classes[i] = Class.forName(typeString);
					}
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					classes[i] = null;
				}
			}else{
				//型1,2の場合
				classes[i] = null;
			}
		}
		return classes;
	}
	
	/**
	 * ArrayList&lt;MokaValue&gt; に含まれる引数の値を
	 * Javaのオブジェクトとして配列に含める
	 * @param argObj (引数の値がそのまま入っている配列)
	 * @return ObjectarrayValue (引数の値で作成された新しい配列)
	 */
	Object[] getArgsObj(ArrayList<MokaValue> argObj){
		if(argObj==null) return null;
		
		int len = argObj.size();
		Object[] objs = new Object[len];
		for(int i=0; i<len; ++i){
			MokaValue m = argObj.get(i);
			objs[i] = getJavaValue(m);
		}
		return objs;		
	}
	
	/**
	 * MokaValueからJavaのObjectを返す。
	 * 数値・真偽値は対応するラッパー型に変換して返し、
	 * 参照型の場合はその値が保持しているObjectをそのまま返す。
	 * 関数型の場合は対応するFunctionCodeまたはBuiltInFunctionを返す。
	 * @param v Javaのオブジェクトに変換するMokaValue
	 * @return Javaのオブジェクト。変換できない型ならnull
	 */
	public Object getJavaValue(MokaValue v){
		Object obj;
		// INTEGER boxes to Long, REAL to Double, BOOLEAN is true for any nonzero intValue. For
		// FUNCTION and BUILT_IN_FUNC, intValue is an index into the script or built-in function
		// table.
		switch(v.type){
		case MOKA_VALUE_TYPE.VOID:	obj = null; break;
		case MOKA_VALUE_TYPE.NULL:	obj = null; break;
		case MOKA_VALUE_TYPE.INTEGER:
			obj = v.intValue; break; //Long
		case MOKA_VALUE_TYPE.REAL:
			obj = v.realValue; break; //Double
		case MOKA_VALUE_TYPE.STRING:
		case MOKA_VALUE_TYPE.ARRAY:
		case MOKA_VALUE_TYPE.DIC:
		case MOKA_VALUE_TYPE.JAVA_OBJECT:
			obj = v.obj; break; //Object
		case MOKA_VALUE_TYPE.BOOLEAN:
			if(v.intValue != 0){
				obj = Boolean.TRUE;
				break;
			}
			obj = Boolean.FALSE; break;
		case MOKA_VALUE_TYPE.FUNCTION:
			obj = generator.funcCode.get( (int)v.intValue ); break; //FunctionCode
		case MOKA_VALUE_TYPE.BUILT_IN_FUNC:
			obj = function.getFunction( (int)v.intValue ); break; //BuiltInFunction
		default:
			obj = null;
		}
		return obj;
	}
	
	/**
	 * Java内の各種クラスのメソッドを取得する
	 * @param obj 対象となるオブジェクト
	 * @param methodName 取得するメソッド
	 * @param argType 型の配列
	 * @return Method失敗時null
	 */
	Method getClassMethod(Object obj,String methodName, Class[] argType){
		try {
			
			// getMethod finds public methods only, inherited ones included, with exactly these
			// parameter types.
			return obj.getClass().getMethod(methodName, argType);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Java内の各種クラスのメソッドを呼び出す
	 * @param obj 対象となるオブジェクト
	 * @param methodName 呼び出すメソッド
	 * @param argType 型の配列
	 * @param argObj 引数の値が入った配列
	 * @return 呼び出した結果値
	 */
	MokaValue callClassMethod(Object obj, String methodName, Class[] argType, Object[] argObj){
		try {
			
			Method method = obj.getClass().getMethod(methodName, argType);
			
			// Any failure, including an exception thrown by the method itself, is printed and
			// gives null, not MokaValue.VOID.
			Object reValue = method.invoke(obj, argObj);
			
			return getMokaValue(reValue);
			
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("MethodName : " + methodName);
		}
		return null;
	}

	/**
	 * JavaのStaticメソッドを呼び出す
	 * @param classname 対象となるクラスの名前
	 * @param methodName 呼び出すメソッド
	 * @param argType 型の配列
	 * @param argObj 引数の値が入った配列
	 * @return 呼び出した結果値
	 */
	MokaValue callStaticClassMethod(String classname, String methodName, Class[] argType, Object[] argObj){
		try {
			//メソッドを実行
			Method method = Class.forName(classname).getMethod(methodName, argType);
			// A null receiver is what reflection takes for a static method.
			Object reValue = method.invoke(null, argObj);
			
			return getMokaValue(reValue);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Class内のフィールドを取得する。
	 * @param obj 操作対象のオブジェクト
	 * @param fieldname 取得したいフィールド名
	 * @return 取得成功時 Field。失敗時 null。
	 */
	Field getClassField(Object obj, String fieldname){
		try {
			return obj.getClass().getField(fieldname);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Class内のフィールドの値を取得して、MokaValueで返す
	 * @param obj 対処対象
	 * @param fieldname フィールド名
	 * @return 取得成功時、変換したMokaValue。失敗時、MokaValue.VOID
	 */
	MokaValue getClassFieldValue(Object obj, String fieldname){
		Field f = getClassField(obj, fieldname);
		if(f==null)
			return MokaValue.VOID;
		
		try {
			return getMokaValue( f.get(obj) );
		} catch (Exception e) {
			e.printStackTrace();
			return MokaValue.VOID;
		}
	}
	
	/**
	 * Class内のフィールドに値を設定する
	 * @param obj 対処対象
	 * @param fieldname フィールド名
	 * @param newval 新しい値
	 */
	void setClassFieldValue(Object obj, String fieldname, MokaValue newval){
		Object v = getJavaValue(newval);
		Field f = getClassField(obj, fieldname);
		// A value that maps to null (VOID, NULL or an unknown type) leaves the field unchanged,
		// so Java null cannot be assigned this way.
		if(v==null || f==null) return;
		
		try {
			f.set(obj, v);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}
	
	/**
	 * Static変数の値を取得する
	 * @param classname フィールドをもつクラスの名前
	 * @param fieldname 取得対象のフィールド名
	 * @return 変換したMokaValue
	 */
	MokaValue getStaticClassFieldValue(String classname,String fieldname){
		try {
			Class c = Class.forName(classname);
			Field f = c.getField(fieldname);
			
			return getMokaValue( f.get(null) );
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Static変数に値を設定する
	 * @param classname フィールドをもつクラスの名前
	 * @param fieldname 取得対象のフィールド名
	 * @param newval 新しい値
	 */
	void setStaticClassFieldValue(String classname,String fieldname,MokaValue newval){
		try {
			Class c = Class.forName(classname);
			
			Object v = getJavaValue(newval);
			Field f = c.getField(fieldname);
			if(v==null || f==null) return;
			
			f.set(null, v);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Objectから各種MokaValueに変換する。<br>
	 * 該当するMokaValueタイプがないObjectの場合はJava_objectとして、<br>
	 * それ以外のMokaTypeを持つことができるObjectであれば相当する型に変換する。
	 * @param obj 変換する値
	 * @return 変換したMokaValue
	 */
	public MokaValue getMokaValue(Object obj){
		// Java null always maps to the shared MokaValue.NULL; every other result is a new
		// MokaValue.
		if(obj == null) return MokaValue.NULL;
		
		MokaValue v = new MokaValue();
		
		//オブジェクトによって処理を分け、それぞれの型の値として格納する
		if(obj instanceof Integer){
			v.assign( ((Integer)obj).intValue() );
		}else if(obj instanceof Long){
			v.assign( ((Long)obj).longValue() );
		}else if(obj instanceof Float){
			// Float is widened to double, so 0.1f becomes 0.10000000149011612.
			v.assign( ((Float)obj).doubleValue() );
		}else if(obj instanceof Double){
			v.assign( ((Double)obj).doubleValue() );
		}else if(obj instanceof String){
			v.assign( (String)obj );
		}else if(obj instanceof Boolean){
			if( ((Boolean)obj).booleanValue()==true ) v.assignBoolean(1);
			else                                      v.assignBoolean(0);
		}else if(obj instanceof FunctionCode){
			//Mokaスクリプトの関数
			int n = generator.funcNumMap.get( ((FunctionCode)obj).name ).intValue();
			v.assignMFunc(n);
			
		}else if(obj instanceof MokaFunction.BuiltInFunction){
			//組み込みMoka関数
			int n = function.getFunctionNum( (MokaFunction.BuiltInFunction)obj );
			v.assignMFunc(n);
			
		}else if(obj instanceof ArrayList){
			//MokaValueで要素が格納された配列か調べる
			ArrayList<?> m = (ArrayList<?>)obj;
			// Only the first element is checked; the rest are taken to be MokaValue as well.
			if(m.size()!=0 && m.get(0) instanceof MokaValue){
				v.assign((ArrayList)obj);
			}else{
				v.assignJClass(obj);
			}
		}else if(obj instanceof HashMap){
			//String型で連想配列キーを指定された連想配列
			HashMap<?,?> h = (HashMap<?,?>)obj;

			//空ならなんでもありで通す
			if(h.isEmpty()){ v.assignJClass(obj); return v; }

			//中身が一つでもあれば、型を見て判断する
			Iterator<?> it = h.entrySet().iterator();
			if(!it.hasNext()){
				//ありえないはずだけど
				v.assignJClass(obj);
				
			}else{
				//最初の要素で判断する
				Map.Entry<?,?> e = (Map.Entry<?,?>)it.next();
				Object mkey = e.getKey();
				Object mv = e.getValue();

				// Only the first entry decides whether the whole map is taken as an associative
				// array.
				if(mkey instanceof String && mv instanceof MokaValue){
					//連想配列の場合
					v.assign((HashMap)obj);
				}else{
					//mapだけど連想配列っぽくはない場合
					v.assignJClass(obj);
				}
			}
		}else{
			//それ以外の場合はJavaのオブジェクトとして扱う
			v.assignJClass(obj);
		}
		
		return v;
	}
}
