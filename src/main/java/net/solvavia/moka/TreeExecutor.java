/*
 * Prints a parsed syntax tree to standard output as an indented outline for debugging; nothing
 * here runs the tree. debug_print_syntaxTree prints the function list and then the global block.
 * Printing then recurses from block to statement list to statement to expression, and each level
 * passes down an indent depth that indent() turns into leading spaces. All methods are static and
 * share no state. A null part either prints a marker line or is skipped silently, depending on the
 * method.
 */
package net.solvavia.moka;

import java.util.ArrayList;

/**
 * 構文木を実行する.
 */
class TreeExecutor {

	// ------------------------------------------------------------------------
	// プリントデバッグ用
	// ------------------------------------------------------------------------

	public static final void debug_print_syntaxTree(SyntaxTree tree) {
		System.out.println("----print syntax tree-------------------------------------------");
		// Function data is nested one level deeper than the global block, which starts at depth 0.
		debug_print_functionList(1, tree.functionList);
		debug_print_block(0, tree.globalBlock);
		System.out.println("----------------------------------------------------------------");
	}

	public static final void debug_print_functionList(int indent, ArrayList<FunctionData> functionList) {
		// A null or empty list prints nothing at all, not even the header and footer lines.
		if (functionList == null || functionList.size() == 0) return;
		indent(indent);
		System.out.println("----function data------------------------------");
		int size = functionList.size();
		for (int i = 0; i < size; i++) {
			debug_print_function(indent+1, functionList.get(i));
		}
		indent(indent);
		System.out.println("----end function data--------------------------");
	}

	public static final void debug_print_block(int indent, Block block) {
		if (block == null) {
			indent(indent);
			System.out.println("BLOCK null");
		} else {
			indent(indent);
			System.out.println("{");
			debug_print_statementList(indent+1, block.statementList);
			indent(indent);
			System.out.println("}");
		}
	}

	public static final void debug_print_function(int indent, FunctionData func) {
		if (func == null) return;
		indent(indent);
		System.out.println("function "+func.name + "(");
		// formalArgs and formalArgsInit are read with the same index, so the init list must be at
		// least as long as the argument list; a null entry means the argument has no initial
		// value.
		for (int i = 0, size = func.formalArgs.size(); i < size; i++) {
			indent(indent+1);
			// print without a newline, so the following " (has init expression)" or "," ends the
			// same line.
			System.out.print(func.formalArgs.get(i));
			Expression init = func.formalArgsInit.get(i);
			if (init != null) {
				System.out.println(" (has init expression)");
				debug_print_expression(indent+2, init);
			} else {
				System.out.println(",");
			}
		}
		indent(indent);
		System.out.println(")");
		debug_print_block(indent, func.block);
	}

	public static final void debug_print_statementList(int indent, StatementList statementList) {
		if (statementList == null) {
			indent(indent);
			System.out.println("STATEMENT LIST null");
		} else {
			int size = statementList.list.size();
			for (int i = 0; i < size; i++) {
				debug_print_statement(indent, statementList.list.get(i));
			}
		}
	}

