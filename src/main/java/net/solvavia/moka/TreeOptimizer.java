/*
 * Walks a parsed syntax tree from its global block down through statements and expressions,
 * folding constant subexpressions into literals in place. statementList replaces each statement
 * with the result of statement(), which recurses into nested blocks and expressions and returns
 * null for expression statements judged to have no side effect. expression() rewrites children
 * before their parent, so folding works bottom-up. A binary node with two literal children, a
 * unary minus on a literal, or a cast of a literal becomes a single literal. Failures go through
 * error(), which sets flag_error and lets the walk continue; tmpValue is scratch storage shared by
 * the folding steps.
 */
package net.solvavia.moka;

import java.util.ArrayList;

/**
 * 構文木を単純化するクラス.
 *
 * <ul>
 * <li>リテラルの演算を解く</li>
 * <li>リテラルのキャストを解く</li>
 * </ul>
 */
class TreeOptimizer {

	/** エラーフラグ */
	public boolean flag_error;

	/** エラー時のファイル名 */
	public String filename;

	// 現在の行
	private int nowLine;

	// 一時的に値を保持する領域
	private MokaValue tmpValue;


	/**
	 * filename is not set here, so error text uses whatever the field holds when an error is
	 * raised.
	 */
	public TreeOptimizer() {
		flag_error = false;
		nowLine = 0;
		tmpValue = new MokaValue();
	}


	private void error(String str) {
		// nowLine is the line of the most recently visited expression; the message is printed,
		// flag_error is set, and the walk carries on.
		ErrorMessage.printError("error! " + filename + " line:" + nowLine + " " + str);
		flag_error = true;
	}

	private void error(int code) {
		// Codes map to text through ErrorMessage; this class passes 0 for a failed binary fold, 1
		// for a failed cast and 2 for a failed negation.
		error(ErrorMessage.treeOptimizerError(code));
	}

	private void error(int code, String str) {
		error(ErrorMessage.treeOptimizerError(code) + " " + str);
	}


	/**
	 * 二項演算子に従って計算を行う.<br/>
	 * left = left op right
	 * @param op 演算子
	 * @param left 左辺値
	 * @param right 右辺値
	 * @return 計算できた場合 true
	 */
	public boolean calc(MOKA_TOKEN_TYPE op, MokaValue left, MokaValue right) {
		// Each MokaValue method writes its result into left and reports success. Operators not
		// listed, such as the assignment operators, return false, so expression() reports code 0
		// when such an operator has two literal operands.
		switch (op) {

			case PLUS:
				return left.add(right);
			case MINUS:
				return left.sub(right);
			case MUL:
				return left.mul(right);
			case DIV:
				return left.div(right);
			case MOD:
				return left.mod(right);

			case OR:
				return left.or(right);
			case AND:
				return left.and(right);
			case XOR:
				return left.xor(right);
			case LSHIFT:
				return left.lshift(right);
			case RSHIFT:
				return left.rshift(right);

			case LOR:
				return left.l_or(right);
			case LAND:
				return left.l_and(right);

			case EQUAL:
				return left.equalValue(right);
			case NOTEQUAL:
				return left.notEqual(right);
			case TEQUAL:
				return left.tEqual(right);
			case NOTTEQUAL:
				return left.notTEqual(right);

			case GREAT:
				return left.great(right);
			case GREATEQUAL:
				return left.greatEq(right);
			case LESS:
				return left.less(right);
			case LESSEQUAL:
				return left.lessEq(right);

			default:
				return false;

		}
	}


	// ********** ********** ********** ********** ********** //
	// 構文木


	/**
	 * 構文木を最適化.
	 * @param syntaxTree 処理対象の構文木
	 */
	public final void optimize(SyntaxTree syntaxTree) {
		// A null global block is accepted, because block() returns at once on null.
		block(syntaxTree.globalBlock);
	}

	private final void block(Block block) {
		if (block == null) return;

		statementList(block.statementList);
	}


	public final void statementList(StatementList statementList) {
		// Each slot is overwritten with the returned statement, so a removed statement leaves a
		// null entry and the list length does not change.
		ArrayList<Statement> list = statementList.list;
		int size = list.size();
		for (int i=0; i<size; i++) {
			list.set(i, statement(list.get(i)));
		}
	}


