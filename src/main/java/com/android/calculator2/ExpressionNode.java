/*
 * Lays out and paints one node of a math expression tree on an Android Canvas. Each node holds a
 * token, its parent and its ordered children; leaves are single symbols, while inner nodes such as
 * root, op, pow, sqrt, nthroot, abs, frac(a)(b), mixedfrac and tokens ending in "(x)" arrange
 * their children. Width, height, ascent and descent are built recursively from the children, from
 * neighbouring siblings and from TokenMetrics sizes and offsets, and each value is cached on first
 * request. draw(canvas, x, y) walks the tree from the top, giving each child a top-left corner
 * computed from those same measurements. Parentheses and powers inspect siblings through the
 * parent, so any node that takes those paths must have a parent.
 */
package com.android.calculator2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;

public class ExpressionNode {
    /**
     * Selects how the node is measured and drawn: exact matches pick a switch case, while suffixes
     * such as "(x)" or a trailing '(' select function and parenthesis handling.
     */
    private String token;
    /**
     * Owner of this node's sibling list; getPrevious, isAtGroupStart and the parenthesis sizing
     * all read siblings through it, so a null parent fails on those paths.
     */
    private ExpressionNode parent;
    /**
     * Leaves are measured straight from TokenMetrics (parentheses excepted); non-leaves derive
     * their size from children.
     */
    private Boolean isLeaf;
    /**
     * Ordered left to right; several cases index it directly (child 0, 1, 2), so those node kinds
     * need that many children.
     */
    private ArrayList<ExpressionNode> children;
    private int size;
    private boolean widthDirty;
    private boolean heightDirty;
    private boolean ascentDirty;
    private boolean descentDirty;
    /**
     * Caches paired with the dirty flags above; the getters read these only after the matching
     * flag has been cleared.
     */
    private int cachedHeight = 0;
    private int cachedWidth = 0;
    private int cachedAscent = 0;
    private int cachedDescent = 0;
    /**
     * All four dirty flags start true, so the first call to each getter computes its value and
     * later calls return the cached one.
     */
    public ExpressionNode(ExpressionNode parent, String token, Boolean isleaf, int size){
        this.parent = parent;
        this.token = token;
        this.isLeaf = isleaf;
        this.size = size;
        this.children = new ArrayList<ExpressionNode>();
        this.ascentDirty = true;
        this.descentDirty = true;
        this.heightDirty = true;
        this.widthDirty = true;
    }
    public ArrayList<ExpressionNode> getChildren(){ return children; }
    public String getToken(){ return this.token; }
    /**
     * Clears the flag before computing, then stores and returns the result; once cleared, every
     * later call returns cachedWidth without recomputing.
     */
    public int getWidth (){
        if(this.widthDirty) {
            this.widthDirty = false;
            this.cachedWidth = computeWidth();
            return this.cachedWidth;
        }
        else
            return this.cachedWidth;
    }
    /**
     * Horizontal extent in pixels: leaves take the TokenMetrics width of their token, inner nodes
     * add their children's widths to the widths or offsets of whatever decoration they draw.
     */
    public int computeWidth() {
        int width = 0;
        if (this.isLeaf){
            return TokenMetrics.getWidth(token);
        } else {
            String token = this.token;
            // Function-call nodes such as "sin(x)": the name part (token minus its "(x)" suffix),
            // both parenthesis glyphs and the single argument child placed side by side.
            if (token.length() >= 4 && token.substring(token.length() - 3, token.length()).equals("(x)")) {
                width += this.children.get(0).getWidth();
                width += TokenMetrics.getWidth(this.token.substring(0, this.token.length() - 3));
                width += TokenMetrics.getWidth("(");
                width += TokenMetrics.getWidth(")");
            } else {
                switch (this.token) {
                    case "nthroot":
                        // The index (child 0) and radicand (child 1) sit side by side, widened by
                        // both surd offsets and narrowed by surdPonentLeft because draw shifts the
                        // radical that far back under the index.
                        width = this.sumWidths() + TokenMetrics.getOffset("surdRight") + TokenMetrics.getOffset("surdLeft") - TokenMetrics.getOffset("surdPonentLeft");
                        break;
                    case "sqrt":
                        width = this.sumWidths() + TokenMetrics.getOffset("surdRight") + TokenMetrics.getOffset("surdLeft");
                        break;
                    case "root":
                        // The top-level row: children are laid out in one line, so the width is
                        // their sum.
                        width = this.sumWidths();
                        break;
                    case "op":
                        String parentStr = this.parent.getToken();
                        // An op with no children, or holding only the cursor, gets the fixed
                        // placeholder width, unless the parent is a "(x)" function, in which case
                        // it sums its children and may come out zero.
                        if (this.children.size() == 0 && !(parentStr.length() >= 3 && parentStr.substring(parentStr.length() - 3, parentStr.length()).equals("(x)"))) //empty op
                        {
                            width += TokenMetrics.getWidth("op");
                        }else if (this.children.size() == 1 && this.children.get(0).getToken().equals("cursor") && !(parentStr.length() >= 3 && parentStr.substring(parentStr.length() - 3, parentStr.length()).equals("(x)"))) //placeholder
                        {
                            width += TokenMetrics.getWidth("op");
                        } else {
                            width = this.sumWidths();
                        }
                        break;
                    // Bare parentheses around one child: "(" width + child width + ")" width,
                    // matching the x advances in draw.
                    case "(x)":
                        width += this.children.get(0).getWidth();
                        width += TokenMetrics.getWidth("(");
                        width += TokenMetrics.getWidth(")");
                        break;
                    case "mixedfrac":
                        int wholeWidth = this.children.get(0).getWidth();
                        int numWidth = this.children.get(1).getWidth();
                        int denomWidth = this.children.get(2).getWidth();
                        // The fraction part is as wide as its wider line plus the frac padding;
                        // e.g. numerator 30, denominator 45, padding 10 gives 55, then whole part
                        // and mixedLeft are added.
                        int fracWidth = Math.max(numWidth, denomWidth) + TokenMetrics.getOffset("frac(a)(b)"); // sum of width of frac and offset
                        width = wholeWidth + fracWidth + TokenMetrics.getOffset("mixedLeft");
                        break;
                    case "frac(a)(b)":
                        // Padded wider line, but never narrower than an empty placeholder; e.g. op
                        // width 30, children 40 and 25, padding 10 gives max(30, 50) = 50.
                        width = Math.max(TokenMetrics.getWidth("op"), maxWidth() + TokenMetrics.getOffset("frac(a)(b)"));
                        break;
                    case "abs":
                        width += this.children.get(0).getWidth();
                        // One bar glyph on each side of the single child.
                        width += TokenMetrics.getWidth("|") * 2;
                        break;
                    // Child 0 is the exponent. With a base already before it, the node is only as
                    // wide as the exponent; at the start of a group it also reserves room for the
                    // placeholder base that draw paints.
                    case "pow":
                        ExpressionNode prev = this.getPrevious();

                        // By Java precedence this reads (prev is a plain base) ||
                        // !isAtGroupStart(). A null prev makes the first part false and
                        // isAtGroupStart true, so the else branch runs; a prev of "pow" is not a
                        // group start, so only the exponent width counts.
                        if (!(prev == null) && !prev.getToken().equals("pow") && !(prev.getToken().charAt(prev.getToken().length() - 1) == '(') && !prev.getToken().equals("cursor") || !isAtGroupStart()) {
                            width = this.children.get(0).getWidth();
                        } else {
                            width += TokenMetrics.getWidth("op");
                            width += this.children.get(0).getWidth();
                        }
                        break;
                    default:
                        // Unrecognised inner token: only a debug log, and width stays 0.
                        Log.d("FFS", "OMG BLOWUP IN GETWIDTH");
                        break;
                }
            }
        }
        return width;
    }
    /**
     * Same lazy cache as getWidth: the flag is cleared, computeHeight runs once, and the result is
     * reused afterwards.
     */
    public int getHeight (){
        if(this.heightDirty) {
            this.heightDirty = false;
            this.cachedHeight = computeHeight();
            return this.cachedHeight;
        }
        else
            return this.cachedHeight;
    }
    /**
     * Vertical extent in pixels. Most inner nodes build it from their children's heights or from
     * the ascent/descent split; parentheses and powers also depend on neighbouring siblings.
     */
    public int computeHeight (){
        int height = 0;
        if (this.isLeaf){
            // Parenthesis glyphs and function openers such as "sin(" stretch to the content beside
            // them, never shrinking below the ")" glyph height.
            if (this.token.equals("(") || this.token.equals(")") || this.token.charAt(this.token.length()-1) == '(') { //parenthesis or function opener: as tall as its siblings
                int parenHeight = TokenMetrics.getHeight(")");

                // ")" scans the siblings before it, an opener scans those after it, each taking
                // the largest ascent and largest descent independently; e.g. neighbours with
                // (ascent 20, descent 10) and (15, 25) give 20 + 25 = 45, which beats a 40-pixel
                // glyph.
                ArrayList<ExpressionNode> siblings = this.parent.getChildren();
                if (this.token.equals(")")) {
                    int up = 0;
                    int down = 0;

                    for (int i = 0; i < siblings.size() && siblings.get(i) != this; i++) {
                        up = Math.max(up, siblings.get(i).getAscent());
                        down = Math.max(down, siblings.get(i).getDescent());
                        int value = down+up;
                        if (value > parenHeight) {
                            parenHeight = value;
                        }
                    }
                } else {
                    int down = 0;
                    int up = 0;

                    // Walks backward from the last sibling and stops on reaching this node, so it
                    // covers every sibling after the opener up to the end of the list.
                    for (int i = siblings.size()-1; i >= 0 && siblings.get(i) != this; i--) {
                        up = Math.max(up, siblings.get(i).getAscent());
                        down = Math.max(down, siblings.get(i).getDescent());
                        int value = down+up;
                        if (value > parenHeight) {
                            parenHeight = value;
                        }
                    }
                }

                return parenHeight;
            }
            // Ordinary leaf: the fixed height TokenMetrics gives its token.
            return TokenMetrics.getHeight(this.token);
        } else {
            String token = this.token;
            // A function call is as tall as its argument; the name and parentheses are centred on
            // it in draw.
            if (token.length() >= 4 && token.substring(token.length() - 3, token.length()).equals("(x)")) {
                height = this.children.get(0).getHeight();
            } else {
                switch (this.token) {
                    case "nthroot":
                        // Index and radicand heights stacked, plus the radical's top margin, less
                        // the surdPonentTop overlap by which draw lowers the radical under the
                        // index.
                        height = this.sumHeights() + TokenMetrics.getOffset("surdTop") - TokenMetrics.getOffset("surdPonentTop");
                        break;
                    // Radicand plus the surdTop gap above it where the radical's bar runs.
                    case "sqrt":
                        int childHeight = this.children.get(0).getHeight();
                        height += childHeight;
                        height += TokenMetrics.getOffset("surdTop");
                        break;
                    case "root":
                        // Children share one baseline, so the row spans the deepest descent below
                        // it and the tallest ascent above it rather than any single child's
                        // height.
                        int maxUp = this.maxAscent();
                        int maxDown = this.maxDescent();
                        height = maxUp + maxDown;
                        break;
                    case "op":
                        // An empty op is a placeholder box of fixed height; a non-empty one, even
                        // if it holds only the cursor, uses its children's baseline extents.
                        if (this.children.size() == 0) {
                            height = TokenMetrics.getHeight("op");
                        } else {
                            int up = this.maxAscent();
                            int down = this.maxDescent();
                            height = up + down;
                        }
                        break;
                    case "frac(a)(b)":
                        // Numerator over denominator with the vinculum strip between them.
                        height = this.sumHeights();
                        height += TokenMetrics.getHeight("vinculum");
                        break;
                    case "(x)":
                        height = this.children.get(0).getHeight();
                        break;
                    case "mixedfrac":
                        // Uses this node's own ascent and descent, which come from the whole part
                        // and the half-heights of numerator and denominator, so height equals
                        // ascent plus descent.
                        int wholeUp = this.getAscent();
                        int wholeDown = this.getDescent();
                        height = wholeUp + wholeDown;
                        break;
                    case "abs":
                        height = this.children.get(0).getHeight();
                        break;
                    // Height depends on what the exponent rises above: a placeholder, the cursor,
                    // an earlier power, or an ordinary base.
                    case "pow":
                        int currentHeight = 0;
                        ExpressionNode prev = this.getPrevious();
                        int exp = 0;
                        // No base: exponent over a placeholder box, overlapping by the exponent
                        // offset; e.g. exponent 30, box 40, offset 10 gives 60.
                        if (isAtGroupStart()) {
                            exp = TokenMetrics.getHeight("op");
                            currentHeight = (int) Math.ceil(this.children.get(0).getHeight());
                            currentHeight += exp;
                            currentHeight -= TokenMetrics.getOffset("exponent");
                        } else if (prev.getToken().equals("cursor")) {
                            // The cursor stands where the base would be; when it starts the group
                            // it serves as the base, otherwise the token before the cursor is
                            // used.
                            if (prev.isAtGroupStart()) {
                                currentHeight = prev.getHeight();
                                currentHeight += (int) Math.ceil(this.children.get(0).getHeight());
                                currentHeight -= TokenMetrics.getOffset("exponent");
                            } else {
                                ExpressionNode prev2 = prev.getPrevious();
                                // Chained power behind the cursor: remove the earlier exponent
                                // from its height to get the base part, then add this exponent
                                // with no offset.
                                if (prev2.getToken().equals("pow")) {
                                    int prevHeight = prev2.getHeight();
                                    int prevExp = prev2.children.get(0).getHeight();
                                    currentHeight = prevHeight - prevExp;
                                    currentHeight += (int) Math.ceil(this.children.get(0).getHeight());
                                } else {
                                    currentHeight = prev2.getHeight();
                                    currentHeight += (int) Math.ceil(this.children.get(0).getHeight());
                                    currentHeight -= TokenMetrics.getOffset("exponent");
                                }
                            }
                        } else if (prev.getToken().equals("pow")) {
                            // Chained power such as a^b^c: the earlier pow's height minus its
                            // exponent leaves its base part; e.g. 60 - 30 = 30, plus a 25-pixel
                            // exponent gives 55.
                            int prevHeight = prev.getHeight();
                            int prevExp = prev.children.get(0).getHeight();
                            currentHeight = prevHeight - prevExp;
                            currentHeight += (int) Math.ceil(this.children.get(0).getHeight());
                        } else {
                            // Ordinary base: base height plus exponent height, less the overlap by
                            // which the exponent sinks onto the base.
                            currentHeight = prev.getHeight();
                            currentHeight += (int) Math.ceil(this.children.get(0).getHeight());
                            currentHeight -= TokenMetrics.getOffset("exponent");
                        }
                        height = currentHeight;
                        break;
                    // Unrecognised inner token: debug log only, and height stays 0.
                    default:
                        Log.d("FFS", "OMG BLOWUP IN GETHEIGHT");
                        break;
                }
            }
        }
        return height;
    }
    /**
     * Distance from the node's top to the line its parent aligns on; root and op place each child
     * at (parent ascent - child ascent) below their own top. The flag is cleared first and the
     * value computed once.
     */
    public int getAscent(){
        if (this.ascentDirty) {
            this.ascentDirty = false;

            // Index node: the index height less the surdPonentTop overlap, plus the radicand's
            // ascent (at least half a placeholder) and the surdTop gap above it.
            if (this.token.equals("nthroot")) {
                int ponentUp = Math.max(this.children.get(1).getAscent(), TokenMetrics.getHeight("op") / 2);
                ponentUp += TokenMetrics.getOffset("surdTop");

                this.cachedAscent = ponentUp + this.children.get(0).getHeight() - TokenMetrics.getOffset("surdPonentTop");
                return this.cachedAscent;
            } else if (this.token.equals("sqrt")) {
                // Radicand ascent, never below half a placeholder, raised by the bar gap.
                this.cachedAscent = Math.max(this.maxAscent(), TokenMetrics.getHeight("op") / 2) + TokenMetrics.getOffset("surdTop");
                return this.cachedAscent;
            } else if (this.token.equals("op")) {
                // Never less than half a placeholder, so an empty op still centres its box on the
                // line.
                this.cachedAscent = Math.max(this.maxAscent(), TokenMetrics.getHeight("op") / 2);
                return this.cachedAscent;
            } else if (this.token.length() > 1 && this.token.charAt(this.token.length() - 1) == ')' && this.token.charAt(this.token.length() - 2) == 'x') {
                // Tokens ending in "x)", which covers "(x)" and function nodes, take the
                // children's ascent but at least half a ")" glyph.
                int ascent = Math.max(this.maxAscent(), TokenMetrics.getHeight(")") / 2);
                this.cachedAscent = ascent;
                return this.cachedAscent;
            } else if (this.token.equals("abs")) {
                this.cachedAscent = Math.max(this.maxAscent(), TokenMetrics.getHeight("|") / 2);
                return this.cachedAscent;
            } else if (this.token.equals("mixedfrac")) {
                // Numerator height plus half the vinculum rounded up, or the whole part's ascent
                // if larger; (v + 2 - 1) / 2 is ceil(v / 2), e.g. v = 5 gives 3.
                this.cachedAscent = Math.max(this.children.get(0).getAscent(), this.children.get(1).getHeight() + ((TokenMetrics.getHeight("vinculum") + 2 - 1) / 2));
                return this.cachedAscent;
            } else if (this.token.equals("pow")) {
                // A pow's ascent is its height above the base's descent line, so ascent plus
                // descent equals getHeight in every branch.
                ExpressionNode prev = this.getPrevious();
                int middle;

                // Ordinary base: anything except a missing sibling, another pow, or an opener
                // ending in '('.
                if (prev != null && !prev.getToken().equals("pow") && prev.getToken().charAt(prev.getToken().length() - 1) != '(') {
                    // A cursor in mid-group is skipped and the token before it is treated as the
                    // base.
                    if (prev.getToken().equals("cursor") && !prev.isAtGroupStart()) {
                        ExpressionNode prev2 = prev.getPrevious();
                        // In this branch getDescent also returns prev2's descent, so both sides
                        // measure from the same line.
                        if (prev2.getToken().equals("pow")) {
                            middle = this.getHeight() - this.getDescent();
                        } else {
                            middle = this.getHeight() - prev2.getDescent();
                        }
                    } else {
                        // Height above the base's descent; e.g. height 55 with a base descent of
                        // 20 gives ascent 35.
                        middle = this.getHeight() - prev.getDescent();
                    }
                } else if (prev != null && prev.getToken().equals("pow")) {
                    // getDescent copies the earlier pow's descent here, so this subtracts that
                    // same value.
                    middle = this.getHeight() - this.getDescent();
                } else {
                    // At a group start the base is the placeholder, so the descent is half a
                    // placeholder.
                    middle = this.getHeight() - TokenMetrics.getHeight("op") / 2;
                }
                this.cachedAscent = middle;
                return this.cachedAscent;
            } else if (this.token.equals("frac(a)(b)")) {
                // The vinculum's centre is the alignment line: numerator height plus half the
                // vinculum rounded up.
                this.cachedAscent = this.children.get(0).getHeight() + (TokenMetrics.getHeight("vinculum") + 2 - 1) / 2;
                return this.cachedAscent;
            } else
            {
                // Openers such as "(" or "sin(" match the tallest ascent among the siblings after
                // them, at least half their own glyph height.
                if (this.getToken().charAt(this.getToken().length() - 1) == '(') {
                    ArrayList<ExpressionNode> siblings = this.parent.getChildren();
                    // Integer division: a 41-pixel glyph contributes 20.
                    int result = TokenMetrics.getHeight(this.getToken()) / 2;
                    int height;
                    for (int i = siblings.size() - 1; i >= 0 && siblings.get(i) != this; i--) {
                        result = Math.max(result, siblings.get(i).getAscent());
                    }
                    height = result;
                    this.cachedAscent = height;
                    return this.cachedAscent;
                } else if (this.getToken().equals(")")) {
                    // ")" looks at the siblings before it, mirroring computeHeight for closing
                    // parentheses.
                    ArrayList<ExpressionNode> siblings = this.parent.getChildren();

                    int result = TokenMetrics.getHeight(this.getToken()) / 2;
                    int height;
                    for (int i = 0; i <siblings.size() && siblings.get(i) != this; i++) {
                        result = Math.max(result, siblings.get(i).getAscent());
                    }
                    height = result;
                    this.cachedAscent = height;
                    return this.cachedAscent;
                } else {
                    // Other nodes are split evenly about their middle; integer halving means an
                    // odd height such as 41 gives ascent 20 and descent 20.
                    int height = this.getHeight() / 2;
                    this.cachedAscent = height;
                    return this.cachedAscent;
                }
            }
        } else {
            return this.cachedAscent;
        }
    }
    /**
     * Distance from the alignment line down to the node's bottom, cached on first call like
     * getAscent; each case mirrors the matching ascent rule.
     */
    public int getDescent(){
        if (this.descentDirty) {
            this.descentDirty = false;

            if (this.token.equals("nthroot")) {
                // The radicand's depth (and the index's, since maxDescent covers both children),
                // never less than half a placeholder.
                this.cachedDescent = Math.max(this.maxDescent(), TokenMetrics.getHeight("op") / 2);
                return this.cachedDescent;
            } else if (this.token.equals("sqrt")) {
                this.cachedDescent = Math.max(this.maxDescent(), TokenMetrics.getHeight("op") / 2);
                return this.cachedDescent;
            } else if (this.token.equals("op")) {
                this.cachedDescent = Math.max(this.maxDescent(), TokenMetrics.getHeight("op") / 2);
                return this.cachedDescent;
            } else if (this.token.length() > 1 && this.token.charAt(this.token.length() - 1) == ')' && this.token.charAt(this.token.length() - 2) == 'x') {
                // Function and parenthesis nodes hang at least half a ")" glyph below the line.
                this.cachedDescent = Math.max(this.maxDescent(), TokenMetrics.getHeight(")") / 2);
                return this.cachedDescent;
            } else if (this.token.equals("abs")) {
                this.cachedDescent = Math.max(this.maxDescent(), TokenMetrics.getHeight("|") / 2);
                return this.cachedDescent;
            } else if (this.token.equals("mixedfrac")) {
                // Denominator height plus half the vinculum rounded up, or the whole part's
                // descent if deeper.
                this.cachedDescent = Math.max(this.children.get(0).getDescent(), this.children.get(2).getHeight() + ((TokenMetrics.getHeight("vinculum") + 2 - 1) / 2));
                return cachedDescent;
            } else if (this.token.equals("pow")) {
                // A pow takes its base's descent, since the exponent only extends upward.
                ExpressionNode prev = this.getPrevious();
                int middle;

                if (prev != null && !prev.getToken().equals("pow") && prev.getToken().charAt(prev.getToken().length() - 1) != '(') {
                    if (prev.getToken().equals("cursor") && !prev.isAtGroupStart()) {
                        ExpressionNode prev2 = prev.getPrevious();
                        if (prev2.getToken().equals("pow")) {
                            // Both branches use the token before the cursor as the base.
                            middle = prev2.getDescent();
                        } else {
                            middle = prev2.getDescent();
                        }
                    } else {
                        middle = prev.getDescent();
                    }
                } else if (prev != null && prev.getToken().equals("pow")) {
                    middle = prev.getDescent();
                } else {
                    // No base: the placeholder box is centred on the line, so half its height
                    // hangs below.
                    middle = TokenMetrics.getHeight("op") / 2;
                }
                this.cachedDescent = middle;
                return this.cachedDescent;
            } else if (this.token.equals("frac(a)(b)")) {
                // The denominator sits below the vinculum, so the descent is its height plus the
                // vinculum's lower half.
                this.cachedDescent = this.children.get(1).getHeight() + ((TokenMetrics.getHeight("vinculum") + 2 - 1) / 2);
                return this.cachedDescent;
            } else
            {
                // Openers reach as deep as the deepest sibling after them.
                if (this.getToken().charAt(this.getToken().length() - 1) == '(') {
                    ArrayList<ExpressionNode> siblings = this.parent.getChildren();

                    int result = TokenMetrics.getHeight(this.getToken()) / 2;
                    int height;
                    for (int i = siblings.size() - 1; i >= 0 && siblings.get(i) != this; i--) {
                        result = Math.max(result, siblings.get(i).getDescent());
                    }
                    height = result;
                    this.cachedDescent = height;
                    return this.cachedDescent;
                } else if (this.getToken().equals(")")) {
                    ArrayList<ExpressionNode> siblings = this.parent.getChildren();

                    int result = TokenMetrics.getHeight(this.getToken()) / 2;
                    int height;
                    // ")" reaches as deep as the deepest sibling before it.
                    for (int i = 0; i <siblings.size() && siblings.get(i) != this; i++) {
                        result = Math.max(result, siblings.get(i).getDescent());
                    }
                    height = result;
                    this.cachedDescent = height;
                    return this.cachedDescent;
                } else {
                    // Integer half of the height, matching the ascent fallback.
                    int height = this.getHeight() / 2;
                    this.cachedDescent = height;
                    return this.cachedDescent;
                }
            }
        } else {
            return this.cachedDescent;
        }
    }