	public static final void debug_print_statement(int indent, Statement statement) {
		// The current depth is indented first and then incremented, so each case's nested output
		// sits one level below the "STATEMENT :" line; e.g. a statement at depth 2 prints 4
		// spaces, and its block is printed at depth 3.
		indent(indent++);
		if (statement == null) {
			System.out.println("STATEMENT null");
		} else {
			System.out.print("STATEMENT : ");
			switch (statement.statementType) {
			case BLOCK_STATEMENT: {
				System.out.println("BLOCK_STATEMENT {");
				BlockStatement s = (BlockStatement)statement;
				debug_print_block(indent, s.block);
			} break;
			case EXPRESSION_STATEMENT: {
				System.out.println("EXPRESSION_STATEMENT");
				ExpressionStatement s = (ExpressionStatement)statement;
				// Expression statements go one level deeper still, two below the STATEMENT line.
				debug_print_expression(indent+1, s.expression);
			} break;
			case WHILE_STATEMENT: {
				System.out.println("WHILE_STATEMENT");
				WhileStatement ws = (WhileStatement)statement;
				indent(indent);
				System.out.println("COND EXPRESSION=");
				debug_print_expression(indent+1, ws.cond);
				indent(indent);
				System.out.println("WHILE_LOOP_BLOCK=");
				debug_print_block(indent+1, ws.block);
			} break;
			case FOR_STATEMENT: {
				System.out.println("FOR_STATEMENT");
				ForStatement fs = (ForStatement)statement;
				indent(indent);
				System.out.println("INIT STATEMENTS=");
				// The init and loop expression lists may be null and are then skipped; a null
				// condition is handled by debug_print_expression, which prints nothing for it.
				if (fs.initExpressions != null) {
					for (int i = 0, size = fs.initExpressions.size(); i < size; i++) {
						debug_print_expression(indent+1, fs.initExpressions.get(i));
					}
				}
				indent(indent);
				System.out.println("COND EXPRESSION=");
				debug_print_expression(indent+1, fs.condExpression);
				indent(indent);
				System.out.println("LOOP EXPRESSIONS=");
				if (fs.loopExpressions != null) {
					for (int i = 0, size = fs.loopExpressions.size(); i < size; i++) {
						debug_print_expression(indent+1, fs.loopExpressions.get(i));
					}
				}
				indent(indent);
				System.out.println("FOR_LOOP_BLOCK=");
				debug_print_block(indent+1, fs.block);
			} break;
			case IF_STATEMENT: {
				System.out.println(statement.statementType);
				IfStatement ifs = (IfStatement)statement;
				indent(indent);
				System.out.println("COND EXPRESSION=");
				debug_print_expression(indent+1, ifs.cond);
				indent(indent);
				System.out.println("THEN BLOCK=");
				debug_print_block(indent+1, ifs.thenBlock);
				indent(indent);
				System.out.println("ELSE BLOCK=");
				debug_print_block(indent+1, ifs.elseBlock);
			} break;
			case SWITCH_STATEMENT: {
				System.out.println("SWITCH_STATEMENT");
				SwitchStatement ss = (SwitchStatement)statement;
				indent(indent);
				System.out.println("COND EXPRESSION=");
				debug_print_expression(indent+1, ss.cond);
				indent(indent);
				System.out.println("BLOCK=");
				debug_print_block(indent+1, ss.block);
			} break;
			case BREAK_STATEMENT: {
				System.out.println("BREAK_STATEMENT");
			} break;
			case CONTINUE_STATEMENT: {
				System.out.println("CONTINUE_STATEMENT");
			} break;
			case RETURN_STATEMENT: {
				System.out.println("RETURN_STATEMENT");
				ReturnStatement rs = (ReturnStatement)statement;
				// A return with a null expression prints only its header line.
				debug_print_expression(indent, rs.expression);
			} break;
			case CASE_STATEMENT: {
				System.out.println("CALSE_STATEMENT");
				CaseStatement cs = (CaseStatement)statement;
				indent(indent);
				System.out.println("COND="+cs.condValue);
			} break;
			case DEFAULT_STATEMENT: {
				System.out.println("DEFAULT_STATEMENT");
			} break;
			default:
				break;
			}
		}
	}

	// ------------------------------------------------------------------------

