/*
 * Represents a calculator expression as a tree of symbol nodes, and measures, lays out and paints
 * that tree on an Android Canvas. Width, height, baseline and descent are computed recursively by
 * symbol kind and cached per node behind dirty flags. Parentheses and exponents size themselves
 * from their siblings, so layoutAt invalidates the whole tree before placeChildren walks it
 * top-down, storing each node's rectangle in CalculatorDisplay.nodeBounds and the cursor's in
 * CalculatorHelper.cursorBounds. draw repeats the same geometry to paint glyphs, boxes,
 * parentheses, radicals and fraction bars through static Paint, Path and Rect objects shared by
 * every node, so each drawing call overwrites them. recordLayout separately flattens the tree in
 * preorder into CalculatorHelper's parallel history lists.
 */
package com.android.calculator2;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Nodes are identified by object identity: equals compares references, previousSibling and
 * nextSibling use ==, and nodeBounds is keyed by the node itself, so two nodes with the same
 * symbol stay distinct.
 */
public class ExpressionNode2 {
	// Start of critical functions
	private Boolean leaf;
	/**
	 * Read and dereferenced by previousSibling, nextSibling, the parenthesis measurements and the
	 * op branches, so any node that reaches those paths must have a parent.
	 */
	private ExpressionNode2 parent;
	/**
	 * Order matters: op and root lay children left to right, mixedfrac reads index 0 as the whole
	 * part and 1 and 2 as numerator and denominator, frac(a)(b) puts 0 over 1, and nthroot reads 0
	 * as the index and 1 as the radicand.
	 */
	private ArrayList<ExpressionNode2> children;
	/**
	 * Selects every measuring and drawing branch: exact kinds such as "op", "pow" or "frac(a)(b)",
	 * inner nodes whose name ends in "(x)", and leaves whose text ends in '('. It must be
	 * non-empty, since several checks read its last character.
	 */
	private String symbol;
	/**
	 * Not used in measuring or drawing; recordLayout copies it into CalculatorHelper.indexHistory.
	 */
	private int position;

	/* Cached height, width */
	private boolean dirtyHeight = true;
	/**
	 * Each flag guards the matching cached value below. A value is meaningful only while its flag
	 * is false, and invalidate sets all four back to true across a subtree.
	 */
	private boolean dirtyWidth = true;
	private boolean dirtyDescent = true;
	private boolean dirtyBaseline = true;
	private int cachedHeight = 0;
	private int cachedWidth = 0;
	private int cachedBaseline = 0;
	private int cachedDescent = 0;

	/**
	 * Constructor for ExpressionNode2
	 * 
	 * @param parent
	 * @param symbol
	 * @param leaf
	 * @param position
	 */
	public ExpressionNode2(ExpressionNode2 parent, String symbol,
			Boolean leaf, int position) {
		this.parent = parent;
		this.symbol = symbol;
		this.leaf = leaf;
		this.position = position;
		this.children = new ArrayList<ExpressionNode2>();
		dirtyHeight = dirtyWidth = dirtyBaseline = dirtyDescent = true;
	}

	/**
	 * Counts all nodes, including this one, starting at this node.
	 */
	public int countNodes() {
		// Counts this node as 1 and adds each subtree, so a node with two leaf children returns 3;
		// this is the number of slots recordLayout fills from its base index.
		int sum = 1;
		for (ExpressionNode2 p : children) {
			sum += p.countNodes();
		}
		return sum;
	}

	/**
	 * Records the layout of this node and its descendants, starting at
	 * baseIndex, and returns the index following the last recorded node.
	 * 
	 * @param baseIndex
	 * @param parentIndex
	 */
	public int recordLayout(int baseIndex, int parentIndex) {
		// ArrayList.set does not grow a list, so each history list must already hold at least
		// baseIndex + countNodes() entries or this throws. Slot baseIndex gets this node's parent
		// slot, symbol, leaf flag and position.
		CalculatorHelper.numberHistory.set(baseIndex, parentIndex);
		CalculatorHelper.stringHistory.set(baseIndex, getSymbol());
		CalculatorHelper.flagHistory.set(baseIndex, leaf);
		CalculatorHelper.indexHistory.set(baseIndex, this.getPosition());

		// Children are numbered in preorder right after this node, each receiving this node's slot
		// as its parent. For a node at 0 with a leaf A and a node B holding C, A gets 1 with
		// parent 0, B gets 2 with parent 0, C gets 3 with parent 2, and 4 is returned.
		int offset = baseIndex + 1;
		for (ExpressionNode2 p : children) {
			offset = p.recordLayout(offset, baseIndex);
		}
		return offset;
	}

	/**
	 * Marks this node and its descendants dirty, but not its parent or siblings. Parenthesis and
	 * pow sizes read their siblings, so a change anywhere needs invalidation from the root, as
	 * layoutAt does.
	 */
	public void invalidate() {
		dirtyBaseline = dirtyDescent = dirtyHeight = dirtyWidth = true;
		for (ExpressionNode2 p : children) {
			p.invalidate();
		}
	}

	/**
	 * Return an ordered list of this node's children.
	 */
	public ArrayList<ExpressionNode2> getChildren() {
		// Returns the live list, not a copy, so edits through it change the tree without clearing
		// any cached measures.
		return this.children;
	}

	/**
	 * Adds a child to this node
	 * 
	 * @param child
	 */
	public void addChild(ExpressionNode2 child) {
		// Only appends: the child's parent is not set and no cache is cleared, so callers must set
		// the parent and invalidate themselves.
		children.add(child);
	}

	/**
	 * Returns this node's parent node
	 */
	public ExpressionNode2 getParent() {
		return this.parent;
	}

	public void setChildren(ArrayList<ExpressionNode2> children) {
		// Stores the given list itself, so later edits to that list change this node's children;
		// the children's parent links are left unchanged.
		this.children = children;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int i) {
		this.position = i;
	}

	public String getSymbol() {
		return symbol;
	}

	/**
	 * Sets the parent node.
	 * 
	 * @param parent
	 */
	public void setParent(ExpressionNode2 parent) {
		this.parent = parent;
	}

	/**
	 * Return if this is a leaf node
	 */
	public boolean isLeaf() {
		// leaf is a boxed Boolean, so a node built with null would throw here and in every branch
		// that tests it.
		return leaf;
	}

	/**
	 * Return the width of this node, computing it only when the cache is
	 * dirty.
	 */
	public int getWidth() {
		// The flag is cleared before computing, so if the computation asks for this node's width
		// again it gets the previous cached value instead of recursing.
		if (dirtyWidth) {
			dirtyWidth = false;
			cachedWidth = computeWidth();
			return cachedWidth;
		} else {
			return cachedWidth;
		}
	}

	/**
	 * Checks leaves first, then function nodes whose symbol ends in "(x)", then exact symbol
	 * kinds; anything else is logged and measures 0.
	 */
	public int computeWidth() {
		int toReturn;
		if (leaf) {
			toReturn = TokenMetrics.getWidth(this.symbol);
			return toReturn;
		}
		// Requiring a length of at least 4 leaves the bare "(x)" grouping node to the switch; for
		// "sin(x)" the suffix matches and the name is "sin".
		if (this.symbol.length() >= 4
				&& this.symbol.substring(this.symbol.length() - 3,
						this.symbol.length()).equals("(x)")) {
			int rightParenWidth = TokenMetrics.getWidth(")");
			int childWidth = this.children.get(0).getWidth();
			String functionName = this.symbol.substring(0,
					this.symbol.length() - 3);
			// Name, both parentheses and the argument sit side by side: widths 40, 10, 10 and 30
			// give 90.
			return TokenMetrics.getWidth(functionName)
					+ TokenMetrics.getWidth("(") + rightParenWidth + childWidth;
		}
		switch (this.symbol) {
		// An op with no children, or holding only the cursor, is shown as one placeholder box and
		// takes the box width. Directly inside a function node it is measured from its children
		// instead. The length check keeps substring from failing on parent symbols shorter than 3.
		case "op":
			ExpressionNode2 parent = this.parent;
			String parentText = parent.getSymbol();
			if (this.children.size() == 0
					&& (parentText.length() < 3 || !parentText.substring(
							parentText.length() - 3, parentText.length())
							.equals("(x)"))) {
				return TokenMetrics.getWidth("op");
			} else if (this.children.size() == 1
					&& this.children.get(0).getSymbol().equals("cursor")
					&& (parentText.length() < 3 || !parentText.substring(
							parentText.length() - 3, parentText.length())
							.equals("(x)"))) {
				return TokenMetrics.getWidth("op");
			}
			return this.sumWidths();
		// A pow node holds only its exponent. When nothing precedes it to act as a base, width is
		// reserved for the empty box that draw paints before the exponent.
		case "pow":
			if (this.isLeadingPosition()) {
				return TokenMetrics.getWidth("op")
						+ children.get(0).getWidth();

			} else
				return this.children.get(0).getWidth();
		// Whole part, plus the wider of numerator and denominator, plus fraction padding and the
		// left mixed-number padding; placeChildren and draw use the same spacing.
		case "mixedfrac":
			return this
					.children
					.get(0)
					.getWidth()
					+ Math.max(this.children.get(1).getWidth(), this.children
							.get(2).getWidth())
					+ TokenMetrics.getOffset("frac(a)(b)")
					+ TokenMetrics.getOffset("mixedLeft");
		// Children side by side, with room for the radical sign on the left and the surd margin on
		// the right.
		case "sqrt":
			return this.sumWidths() + TokenMetrics.getOffset("surdRight")
					+ TokenMetrics.getOffset("surdLeft");
		// The index (child 0) overlaps the radical hook by surdPonentLeft, which placeChildren
		// also subtracts before placing the radicand, so it is taken off the total.
		case "nthroot":
			return this.sumWidths() + TokenMetrics.getOffset("surdRight")
					+ TokenMetrics.getOffset("surdLeft")
					- TokenMetrics.getOffset("surdPonentLeft");
		case "root":
			return this.sumWidths();
		// One bar width on each side of the child.
		case "abs":
			return this.children.get(0).getWidth() + TokenMetrics.getWidth("|")
					* 2;
		case "(x)":
			return children.get(0).getWidth() + TokenMetrics
					.getWidth("(") + TokenMetrics.getWidth(")");
		// The wider of numerator and denominator plus padding, but never narrower than a
		// placeholder box.
		case "frac(a)(b)":
			return Math.max(TokenMetrics.getWidth("op"),
					maxWidth() + TokenMetrics.getOffset("frac(a)(b)"));
		default:
			Log.d("FFS", "OMG BLOWUP IN GETWIDTH");
		}
		return 0;
	}