    /**
     * True when nothing that could act as a base precedes this node: it is first among its
     * siblings, follows a token ending in '(', or follows the cursor and that cursor is itself
     * first or follows such a token.
     */
    public boolean isAtGroupStart() {
        ExpressionNode prev = this.getPrevious();
        ExpressionNode prev2 = null;
        if (prev != null) {
            prev2 = prev.getPrevious();
        }
        // prev2 is only read when prev is the cursor, and the null check short-circuits before
        // charAt. A token of "" would make charAt throw.
        return prev == null || prev.getToken().charAt(prev.getToken().length() - 1) == '(' || (prev.getToken().equals("cursor") && (prev2 == null || prev2.getToken().charAt(prev2.getToken().length() - 1) == '('));
    }
    /**
     * Finds this node in the parent's list by identity and returns its left neighbour, or null
     * when it is first; it needs a non-null parent.
     */
    public ExpressionNode getPrevious() {
        ArrayList<ExpressionNode> siblings = this.parent.getChildren();
        ExpressionNode result = null;
        for (int i = 0; i < siblings.size(); i++) {
            if(siblings.get(i) == this) {
                if (i > 0)
                    result =  siblings.get(i - 1);
                break;
            }
        }
        return result;
    }
    /**
     * Identity equality, so two nodes with the same token are still different, which getPrevious's
     * identity scan also relies on.
     */
    @Override
    public boolean equals(Object other) {
        return other == this;
    }

