/*
 * Translates a parsed Expression tree into the runtime objects that evaluate it: ExpressionNode
 * for operators and literals, Function and Instance for built-in calls, and NodeSequence,
 * Predicate and related cursors for paths and filters. compile is the entry point. It wraps two
 * root codes in EvalHandle or ActionWrapper and otherwise hands off to compileNode. compileNode
 * switches on valueBits, recurses into operands and delegates to compileLogical, compileStep,
 * compilePredicate and buildFunction. String and long literals are read by index from the shared
 * LiteralTable, and analyzeFlags is a read-only scan that compilePredicate uses to choose how a
 * filter test is evaluated.
 */
package unnamed;

public final class ExpressionCompiler
{
	/**
	 * Resolves the argument index of string literals (8210), long literals (16396) and literal
	 * predicate values to their values, so it must be non-null before any such node is compiled.
	 */
	public LiteralTable literals;

	private final static Object[] EMPTY_ARGS = new Object[0];

	/**
	 * buildFunction returns these shared instances for ids 98 and 275 always, and for 165, 277 and
	 * 278 when the call has no arguments, so every expression compiled here refers to the same
	 * object; reassigning a field changes only what later compilations return.
	 */
	public ValueProvider lastFunction = new Function((short) 0, EMPTY_ARGS);
	public ValueProvider currentFunction = new Function((short) 1, EMPTY_ARGS);
	public ValueProvider trueFunction = new Function((short) 6, EMPTY_ARGS);
	public ValueProvider falseFunction = new Function((short) 7, EMPTY_ARGS);
	public ValueProvider booleanFunction = new Function((short) 8, EMPTY_ARGS);

	public ExpressionCompiler(LiteralTable literals)
	{
		this.literals = literals;
	}
	
	/**
	 * Only the root expression gets the EvalHandle or ActionWrapper; when these codes appear
	 * deeper, compileNode just compiles their operand. In both cases the operand must compile to a
	 * NodeSet, otherwise the cast throws ClassCastException.
	 */
	public final Object compile(Expression expression)
	{
		if(expression.valueBits() == 32802)
		{
			return new EvalHandle((NodeSet) compileNode(((UnaryExpression) expression).operand));
		}
		else if(expression.valueBits() == 32819)
		{
			return new ActionWrapper((NodeSet) compileNode(((UnaryExpression) expression).operand));
		}
		return compileNode(expression);
	}