	/**
	 * Return the height of this node.
	 */
	public int getHeight() {
		if (dirtyHeight) {
			dirtyHeight = false;
			cachedHeight = computeHeight();
			return cachedHeight;
		} else {
			return cachedHeight;
		}
	}

	public int computeHeight() {
		int toReturn;
		if (leaf) {
			// Open and close parenthesis leaves, and function-open leaves ending in '(', grow to
			// cover their siblings; other leaves take their TokenMetrics height.
			if (symbol.equals("(") || symbol.equals(")")
					|| symbol.charAt(symbol.length() - 1) == '(') {
				/* Parentheses stretch to cover the siblings they enclose */
				int maxHeight = TokenMetrics.getHeight(")");
				ExpressionNode2 parent = this.parent;
				ArrayList<ExpressionNode2> siblings;
				int i = 0, ascent = 0, descent = 0;
				siblings = parent.getChildren();
				// A close parenthesis looks at every sibling before it, and open parentheses in
				// the else branch look at every sibling after it. The scan covers that whole side,
				// not only the span up to a matching parenthesis.
				if (symbol.equals(")")) {
					for (i = 0; i < siblings.size()
							&& siblings.get(i) != this; i++) {
						// Tallest ascent and deepest descent are tracked separately, so they may
						// come from different siblings. Baselines 20 and 30 with descents 15 and
						// 10 give 45, which is used if it exceeds the ")" height.
						ascent = Math.max(ascent, siblings.get(i)
								.getBaseline());
						descent = Math.max(descent, siblings.get(i)
								.getDescent());

						if (ascent + descent > maxHeight) {
							maxHeight = ascent + descent;
						}
					}
				} else {
					ascent = descent = 0;
					for (i = siblings.size() - 1; i >= 0
							&& siblings.get(i) != this; i--) {
						ascent = Math.max(ascent, siblings.get(i)
								.getBaseline());
						descent = Math.max(descent, siblings.get(i)
								.getDescent());
						if (ascent + descent > maxHeight) {
							maxHeight = ascent + descent;
						}
					}
				}
				toReturn = maxHeight;

			} else {
				toReturn = TokenMetrics.getHeight(this.symbol);
			}
			return toReturn;
		}
		if (this.symbol.length() >= 4
				&& this.symbol.substring(this.symbol.length() - 3,
						this.symbol.length()).equals("(x)")) {
			// A function node is as tall as its argument; draw stretches its parentheses to this
			// height.
			toReturn = this.children.get(0).getHeight();
			return toReturn;

		}
		switch (this.symbol) {
		case "op":
			// Children share one baseline, so the height is the largest ascent plus the largest
			// descent. Unlike computeWidth, an op holding only the cursor is measured from that
			// child here.
			if (this.children.size() == 0)
				return TokenMetrics.getHeight("op");
			else
				return this.maxBaseline() + this.maxDescent();
		// The exponent sits above the base, the previous sibling, and overlaps it by the exponent
		// offset: base 40, exponent 30 and offset 10 give 60. A pow after a pow stacks on the same
		// base by swapping exponents, so a second exponent of 20 gives 60 - 30 + 20 = 50. With no
		// base the box height stands in, and a cursor between base and pow is skipped by looking
		// one sibling further back.
		case "pow":
			final ExpressionNode2 previousSibling = this.previousSibling();
			if (isLeadingPosition())
				return TokenMetrics.getHeight("op")
						+ children.get(0).getHeight()
						- TokenMetrics.getOffset("exponent");
			else if (previousSibling.getSymbol().equals("cursor")) {
				if (previousSibling.isLeadingPosition()) {
					return previousSibling.getHeight()
							+ children.get(0).getHeight()
							- TokenMetrics.getOffset("exponent");
				} else if (previousSibling.previousSibling().getSymbol()
						.equals("pow")) {
					return previousSibling.previousSibling().getHeight()
							- previousSibling.previousSibling()
									.getChild(0).getHeight()
							+ children.get(0).getHeight();
				} else
					return previousSibling.previousSibling().getHeight()
							+ children.get(0).getHeight()
							- TokenMetrics.getOffset("exponent");
			} else if (previousSibling.getSymbol().equals("pow")) {
				return previousSibling.getHeight()
						- previousSibling.getChild(0).getHeight()
						+ children.get(0).getHeight();
			} else
				return previousSibling.getHeight()
						+ children.get(0).getHeight()
						- TokenMetrics.getOffset("exponent");

		// Argument height plus the space above it for the radical's bar.
		case "sqrt":
			return children.get(0).getHeight()
					+ TokenMetrics.getOffset("surdTop");
		// Matches placeChildren: the radicand starts surdTop below a point surdPonentTop above the
		// index's bottom, so the total is both heights plus surdTop minus surdPonentTop.
		case "nthroot":
			return this.sumHeights() + TokenMetrics.getOffset("surdTop")
					- TokenMetrics.getOffset("surdPonentTop");
		case "root":
			return this.maxBaseline() + this.maxDescent();
		case "abs":
		case "(x)":
			return children.get(0).getHeight();

		case "mixedfrac":
			// Computed from baseline and descent, which for mixedfrac read only the children, so
			// this does not loop back into getHeight.
			return this.getBaseline() + this.getDescent();
		case "frac(a)(b)":
			// Numerator, denominator and the bar between them, stacked.
			return this.sumHeights() + TokenMetrics.getHeight("vinculum");

		default:
			Log.d("FFS", "OMG BLOWUP IN GETHEIGHT");
		}
		return 0;
	}