    @Override
    public String toString() {
        return this.getToken();
    }
    /**
     * Hashes by token; identical nodes share a token, so this agrees with identity equality.
     */
    @Override
    public int hashCode(){
        return this.getToken().hashCode();
    }
    /**
     * Outlines the empty-slot box: the op cell inset by the op offset on every side, then by two
     * more pixels, stroked two pixels wide.
     */
    public void drawPlaceholder (Canvas canvas, int x, int y) {
        int left = x + TokenMetrics.getOffset("op");
        int top = y + TokenMetrics.getOffset("op");
        int right = x + TokenMetrics.getWidth("op") - TokenMetrics.getOffset("op");
        int bottom = y +  TokenMetrics.getHeight("op") - TokenMetrics.getOffset("op");
        new Rect(left, top, right, bottom);
        Paint paint = new Paint(CalculatorHelper.borderPaint);
        paint.setColor(CalculatorHelper.buttonBgColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);

        int shave = 2;
        int vsize = TokenMetrics.getOffset("op");
        vsize = vsize-shave;
        Rect rect = new Rect(left+shave, top+shave, right-shave, bottom-shave);
        Path path = new Path();
        path.moveTo(rect.left,rect.top);
        path.lineTo(rect.right,rect.top);
        path.lineTo(rect.right, rect.bottom);
        path.lineTo(rect.left, rect.bottom);
        path.lineTo(rect.left, rect.top);
        path.close();
        // Goes through drawPathScaled so the outline is stroked in device space with a width
        // scaled by the canvas transform.
        drawPathScaled(canvas, path, paint);
    }
    /**
     * Stretchable left parenthesis: one glyph for the top half, one for the bottom half, and a
     * filled strip between them. It moves the caller's rect in place, so callers call rect.set
     * again before reusing it.
     */
    public void drawLeftParen (Canvas canvas, Rect rect) {
        rect.left -= 7;
        rect.right -= 7;

        Paint paint = new Paint(CalculatorHelper.borderPaint);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(CalculatorHelper.buttonBgColor);
        paint.setTextSize(40);

        Paint paint0 = new Paint(CalculatorHelper.borderPaint);
        paint0.setStyle(Paint.Style.FILL);
        paint0.setColor(CalculatorHelper.operatorBgColor);

        // Widens the rect before the three horizontal bands are derived from it.
        rect.right += 3;

        RectF rect1 = new RectF(rect);
        RectF rect2 = new RectF(rect);
        RectF rect3 = new RectF(rect);

        // Top band and bottom band are each half a glyph tall, and the middle band is whatever
        // remains; e.g. a 60-pixel node with a 40-pixel glyph leaves a 20-pixel middle band, and a
        // node exactly as tall as the glyph leaves none.
        rect1.bottom = rect1.top + TokenMetrics.getHeight("(") / 2;
        rect3.top = rect3.bottom - TokenMetrics.getHeight("(") / 2;
        rect2.top = rect1.bottom;
        rect2.bottom = rect3.top;

        // The bottom glyph is raised by half its height so that only its lower part falls in the
        // bottom band.
        canvas.drawText("(", rect1.left+2, rect1.top+37, paint);
        canvas.drawText("(", rect3.left+2, rect3.top+37-TokenMetrics.getHeight("(") / 2, paint);

        // Narrows the middle band to a thin column before filling it.
        rect2.left += 9.5;
        rect2.right += -1;
        Path path = new Path();
        rect2.left += .3;
        path.moveTo(rect2.left,rect2.top);
        path.lineTo(rect2.right,rect2.top);
        path.lineTo(rect2.right, rect2.bottom);
        path.lineTo(rect2.left, rect2.bottom);
        path.lineTo(rect2.left, rect2.top);

        drawPathScaled(canvas, path, paint);

        // Moves the column right by its own width, then widens it, for the two curved fills below.
        float shift = rect2.right - rect2.left;
        rect2.right += shift;
        rect2.left += shift;

        rect2.left -= .1;
        rect2.right += 5;
        // Skipped when the node is only one glyph tall, since there is no middle band to cover.
        if (rect2.bottom-rect2.top > 0.0f) {
            Paint paint1 = new Paint(CalculatorHelper.borderPaint);
            paint1.setColor(CalculatorHelper.operatorBgColor);
            paint1.setStyle(Paint.Style.FILL);
            paint1.setAntiAlias(true);
            Path path1 = new Path();
            float[] xpoints1 = new float[4];
            float[] ypoints1 = new float[4];
            xpoints1[0] = rect2.left;
            ypoints1[0] = rect2.top-1;
            xpoints1[1] = rect2.right;
            ypoints1[1] = rect2.top-12;
            xpoints1[2] = rect2.right;
            ypoints1[2] = rect2.bottom+12;
            xpoints1[3] = rect2.left;
            ypoints1[3] = rect2.bottom;
            path1.moveTo(xpoints1[0], ypoints1[0]);
            path1.quadTo(xpoints1[0], ypoints1[0]-10, xpoints1[1], ypoints1[1]);
            path1.lineTo(xpoints1[2], ypoints1[2]);
            path1.lineTo(xpoints1[3], ypoints1[3]);
            path1.lineTo(xpoints1[0], ypoints1[0]);
            path1.close();
            // The same curved outline is drawn again from the bottom corner, bulging downward.
            drawPathScaled(canvas, path1, paint1);
            path1 = new Path();
            float[] xpoints2 = new float[4];
            float[] ypoints2 = new float[4];
            xpoints2[0] = rect2.left;
            ypoints2[0] = rect2.top-1;
            xpoints2[1] = rect2.right;
            ypoints2[1] = rect2.top-12;
            xpoints2[2] = rect2.right;
            ypoints2[2] = rect2.bottom+12;
            xpoints2[3] = rect2.left;
            ypoints2[3] = rect2.bottom+1;
            path1.moveTo(xpoints2[3], ypoints2[3]);
            path1.quadTo(xpoints2[3], ypoints2[3] + 10, xpoints2[2], ypoints2[2]);
            path1.lineTo(xpoints2[1], ypoints2[1]);
            path1.lineTo(xpoints2[0], ypoints2[0]);
            path1.lineTo(xpoints2[3], ypoints2[3]);
            path1.close();
            drawPathScaled(canvas, path1, paint1);
        }
    }
    /**
     * Mirror of drawLeftParen for ")": glyph halves at top and bottom with a filled column between
     * them; it also moves the caller's rect in place.
     */
    public void drawRightParen(Canvas canvas, Rect rect)
    {
        rect.left -= 9;
        rect.right -= 9;


        Paint paint = new Paint(CalculatorHelper.borderPaint);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(CalculatorHelper.buttonBgColor);
        paint.setTextSize(40);

        Paint paint0 = new Paint(CalculatorHelper.borderPaint);
        paint0.setStyle(Paint.Style.FILL);
        paint0.setColor(CalculatorHelper.operatorBgColor);

        // Shifts the left edge before the three bands are derived, mirroring the widening in
        // drawLeftParen.
        rect.left += 2;

        RectF rect1 = new RectF(rect);
        RectF rect2 = new RectF(rect);
        RectF rect3 = new RectF(rect);

        // Band split as in drawLeftParen, using the ")" glyph height.
        rect1.bottom = rect1.top + TokenMetrics.getHeight(")") / 2;
        rect3.top = rect3.bottom - TokenMetrics.getHeight(")") / 2;
        rect2.top = rect1.bottom;
        rect2.bottom = rect3.top;

        // The lower glyph is lifted by half its height so its bottom part fills the bottom band.
        canvas.drawText(")", rect1.left+2, rect1.top+37, paint);
        canvas.drawText(")", rect3.left+2, rect3.top+37-TokenMetrics.getHeight(")") / 2, paint);

        // Column for the middle band is placed further right, then filled through drawPathScaled.
        rect2.left += 16;
        rect2.right += 7;
        Path path = new Path();
        path.moveTo(rect2.left,rect2.top);
        path.lineTo(rect2.right,rect2.top);
        path.lineTo(rect2.right, rect2.bottom);
        path.lineTo(rect2.left, rect2.bottom);
        path.lineTo(rect2.left, rect2.top);

        drawPathScaled(canvas, path, paint);

        // Moves the column left by its own width and widens it leftward for the two curved fills.
        float shift = rect2.right-rect2.left;
        rect2.right -= shift;
        rect2.left -= shift;

        rect2.right += 0;
        rect2.left -= 6;

        // Only drawn when the middle band has positive height.
        if (rect2.bottom-rect2.top > 0.0f) {
            Paint paint1 = new Paint(CalculatorHelper.borderPaint);
            paint1.setColor(CalculatorHelper.operatorBgColor);
            paint1.setStyle(Paint.Style.FILL);
            paint1.setAntiAlias(true);
            Path path1 = new Path();
            float[] xpoints1 = new float[4];
            float[] ypoints1 = new float[4];
            xpoints1[0] = rect2.right;
            ypoints1[0] = rect2.top;
            xpoints1[1] = rect2.left;
            ypoints1[1] = rect2.top - 12;
            xpoints1[2] = rect2.left;
            ypoints1[2] = rect2.bottom + 12;
            xpoints1[3] = rect2.right;
            ypoints1[3] = rect2.bottom;
            path1.moveTo(xpoints1[0], ypoints1[0]);
            path1.quadTo(xpoints1[0], ypoints1[0] - 9, xpoints1[1], ypoints1[1]);
            path1.lineTo(xpoints1[2], ypoints1[2]);
            path1.lineTo(xpoints1[3], ypoints1[3]);
            path1.lineTo(xpoints1[0], ypoints1[0]);
            path1.close();
            drawPathScaled(canvas, path1, paint1);
            path1 = new Path();
            float[] xpoints2 = new float[4];
            float[] ypoints2 = new float[4];
            xpoints2[0] = rect2.right;
            ypoints2[0] = rect2.top;
            xpoints2[1] = rect2.left;
            ypoints2[1] = rect2.top - 12;
            xpoints2[2] = rect2.left;
            ypoints2[2] = rect2.bottom + 12;
            xpoints2[3] = rect2.right;
            ypoints2[3] = rect2.bottom;
            path1.moveTo(xpoints2[3], ypoints2[3]);
            path1.quadTo(xpoints2[3], ypoints2[3] + 9, xpoints2[2], ypoints2[2]);
            path1.lineTo(xpoints2[1], ypoints2[1]);
            path1.lineTo(xpoints2[0], ypoints2[0]);
            path1.lineTo(xpoints2[3], ypoints2[3]);
            path1.close();
            drawPathScaled(canvas, path1, paint1);
        }
    }
    /**
     * Draws a function's name in 40-pixel text at the top-left of rect; inverse trig names are
     * shown as their base name followed by a small "-1".
     */
    private void drawFunctionName(String token, Canvas canvas, Rect rect) {
        int side = 0;
        int down = 0;
        Paint paint = new Paint(CalculatorHelper.shadowPaint);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(CalculatorHelper.buttonBgColor);
        paint.setTextSize(40);

        // Baseline drop and left inset per known name; a name not listed keeps both at zero.
        switch (token) {
            case "asin":
                down = 39;
                side = 3;
                break;
            case "acos":
                down = 39;
                side = 3;
                break;
            case "atan":
                down = 39;
                side = 5;
                break;
            case "sin":
                down = 39;
                side = 3;
                break;
            case "cos":
                down = 39;
                side = 3;
                break;
            case "tan":
                down = 39;
                side = 5;
                break;
            case "sinh":
                down = 39;
                side = 3;
                break;
            case "cosh":
                down = 39;
                side = 3;
                break;
            case "tanh":
                down = 39;
                side = 5;
                break;
            case "log10":
                down = 39;
                side = 3;
                break;
            case "log":
                down = 39;
                side = 3;
                break;
        }

        // inverse functions are drawn as the base name with a -1 superscript
        int trigNum = 0;
        // trigNum picks the substitute text: 0 to 2 for inverse sine, cosine and tangent, 3 for
        // "log" shown as "ln", 4 for "log10" shown as "log", and -1 to draw the token as is.
        // "asin" keeps the initial 0.
        switch (token) {
            case "log":
                trigNum = 3;
                break;
            case "acos":
                trigNum = 1;
                break;
            case "asin":
                break;
            case "atan":
                trigNum = 2;
                break;
            case "log10":
                trigNum = 4;
                break;
            default:
                trigNum = -1;
                break;
        }

        // Only the three inverse trig cases add the "-1".
        switch (trigNum) {
            case 0:
                canvas.drawText("sin", side + rect.left, down + rect.top, paint);
                drawMinusOne(canvas, rect);
                break;
            case 1:
                canvas.drawText("cos", side + rect.left, down + rect.top, paint);
                drawMinusOne(canvas, rect);
                break;
            case 2:
                canvas.drawText("tan", side + rect.left, down + rect.top, paint);
                drawMinusOne(canvas, rect);
                break;
            case 3:
                canvas.drawText("ln", side + rect.left, down + rect.top, paint);
                break;
            case 4:
                canvas.drawText("log", side + rect.left, down + rect.top, paint);
                break;
            default:
                canvas.drawText(token, rect.left + side, down + rect.top, paint);
                break;
        }
    }
    /**
     * Small 24-pixel "-1" drawn near the top-right corner of the name's rect.
     */
    private void drawMinusOne(Canvas canvas, Rect rect) {
        Paint paint = new Paint(CalculatorHelper.borderPaint);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(CalculatorHelper.buttonBgColor);
        paint.setTextSize(24);

        canvas.drawText("-1", rect.right-18-7, rect.top+24, paint);
    }
    /**
     * Single vertical stroke six pixels in from the left edge, running the full rect height; the
     * stroke width is rescaled by drawPathScaled.
     */
    private void drawLeftBar(Canvas canvas, Rect rect) {
        Rect rect2 = new Rect(rect);

        Paint paint = new Paint(CalculatorHelper.borderPaint);
        paint.setColor(CalculatorHelper.buttonBgColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2.5f);

        rect2.left += 5;
        rect2.right -= 6;
        rect2.top += 2;
        rect2.bottom -= 2;
        Path path = new Path();

        path.moveTo(rect.left+6, rect.top);
        path.lineTo(rect.left+6, rect.bottom);

        drawPathScaled(canvas, path, paint);
    }
    /**
     * Right bar of an absolute value: a vertical stroke four pixels in from the rect's left, full
     * height.
     */
    private void drawRightBar(Canvas canvas, Rect rect) {
        Rect rect2 = new Rect(rect);
        Paint paint = new Paint(CalculatorHelper.borderPaint);
        paint.setColor(CalculatorHelper.buttonBgColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2.5f);

        rect2.left += 6;
        rect2.right -= 5;
        rect2.top += 2;
        rect2.bottom -= 2;
        Path path = new Path();

        path.moveTo(rect.left+4, rect.top);
        path.lineTo(rect.left+4, rect.bottom);

        drawPathScaled(canvas, path, paint);
    }
    /**
     * Radical sign as one polyline: a short lead-in down to the bottom, a rising stroke to near
     * the top-right of rect, then a horizontal bar extending width pixels past rect.right over the
     * radicand.
     */
    private void drawRadicalSign(Canvas canvas, Rect rect, int width) {
        Paint paint = new Paint(CalculatorHelper.borderPaint);
        paint.setColor(CalculatorHelper.buttonBgColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);

        paint.setAntiAlias(true);
        float width_1 = rect.left + 6;
        float height_1 = rect.bottom - 20;
        float width_2 = rect.left + 15;
        float height_2 = rect.bottom -7;
        float width_3 =  rect.left + 15;
        float height_3 = rect.bottom - 7;
        float width_4 = rect.right -3;
        float height_4 = rect.top + 6;
        float width_5 = rect.right;
        float height_5 = rect.top + 6;
        float width_6 = rect.right + width;
        float height_6 = rect.top + 6;

        // x, y pairs
        float[] points = {width_1, height_1, width_2, height_2, width_3, height_3, width_4, height_4, width_5, height_5, width_6, height_6};
        // points holds x, y pairs, so the loop steps by two from the second pair; the third point
        // repeats the second, which adds a zero-length segment.
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i+=2)
        {
            path.lineTo(points[i], points[i + 1]);
        }
        drawPathScaled(canvas, path, paint);
    }
    /**
     * Strokes a path in device pixels while keeping the canvas transform's geometry: the path is
     * mapped through the current matrix, the canvas matrix is undone, and the stroke width is
     * scaled by the matrix's x-axis scale factor.
     */
    void drawPathScaled(Canvas canvas, Path path, Paint paint) {
        // Saved here and restored at the end, so the inverse matrix applied below never leaks to
        // later drawing.
        canvas.save();
        Matrix current = canvas.getMatrix();
        Matrix inverse = new Matrix();
        current.invert(inverse);
        canvas.concat(inverse);
        // Moves the path into device coordinates; with the inverse concatenated, the canvas now
        // draws those coordinates unchanged.
        path.transform(current);
        // Maps the unit vector from (0,0) to (1,0); the distance between the mapped points is the
        // horizontal scale, e.g. 2 under a 2x zoom.
        float[] points1 = new float[] {0, 0, 1, 0};
        current.mapPoints(points1);
        float scale = (float)Math.sqrt(Math.pow(points1[0] - points1[2], 2) + Math.pow(points1[1] - points1[3], 2));
        Paint newPaint = new Paint(CalculatorHelper.borderPaint);
        // set() copies every attribute of the given paint, replacing what was copied from
        // borderPaint.
        newPaint.set(paint);
        // Stroke width and miter are multiplied by that scale, so a 2.5-pixel stroke under a 2x
        // matrix is drawn 5 device pixels wide.
        newPaint.setStrokeMiter(paint.getStrokeMiter()*scale);
        newPaint.setStrokeWidth(paint.getStrokeWidth()*scale);
        canvas.drawPath(path, newPaint);
        canvas.restore();
    }
    /**
     * Paints this node with its top-left at (x, y) and recurses into children at positions derived
     * from the same widths, heights and ascents used in layout, so measurements must be current
     * before drawing.
     */
    public void draw(Canvas canvas, int x, int y) {
        Rect rect = new Rect();
        Paint borderPaint;
        int i = 0;
        if (this.isLeaf) //IF IS LEAF
        {
            // Standalone "(" leaf: the parenthesis box is three pixels narrower than the node's
            // width.
            if (this.token.equals("(")) {
                rect.set(x, y, getWidth() + x - 3, getHeight() + y);
                borderPaint = CalculatorHelper.borderPaint;
                Paint blue = new Paint(borderPaint);
                blue.setColor(Color.BLUE);
                blue.setStyle(Paint.Style.FILL);
                drawLeftParen(canvas, rect);
            } else if (this.token.equals(")")) {
                // Standalone ")" leaf: the box covers the full node width and height.
                rect.set(x, y, getWidth() + x + 0, getHeight() + y);
                borderPaint = CalculatorHelper.borderPaint;
                Paint blue = new Paint(borderPaint);
                blue.setColor(Color.BLUE);
                blue.setStyle(Paint.Style.FILL);
                drawRightParen(canvas, rect);
            } else if (this.token.charAt(this.token.length() - 1) == '(') { //function name leaf
                // Name box is vertically centred on the node's ascent line: top = y + ascent -
                // nameHeight / 2, for a height of nameHeight.
                rect.set(x, getAscent() - TokenMetrics.getHeight(this.token.substring(0, this.token.length() - 1))/ 2 + y, x + TokenMetrics.getWidth(this.token.substring(0, this.token.length() - 1)), getAscent() - TokenMetrics.getHeight(this.token.substring(0, this.token.length() - 1)) / 2 + y + TokenMetrics.getHeight(this.token.substring(0, this.token.length() - 1)));
                borderPaint = CalculatorHelper.borderPaint;

                Paint shadow = new Paint(borderPaint);
                shadow.setStyle(Paint.Style.FILL);
                shadow.setAntiAlias(true);
                shadow.setColor(CalculatorHelper.buttonBgColor);
                shadow.setTextSize(24);
                drawFunctionName(this.token.substring(0, this.token.length() - 1), canvas, rect);

                // Advances past the name so the parenthesis starts where the name ends.
                x += TokenMetrics.getWidth(this.token.substring(0, this.token.length() - 1));
                // The parenthesis spans the full node height, which computeHeight stretched to the
                // siblings after this opener.
                rect.set(x, y, x + TokenMetrics.getWidth("(") - 3, getHeight() + y);
                borderPaint = CalculatorHelper.borderPaint;
                Paint blue = new Paint(borderPaint);
                blue.setColor(Color.BLUE);
                blue.setStyle(Paint.Style.FILL);
                drawLeftParen(canvas, rect);
            } else { //every other leaf
                // Any other leaf occupies the node's full box.
                rect.set(x, y, getWidth() + x, getHeight() + y);
                borderPaint = CalculatorHelper.borderPaint;
                Paint outlinePaint = new Paint(borderPaint);
                outlinePaint.setColor(Color.BLUE);

                borderPaint = CalculatorHelper.borderPaint;
                Paint fillPaint = new Paint(borderPaint);
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setAntiAlias(true);
                fillPaint.setColor(CalculatorHelper.buttonBgColor);
                fillPaint.setTextSize(40);

                // Glyphs are drawn one pixel left of x with a baseline 39 pixels below y, except
                // where a case says otherwise.
                int shift = 1;
                Paint textPaint = new Paint(fillPaint);
                textPaint.setTypeface(CalculatorHelper.fillPaint.getTypeface());
                Paint textPaint1 = new Paint(fillPaint);
                textPaint1.setTypeface(CalculatorHelper.shadowPaint.getTypeface());

                // The cursor leaf only adjusts the box: four pixels narrower... rather, two pixels
                // wider on each side and five pixels shorter at top and bottom.
                if (this.token.equals("cursor")) {
                    rect.top += 5;
                    rect.left -= 2;
                    rect.right += 2;
                    rect.bottom -= 5;
                } else {
                    outlinePaint.setStyle(Paint.Style.FILL);
                    // Each known token maps to its display glyph ("/" as "÷", "*" as "×", "pi" as
                    // "π", "-" as "_" with a baseline 24 pixels down); "0" and "#" use the shadow
                    // paint's typeface and "1" to "9" the fill paint's. A token with no match is
                    // painted as a filled blue rectangle over its box.
                    if (this.token.equals("nPr"))
                        canvas.drawText("P", x - shift, y + 39, fillPaint);
                    else if (this.token.equals("nCr"))
                        canvas.drawText("C", x - shift, y + 39, fillPaint);
                    else if (this.token.equals("!"))
                        canvas.drawText("!", x - shift, y + 39, fillPaint);
                    else if (this.token.equals("0")) {
                        canvas.drawText("0", x - shift, y + 39, textPaint1);
                    } else if (this.token.equals("1")) {
                        canvas.drawText("1", x - shift, y + 39, textPaint);
                    } else if (this.token.equals("2")) {
                        canvas.drawText("2", x - shift, y + 39, textPaint);
                    } else if (this.token.equals("3")) {
                        canvas.drawText("3", x - shift, y + 39, textPaint);
                    } else if (this.token.equals("4")) {
                        canvas.drawText("4", x - shift, y + 39, textPaint);
                    } else if (this.token.equals("5")) {
                        canvas.drawText("5", x - shift, y + 39, textPaint);
                    } else if (this.token.equals("6")) {
                        canvas.drawText("6", x - shift, y + 39, textPaint);
                    } else if (this.token.equals("7")) {
                        canvas.drawText("7", x - shift, y + 39, textPaint);
                    } else if (this.token.equals("8")) {
                        canvas.drawText("8", x - shift, y + 39, textPaint);
                    } else if (this.token.equals("9")) {
                        canvas.drawText("9", x - shift, y + 39, textPaint);
                    } else if (this.token.equals("+"))
                        canvas.drawText("+", x - shift, y + 39, fillPaint);
                    else if (this.token.equals("-"))
                        canvas.drawText("_", x - shift, y + 24, fillPaint);
                    else if (this.token.equals("/"))
                        canvas.drawText("÷", x - shift, y + 39, fillPaint);
                    else if (this.token.equals("*"))
                        canvas.drawText("×", x - shift, y + 39, fillPaint);
                    else if (this.token.equals("."))
                        canvas.drawText(".", x - shift - 6, y + 39, fillPaint);
                    else if (this.token.equals("pi"))
                        canvas.drawText("π", x - shift, y + 39, fillPaint);
                    else if (this.token.equals("e"))
                        canvas.drawText("e", x - shift, y + 39, fillPaint);
                    else if (this.token.equals("%"))
                        canvas.drawText("%", x - shift, y + 39, fillPaint);
                    else if (this.token.equals("#"))
                        canvas.drawText("%", x - shift, y + 39, textPaint1);
                    else if (this.token.equals("Ans"))
                        canvas.drawText("Ans", x - shift, y + 39, fillPaint);
                    else if (this.token.equals("A"))
                        canvas.drawText("A", x - shift, y + 39, fillPaint);
                    else if (this.token.equals("B"))
                        canvas.drawText("B", x - shift, y + 39, fillPaint);
                    else if (this.token.equals("C"))
                        canvas.drawText("C", x - shift, y + 39, fillPaint);
                    else if (this.token.equals("D"))
                        canvas.drawText("D", x - shift, y + 39, fillPaint);
                    else if (this.token.equals("X"))
                        canvas.drawText("X", x - shift, y + 39, fillPaint);
                    else if (this.token.equals("Y"))
                        canvas.drawText("Y", x - shift, y + 39, fillPaint);
                    else
                        canvas.drawRect(rect, outlinePaint);
                }
            }
        } else {//NOT LEAF
            // Inner nodes either draw a function call or dispatch on the exact token.
            borderPaint = CalculatorHelper.borderPaint;
            Paint blue = new Paint(borderPaint);

            String token = this.token;
            // Function call "name(x)": name, stretchable "(", argument child and stretchable ")"
            // drawn left to right, each advancing x by the width computeWidth counted for it.
            if (token.length() >= 4 && token.substring(token.length() - 3, token.length()).equals("(x)")) {
                this.maxHeight();

                borderPaint = CalculatorHelper.borderPaint;
                Paint newBorderPaint = new Paint(borderPaint);
                newBorderPaint.setColor(Color.BLUE);
                newBorderPaint.setStyle(Paint.Style.FILL);
                // Name box centred on the ascent line, as for function opener leaves, using the
                // token with its "(x)" suffix removed.
                rect.set(x, getAscent() - TokenMetrics.getHeight(this.token.substring(0, this.token.length() - 3)) / 2 + y, x + TokenMetrics.getWidth(this.token.substring(0, this.token.length() - 3)), getAscent() - TokenMetrics.getHeight(this.token.substring(0, this.token.length() - 3)) / 2 + y + TokenMetrics.getHeight(this.token.substring(0, this.token.length() - 3)));

                borderPaint = CalculatorHelper.borderPaint;
                Paint shadow = new Paint(borderPaint);
                shadow.setStyle(Paint.Style.FILL);
                shadow.setAntiAlias(true);
                shadow.setColor(CalculatorHelper.buttonBgColor);
                shadow.setTextSize(24);
                drawFunctionName(this.token.substring(0, this.token.length() - 3), canvas, rect);

                x += TokenMetrics.getWidth(this.token.substring(0, this.token.length() - 3));

                // Parenthesis boxes span the full node height, which equals the argument's height.
                rect.set(x, y, x + TokenMetrics.getWidth("(") - 3, getHeight() + y);
                borderPaint = CalculatorHelper.borderPaint;
                drawLeftParen(canvas, rect);

                x += TokenMetrics.getWidth("(");
                // The argument is drawn at the node's top y, as it defines the node's height.
                this.children.get(0).draw(canvas, x, y);
                x += this.children.get(0).getWidth();
                // Closing parenthesis box starts right after the argument.
                rect.set(x, y, x + TokenMetrics.getWidth(")") + 0, getHeight() + y);
                borderPaint = CalculatorHelper.borderPaint;
                drawRightParen(canvas, rect);
            } else {
                switch (this.token) { //special case drawn nodes
                    // Top-level row: children laid out left to right on one baseline.
                    case "root": { //root node
                        int maxUp = this.maxAscent();
                        int d = 0;
                        for (ExpressionNode child : this.children) {
                            // Each child's top is lowered by the gap between the row's ascent and
                            // its own; e.g. row ascent 30 and child ascent 20 places it 10 pixels
                            // down.
                            child.draw(canvas, x + d, y + maxUp - child.getAscent());
                            d += child.getWidth();
                        }
                        break;
                    }
                    // Operand slot: a placeholder box when empty or holding only the cursor,
                    // otherwise a baseline-aligned row of children.
                    case "op": { //op node
                        String parentStr = this.parent.getToken();
                        // Inside a "(x)" function the placeholder is never drawn, matching
                        // computeWidth, which sums the children there instead.
                        if (this.token.equals("op") && !(parentStr.length() >= 3 && parentStr.substring(parentStr.length() - 3, parentStr.length()).equals("(x)"))) {
                            if (this.children.isEmpty()) { //draw placeholder if empty
                                int endX = x + getWidth();
                                int endY = y + getHeight();
                                rect = new Rect();
                                rect.set(x, y, endX, endY);
                                drawPlaceholder(canvas, x, y);
                                break;
                            }
                            // A slot holding just the cursor still shows the placeholder, in the
                            // same box width computeWidth gave it.
                            if (this.children.size() == 1 && this.children.get(0).getToken().equals("cursor")) //draw placeholder if only the cursor is inside
                            {
                                int endX = x + getWidth();
                                int endY = y + getHeight();
                                rect = new Rect();
                                rect.set(x, y, endX, endY);
                                drawPlaceholder(canvas, x, y);
                                break;
                            }
                        }
                        int maxUp = this.maxAscent();
                        for (ExpressionNode child : this.children) {
                            // i accumulates widths, so children sit end to end; the shared i
                            // starts at 0 on every draw call.
                            child.draw(canvas, x + i, y + maxUp - child.getAscent());
                            i += child.getWidth();
                        }
                        break;
                    }
                    case "abs": { //abs node
                        // Left bar in a box as wide as the "|" glyph and as tall as the node; x
                        // then moves past it.
                        rect.set(x, y, x + TokenMetrics.getWidth("|"), getHeight() + y);
                        x += TokenMetrics.getWidth("|");
                        drawLeftBar(canvas, rect);
                        // The child is drawn at the node's top, as the node's height is the
                        // child's height.
                        this.children.get(0).draw(canvas, x, y);
                        x += this.children.get(0).getWidth();
                        rect.set(x, y, x + TokenMetrics.getWidth("|"), getHeight() + y);
                        drawRightBar(canvas, rect);
                        break;
                    }
                    // Index root: the small index (child 0) goes top-left, then the radical is
                    // tucked under it by the surdPonentLeft and surdPonentTop overlaps, then the
                    // radicand (child 1) goes inside the radical.
                    case "nthroot": { //nthroot node
                        this.children.get(0).draw(canvas, x, y);
                        // Moves to the index's lower-right corner less the overlaps, which is
                        // where the radical begins.
                        x += this.children.get(0).getWidth() - TokenMetrics.getOffset("surdPonentLeft");
                        y += this.children.get(0).getHeight() - TokenMetrics.getOffset("surdPonentTop");

                        //bounds of the radical sign
                        int right = x + TokenMetrics.getOffset("surdLeft");
                        // Radical box: surdLeft wide, as tall as the radicand plus the top gap.
                        int bottom = y + this.children.get(1).getHeight() + TokenMetrics.getOffset("surdTop");

                        rect = new Rect(x, y, right, bottom);

                        //bounds of the line over the radicand
                        int left = x + TokenMetrics.getOffset("surdLeft");
                        int top = y;
                        right = left + this.children.get(1).getWidth();
                        bottom = y + TokenMetrics.getOffset("surdTop");

                        new Rect(left, top, right, bottom);

                        //draw radical sign
                        drawRadicalSign(canvas, rect, this.children.get(1).getWidth());
                        // The radicand starts past the radical's left part and below its bar.
                        x += TokenMetrics.getOffset("surdLeft");
                        y += TokenMetrics.getOffset("surdTop");
                        this.children.get(1).draw(canvas, x, y);
                        break;
                    }
                    // Square root: radical box from the node's top-left, surdLeft wide and as tall
                    // as the node, with its bar extending over the radicand's width.
                    case "sqrt": { //square root node
                        //bounds of the radical sign
                        int right = x + TokenMetrics.getOffset("surdLeft");
                        int bottom = y + getHeight();
                        rect = new Rect(x, y, right, bottom);
                        //bounds of the line over the radicand
                        int left = x + TokenMetrics.getOffset("surdLeft");
                        right = x + TokenMetrics.getOffset("surdLeft") + this.children.get(0).getWidth();
                        bottom = y + TokenMetrics.getOffset("surdTop");
                        new Rect(left, y, right, bottom);

                        //draw radical sign
                        drawRadicalSign(canvas, rect, this.children.get(0).getWidth());
                        // Radicand sits past the radical's left part and below the surdTop gap,
                        // matching computeWidth and computeHeight.
                        x += TokenMetrics.getOffset("surdLeft");
                        y += TokenMetrics.getOffset("surdTop");

                        this.children.get(0).draw(canvas, x, y);
                        break;
                    }
                    // Bare parentheses: "(" box (three pixels narrower than the glyph width),
                    // child, then ")" box, advancing x by each part's width.
                    case "(x)": { //parenthesized node
                        rect.set(x, y, x + TokenMetrics.getWidth("(") - 3, getHeight() + y);
                        x += TokenMetrics.getWidth("(");
                        borderPaint = CalculatorHelper.borderPaint;
                        Paint parenPaint = new Paint(borderPaint);
                        parenPaint.setColor(Color.BLUE);
                        parenPaint.setStyle(Paint.Style.FILL);
                        drawLeftParen(canvas, rect);
                        // The child is drawn at the node's top since the node's height is the
                        // child's height.
                        this.children.get(0).draw(canvas, x, y);
                        x += this.children.get(0).getWidth();
                        rect.set(x, y, x + TokenMetrics.getWidth(")"), getHeight() + y);
                        drawRightParen(canvas, rect);
                        break;
                    }
                    // Fraction: numerator centred on top, vinculum below it, denominator centred
                    // underneath.
                    case "frac(a)(b)": { //frac node: draw line
                        // Centring offset is half the spare width; e.g. node width 50 and
                        // numerator width 40 draws it 5 pixels in.
                        this.children.get(0).draw(canvas, x + (getWidth() - this.children.get(0).getWidth()) / 2, y);
                        int lineY = y + this.children.get(0).getHeight();
                        // The vinculum runs the node's width less half the frac padding on each
                        // side, and sits directly below the numerator.
                        rect.set(x + TokenMetrics.getOffset("frac(a)(b)") / 2, lineY, x + getWidth() - TokenMetrics.getOffset("frac(a)(b)") / 2, lineY + TokenMetrics.getHeight("vinculum"));
                        borderPaint = CalculatorHelper.borderPaint;
                        Paint linePaint = new Paint(borderPaint);
                        linePaint.setColor(CalculatorHelper.buttonBgColor);
                        linePaint.setStyle(Paint.Style.FILL);
                        // The box is inset two pixels horizontally and one vertically; the line
                        // itself is drawn 1.5 pixels below the inset top.
                        rect.left += 2;
                        rect.right -= 2;
                        rect.top++;
                        rect.bottom--;
                        Path path = new Path();
                        path.moveTo(rect.left, rect.top + 1.5f);
                        path.lineTo(rect.right, rect.top + 1.5f);
                        linePaint.setStyle(Paint.Style.STROKE);
                        linePaint.setAntiAlias(true);
                        linePaint.setStrokeWidth(2.5f);
                        // Stroked through drawPathScaled so its 2.5-pixel width follows the canvas
                        // scale.
                        drawPathScaled(canvas, path, linePaint);
                        // The denominator starts below the full vinculum height, matching the
                        // sumHeights-plus-vinculum height.
                        lineY += TokenMetrics.getHeight("vinculum");
                        this.children.get(1).draw(canvas, x + (getWidth() - this.children.get(1).getWidth()) / 2, lineY);
                        break;
                    }
                    // Mixed fraction: the whole part is inset by mixedLeft and aligned on the
                    // node's ascent line, followed by a fraction whose vinculum sits on that line.
                    case "mixedfrac": { //mixed fraction: whole part, then fraction
                        int mixedLeft = TokenMetrics.getOffset("mixedLeft");
                        int ascent = getAscent();
                        // The whole part's top is placed so its ascent line meets the node's, one
                        // pixel higher than y + ascent.
                        this.children.get(0).draw(canvas, x + mixedLeft, y - 1 + ascent - this.children.get(0).getAscent());
                        // The fraction begins after the inset and the whole part, as computeWidth
                        // counted them.
                        int fracOffset = mixedLeft + this.children.get(0).getWidth();
                        // Same padded fraction width as computeWidth, used to centre both lines.
                        int fracWidth = Math.max(this.children.get(1).getWidth(), this.children.get(2).getWidth()) + TokenMetrics.getOffset("frac(a)(b)");
                        // The numerator's bottom is placed half a vinculum (rounded down) above
                        // the ascent line, so the vinculum straddles that line.
                        int numY = y - 1 + ascent - (this.children.get(1).getHeight() + TokenMetrics.getHeight("vinculum") / 2);
                        int fracX = x + fracOffset;
                        this.children.get(1).draw(canvas, fracX + (fracWidth - this.children.get(1).getWidth()) / 2, numY);
                        // The vinculum's top starts right under the numerator.
                        int lineY = numY + this.children.get(1).getHeight();
                        // Vinculum box spans the fraction width minus half the padding at each
                        // side, as in frac(a)(b).
                        rect.set(fracX + TokenMetrics.getOffset("frac(a)(b)") / 2, lineY, fracX + fracWidth - TokenMetrics.getOffset("frac(a)(b)") / 2, lineY + TokenMetrics.getHeight("vinculum"));
                        borderPaint = CalculatorHelper.borderPaint;
                        Paint linePaint = new Paint(borderPaint);
                        linePaint.setColor(CalculatorHelper.buttonBgColor);
                        linePaint.setStyle(Paint.Style.FILL);
                        rect.left += 2;
                        rect.right -= 2;
                        rect.top++;
                        rect.bottom--;
                        Path path = new Path();
                        path.moveTo(rect.left, rect.top + 1.5f);
                        path.lineTo(rect.right, rect.top + 1.5f);
                        linePaint.setStyle(Paint.Style.STROKE);
                        linePaint.setAntiAlias(true);
                        linePaint.setStrokeWidth(2.5f);
                        drawPathScaled(canvas, path, linePaint);
                        lineY += TokenMetrics.getHeight("vinculum");
                        // The denominator is centred under the vinculum within the same fraction
                        // width.
                        this.children.get(2).draw(canvas, fracX + (fracWidth - this.children.get(2).getWidth()) / 2, lineY);
                        break;
                    }
                    // Power: only the exponent (child 0) and, when there is no base, a placeholder
                    // base are drawn; an existing base is a separate sibling that draws itself.
                    case "pow": { //power node
                        int exponentHeight = this.children.get(0).getHeight();
                        this.getPrevious();
                        // At a group start the placeholder sits below the exponent, overlapping it
                        // by the exponent offset, the same stacking that computeHeight uses.
                        if (isAtGroupStart()) { //no base: draw a placeholder for it
                            rect.set(x, y + exponentHeight - TokenMetrics.getOffset("exponent"), x + TokenMetrics.getWidth("op"), y + exponentHeight - TokenMetrics.getOffset("exponent") + TokenMetrics.getHeight("op"));
                            // The box is drawn three pixels left of its rect; x then advances past
                            // the placeholder width so the exponent follows it.
                            drawPlaceholder(canvas, rect.left - 3, rect.top);
                            x += TokenMetrics.getWidth("op");
                        }
                        // The exponent is drawn at the node's top, raised above the base line the
                        // parent aligns on.
                        this.children.get(0).draw(canvas, x, y);
                        break;
                    }
                    default:
                        Log.d("FFS", "OMG BLOWUP IN DRAWCANVAS");
                        break;
                }
            }
        }
    }

    /**
     * Total children's width, for nodes that place children side by side.
     */
    private int sumWidths() {
        int result = 0;
        for (ExpressionNode child : this.children)
            result += child.getWidth();
        return result;
    }
    /**
     * Total children's height, for nodes that stack children vertically.
     */
    private int sumHeights() {
        int result = 0;
        for (ExpressionNode child : this.children)
            result += child.getHeight();
        return result;
    }
    /**
     * Largest child ascent, or 0 with no children; root and op use it as the shared baseline.
     */
    private int maxAscent() {
        int result = 0;
        for (ExpressionNode child : this.children)
            result = Math.max(result, child.getAscent());
        return result;
    }
    /**
     * Largest child descent, or 0 with no children.
     */
    private int maxDescent() {
        int result = 0;
        for (ExpressionNode child : this.children)
            result = Math.max(result, child.getDescent());
        return result;
    }
    /**
     * Tallest child's height, or 0 with no children.
     */
    private int maxHeight() {
        int result = 0;
        for (ExpressionNode child : this.children)
            result = Math.max(result, child.getHeight());
        return result;
    }
    /**
     * Widest child's width, or 0 with no children; frac(a)(b) uses it for its line width.
     */
    private int maxWidth() {
        int result = 0;
        for (ExpressionNode child : this.children)
            result = Math.max(result, child.getWidth());
        return result;
    }
}