	private Statement statement(Statement statement) {
		if (statement == null) return null;

		// Statement types without a case here come back unchanged.
		switch (statement.statementType) {
			case BLOCK_STATEMENT: {
				BlockStatement blockStatement = (BlockStatement) statement;
				block(blockStatement.block);
				break;
			}
			case EXPRESSION_STATEMENT: {
				ExpressionStatement exStatement = (ExpressionStatement) statement;
				// The expression is folded first so the checks below see its simplified form; for
				// example `1 + 2;` folds to a literal and is then dropped.
				exStatement.expression = expression(exStatement.expression);
				switch (exStatement.expression.expressionType) {
					case LITERAL:
						// Returning null removes a statement whose whole expression is a bare
						// literal or variable.
						statement = null;
						break;

					case VARIABLE:
						statement = null;
						break;

					case BINARY: {
						BinaryExpression binary = (BinaryExpression) exStatement.expression;
						switch (binary.op) {
							// 代入演算子は除外
							case ASSIGN:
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
								break;

							// それ以外
							default:
								// 副作用のない式の文を除去
								if ((	binary.left.expressionType == EXPRESSION_TYPE.LITERAL
										|| binary.left.expressionType == EXPRESSION_TYPE.VARIABLE)
									&&
										(	binary.right.expressionType == EXPRESSION_TYPE.LITERAL
										||	binary.right.expressionType == EXPRESSION_TYPE.VARIABLE)
									) {
									// For example `a + 1;` is dropped, since neither operand is a
									// call or an assignment.
									statement = null;
								}
								break;
						}
						break;
					}

					case POSTFIX: {
						PostfixExpression postfix = (PostfixExpression) exStatement.expression;
						// Only a postfix chain holding a single array access whose index is a
						// literal or variable is dropped; longer chains are kept.
						if (postfix.expressions != null && postfix.expressions.size() == 1) {
							Expression pe0 = postfix.expressions.get(0);
							if (pe0.expressionType == EXPRESSION_TYPE.ACCESS_ARRAY) {
								AccessArrayExpression aae = (AccessArrayExpression)pe0;
								if (	aae.index.expressionType == EXPRESSION_TYPE.LITERAL
									||	aae.index.expressionType == EXPRESSION_TYPE.VARIABLE)
								{
									statement = null;
								}
							}
						}
						break;
					}

					// A cast of a literal has already folded into a literal above, so this case
					// mostly removes casts of bare variables.
					case CAST: {
						CastExpression cast = (CastExpression) exStatement.expression;
						if (cast.expression.expressionType == EXPRESSION_TYPE.LITERAL
						||	cast.expression.expressionType == EXPRESSION_TYPE.VARIABLE)
						{
							statement = null;
						}
						break;
					}

				}
				break;
			}

			// 文を持つもの
			case WHILE_STATEMENT: {
				WhileStatement whileStatement = (WhileStatement) statement;
				whileStatement.cond = expression(whileStatement.cond);
				block(whileStatement.block);
				break;
			}
			case FOR_STATEMENT: {
				ForStatement forStatement = (ForStatement) statement;
				// The body is walked first, then the init, condition and loop expressions, each
				// folded and written back in place.
				block(forStatement.block);

				// 初期化式の処理
				if (forStatement.initExpressions != null) {
					int initsize = forStatement.initExpressions.size();
					for (int j=0; j<initsize; j++) {
						Expression initExp = expression(forStatement.initExpressions.get(j));
						forStatement.initExpressions.set(j, initExp);
					}
				}

				// 条件式の処理
				if (forStatement.condExpression != null) {
					Expression condExpression = expression(forStatement.condExpression);
					forStatement.condExpression = condExpression;
					if (condExpression.expressionType == EXPRESSION_TYPE.LITERAL) {
						MokaValue condValue = ((LiteralExpression)condExpression).value;
						// 常に真の整数リテラルなら条件式を省く
						if (condValue.type == MOKA_VALUE_TYPE.BOOLEAN && condValue.intValue != 0) {
							// A null condition leaves the loop with no test; a false literal or a
							// literal of another type is kept as it is.
							forStatement.condExpression = null;
						}
					}
				}

				// 再初期化式
				if (forStatement.loopExpressions != null) {
					int loopsize = forStatement.loopExpressions.size();
					for (int j=0; j<loopsize; j++) {
						Expression loopExp = expression(forStatement.loopExpressions.get(j));
						forStatement.loopExpressions.set(j, loopExp);
					}
				}

				break;
			}

			case IF_STATEMENT: {
				IfStatement ifStatement = (IfStatement) statement;
				// The condition is folded, but both branches stay even when it becomes a literal;
				// a null else block is passed through block(), which ignores it.
				ifStatement.cond = expression(ifStatement.cond);
				block(ifStatement.thenBlock);
				block(ifStatement.elseBlock);
				break;
			}
			case SWITCH_STATEMENT: {
				SwitchStatement switchStatement = (SwitchStatement) statement;
				switchStatement.cond = expression(switchStatement.cond);
				block(switchStatement.block);
				break;
			}

			case RETURN_STATEMENT: {
				ReturnStatement returnStatement = (ReturnStatement)statement;
				returnStatement.expression = expression(returnStatement.expression);
				break;
			}

		}
		return statement;
	}