	/**
	 * For all operators, returns the baseline of the node
	 */
	public int getBaseline() {
		// The baseline is the distance from the node's top to the line its siblings align on;
		// placeChildren puts a child's top at the parent's baseline minus the child's.
		int offset, radicalPadding;
		if (dirtyBaseline) {
			dirtyBaseline = false;
			// The radicand's alignment line, at least half a box down, sits below the radical's
			// top margin and the index's overlap. Radicand baseline 25 (with half a box under 25),
			// surdTop 6, index height 20 and surdPonentTop 8 give 25 + 6 + 20 - 8 = 43.
			if (symbol.equals("nthroot")) {
				radicalPadding = Math.max(
						this.children.get(1).getBaseline(),
						TokenMetrics.getHeight("op") / 2);
				offset = radicalPadding + TokenMetrics.getOffset("surdTop");
				cachedBaseline = offset + this.children.get(0).getHeight()
						- TokenMetrics.getOffset("surdPonentTop");
				return cachedBaseline;
			} else if (symbol.equals("sqrt")) {
				radicalPadding = TokenMetrics.getOffset("surdTop");
				cachedBaseline = radicalPadding
						+ Math.max(this.maxBaseline(),
								TokenMetrics.getHeight("op") / 2);
				return cachedBaseline;
			} else if (symbol.equals("op")) {
				cachedBaseline = Math.max(this.maxBaseline(),
						TokenMetrics.getHeight("op") / 2);
				return cachedBaseline;
			} else if (symbol.length() > 1
					&& symbol.charAt(symbol.length() - 1) == ')'
					&& symbol.charAt(symbol.length() - 2) == 'x') {
				cachedBaseline = Math.max(this.maxBaseline(),
						TokenMetrics.getHeight(")") / 2);
				return cachedBaseline;
			} else if (symbol.equals("abs")) {
				cachedBaseline = Math.max(this.maxBaseline(),
						TokenMetrics.getHeight("|") / 2);
				return cachedBaseline;
			} else if (symbol.equals("mixedfrac")) {
				radicalPadding = 2;
				cachedBaseline = Math
						.max(this.children.get(0).getBaseline(),
								this.children.get(1).getHeight()
										+ (TokenMetrics.getHeight("vinculum")
												+ radicalPadding - 1) / 2);
				return cachedBaseline;
			} else if (symbol.equals("pow")) {
				final ExpressionNode2 previousSibling = this.previousSibling();
				if (previousSibling == null
						|| previousSibling.getSymbol().charAt(
								previousSibling.getSymbol().length() - 1) == '(') {
					cachedBaseline = getHeight() - TokenMetrics.getHeight("op")
							/ 2;
					return cachedBaseline;

				} else if (previousSibling.getSymbol().equals("pow")) {
					cachedBaseline = getHeight() - getDescent();
					return cachedBaseline;
				} else if (previousSibling.getSymbol().equals("cursor")
						&& !previousSibling.isLeadingPosition()) {
					final ExpressionNode2 previousSibling2 = previousSibling
							.previousSibling();
					if (previousSibling2.getSymbol().equals("pow")) {
						cachedBaseline = getHeight() - getDescent();
						return cachedBaseline;
					}
					cachedBaseline = getHeight()
							- previousSibling2.getDescent();
					return cachedBaseline;
				}

				else {
					cachedBaseline = getHeight() - previousSibling.getDescent();
					return cachedBaseline;
				}
			} else if (symbol.equals("frac(a)(b)")) {
				radicalPadding = 2;
				offset = children.get(0).getHeight()
						+ (TokenMetrics.getHeight("vinculum") + radicalPadding - 1) / 2;
				cachedBaseline = offset;
				return cachedBaseline;
			} else if (this.getSymbol().charAt(this.getSymbol().length() - 1) == '(') {
				ExpressionNode2 parent = this.parent;
				ArrayList<ExpressionNode2> siblings = parent.getChildren();
				int middle = TokenMetrics.getHeight(getSymbol()) / 2, i = 0;
				for (i = siblings.size() - 1; i >= 0
						&& siblings.get(i) != this; i--) {
					middle = Math.max(middle, siblings.get(i).getBaseline());
				}
				cachedBaseline = middle;
				return cachedBaseline;
			} else if (this.getSymbol().equals(")")) {
				ExpressionNode2 parent = this.parent;
				ArrayList<ExpressionNode2> siblings = parent.getChildren();
				int middle = TokenMetrics.getHeight(getSymbol()) / 2, i = 0;
				for (i = 0; i < siblings.size() && siblings.get(i) != this; i++) {
					middle = Math.max(middle, siblings.get(i).getBaseline());
				}
				cachedBaseline = middle;
				return cachedBaseline;
			} else {
				// Plain leaves are centered: a 40-high digit gets 20.
				cachedBaseline = this.getHeight() / 2;
				return cachedBaseline;

			}
		} else {
			return cachedBaseline;
		}
	}

	/**
	 * For all operators, returns the descent of the node
	 */
	public int getDescent() {
		// Descent is the distance from the alignment line down to the node's bottom. The branches
		// mirror getBaseline, taking the lower part from the deepest child, the denominator or the
		// base.
		int offset, radicalPadding;
		if (dirtyDescent) {
			dirtyDescent = false;
			// Both radical kinds and op hang the deepest child's descent below the line, never
			// less than half a box.
			if (symbol.equals("nthroot")) {
				cachedDescent = Math.max(this.maxDescent(),
						TokenMetrics.getHeight("op") / 2);
				return cachedDescent;
			} else if (symbol.equals("sqrt")) {
				cachedDescent = Math.max(this.maxDescent(),
						TokenMetrics.getHeight("op") / 2);
				return cachedDescent;
			} else if (symbol.equals("op")) {
				cachedDescent = Math.max(this.maxDescent(),
						TokenMetrics.getHeight("op") / 2);
				return cachedDescent;
			} else if (symbol.length() > 1
					&& symbol.charAt(symbol.length() - 1) == ')'
					&& symbol.charAt(symbol.length() - 2) == 'x') {
				cachedDescent = Math.max(this.maxDescent(),
						TokenMetrics.getHeight(")") / 2);
				return cachedDescent;
			} else if (symbol.equals("abs")) {
				cachedDescent = Math.max(this.maxDescent(),
						TokenMetrics.getHeight("|") / 2);
				return cachedDescent;
			} else if (symbol.equals("mixedfrac")) {
				radicalPadding = 2;
				cachedDescent = Math
						.max(this.children.get(0).getDescent(),
								this.children.get(2).getHeight()
										+ (TokenMetrics.getHeight("vinculum")
												+ radicalPadding - 1) / 2);
				return cachedDescent;
			} else if (symbol.equals("pow")) {
				final ExpressionNode2 previousSibling = this.previousSibling();
				if (previousSibling == null
						|| previousSibling.getSymbol().charAt(
								previousSibling.getSymbol().length() - 1) == '(') {
					cachedDescent = TokenMetrics.getHeight("op") / 2;
					return cachedDescent;
				} else if (previousSibling.getSymbol().equals("pow")) {
					cachedDescent = previousSibling.getDescent();
					return cachedDescent;
				} else if (previousSibling.getSymbol().equals("cursor")
						&& !previousSibling.isLeadingPosition()) {
					final ExpressionNode2 previousSibling2 = previousSibling
							.previousSibling();
					if (previousSibling2.getSymbol().equals("pow")) {
						cachedDescent = previousSibling2.getDescent();
						return cachedDescent;
					}
					cachedDescent = previousSibling2.getDescent();
					return cachedDescent;
				}

				else {
					cachedDescent = previousSibling.getDescent();
					return cachedDescent;
				}
			} else if (symbol.equals("frac(a)(b)")) {
				radicalPadding = 2;
				offset = children.get(1).getHeight()
						+ (TokenMetrics.getHeight("vinculum") + radicalPadding - 1) / 2;
				cachedDescent = offset;
				return cachedDescent;
			} else if (this.getSymbol().charAt(this.getSymbol().length() - 1) == '(') {
				ExpressionNode2 parent = this.parent;
				ArrayList<ExpressionNode2> siblings = parent.getChildren();
				int middle = TokenMetrics.getHeight(getSymbol()) / 2, i = 0;
				for (i = siblings.size() - 1; i >= 0
						&& siblings.get(i) != this; i--) {
					middle = Math.max(middle, siblings.get(i).getDescent());
				}
				cachedDescent = middle;
				return cachedDescent;
			} else if (this.getSymbol().equals(")")) {
				ExpressionNode2 parent = this.parent;
				ArrayList<ExpressionNode2> siblings = parent.getChildren();
				int middle = TokenMetrics.getHeight(getSymbol()) / 2, i = 0;
				for (i = 0; i < siblings.size() && siblings.get(i) != this; i++) {
					middle = Math.max(middle, siblings.get(i).getDescent());
				}
				cachedDescent = middle;
				return cachedDescent;
			} else {
				// Plain leaves get half their height, using the same integer division as
				// getBaseline.
				cachedDescent = this.getHeight() / 2;
				return cachedDescent;

			}
		} else {
			return cachedDescent;
		}
	}

	/**
	 * True when nothing precedes the node, when the previous sibling ends in '(' (an open
	 * parenthesis or function opening), or when the previous sibling is the cursor standing first
	 * or after such an opening. For siblings "(", cursor, pow, the pow is leading and gets a
	 * placeholder base.
	 */
	public boolean isLeadingPosition() {
		final ExpressionNode2 previousSibling = this.previousSibling();
		return (previousSibling == null
				|| previousSibling.getSymbol().charAt(
						previousSibling.getSymbol().length() - 1) == '('
				|| (previousSibling.getSymbol().equals("cursor") && (previousSibling
						.previousSibling() == null || previousSibling
						.previousSibling().getSymbol()
						.charAt(
								previousSibling.previousSibling().getSymbol()
										.length() - 1) == '(')));
	}