	/**
	 * The result is untyped because callers need different shapes (ExpressionNode, NodeCursor,
	 * NodeSet, ValueProvider); codes the switch does not match are tried as function calls, and
	 * anything else raises XPathException "Could not compile" carrying the code.
	 */
	private final Object compileNode(Expression expression)
	{
		UnaryExpression unary;
		BinaryExpression pair;
		Expression operand;
		
		int secondType;
		
		switch(expression.valueBits())
		{
			case 21:
			case 4117:
			case 8213:
			case 16405:
			case 32789:
				throw new XPathException("Variables are not supported", 
						(short) 16, -1, -1, new Integer(expression.valueBits()));
				
			// Each of the codes 4097, 8195 and 16386 contains one of the bits 4096, 8192 or 16384;
			// when the operand's subtype already equals that bit no conversion node is added,
			// otherwise an ExpressionNode of kind 0 to 3 is chosen by the operand's subtype.
			case 4097:
				unary = (UnaryExpression) expression;

				switch((operand = unary.operand).subtypeBits())
				{
					case 8192:
						return new ExpressionNode((short) 0, compileNode(operand), null);
					case 16384:
						return new ExpressionNode((short) 1, compileNode(operand), null);
					case 32768:
						return new ExpressionNode((short) 2, compileNode(operand), null);
					default:
						return compileNode(operand);
				}
			case 4100:
				pair = (BinaryExpression) expression;
				return new ExpressionNode((short) 7, compileNode(pair.first), compileNode(pair.second));
			case 4101:
				pair = (BinaryExpression) expression;
				return new ExpressionNode((short) 8, compileNode(pair.first), compileNode(pair.second));
				
			// Kinds 13 and 11 are used only when both sides share subtype 8192 or 16384; for mixed
			// sides the operands are reordered so the 8192-subtype operand is always second for
			// kind 17 and the 16384-subtype operand second for kind 15, e.g. first 8192 and second
			// 32768 gives kind 17 with (second, first). A first operand of subtype 4096 takes kind
			// 9 whatever the second is.
			case 4102:
				pair = (BinaryExpression) expression;
				secondType = pair.second.subtypeBits();
				switch(pair.first.subtypeBits())
				{
					case 4096:
						return new ExpressionNode((short) 9, compileNode(pair.first), compileNode(pair.second));
					case 8192:
						switch(secondType)
						{
							case 8192:
								return new ExpressionNode((short) 13, compileNode(pair.first), compileNode(pair.second));
							default:
								return new ExpressionNode((short) 17, compileNode(pair.second), compileNode(pair.first));
						}
					case 16384:
						switch(secondType)
						{
							case 16384:
								return new ExpressionNode((short) 11, compileNode(pair.first), compileNode(pair.second));
							default:
								return new ExpressionNode((short) 15, compileNode(pair.second), compileNode(pair.first));
						}
					default:
						switch(secondType)
						{
							case 8192:
								return new ExpressionNode((short) 17, compileNode(pair.first), compileNode(pair.second));
							case 16384:
								return new ExpressionNode((short) 15, compileNode(pair.first), compileNode(pair.second));
							default:
								return new ExpressionNode((short) 19, compileNode(pair.first), compileNode(pair.second));
						}
				}
			// Same selection as the case above, with every kind one higher.
			case 4103:
				pair = (BinaryExpression) expression;
				secondType = pair.second.subtypeBits();
				switch(pair.first.subtypeBits())
				{
					case 4096:
						return new ExpressionNode((short) 10, compileNode(pair.first), compileNode(pair.second));
					case 8192:
						switch(secondType)
						{
							case 8192:
								return new ExpressionNode((short) 14, compileNode(pair.first), compileNode(pair.second));
							default:
								return new ExpressionNode((short) 18, compileNode(pair.second), (ValueProvider) compileNode(pair.first));
						}
					case 16384:
						switch(secondType)
						{
							case 16384:
								return new ExpressionNode((short) 12, compileNode(pair.first), compileNode(pair.second));
							default:
								return new ExpressionNode((short) 16, compileNode(pair.second), compileNode(pair.first));
						}
					default:
						switch(secondType)
						{
							case 8192:
								return new ExpressionNode((short) 18, compileNode(pair.first), compileNode(pair.second));
							case 16384:
								return new ExpressionNode((short) 16, compileNode(pair.first), compileNode(pair.second));
							default:
								return new ExpressionNode((short) 20, compileNode(pair.first), compileNode(pair.second));
						}
				}
			// Operands are never swapped here: kind 21 needs both sides of subtype 16384, 25 only
			// the first, 23 only the second and 27 neither; the next case follows the same pattern
			// with kinds 22 to 28.
			case 4104:
				pair = (BinaryExpression) expression;
				secondType = pair.second.subtypeBits();
				switch(pair.first.subtypeBits())
				{
					case 16384:
						switch(secondType)
						{
							case 16384:
								return new ExpressionNode((short) 21, compileNode(pair.first), compileNode(pair.second));
							default:
								return new ExpressionNode((short) 25, compileNode(pair.first), compileNode(pair.second));
						}
					default:
						if(secondType == 16384)
							return new ExpressionNode((short) 23, compileNode(pair.first), compileNode(pair.second));
						return new ExpressionNode((short) 27, compileNode(pair.first), compileNode(pair.second));
				}
			case 4105:
				pair = (BinaryExpression) expression;
				secondType = pair.second.subtypeBits();
				switch(pair.first.subtypeBits())
				{
					case 16384:
						switch(secondType)
						{
							case 16384:
								return new ExpressionNode((short) 22, compileNode(pair.first), compileNode(pair.second));
							default:
								return new ExpressionNode((short) 26, compileNode(pair.first), compileNode(pair.second));
						}
					default:
						if(secondType == 16384)
							return new ExpressionNode((short) 24, compileNode(pair.first), compileNode(pair.second));
						return new ExpressionNode((short) 28, compileNode(pair.first), compileNode(pair.second));
				}
				
			// An argument of 1 selects the shared TRUE node; any other value yields FALSE.
			case 4123:
				return (expression.argument == 1) ? ExpressionNode.TRUE :
					ExpressionNode.FALSE;
				
			case 8195:
				unary = (UnaryExpression) expression;

				switch((operand = unary.operand).subtypeBits())
				{
					case 4096:
						return new ExpressionNode((short) 3, compileNode(operand), null);
					case 16384:
						return new ExpressionNode((short) 1, compileNode(operand), null);
					case 32768:
						return new ExpressionNode((short) 2, compileNode(operand), null);
					default:
						return compileNode(operand);
				}
			// The node holds the resolved string, not its index.
			case 8210:
				return new ExpressionNode((short) 4, literals.getString(expression.argument), null);
			case 16386:
				unary = (UnaryExpression) expression;

				switch((operand = unary.operand).subtypeBits())
				{
					case 4096:
						return new ExpressionNode((short) 3, compileNode(operand), null);
					case 8192:
						return new ExpressionNode((short) 0, compileNode(operand), null);
					case 32768:
						return new ExpressionNode((short) 2, compileNode(operand), null);
					default:
						return compileNode(operand);
				}
			case 16396:
				return new ExpressionNode((short) 4, new Long(literals.getLong(expression.argument)), null);
				
			case 16397:
				pair = (BinaryExpression) expression;
				return new ExpressionNode((short) 5, compileNode(pair.first), compileNode(pair.second));
			case 16398:
				pair = (BinaryExpression) expression;
				return new ExpressionNode((short) 9, compileNode(pair.first), compileNode(pair.second));
			case 16399:
				pair = (BinaryExpression) expression;
				return new ExpressionNode((short) 7, compileNode(pair.first), compileNode(pair.second));
			case 16400:
				pair = (BinaryExpression) expression;
				return new ExpressionNode((short) 6, compileNode(pair.first), compileNode(pair.second));
			case 16401:
				pair = (BinaryExpression) expression;
				return new ExpressionNode((short) 8, compileNode(pair.first), compileNode(pair.second));
				
			case 32787:
				return compileLogical((BinaryExpression) expression);
			case 32792:
				return compilePredicate(expression);

			// These wrappers are transparent below the root; compile handles 32802 and 32819 when
			// they are the root.
			case 32802:
			case 32803:
			case 32804:
			case 32819:
				return compileNode(((UnaryExpression) expression).operand);
			case 32808:
				return new ValueStream((NodeSet)compileNode(((UnaryExpression)expression).operand));
			case 32809:
				return new ValueStream((NodeSet)compileNode(((UnaryExpression)expression).operand));
			// The three sequence kinds differ in the collection passed along: a new ObjectSet for
			// 32813, a new RedBlackTree for 32814 and none for 32815.
			case 32813:
				return new NodeSequence((short) 5,
						compileNode(((UnaryExpression) expression).operand), new ObjectSet(), null, null, null, 0);
			case 32814:
				return new NodeSequence((short) 3,
						compileNode(((UnaryExpression) expression).operand), new RedBlackTree(), null, null, null, 0);
			case 32815:
				return new NodeSequence((short) 2, compileNode(((UnaryExpression)expression).operand), null, null, null, null, 0);
				
			// Step codes pass an AxesWalker built from a fixed index; 98352 passes none, and 98354
			// returns the shared empty sequence without compiling anything.
			case 98352: 
				return compileStep(expression, null);
			case 98353:
				return compileStep(expression, new AxesWalker((short) 11));
			case 98354: 
				return NodeSequence.EMPTY;
			case 98357:
				return compileStep(expression, new AxesWalker((short) 0)); 
			case 98373:
				return compileStep(expression, new AxesWalker((short) 1));
			case 98389:
				return compileStep(expression, new AxesWalker((short) 2));
			case 98405:
				return compileStep(expression, new AxesWalker((short) 3));
			case 98421:
				return compileStep(expression, new AxesWalker((short) 4));
			case 98437:
				return compileStep(expression, new AxesWalker((short) 5));
			case 98453:
				return compileStep(expression, new AxesWalker((short) 6));
			case 98469:
				return compileStep(expression, new AxesWalker((short) 7));
			case 98501:
				return compileStep(expression, new AxesWalker((short) 8));
			case 98517:
				return compileStep(expression, new AxesWalker((short) 9));
			case 98533:
				return compileStep(expression, new AxesWalker((short) 10));
			case 98549:
				return compileStep(expression, new AxesWalker((short) 12));
		}
		
		// function call 
		if((expression.valueBits() & 0xFFF) == 22)
		{
			// first.argument holds the argument count and second starts a chain of
			// BinaryExpression cells, each holding one argument in first and the next cell in
			// second. The loop fills args from the end, so with a count of 3 the first cell
			// becomes args[2] and the third args[0], meaning the chain lists arguments last to
			// first.
			int count;
			Object[] args = new Object[count = ((BinaryExpression)expression).first.argument];
			
			if(count > 0)
			{
				BinaryExpression node = (BinaryExpression) (((BinaryExpression)expression).second);
				
				while(--count >= 0)
				{
					args[count] = compileNode(node.first);
					node = (BinaryExpression) node.second;
				}
			}
			// The called function's id is stored in expression.argument.
			return buildFunction(expression.argument, args);
		}
		
		throw new XPathException("Could not compile", (short) 16, -1, -1, new Integer(expression.valueBits()));
	}
	
