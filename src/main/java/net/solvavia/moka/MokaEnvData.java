/*
 * Bundles a Moka instance with its syntax tree, parser, generator, executor and function registry.
 */
package net.solvavia.moka;

class MokaEnvData {
	/** スクリプト実行環境 */
	public Moka moka;
	
	/** 構文木 */
	public SyntaxTree syntaxTree;
	
	/** スクリプトパーサ */
	public ScriptParser scriptParser;
	
	/** コード生成 */
	public CodeGenerator codeGenerator;

	/** コード実行 */
	public CodeExecutor codeExecutor;
	
	/** Moka関数管理モジュール */
	public MokaFunction function;
	
}