	/**
	 * Finds this node by identity in its parent's child list and returns null when it is first or
	 * absent.
	 */
	public ExpressionNode2 previousSibling() {
		ExpressionNode2 parent = this.parent;
		ArrayList<ExpressionNode2> siblings = parent.getChildren();

		for (int i = 0; i < siblings.size(); i++) {
			if (siblings.get(i) == this) {
				if (i > 0) {
					return siblings.get(i - 1);
				} else {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Mirror of previousSibling, returning null for the last child.
	 */
	public ExpressionNode2 nextSibling() {
		ExpressionNode2 parent = this.parent;
		ArrayList<ExpressionNode2> siblings = parent.getChildren();
		int i = 0;
		for (i = 0; i < siblings.size(); i++) {
			if (siblings.get(i) == this) {
				if (i < siblings.size() - 1) {
					return siblings.get(i + 1);
				} else {
					return null;
				}
			}
		}
		return null;
	}

	// End of critical functions

	public boolean isSymbol(String s) {
		// A null argument gives false rather than a comparison.
		return s == null ? false : this.getSymbol().equals(s);
	}

	public ExpressionNode2 getChild(int num) {
		return this.getChildren().get(num);
	}

	/**
	 * Identity equality is consistent with the symbol-based hash, since one instance has one
	 * symbol. symbol has no setter here, so the hash stays stable while a node keys nodeBounds.
	 */
	@Override
	public boolean equals(Object other) {
		return other == this;
	}

	@Override
	public String toString() {
		return this.getSymbol();
	}

	@Override
	public int hashCode() {
		return this.getSymbol().hashCode();
	}

	// *************************************************************************************
	// UI STUFF
	// *************************************************************************************
	/* Start of static variables for drawing the canvas */
	public static Paint blankPaint = new Paint();
	/**
	 * Static drawing state shared by every node: draw and its helpers overwrite these rects, paths
	 * and arrays on each call. Apart from scratchPaint, which drawPathScaled copies into, the
	 * paints are only read here.
	 */
	public static Paint parenPaint = new Paint();
	public static Paint parenCurvePaint = new Paint();
	public static Paint functionPaint = new Paint();
	public static Paint minusOnePaint = new Paint();
	public static Paint absBarPaint = new Paint();
	public static Paint radicalPaint = new Paint();
	public static Paint scratchPaint = new Paint();
	public static Paint boxPaint = new Paint();
	public static Paint operatorPaint = new Paint();
	public static Paint linePaint = new Paint();
	public static Paint digitPaint = new Paint();
	public static Paint zeroPaint = new Paint();
	public static Paint fractionBarPaint = new Paint();
	public static Rect boxRect = new Rect();
	public static Path boxPath = new Path();
	public static RectF parenOuterRect = new RectF();
	public static RectF parenBodyRect = new RectF();
	public static RectF parenLowerRect = new RectF();
	public static Rect scratchRect = new Rect();
	public static Rect parenRect = new Rect();
	public static Rect radicalRect = new Rect();
	public static Rect cursorRect = new Rect();
	public static Path curvePath = new Path();
	/**
	 * Four corner points of a parenthesis curve patch, reused by drawOpenParen and drawCloseParen.
	 */
	public static float[] curveX = new float[4];
	public static float[] curveY = new float[4];
	public static float[] axisPoints = new float[4];
	public static Matrix inverseMatrix = new Matrix();
	public static Rect barRect = new Rect();
	public static Path absLinePath = new Path();
	public static Path mixedFractionLinePath = new Path();
	public static Path fractionLinePath = new Path();
	/**
	 * Six x, y pairs for the radical outline, refilled on every drawRadical call.
	 */
	public static float[] radicalPoints = new float[6 * 2];
	public static Path radicalPath = new Path();

	/*
	 * Horizontal padding added to the width of open and close parentheses.
	 */
	static int leftParenPad = -3;
	/**
	 * Added to the right edge of parenthesis rects: the open one is narrowed by 3 and the close
	 * one keeps its measured width.
	 */
	static int rightParenPad = 0;

	/**
	 * Digits drawn as their own text with digitPaint; "0" is not in this list and is drawn with
	 * zeroPaint instead.
	 */
	static ArrayList<String> digitKeys = new ArrayList<String>(Arrays.asList(
			 "1", "2", "3", "4", "5", "6",
			 "7", "8", "9"));
			  
			 /**
			  * Leaves drawn as their own text with operatorPaint.
			  */
			 static ArrayList<String> operatorKeys = new ArrayList<String>(Arrays
			 .asList("e", "+", "%", "Ans", "A", "B", "C", "D",
			 "X", "Y", "!"));

	/**
	 * The outline is inset by the op offset plus a 2-pixel border on every side: with box width 40
	 * and offset 4 it runs from offsetX + 6 to offsetX + 34.
	 */
	public void drawBox(Canvas canvas, int offsetX, int offsetY) {
		int boxWidth = TokenMetrics.getWidth("op");
		int boxHeight = TokenMetrics.getHeight("op");
		int offset = TokenMetrics.getOffset("op");
		int borderThickness = 2;
		int xMin = offsetX + offset + borderThickness;
		int xMax = offsetX + boxWidth - offset - borderThickness;
		int yMin = offsetY + offset + borderThickness;
		int yMax = offsetY + boxHeight - offset - borderThickness;
		boxRect.left = xMin;
		boxRect.top = yMin;
		boxRect.right = xMax;
		boxRect.bottom = yMax;
		boxPath.reset();
		boxPath.moveTo(boxRect.left, boxRect.top); // top left
		boxPath.lineTo(boxRect.right, boxRect.top); // top right
		boxPath.lineTo(boxRect.right, boxRect.bottom); // bottom right
		boxPath.lineTo(boxRect.left, boxRect.bottom); // bottom left
		boxPath.lineTo(boxRect.left, boxRect.top); // top left
		boxPath.close();
		drawPathScaled(canvas, boxPath, blankPaint);
	}

	/**
	 * Copies the bounds of source into destination.
	 */
	public void copyRect(Rect destination, Rect source) {
		destination.left = source.left;
		destination.right = source.right;
		destination.top = source.top;
		destination.bottom = source.bottom;
	}

	/**
	 * Copies int bounds into a float rect so the parenthesis pieces can be shifted by fractions.
	 */
	public void copyToRectF(RectF destination, Rect source) {
		destination.left = source.left;
		destination.right = source.right;
		destination.top = source.top;
		destination.bottom = source.bottom;
	}

	/**
	 * Changes the caller's rect in place, moving it 7 left and narrowing it by 4. The "(" glyph is
	 * drawn twice, once from the top and once shifted so its lower half meets the bottom. When the
	 * rect is taller than one glyph, the gap is filled with a rectangle and two curve patches. The
	 * numeric offsets are fixed pixel tuning.
	 */
	public void drawOpenParen(Canvas canvas, Rect container) {

		container.left -= 7;
		container.right -= 7;
		container.right += 3;
		copyToRectF(parenOuterRect, container);
		copyToRectF(parenBodyRect, container);
		copyToRectF(parenLowerRect, container);

		// Top half-glyph and bottom half-glyph strips; the body is what lies between them. A
		// 50-high rect with a 50-high glyph gives an empty body, so only the two glyphs appear.
		parenOuterRect.bottom = container.top
				+ TokenMetrics.getHeight("(") / 2;
		parenLowerRect.top = container.bottom
				- TokenMetrics.getHeight("(") / 2;
		parenBodyRect.top = parenOuterRect.bottom;
		parenBodyRect.bottom = parenLowerRect.top;

		canvas.drawText("(", parenOuterRect.left + 2, parenOuterRect.top + 37,
				parenPaint);
		canvas.drawText("(", parenLowerRect.left + 2, parenLowerRect.top + 37
				- TokenMetrics.getHeight("(") / 2, parenPaint);
		/* Body */
		parenBodyRect.left += 9.5;
		parenBodyRect.right -= 1;

		/* Top */
		curvePath.reset();
		curvePath.moveTo(parenBodyRect.left, parenBodyRect.top);
		curvePath.lineTo(parenBodyRect.right, parenBodyRect.top);
		curvePath.lineTo(parenBodyRect.right, parenBodyRect.bottom);
		curvePath.lineTo(parenBodyRect.left, parenBodyRect.bottom);
		curvePath.lineTo(parenBodyRect.left, parenBodyRect.top);

		drawPathScaled(canvas, curvePath, parenPaint);

		// The curve patches sit one body width to the right of the filled rectangle and are
		// widened by 5.
		float increment = parenBodyRect.right - parenBodyRect.left;
		parenBodyRect.right += increment;
		parenBodyRect.left += increment;

		parenBodyRect.left -= 0.1;
		parenBodyRect.right += 5;
		// Skipped when the two glyphs already meet or overlap.
		if ((parenBodyRect.bottom - parenBodyRect.top) > 0) {
			/* Upper curve */
			curvePath.reset();
			curveX[0] = parenBodyRect.left;
			curveY[0] = parenBodyRect.top - 1;
			curveX[1] = parenBodyRect.right;
			curveY[1] = parenBodyRect.top - 12;
			curveX[2] = parenBodyRect.right;
			curveY[2] = parenBodyRect.bottom + 12;
			curveX[3] = parenBodyRect.left;
			curveY[3] = parenBodyRect.bottom;
			curvePath.moveTo(curveX[0], curveY[0]);
			// The quadratic top edge bends out from the upper glyph; the lower patch repeats the
			// shape from the bottom.
			curvePath.quadTo(curveX[0], curveY[0] - 10, curveX[1], curveY[1]);
			curvePath.lineTo(curveX[2], curveY[2]);
			curvePath.lineTo(curveX[3], curveY[3]);
			curvePath.lineTo(curveX[0], curveY[0]);
			curvePath.close();
			drawPathScaled(canvas, curvePath, parenCurvePaint);

			/* Lower curve */
			curvePath.reset();
			curveX[0] = parenBodyRect.left;
			curveY[0] = parenBodyRect.top - 1;
			curveX[1] = parenBodyRect.right;
			curveY[1] = parenBodyRect.top - 12;
			curveX[2] = parenBodyRect.right;
			curveY[2] = parenBodyRect.bottom + 12;
			curveX[3] = parenBodyRect.left;
			curveY[3] = parenBodyRect.bottom + 1;
			curvePath.moveTo(curveX[3], curveY[3]);
			curvePath.quadTo(curveX[3], curveY[3] + 10, curveX[2], curveY[2]);
			curvePath.lineTo(curveX[1], curveY[1]);
			curvePath.lineTo(curveX[0], curveY[0]);
			curvePath.lineTo(curveX[3], curveY[3]);
			curvePath.close();
			drawPathScaled(canvas, curvePath, parenCurvePaint);
		}
	}

	/**
	 * Mirror of drawOpenParen with its own constants: the rect moves 9 left and its left edge
	 * comes back 2, and the curve patches sit one body width to the left, widened 6 leftward.
	 */
	public void drawCloseParen(Canvas canvas, Rect container) {

		container.left -= 9;
		container.right -= 9;
		container.left += 2;
		copyToRectF(parenOuterRect, container);
		copyToRectF(parenBodyRect, container);
		copyToRectF(parenLowerRect, container);

		parenOuterRect.bottom = container.top
				+ TokenMetrics.getHeight(")") / 2;
		parenLowerRect.top = container.bottom
				- TokenMetrics.getHeight(")") / 2;
		parenBodyRect.top = parenOuterRect.bottom;
		parenBodyRect.bottom = parenLowerRect.top;

		canvas.drawText(")", parenOuterRect.left + 2, parenOuterRect.top + 37,
				parenPaint);
		canvas.drawText(")", parenLowerRect.left + 2, parenLowerRect.top + 37
				- TokenMetrics.getHeight(")") / 2, parenPaint);
		/* Body */
		parenBodyRect.left += 16;
		parenBodyRect.right += 7;

		curvePath.reset();
		curvePath.moveTo(parenBodyRect.left, parenBodyRect.top);
		curvePath.lineTo(parenBodyRect.right, parenBodyRect.top);
		curvePath.lineTo(parenBodyRect.right, parenBodyRect.bottom);
		curvePath.lineTo(parenBodyRect.left, parenBodyRect.bottom);
		curvePath.lineTo(parenBodyRect.left, parenBodyRect.top);
		drawPathScaled(canvas, curvePath, parenPaint);

		float increment = parenBodyRect.right - parenBodyRect.left;
		parenBodyRect.right -= increment;
		parenBodyRect.left -= increment;

		parenBodyRect.right += 0;
		parenBodyRect.left -= 6;
		if ((parenBodyRect.bottom - parenBodyRect.top) > 0) {
			/* Upper curve */
			curvePath.reset();
			curveX[0] = parenBodyRect.right;
			curveY[0] = parenBodyRect.top;
			curveX[1] = parenBodyRect.left;
			curveY[1] = parenBodyRect.top - 12;
			curveX[2] = parenBodyRect.left;
			curveY[2] = parenBodyRect.bottom + 12;
			curveX[3] = parenBodyRect.right;
			curveY[3] = parenBodyRect.bottom;
			curvePath.moveTo(curveX[0], curveY[0]);
			curvePath.quadTo(curveX[0], curveY[0] - 9, curveX[1], curveY[1]);
			curvePath.lineTo(curveX[2], curveY[2]);
			curvePath.lineTo(curveX[3], curveY[3]);
			curvePath.lineTo(curveX[0], curveY[0]);
			curvePath.close();
			drawPathScaled(canvas, curvePath, parenCurvePaint);

			/* Lower curve */
			curvePath.reset();
			curveX[0] = parenBodyRect.right;
			curveY[0] = parenBodyRect.top;
			curveX[1] = parenBodyRect.left;
			curveY[1] = parenBodyRect.top - 12;
			curveX[2] = parenBodyRect.left;
			curveY[2] = parenBodyRect.bottom + 12;
			curveX[3] = parenBodyRect.right;
			curveY[3] = parenBodyRect.bottom;
			curvePath.moveTo(curveX[3], curveY[3]);
			curvePath.quadTo(curveX[3], curveY[3] + 9, curveX[2], curveY[2]);
			curvePath.lineTo(curveX[1], curveY[1]);
			curvePath.lineTo(curveX[0], curveY[0]);
			curvePath.lineTo(curveX[3], curveY[3]);
			curvePath.close();
			drawPathScaled(canvas, curvePath, parenCurvePaint);
		}
	}

	/**
	 * The first switch picks the text offset inside location. The second maps asin, acos and atan
	 * to sin, cos and tan with a superscript -1, log to "ln" and log10 to "log". Any other name is
	 * drawn as is, with zero offsets when it has no case.
	 */
	private void drawFunctionName(String name, Canvas canvas, Rect location) {

		/* Initialize offsets */
		int offsetX = 0, offsetY = 0;

		switch (name) {
		case "acos":
		case "sin":
		case "cos":
		case "asin":
			offsetX = 3;
			offsetY = 39;
			break;
		case "atan":
		case "tan":
		case "tanh":
			offsetX = 5;
			offsetY = 39;
			break;
		case "sinh":
		case "cosh":
		case "log":
		case "log10":
			offsetX = 3;
			offsetY = 39;
			break;
		default:
		}

		// -1 selects the default branch, which draws the name unchanged.
		int displayForm = -1;

		switch (name) {
		case "acos":
			displayForm = 1;
			break;
		case "asin":
			displayForm = 0;
			break;
		case "atan":
			displayForm = 2;
			break;
		case "log":
			displayForm = 3;
			break;
		case "log10":
			displayForm = 4;
			break;
		default:
		}
		switch (displayForm) {
		case 0:
			canvas.drawText("sin", offsetX + location.left, offsetY
					+ location.top, functionPaint);
			drawMinusOne(canvas, location);
			break;
		case 1:
			canvas.drawText("cos", offsetX + location.left, offsetY
					+ location.top, functionPaint);
			drawMinusOne(canvas, location);
			break;
		case 2:
			canvas.drawText("tan", offsetX + location.left, offsetY
					+ location.top, functionPaint);
			drawMinusOne(canvas, location);
			break;
		case 3:
			canvas.drawText("ln", offsetX + location.left,
					offsetY + location.top, functionPaint);
			break;
		case 4:
			canvas.drawText("log", offsetX + location.left, offsetY
					+ location.top, functionPaint);
			break;
		default:
			canvas.drawText(name, location.left + offsetX, offsetY
					+ location.top, functionPaint);
		}
	}

	/**
	 * Right-aligned inside location: with location.right 100 the text starts at 100 - 18 - 7 = 75,
	 * 24 below the top.
	 */
	private void drawMinusOne(Canvas canvas, Rect location) {
		int superScriptPadding = 7;
		int minusOneWidth = 18;

		canvas.drawText("-1", location.right
				- minusOneWidth - superScriptPadding,
				location.top + 24, minusOnePaint);
	}

	private void drawAbsLeft(Canvas canvas, Rect location) {
		int leftAbsPadding = 6;
		int barWidth = 2;
		int rightAbsPadding = 5;

		copyRect(barRect, location);
		barRect.left += leftAbsPadding - 1;
		barRect.right -= rightAbsPadding + barWidth - 1;
		barRect.top += 2;
		barRect.bottom -= 2;
		absLinePath.reset();
		absLinePath.moveTo(location.left + leftAbsPadding, location.top);
		absLinePath.lineTo(location.left + leftAbsPadding, location.bottom);
		drawPathScaled(canvas, absLinePath, absBarPaint);
	}

	/**
	 * Same as drawAbsLeft, but the line is 4 in from the left edge.
	 */
	private void drawAbsRight(Canvas canvas, Rect location) {
		int rightAbsPadding = 4;
		int barWidth = 2;

		copyRect(barRect, location);
		barRect.left += rightAbsPadding + barWidth;
		barRect.right -= rightAbsPadding + 1;
		barRect.top += 2;
		barRect.bottom -= 2;
		absLinePath.reset();
		absLinePath.moveTo(location.left + rightAbsPadding, location.top);
		absLinePath.lineTo(location.left + rightAbsPadding, location.bottom);
		drawPathScaled(canvas, absLinePath, absBarPaint);
	}

	/**
	 * The outline starts on the left, drops to the hook's bottom, rises to just short of the
	 * top-right corner and runs to the corner. The bar over the radicand, highBarLength long, is
	 * stroked separately from the corner.
	 */
	private void drawRadical(Canvas canvas, Rect container, int highBarLength) {
		int horizontalRightPadding = 3;
		radicalPoints[0] = container.left + 6;
		radicalPoints[1] = container.bottom - 20;
		radicalPoints[2] = container.left + 15;
		radicalPoints[3] = container.bottom - 7;
		radicalPoints[4] = container.left + 15;
		radicalPoints[5] = container.bottom - 7;
		radicalPoints[6] = container.right - horizontalRightPadding;
		radicalPoints[7] = container.top + 6;
		radicalPoints[8] = container.right;
		radicalPoints[9] = container.top + 6;
		radicalPoints[10] = container.right + highBarLength;
		radicalPoints[11] = container.top + 6;

		radicalPath.reset();
		radicalPath.moveTo(radicalPoints[0], radicalPoints[1]);

		// Stops before the last pair, so this stroke covers the first five points and ends at the
		// corner, leaving the bar to the second stroke.
		for (int i = 2; i < radicalPoints.length - 2; i += 2) {
			radicalPath.lineTo(radicalPoints[i], radicalPoints[i + 1]);
		}

		drawPathScaled(canvas, radicalPath, radicalPaint);

		/* Code to draw the horizontal bar of the radical */

		radicalPath.reset();
		// The bar starts 0.4 left of the corner so it overlaps the outline: with container.right
		// 50 and highBarLength 30 it runs from 49.6 to 80. Every point is reassigned at the top of
		// the method, so the nudge does not carry over.
		radicalPoints[radicalPoints.length - 4] -= 0.4f;
		radicalPath.moveTo(radicalPoints[radicalPoints.length - 4],
				radicalPoints[radicalPoints.length - 3]);
		radicalPath.lineTo(radicalPoints[radicalPoints.length - 2],
				radicalPoints[radicalPoints.length - 1]);

		drawPathScaled(canvas, radicalPath, radicalPaint);
	}

	/**
	 * Draws a path in device coordinates, scaling the stroke width and miter
	 * by the canvas scale.
	 * 
	 * @param canvas
	 *            the canvas to draw on
	 * @param path
	 *            the path to draw on the canvas
	 * @param paint
	 *            the paint whose stroke settings are scaled for the path
	 */
	public static void drawPathScaled(Canvas canvas, Path path, Paint paint) {
		canvas.save();
		Matrix m = canvas.getMatrix();
		inverseMatrix.reset();
		m.invert(inverseMatrix);
		canvas.concat(inverseMatrix);
		path.transform(m);
		axisPoints[0] = 0;
		axisPoints[1] = 0;
		axisPoints[2] = 1;
		axisPoints[3] = 0;
		m.mapPoints(axisPoints);
		float unitPixelLength = (float) Math.sqrt(Math.pow((axisPoints[0] - axisPoints[2]), 2)
				+ Math.pow((axisPoints[1] - axisPoints[3]), 2));
		// A copy in scratchPaint carries the scaled stroke, so the shared source paint keeps its
		// settings.
		scratchPaint.set(paint);
		scratchPaint.setStrokeMiter(paint.getStrokeMiter() * unitPixelLength);
		scratchPaint.setStrokeWidth(unitPixelLength * paint.getStrokeWidth());
		canvas.drawPath(path, scratchPaint);
		canvas.restore();
	}

	/**
	 * Layout this node, starting at its top left corner (x, y)
	 * 
	 * @param x
	 * @param y
	 */
	public static void layoutAt(ExpressionNode2 root, int x, int y) {
		CalculatorDisplay.nodeBounds.clear();
		root.invalidate();
		root.placeChildren(x, y);

	}

	/**
	 * Place all the nodes at (x, y), given their height and width
	 * 
	 * @param x
	 * @param y
	 */
	private void placeChildren(int x, int y) {
		// Mirrors draw's geometry but only records rectangles, so any spacing change here needs
		// the same change in draw, or the recorded bounds will stop matching what is painted.
		int width = 0;
		cursorRect.set(x, y, x + this.getWidth(), y + this.getHeight());

		// The cursor's rect is not stored in nodeBounds. It is narrowed by 5 at top and bottom and
		// widened by 2 on each side, so (10, 0, 20, 50) becomes (8, 5, 22, 45), then copied into
		// cursorBounds.
		if (symbol.equals("cursor")) {
			cursorRect.top += 5;
			cursorRect.left -= 2;
			cursorRect.right += 2;
			cursorRect.bottom -= 5;
			CalculatorHelper.cursorBounds.set(cursorRect);
		} else {
			// A fresh Rect per node, keyed by the node itself.
			CalculatorDisplay.nodeBounds.put(this, new Rect(x, y,
					x + this.getWidth(), y + this.getHeight()));
			// Leaves record their rect and place nothing further.
			if (leaf) {
				/* do nothing */
			} else if (symbol.length() >= 4
					&& symbol.substring(symbol.length() - 3, symbol.length())
							.equals("(x)")) {

				// The argument starts after the function name and "(".
				children.get(0).placeChildren(
						x + TokenMetrics.getWidth(this.symbol.substring(0, this.symbol.length() - 3))
								+ TokenMetrics.getWidth("("), y);
			} else {

				switch (symbol) {
				/*
				 * Superclass node. Has multiple children within it. Causes them
				 * all to be laid out on the same midline.
				 */
				case "op":
					String parentSymbol = this.getParent().getSymbol();
					/*
					 * An empty op, or one holding only the cursor, is shown as
					 * a box
					 */

					if (symbol.equals("op")
							&& (parentSymbol.length() < 3 || !parentSymbol
									.substring(parentSymbol.length() - 3,
											parentSymbol.length())
									.equals("(x)"))) {
						// An empty op records only its own box rect.
						if (children.isEmpty()) {
							break;
						}

						else if (this.children.size() == 1
								&& this.children.get(0).getSymbol()
										.equals("cursor")) {
							// With only the cursor inside, the display's cursor node is placed 3
							// in from the box's left edge.
							CalculatorDisplay.cursor.placeChildren(x + 3, y);
							break;
						}
					}
					// Aligns every child on the largest child baseline: with a maximum of 30, a
					// child with baseline 20 gets top y + 10.
					int baseline = this.maxBaseline();
					width = 0;
					for (ExpressionNode2 p : children) {
						p.placeChildren(x + width, y + baseline - p.getBaseline());
						width += p.getWidth();
					}
					break;
				// Only the exponent is placed, at the node's top; a leading pow shifts it right
				// past the placeholder box.
				case "pow":
					int rightShiftOnLead = 0;
					if (this.isLeadingPosition()) {
						rightShiftOnLead = TokenMetrics.getWidth("op");
					}
					children.get(0).placeChildren(x + rightShiftOnLead, y);
					break;
				// The whole part goes on the center line, 1 pixel up. Numerator and denominator
				// are centered in fracWidth: widths 20 and 30 with padding 10 give fracWidth 40,
				// so the numerator starts 10 past fracLeft. Here the half bar is vinculum / 2
				// rounded down, while getBaseline rounds it up.
				case "mixedfrac":

					int leftPadding = TokenMetrics.getOffset("mixedLeft");
					int centerLine = this.getBaseline();
					children.get(0).placeChildren(
							x + leftPadding,
							y - 1 + centerLine
									- children.get(0).getBaseline());
					int fracLeft = x + leftPadding + children.get(0).getWidth();
					int fracWidth = Math.max(children.get(1).getWidth(),
							children.get(2).getWidth())
							+ TokenMetrics.getOffset("frac(a)(b)");
					int numeratorTop = y - 1 + centerLine
							- (children.get(1).getHeight() + TokenMetrics
									.getHeight("vinculum") / 2);
					children.get(1).placeChildren(
							(fracWidth - children.get(1).getWidth()) / 2 + fracLeft,
							numeratorTop);
					int denominatorTop = children.get(1).getHeight() + numeratorTop
							+ TokenMetrics.getHeight("vinculum");
					children.get(2).placeChildren(
							(fracWidth - children.get(2).getWidth()) / 2 + fracLeft,
							denominatorTop);

					break;
				// The index goes at the top-left and the radicand to the right of the hook, at the
				// same spots draw uses.
				case "nthroot":
					children.get(0).placeChildren(x, y);
					int drawHook = x + children.get(0).getWidth();
					int dropRadical = y + children.get(0).getHeight();

					/*
					 * Place the radicand
					 */
					drawHook -= TokenMetrics.getOffset("surdPonentLeft");
					dropRadical -= TokenMetrics.getOffset("surdPonentTop");
					children.get(1).placeChildren(
							drawHook + TokenMetrics.getOffset("surdLeft"),
							dropRadical + TokenMetrics.getOffset("surdTop"));
					break;
				case "sqrt":
					children.get(0).placeChildren(x + TokenMetrics.getOffset("surdLeft"),
							y + TokenMetrics.getOffset("surdTop"));
					break;
				// Centered on the fraction width: width 50 and a 30-wide numerator give x + 10.
				// The denominator starts below the numerator and the bar.
				case "frac(a)(b)":
					/*
					 * Numerator and denominator are centered on the width of
					 * the fraction
					 */
					children.get(0).placeChildren(x + (getWidth() - children.get(0).getWidth()) / 2, y);
					int dropBar = y + children.get(0).getHeight() + TokenMetrics.getHeight("vinculum");
					children.get(1).placeChildren(x + (getWidth() - children.get(1).getWidth()) / 2,
							dropBar);

					break;
				/*
				 * Superclass node. Only one child within it, and draw children
				 * around it
				 */
				case "abs":
					int rightOffset = TokenMetrics.getWidth("|");
					children.get(0).placeChildren(x + rightOffset, y);
					break;
				case "(x)":
					children.get(0).placeChildren(x + TokenMetrics.getWidth("("), y);
					break;
				// Same baseline alignment as op, without the placeholder cases.
				case "root":
					int base = maxBaseline();
					for (ExpressionNode2 p : children) {
						p.placeChildren(x + width, y + base - p.getBaseline());
						width += p.getWidth();
					}

					break;
				default:
					Log.d("FFS", "OMG BLOWUP IN DRAWCANVAS");
				}
			}
		}
	}

	/**
	 * Draw this node to canvas, starting at its top left corner (x, y)
	 * 
	 * @param canvas
	 * @param x
	 * @param y
	 */
	public void draw(Canvas canvas, int x, int y) {
		// Uses the cached measures, computing any that are dirty, so a tree edited without
		// invalidate may draw with stale sizes; layoutAt invalidates before placement.
		int width = 0;
		if (leaf) {
			if (symbol.equals("(")) {
				// leftParenPad narrows the rect handed to drawOpenParen.
				parenRect.set(x, y, x + this.getWidth() + leftParenPad, y
						+ this.getHeight());
				drawOpenParen(canvas, parenRect);
			} else if (symbol.equals(")")) {
				parenRect.set(x, y, x + this.getWidth() + rightParenPad, y + this.getHeight());
				drawCloseParen(canvas, parenRect);
			} else if (symbol.charAt(symbol.length() - 1) == '(') {
				// Function-open leaf: the name box is centered vertically on the leaf's baseline,
				// then an open parenthesis spanning the leaf's full height follows the name.
				parenRect.set(x, y + this.getBaseline() - TokenMetrics.getHeight(symbol.substring(0,
						symbol.length() - 1)) / 2, x + TokenMetrics.getWidth(symbol.substring(0,
						symbol.length() - 1)), y + this.getBaseline()
						- TokenMetrics.getHeight(symbol.substring(0, symbol.length() - 1)) / 2
						+ TokenMetrics.getHeight(symbol.substring(0, symbol.length() - 1)));
				drawFunctionName(symbol.substring(0, symbol.length() - 1), canvas, parenRect);
				parenRect.set(
						x + TokenMetrics.getWidth(symbol.substring(0, symbol.length() - 1)),
						y,
						x
								+ TokenMetrics.getWidth(symbol.substring(0, symbol.length() - 1))
								+ TokenMetrics.getWidth("(") + leftParenPad, y + this.getHeight());
				drawOpenParen(canvas, parenRect);
			} else if (symbol.equals("cursor")) {
				/* nothing to draw for the cursor here */
			} else if (digitKeys.contains(symbol)) {
				// Text leaves share a fixed offset from the node's top-left corner.
				canvas.drawText(symbol, -1 + x, 39 + y, digitPaint);
			} else if (operatorKeys.contains(symbol)) {
				canvas.drawText(symbol, -1 + x, 39 + y, operatorPaint);
			} else if (symbol.equals("nPr")) {
				canvas.drawText("P", -1 + x, 39 + y, operatorPaint);
			} else if (symbol.equals("nCr")) {
				canvas.drawText("C", -1 + x, 39 + y, operatorPaint);
			} else if (symbol.equals("0")) {
				canvas.drawText("0", -1 + x, 39 + y, zeroPaint);
			} else if (symbol.equals("/")) {
				// The "/", "*" and "pi" leaves are drawn with substitute glyphs, not their own
				// text.
				canvas.drawText("\u00F7", -1 + x, 39 + y, operatorPaint);
			} else if (symbol.equals("*")) {
				canvas.drawText("\u00D7", -1 + x, 39 + y, operatorPaint);
			} else if (symbol.equals(".")) {
				canvas.drawText(".", -1 + x - 6, 39 + y, operatorPaint);
			} else if (symbol.equals("-")) {
				// A minus is drawn as an underscore placed higher than other text.
				canvas.drawText("_", -1 + x, y + 24, operatorPaint);
			} else if (symbol.equals("pi")) {
				canvas.drawText("\u03C0", -1 + x, 39 + y, operatorPaint);
			} else if (symbol.equals("#")) {
				// A "#" leaf is drawn as "%" with zeroPaint, while a "%" leaf goes through
				// operatorKeys.
				canvas.drawText("%", -1 + x, 39 + y, zeroPaint);
			} else {
				// Unrecognized leaves are drawn as a rectangle over their measured bounds.
				Rect rect = new Rect();
				rect.set(x, y, x + this.getWidth(), y + this.getHeight());
				canvas.drawRect(rect, boxPaint);
			}
		}
		else{
			/* Inner nodes draw their decorations and their children */
		if (this.symbol.length() >= 4
				&& this.symbol.substring(this.symbol.length() - 3,
						this.symbol.length()).equals("(x)")) {
			/* Draw function */
			scratchRect.set(
					x,
					y + this.getBaseline() - TokenMetrics.getHeight(symbol.substring(0,
							symbol.length() - 3)) / 2,
					x + TokenMetrics.getWidth(symbol.substring(0, symbol.length() - 3)),
					y + this.getBaseline()
							- TokenMetrics.getHeight(symbol.substring(0, symbol.length() - 3)) / 2
							+ TokenMetrics.getHeight(symbol.substring(0, symbol.length() - 3)));
			// Drawn in order: name centered on the baseline, open parenthesis at full height, the
			// argument, then the close parenthesis after the argument.
			drawFunctionName(symbol.substring(0, symbol.length() - 3), canvas, scratchRect);
			/* Draw open paren */
			scratchRect.set(x
					+ TokenMetrics.getWidth(symbol.substring(0, symbol.length() - 3)), y, x
					+ TokenMetrics.getWidth(symbol.substring(0, symbol.length() - 3))
					+ TokenMetrics.getWidth("(") + leftParenPad, y + this.getHeight());
			drawOpenParen(canvas, scratchRect);
			/* Place children */
			children.get(0).draw(
					canvas,
					x + TokenMetrics.getWidth(symbol.substring(0, symbol.length() - 3))
							+ TokenMetrics.getWidth("("), y);
			/* Draw close paren */
			scratchRect.set(x
					+ TokenMetrics.getWidth(symbol.substring(0, symbol.length() - 3))
					+ TokenMetrics.getWidth("(") + children.get(0).getWidth(), y, x
					+ TokenMetrics.getWidth(symbol.substring(0, symbol.length() - 3))
					+ TokenMetrics.getWidth("(") + children.get(0).getWidth()
					+ TokenMetrics.getWidth(")") + rightParenPad, y + this.getHeight());
			drawCloseParen(canvas, scratchRect);
		} else
			switch (symbol) {
			/*
			 * Superclass node. Has multiple children within it. Causes them
			 * all to be laid out on the same midline.
			 */
			case "op":
				// Same placeholder rule as computeWidth and placeChildren. With only the cursor
				// inside, the cursor is drawn first and the box is then drawn over the same area.
				String parentSymbol = this.getParent().getSymbol();
				/*
				 * An empty op, or one holding only the cursor, is drawn as a box
				 */

				if (symbol.equals("op")
						&& (parentSymbol.length() < 3 || !parentSymbol
								.substring(parentSymbol.length() - 3,
										parentSymbol.length()).equals("(x)"))) {
					if (children.isEmpty()) {
						drawBox(canvas, x, y);
						break;
					} else if (this.children.size() == 1
							&& this.children.get(0).getSymbol()
									.equals("cursor")) {
						CalculatorDisplay.cursor.draw(canvas, x + 3, y);
						drawBox(canvas, x, y);
						break;
					}
				}
				int baseline = this.maxBaseline();
				width = 0;
				for (ExpressionNode2 p : children) {
					p.draw(canvas, x + width, y + baseline - p.getBaseline());
					width += p.getWidth();

				}
				break;
			case "pow":
				// The placeholder box goes below the exponent, overlapping it by the exponent
				// offset and shifted 3 to the left; x then moves past it for the exponent, as in
				// placeChildren.
				int heightPosition = children.get(0).getHeight();
				/* In leading position an empty box is drawn before the exponent */
				if (this.isLeadingPosition()) {
					scratchRect.set(x, y + heightPosition
							- TokenMetrics.getOffset("exponent"), x
							+ TokenMetrics.getWidth("op"), y + heightPosition
							- TokenMetrics.getOffset("exponent")
							+ TokenMetrics.getHeight("op"));
					drawBox(canvas, scratchRect.left - 3, scratchRect.top);

					x += TokenMetrics.getWidth("op");

				}
				children.get(0).draw(canvas, x, y);
				break;
			// The bar rect is inset by half the fraction padding, then 2 more on each side:
			// fracLeft 100, fracWidth 40 and padding 10 give 105 to 135, then 107 to 133. The line
			// runs 1.5 below the rect's top after that top moves down 1.
			case "mixedfrac":
				int leftPadding = TokenMetrics.getOffset("mixedLeft");
				int centerLine = this.getBaseline();
				children.get(0).draw(
						canvas,
						x + leftPadding,
						y - 1 + centerLine
								- children.get(0).getBaseline());
				int fracLeft = x + leftPadding + children.get(0).getWidth();
				int fracWidth = Math.max(children.get(1).getWidth(),
						children.get(2).getWidth())
						+ TokenMetrics.getOffset("frac(a)(b)");
				int numeratorTop = y - 1 + centerLine
						- (children.get(1).getHeight() + TokenMetrics
								.getHeight("vinculum") / 2);
				children.get(1).draw(
						canvas,
						(fracWidth - children.get(1).getWidth())
								/ 2
								+ fracLeft,
						numeratorTop);
				int barTop = children.get(1).getHeight() + numeratorTop;
				scratchRect.set(TokenMetrics.getOffset("frac(a)(b)") / 2 + fracLeft,
						barTop, fracLeft + fracWidth - TokenMetrics.getOffset("frac(a)(b)") / 2,
						TokenMetrics.getHeight("vinculum") + barTop);
				scratchRect.left += 2;
				scratchRect.right -= 2;
				scratchRect.top += 2 - 1;
				scratchRect.bottom -= 2 - 1;
				mixedFractionLinePath.reset();
				mixedFractionLinePath.moveTo(scratchRect.left, scratchRect.top + 1.5f);
				mixedFractionLinePath.lineTo(scratchRect.right, scratchRect.top + 1.5f);

				drawPathScaled(canvas, mixedFractionLinePath, fractionBarPaint);
				int denominatorTop = barTop + TokenMetrics.getHeight("vinculum");
				children.get(2).draw(
						canvas,
						(fracWidth - children.get(2).getWidth())
								/ 2 + fracLeft,
						denominatorTop);

				break;
			// Index first, then a radical from the hook as tall as the radicand plus surdTop, with
			// a bar as long as the radicand.
			case "nthroot":

				/*
				 * Draw the hook
				 */
				children.get(0).draw(canvas, x, y);
				int drawHook = x + children.get(0).getWidth();
				int dropRadical = y + children.get(0).getHeight();

				/*
				 * Draw the radical and the radicand
				 */
				drawHook -= TokenMetrics.getOffset("surdPonentLeft");
				dropRadical -= TokenMetrics.getOffset("surdPonentTop");
				radicalRect.set(drawHook, dropRadical, drawHook
						+ TokenMetrics.getOffset("surdLeft"), dropRadical
						+ children.get(1).getHeight()
						+ TokenMetrics.getOffset("surdTop"));
				drawRadical(canvas, radicalRect, children.get(1).getWidth());
				children.get(1).draw(canvas,
						drawHook + TokenMetrics.getOffset("surdLeft"),
						dropRadical + TokenMetrics.getOffset("surdTop"));
				break;
			case "sqrt":
				/*
				 * Draw the root symbol with the length of the child on the
				 * horizontal bar, then the body.
				 */
				radicalRect.set(x, y, x + TokenMetrics.getOffset("surdLeft"), y + this.getHeight());
				// The radical spans the node's full height and its bar the argument's width.
				drawRadical(canvas, radicalRect, children.get(0).getWidth());
				children.get(0).draw(canvas, x + TokenMetrics.getOffset("surdLeft"),
						y + TokenMetrics.getOffset("surdTop"));
				break;
			case "frac(a)(b)":
				/*
				 * Numerator, bar, then denominator, each centered on the width
				 * of the fraction
				 */
				children.get(0).draw(canvas, (this.getWidth() - children.get(0).getWidth()) / 2 + x,
						y);
				// The bar is drawn with the same insets as the mixed fraction's.
				int dropBar = y + children.get(0).getHeight();
				scratchRect.set(TokenMetrics.getOffset("frac(a)(b)") / 2 + x, dropBar,
						x + this.getWidth() - (TokenMetrics.getOffset("frac(a)(b)")) / 2, dropBar
								+ TokenMetrics.getHeight("vinculum"));
				scratchRect.left += 2;
				scratchRect.right -= 2;
				scratchRect.top += 2 - 1;
				scratchRect.bottom -= 2 - 1;
				fractionLinePath.reset();
				fractionLinePath.moveTo(scratchRect.left, scratchRect.top + 1.5f);
				fractionLinePath.lineTo(scratchRect.right, scratchRect.top + 1.5f);

				drawPathScaled(canvas, fractionLinePath, fractionBarPaint);
				children.get(1)
						.draw(canvas,
								(this.getWidth() - children.get(1)
										.getWidth())
										/ 2 + x, dropBar + TokenMetrics.getHeight("vinculum"));
				break;
			/*
			 * Superclass node. Only one child within it, and draw children
			 * around it
			 */
			case "abs":
				// Left bar in a "|"-wide strip, then the child, then the right bar after the
				// child.
				scratchRect.set(x, y, x + TokenMetrics.getWidth("|"), y + this.getHeight());
				int rightOffset = TokenMetrics.getWidth("|");
				/*
				 * Objectives: 1) Draw absolute value signs 2) Draw child
				 */

				drawAbsLeft(canvas, scratchRect);
				children.get(0).draw(canvas, x + rightOffset, y);
				rightOffset += children.get(0).getWidth();
				/*
				 * drop the right abs bar to canvas
				 */

				scratchRect.set(x + rightOffset, y, x + rightOffset + TokenMetrics.getWidth("|"),
						y + this.getHeight());
				drawAbsRight(canvas, scratchRect);

				break;
			case "(x)":
				// The open parenthesis rect is 3 narrower than "(", matching leftParenPad.
				scratchRect.set(x, y, x + TokenMetrics.getWidth("(") - 3, y + this.getHeight());
				rightOffset = TokenMetrics.getWidth("(");
				/*
				 * Objectives: 1) Draw parens 2) Draw child
				 */
				drawOpenParen(canvas, scratchRect);
				children.get(0).draw(canvas, x + rightOffset, y);
				/*
				 * draw the close paren
				 */
				rightOffset += children.get(0).getWidth();

				scratchRect.set(x + rightOffset, y, x + rightOffset
						+ TokenMetrics.getWidth(")"), y + this.getHeight());
				drawCloseParen(canvas, scratchRect);
				break;
			case "root":
				int base = maxBaseline();
				for (ExpressionNode2 p : children) {
					p.draw(canvas, x + width, y + base - p.getBaseline());
					width += p.getWidth();
				}

				break;
			default:
				Log.d("FFS", "OMG BLOWUP IN DRAWCANVAS");
			}
		}
	}

	/**
	 * Return a list of nodes which consists of the children of this node's
	 * children
	 */
	public ArrayList<ExpressionNode2> flattenChildren() {
		ArrayList<ExpressionNode2> flattened = new ArrayList<ExpressionNode2>();
		for (ExpressionNode2 p : this.children) {
			if (!p.isLeaf()) {
				flattened.addAll(p.getChildren());
			}
		}
		return flattened;
	}

	/* Node attribute utilities */
	private int sumWidths() {
		// Zero for no children.
		int sum = 0;
		for (ExpressionNode2 p : children) {
			sum += p.getWidth();
		}
		return sum;
	}

	private int sumHeights() {
		int sum = 0;
		for (ExpressionNode2 p : children) {
			sum += p.getHeight();
		}
		return sum;
	}

	private int maxBaseline() {
		// Starts at 0, so an empty node gets 0; op, sqrt and the function branches raise that to
		// half a glyph where they take a maximum.
		int baseline = 0;
		for (ExpressionNode2 p : children) {
			baseline = Math.max(baseline, p.getBaseline());
		}
		return baseline;
	}

	private int maxDescent() {
		int descent = 0;
		for (ExpressionNode2 p : children) {
			descent = Math.max(descent, p.getDescent());
		}
		return descent;
	}

	/**
	 * The widest child, or 0 with none.
	 */
	private int maxWidth() {
		int width = 0;
		for (ExpressionNode2 p : children) {
			width = Math.max(width, p.getWidth());
		}
		return width;
	}
}