	/**
	 * Several ids share one Function kind (276, 280 and 283 all give kind 2), and ids 98 and 275
	 * ignore args and return the shared fields. Id 125 needs at least one argument, id 2 one or
	 * two with the second compiled to a NodeSet, and an unknown id raises XPathException with an
	 * empty message.
	 */
	private final Object buildFunction(int functionId, Object[] args)
	{
		switch(functionId)
		{
		// With two arguments the second becomes the Instance's extra node set; either way the
		// lookup is wrapped in a kind-3 sequence over a new RedBlackTree.
		case 2: return (args.length == 1)
						? new NodeSequence((short) 3, new Instance(2, args[0], null),
											new RedBlackTree(), null, null, null, 0)
						: new NodeSequence((short) 3, new Instance(2, args[0],
											(NodeSet) args[1]), new RedBlackTree(), null, null, null, 0);
		case 98: return currentFunction;
		case 125: return new Instance(125, args[0], null);
		case 165: return (args.length == 0) ? booleanFunction : new Function((short) 8, args);
		case 200: return new Function((short) 8, args);
		case 275: return lastFunction;
		case 276: return new Function((short) 2, args);
		case 277: return (args.length == 0) ? trueFunction
									: new Function((short) 6, args);
		case 278: return (args.length == 0) ? falseFunction
									: new Function((short) 7, args);
		case 279: return new Function((short) 0, args);
		case 280: return new Function((short) 2, args);
		case 281: return new Function((short) 3, args);
		case 282: return new Function((short) 1, args);
		case 283: return new Function((short) 2, args);
		case 284: return new Function((short) 3, args);
		case 285: return new Function((short) 4, args);
		case 286: return new Function((short) 5, args);
		case 287: return new Function((short) 1, args);
		case 290: return new Function((short) 0, args);
		case 291: return new Function((short) 4, args);
		case 292: return new Function((short) 5, args);
		case 293: return new Function((short) 6, args);
		case 294: return new Function((short) 7, args);
		case 295: return new Function((short) 3, args);
		case 296: return new Function((short) 9, args);
		case 297: return new Function((short) 4, args);
		case 298: return new Function((short) 9, args);
		case 299: return new Function((short) 10, args);
		case 300: return new Function((short) 11, args);
		case 301: return new Function((short) 12, args);
		case 302: return new Function((short) 10, args);
		case 303: return new Function((short) 11, args);
		case 304: return new Function((short) 13, args);
		case 305: return new Function((short) 14, args);
		case 306: return new Function((short) 15, args);
		case 307: return new Function((short) 16, args);
		// Id 308 ignores any arguments.
		case 308: return new Instance(308, null, null);
		case 310: return new Function((short) 5, args);
		case 311: return new Function((short) 17, args);
		case 312: return new Function((short) 18, args);
		case 313: return new Function((short) 19, args);
		case 314: return new Function((short) 13, args);
		}
		throw new XPathException("", null, (short) 15, -1, -1);
	}
	