	private Expression expression(Expression expression) {
		if (expression == null) return null;
		// Children overwrite nowLine as they are visited, so an error raised after recursion
		// reports the line of the last child visited.
		nowLine = expression.line;

		switch (expression.expressionType) {

			case BINARY: {
				BinaryExpression binary = (BinaryExpression) expression;

				// Bottom-up order lets nested constants collapse: in (1 + 2) * 3 the left side
				// becomes literal 3 first, and then 3 * 3 becomes literal 9.
				binary.left = expression(binary.left);
				binary.right = expression(binary.right);

				if (	binary.left != null && binary.left.expressionType == EXPRESSION_TYPE.LITERAL
					&&	binary.right != null && binary.right.expressionType == EXPRESSION_TYPE.LITERAL)
				{
					// calc writes into its left argument, so the result goes into a fresh
					// MokaValue built from the left literal, and the right value is placed in
					// tmpValue. On failure the binary node is kept and error code 0 is recorded.
					MokaValue left = new MokaValue(((LiteralExpression)binary.left).value);
					tmpValue.assign(((LiteralExpression)binary.right).value);
					if (calc(binary.op, left, tmpValue)) {
						expression = new LiteralExpression(binary.line, left);
					} else {
						error(0, binary.left + " " + binary.op + " " + binary.right);
					}
				}
				break;
			}

			// 変数定義
			case DEFINE_VAR: {
				DefineVarExpression defVar = (DefineVarExpression) expression;
				// A null initializer list is skipped; each entry is folded and stored back at its
				// own index.
				if (defVar.initExpressions != null) {
					int initsize = defVar.initExpressions.size();
					for (int j=0; j<initsize; j++) {
						Expression initExp = expression(defVar.initExpressions.get(j));
						defVar.initExpressions.set(j, initExp);
					}
				}
				break;
			}

			// 配列定義
			case DEFINE_ARRAY: {
				DefineArrayExpression defArray = (DefineArrayExpression) expression;

				// Each element is folded and written back at the same index.
				int initsize = defArray.expressions.size();
				for (int j=0; j<initsize; j++) {
					defArray.expressions.set(j, expression(defArray.expressions.get(j)));
				}
				break;
			}

			// 辞書配列定義
			case DEFINE_DIC: {
				DefineDicArrayExpression defDicArray = (DefineDicArrayExpression) expression;

				int initsize = defDicArray.expressions.size();
				for (int j=0; j<initsize; j++) {
					defDicArray.expressions.set(j, expression(defDicArray.expressions.get(j)));
				}
				break;
			}

			case POSTFIX: {
				PostfixExpression postfix = (PostfixExpression) expression;
				int initsize = postfix.expressions.size();
				for (int j=0; j<initsize; j++) {
					postfix.expressions.set(j, expression(postfix.expressions.get(j)));
				}
				break;
			}

			case ACCESS_ARRAY: {
				AccessArrayExpression aae = (AccessArrayExpression) expression;
				aae.index = expression(aae.index);
				break;
			}

			case FUNCTION_CALL: {
				FunctionCallExpression fce = (FunctionCallExpression) expression;
				// The loop bound is actualArgsCount rather than the list's own size.
				int size = fce.actualArgsCount;
				for (int i=0; i<size; i++) {
					fce.actualArgs.set(i, expression(fce.actualArgs.get(i)));
				}
				break;
			}

			case BEFORE_POSTFIX: {
				BeforePostfixExpression bfe = (BeforePostfixExpression) expression;
				// A node with no operand is returned as is.
				if (bfe.expression == null) break;

				bfe.expression = expression(bfe.expression);

				// Only unary minus on a literal is folded. The literal's value is negated via
				// tmpValue and stored back into the same literal node, which then replaces the
				// prefix node.
				if (bfe.op == MOKA_TOKEN_TYPE.MINUS &&	bfe.expression.expressionType == EXPRESSION_TYPE.LITERAL) {
					LiteralExpression ve = (LiteralExpression) bfe.expression;
					tmpValue.assign(ve.value);
					if (!tmpValue.u_neg()) {
						error(2);
					}
					ve.value.assign(tmpValue);
					expression = ve;
				}
				break;
			}

			case CAST: {
				CastExpression cast = (CastExpression) expression;
				if (cast.expression == null) break;
				cast.expression = expression(cast.expression);
				if (cast.expression.expressionType == EXPRESSION_TYPE.LITERAL) {
					MokaValue value = new MokaValue(((LiteralExpression)cast.expression).value);
					// Target types are applied from the last entry of tos to the first. A failed
					// step records error code 1 while the loop continues, and the node is still
					// replaced by the literal.
					for (int i=cast.tos.size()-1; i>=0; i--) {
						if (value.cast(cast.tos.get(i).intValue())==false) {
							error(1, value.typeOf() + " to " + cast.tos.get(i));
						}
					}
					expression = new LiteralExpression(cast.line, value);
				}
				break;
			}

		}

		return expression;
	}




}