	public static final void debug_print_expression(int indent, Expression expressionNode) {
		// Returning early on null lets callers pass optional parts (conditions, initialisers,
		// operands) without checking them first.
		if (expressionNode == null) return;
		indent(indent);
		// The type is printed with a trailing space and no newline, so each case below must finish
		// the line itself.
		System.out.print(expressionNode.expressionType + " ");
		switch (expressionNode.expressionType) {
		case LITERAL: {
			LiteralExpression e = (LiteralExpression)expressionNode;
			System.out.println(e.value);
		} break;
		case VARIABLE: {
			VariableExpression e = (VariableExpression)expressionNode;
			System.out.println(e.name);
		} break;
		case BINARY: {
			BinaryExpression b = (BinaryExpression)expressionNode;
			System.out.println(" " + b.op);
			indent(indent+1);
			System.out.println("LEFT");
			debug_print_expression(indent+2, b.left);
			indent(indent+1);
			System.out.println("RIGHT");
			debug_print_expression(indent+2, b.right);
		} break;
		case DEFINE_VAR: {
			DefineVarExpression dv = (DefineVarExpression)expressionNode;
			// names and initExpressions are parallel lists indexed together; a null initialiser
			// prints just "name=".
			for (int i = 0, size = dv.names.size(); i < size; i++) {
				indent(indent);
				System.out.println(dv.names.get(i)+"=");
				debug_print_expression(indent+1, dv.initExpressions.get(i));
			}
		} break;
		case DEFINE_ARRAY: {
			DefineArrayExpression dae = (DefineArrayExpression)expressionNode;
			System.out.println("[");
			// The bound is expressionsCount rather than the list size, so it must not exceed
			// expressions.size().
			for (int i = 0, size = dae.expressionsCount; i < size; i++) {
				debug_print_expression(indent+1, dae.expressions.get(i));
			}
			indent(indent);
			System.out.println("]");
		} break;
		case POSTFIX: {
			PostfixExpression pe = (PostfixExpression)expressionNode;
			System.out.println();
			// The base expression is printed at the same depth as the POSTFIX line, and its
			// postfix parts one level deeper.
			debug_print_expression(indent, pe.id);
			for (int i = 0, size = pe.expressions.size(); i < size; i++) {
				debug_print_expression(indent+1, pe.expressions.get(i));
			}
		} break;
		case ACCESS_ARRAY: {
			AccessArrayExpression aae = (AccessArrayExpression)expressionNode;
			System.out.println();
			indent(indent);
			System.out.println("[");
			// Only the index is shown between the brackets; nothing else from this node is
			// printed.
			debug_print_expression(indent+1, aae.index);
			indent(indent);
			System.out.println("]");
		} break;
		case FUNCTION_CALL: {
			FunctionCallExpression fce = (FunctionCallExpression)expressionNode;
			System.out.println();
			indent(indent);
			System.out.println("(");
			for (int i = 0, size = fce.actualArgs.size(); i < size; i++) {
				indent(indent+1);
				System.out.println("arg"+i+"=");
				// Each argument gets an "argN=" label one level in, with its expression printed
				// two levels in.
				debug_print_expression(indent+2, fce.actualArgs.get(i));
			}
			indent(indent);
			System.out.println(")");
		} break;
		case BEFORE_POSTFIX: {
			BeforePostfixExpression bpe = (BeforePostfixExpression)expressionNode;
			System.out.println(bpe.op + " expression=");
			debug_print_expression(indent+1, bpe.expression);
		} break;
		case CAST: {
			CastExpression ce = (CastExpression)expressionNode;
			// All target types are printed on the type's own line, separated by spaces, before the
			// operand is printed below it.
			for (int i = 0, size = ce.tos.size(); i < size; i++) {
				System.out.print(ce.tos.get(i) + " ");
			}
			System.out.println();
			debug_print_expression(indent+1, ce.expression);
		} break;
		default: {
			System.out.println();
		} break;
		}
	}

	// ------------------------------------------------------------------------

	public static final void debug_print_node(int indent, SyntaxTreeNode node) {
		// Neither this marker nor the node-type line below is indented; only the expanded
		// expression uses the depth.
		if (node == null) {
			System.out.println("NULL_NODE");
			return;
		}
		System.out.println(node.nodeType + " ");
		// Only EXPRESSION nodes are expanded; any other node type prints just its type.
		switch (node.nodeType) {
		case EXPRESSION: {
			Expression e = (Expression)node;
			debug_print_expression(indent+1, e);
		} break;
		default:
			break;
		}
	}

	// ------------------------------------------------------------------------

	public static final void indent(int indent) {
		// Each level adds two spaces; a depth of zero or less prints nothing.
		for (int i = 0; i < indent; i++) System.out.print("  ");
	}

}