	/**
	 * Both sides are compiled left then right, and a result that is not already a NodeCursor is
	 * wrapped in a kind-4 sequence, because the kind-1 sequence combining them casts both to
	 * NodeCursor.
	 */
	private final NodeCursor compileLogical(BinaryExpression binary)
	{
		Object f, s;

		f = compileNode(binary.first);
		s = compileNode(binary.second);

		// Wrap operands that are not node cursors
		if(!(f instanceof NodeCursor)) f = new NodeSequence((short) 4, f, 
																	null, null, null, null, 0);	
		if(!(s instanceof NodeCursor)) s = new NodeSequence((short) 4, s,
																	null, null, null, null, 0);
		return new NodeSequence((short) 1, (NodeCursor) f, (NodeCursor) s,
																	null, null, null, 0);
	}

	/**
	 * Bit 0x8000000 of typeBits selects a kind-6 sequence when set and kind 7 when clear; only the
	 * kind-7 path wraps a non-cursor operand in a kind-4 sequence, and non-unary steps pass null
	 * as their input. The node-type descriptor in expression.argument becomes walker flags through
	 * nodeTypeFlags.
	 */
	private final NodeCursor compileStep(Expression expression, AxesWalker axes) 
	{
		if((expression.typeBits() & 0x8000000) == 0)
		{
			if(expression instanceof UnaryExpression)
			{
				Object operand;
								
				// Code 98352 carries no axis, so its operand is only wrapped as a kind-4 sequence
				// and no node-type flags are computed.
				if(expression.valueBits() == 98352)
				{
					return new NodeSequence((short) 4, compileNode(((UnaryExpression) expression).operand),
																null, null, null, null, 0);
				}
				else
				{
					operand = compileNode(((UnaryExpression) expression).operand);	
					
					return new NodeSequence((short) 7, (operand instanceof NodeCursor) ?
							(NodeCursor) operand : new NodeSequence((short) 4, operand, null, null, null,
							null, 0), axes, null, null, null, nodeTypeFlags(expression.argument));
				}
			}
			else
			{
				return new NodeSequence((short) 7, null, axes, null, null, null, nodeTypeFlags(expression.argument));
			}
		}
		else
		{
			if(expression instanceof UnaryExpression)
			{
				return new NodeSequence((short) 6, compileNode(((UnaryExpression) expression).operand), axes, 
						null, null, null, nodeTypeFlags(expression.argument));
			}
			else
			{
				return new NodeSequence((short) 6, null, axes, null, null, null, nodeTypeFlags(expression.argument));
			}
		}
	}

