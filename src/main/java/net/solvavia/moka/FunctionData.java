/*
 * Holds a parsed function declaration: its name, body block, formal argument names and their
 * initializer expressions, with both lists starting empty.
 */
package net.solvavia.moka;

import java.util.ArrayList;

/**
 * 関数のトークンデータ
 */
class FunctionData{
	public String name;
	public Block block;
	public ArrayList<String> formalArgs;
	public int formalArgsCount;
	public ArrayList<Expression> formalArgsInit;

	public FunctionData(){
		formalArgs = new ArrayList<String>();
		formalArgsCount = 0;
		formalArgsInit = new ArrayList<Expression>();
	}
}