	/**
	 * A filter node (32792) holds its test in first and the filtered expression in second, which
	 * may itself be a filter; the recursion builds the innermost base first and each outer test
	 * wraps the cursor built for the inner ones. Any other expression must compile to a
	 * NodeCursor, or to a NodeSet that is wrapped in a kind-4 sequence, else XPathException is
	 * raised.
	 */
	private NodeCursor compilePredicate(Expression expression)
	{
		NodeCursor base;
		NodeCursor result = null;
		Object object;
		Expression test;

		if(expression.valueBits() != 32792)
			if((object = compileNode(expression)) instanceof NodeCursor) return (NodeCursor) object;
			else if(object instanceof NodeSet) return new NodeSequence((short) 4, object, null, null, null, null, 0);
			else throw new XPathException("Predicate generation error", null, (short) 17, -1, -1);
		else
			base = compilePredicate(((BinaryExpression) expression).second);

		test = ((BinaryExpression) expression).first;

		// A long-literal test becomes a LookaheadReader over that number.
		if(test.valueBits() == 16396)
			result = new LookaheadReader(base, literals.getLong(test.argument));
		else
		{
			BinaryExpression pair;

			// A test comparing a call to function id 98 (16406 has low 12 bits of 22, so it is a
			// call node) with a long literal becomes a LimitedSource on the literal; for 4105 the
			// limit is the literal with 0.5 added through FixedPoint.
			if((test.valueBits() == 4104 || test.valueBits() == 4105) &&
					(pair = (BinaryExpression) test).first.valueBits() == 16406 &&
					pair.first.argument == 98 && pair.second.valueBits() == 16396)
			{
				if(test.valueBits() == 4104)
					result = new LimitedSource(base, literals.getLong(pair.second.argument));
				else
					result = new LimitedSource(base, FixedPoint.add(literals.getLong(pair.second.argument),
									FixedPoint.parse("0.5")));
			}
			
			if(result == null)
			{
				// direct is true when analyzeFlags sets none of bits 0x2, 0x4 and 0x10; a test
				// calling function 275 gets 1|4 = 5 and is not direct, while a call to function 2
				// whose arguments add no flags gets 8 and stays direct.
				boolean direct = (analyzeFlags(test) & 0x16) == 0;
	
				// Subtype 16384 tests use a LookaheadReader when direct and a kind-1 Predicate
				// otherwise; every other test becomes a kind-0 Predicate that receives direct
				// itself.
				if(test.subtypeBits() == 16384)
				{
					object = compileNode(test);
					result = (direct) ? (NodeCursor) new LookaheadReader(base, (ValueProvider) object)
							     : new Predicate((short) 1, base, (ValueProvider) object, false);
				}
				else
					result = new Predicate((short) 0, base, compileNode(test), direct);
			}
		}
		
		// Same typeBits bit as in compileStep; when it is set the finished cursor is wrapped in a
		// NodeStack.
		if((expression.typeBits() & 0x8000000) != 0) 
			result = new NodeStack(result); 
		
		return result;
	}

	/**
	 * Converts a node-type descriptor to walker flags.
	 */
	private final int nodeTypeFlags(int descriptor)
	{
		// When the top four bits are clear, the descriptor is kept and bit 31 (0x80000000) is set
		// if ConstantPool.lowBits13 of it is non-zero, or bit 30 (0x40000000) otherwise.
		if((descriptor & 0xF0000000) == 0)
		{
			if(ConstantPool.lowBits13(descriptor) != 0)
			{
				return 0x80000000 | descriptor;
			}
			else
			{
				return 0x40000000 | descriptor;
			}
		}
		else
		{
			// Descriptors with top bits set are mapped as a whole: -1 and -2 throw, two listed
			// values give 0, 1073741827 gives 0xE0000000, and the rest give 0 when
			// LiteralTable.isShortTag accepts them or 0xC0000000 otherwise.
			switch(descriptor)
			{
				case -2:
				case -1:
					throw new RuntimeException("Cannot use processing-instruction() or comment()");
				case 1073741825:
				case 1073807359:
					return 0;
				case 1073741827:
					return -536870912;
				default:
					if(LiteralTable.isShortTag(descriptor)) return 0;
					else return -1073741824;  
			}
		}
	}

	/**
	 * Builds a bitmask by recursing through unary and binary nodes and OR-ing the results; null
	 * and other nodes give 0. A call contributes 8 for id 2, 0 for id 125 and 1 otherwise, plus 4
	 * for id 275 or 2 for id 98, together with the flags of its arguments.
	 */
	private static short analyzeFlags(Expression expression)
	{
		Expression temp;
		Expression last;
		ExpressionCursor locator;
		BinaryExpression sequence;

		if(expression != null)
		{
			// function call
			if((expression.valueBits() & 0xFFF) == 22)
			{
				short flags;
				sequence = (BinaryExpression) ((BinaryExpression) expression).second;

				switch(expression.argument)
				{
					case 2: 	flags = 8; break;
					case 125: 	flags = 0; break;
					default: 	flags = 1; break;
				}

				if(expression.argument == 275) flags |= 4;
				else if(expression.argument == 98) flags |= 2;

				// The argument chain is walked until a null next cell, instead of counting
				// arguments as compileNode does.
				while(sequence != null)
				{
					flags |= analyzeFlags(sequence.first);
					sequence = (BinaryExpression) sequence.second;
				}

				return flags;
			}

			// For subtype 32768 the cursor advances until it yields null or a call node, and only
			// the first call found decides the flags. Without a call, the last visited expression
			// decides: a step code (both 0x18000 bits set, as in 98352 to 98549) gives 8 for 98353
			// and 16 for any other, otherwise 0.
			if(expression.subtypeBits() == 32768)
			{
				locator = new ExpressionCursor();
				locator.setCurrent(expression);

				while(true)
				{
					if((temp = locator.advance()) == null) break;
					if((temp.valueBits() & 0xFFF) == 22) break;
				}

				if(temp != null) return analyzeFlags(temp);

				// No function call found: inspect the last visited expression
				if(((last = locator.previous).valueBits() & 0x18000) == 98304)
				{
					if(last.valueBits() == 98353) return 8;
					return 16;
				}

				return 0;
			}

			if(expression instanceof UnaryExpression)
				return analyzeFlags(((UnaryExpression) expression).operand);
			if(expression instanceof BinaryExpression)
				return (short) (analyzeFlags(((BinaryExpression) expression).first) |
						analyzeFlags(((BinaryExpression) expression).second));
		}

		return 0;
	}
}
