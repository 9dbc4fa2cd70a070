/*
 * Evaluates a condition string against game state using an operator-precedence parser. evaluate
 * scans the text, pushes operand values onto values and operator characters onto opStack, and uses
 * the PRECEDENCE table to decide whether to shift, match a bracket pair or reduce. readToken
 * collects one operand's characters, and resolveToken turns them into a number taken from
 * ResourceRegistry or GameManager fields. The scan state lives in fields, so an instance evaluates
 * one expression at a time, and each evaluate call resets that state first.
 */
package unnamed;

public final class ConditionParser {
    private IntList values;
    private String expr;
    private int pos;
    private int end;
    private IntList opStack;
    public GameManager state;
    /**
     * Rows and columns of PRECEDENCE follow the order of characters in this string: the row is the
     * operator on top of opStack and the column is the incoming character.
     */
    private final String operators;
    /**
     * Read row by row, '!' reduces against everything but '(', so it binds tightest. '<' and '>'
     * outrank '=', which outranks '&' and '|'. '&' and '|' share one level and reduce left to
     * right. An unclosed '(' meeting the end, or a ')' with no opener, hits an 'E' cell.
     */
    private final byte[][] PRECEDENCE;

    public ConditionParser(GameManager state) {
        this.opStack = new IntList(20);
        this.values = new IntList(20);
        this.operators = new String("><=&|!()#");
        // '<' shifts the operator, '=' closes a pair, '>' reduces, 'E' is a syntax error
        this.PRECEDENCE = new byte[][] {
            // >, <, =, &, |, !, (, ), #
            { 62, 62, 62, 62, 62, 60, 60, 62, 62 }, // >
            { 62, 62, 62, 62, 62, 60, 60, 62, 62 }, // <
            { 60, 60, 62, 62, 62, 60, 60, 62, 62 }, // =
            { 60, 60, 60, 62, 62, 60, 60, 62, 62 }, // &
            { 60, 60, 60, 62, 62, 60, 60, 62, 62 }, // |
            { 62, 62, 62, 62, 62, 62, 60, 62, 62 }, // !
            { 60, 60, 60, 60, 60, 60, 60, 61, 69 }, // (
            { 62, 62, 62, 62, 62, 62, 69, 62, 62 }, // )
            { 60, 60, 60, 60, 60, 60, 60, 69, 61 }, // #
        };
        this.state = state;
    }

    private int readToken() {
        final int cp;
        // cp marks where the operand starts, and pos moves past every operand character so that it
        // ends one past the operand, which resolveToken treats as an exclusive end.
        char ch = this.expr.charAt((cp = this.pos));
        // an operand runs over letters, digits and the characters "[],"
        while (this.pos <= this.end) {
            if (ch < 'a' || ch > 'z') {
                if (ch < 'A' || ch > 'Z') {
                    if (ch < '0' || ch > '9') {
                        if (ch != '[' && ch != ']' && ch != ',') {
                            break;
                        }
                    }
                }
            }
            // Stopping here leaves pos at expr.length(), so an operand at the very end of the text
            // still gets a correct exclusive end.
            if (++this.pos > this.end) {
                break;
            }
            ch = this.expr.charAt(this.pos);
        }
        return resolveToken(this.expr, cp, this.pos);
    }

    /**
     * Token forms are matched by prefix at start. For "item[4,2]", start moves past "item[" and
     * end drops the closing bracket, so the numbers parsed are 4 and 2, and the result is 1 only
     * if the inventory holds at least 2 of item 4.
     */
    private int resolveToken(final String text, int start, int end) {
        if (text.startsWith("event[", start)) {
            start += 6;
            int indexOf;
            // end - 1 skips the closing bracket; the value is 1 when the flag entry exists and is
            // locked, as hasFlag reports, otherwise 0.
            if (ResourceRegistry.hasFlag(indexOf = GraphicsUtil.parseInt(text, start, end - 1))) {
                return 1;
            }
            return 0;
        } else if (text.startsWith("item[", start)) {
            start += 5;
            end--;
            final int comma = text.indexOf(",", start);
            if (ResourceRegistry.hasItemCount(GraphicsUtil.parseInt(text, start, comma),
                    GraphicsUtil.parseInt(text, comma + 1, end))) {
                return 1;
            }
            return 0;
        } else {
            // Bare words return live GameManager fields; matching is by prefix, so any operand
            // beginning with one of these words is read as that word.
            if (text.startsWith("choice", start)) {
                return this.state.spareCounter;
            }
            if (text.startsWith("result", start)) {
                return this.state.selectedSlot;
            }
            if (text.startsWith("money", start)) {
                return this.state.money;
            }
            if (text.startsWith("level[", start)) {
                start += 6;
                end--;
                // The first party member whose level field equals i supplies getStat(0, 0). If
                // none matches, or state or party is null, control falls through and the bracketed
                // number itself is returned.
                int i = GraphicsUtil.parseInt(text, start, end);
                if (this.state != null) {
                    if (this.state.party != null) {
                        int member = 0;
                        while (member < this.state.party.size()) {
                            final Fighter area;
                            if ((area = (Fighter) this.state.party.elementAt(member)).level == i) {
                                return area.getStat(0, 0);
                            }
                            ++member;
                        }
                    }
                }
            }
            // Any other operand is parsed as a plain integer over the whole token.
            return GraphicsUtil.parseInt(text, start, end);
        }
    }

    /**
     * Trace for "3<5": 3 is pushed; '<' meets '#' and shifts; 5 is pushed; the end of text reads
     * as '#', which against '<' reduces 3<5 to 1; with only '#' left, the popped 1 is positive, so
     * the result is true.
     */
    public final boolean evaluate(final String expr) {
        this.expr = expr;
        this.end = expr.length() - 1;
        this.pos = 0;
        this.values.clear();
        this.opStack.clear();
        // '#' is a sentinel at the bottom of opStack, and the end of text also reads as '#', so
        // the remaining operators are reduced before the loop can exit.
        this.opStack.push('#');
        while (true) {
            // The loop exits only once all text is consumed and every operator has been reduced;
            // the one remaining value decides the result, with zero or negative meaning false.
            if (this.pos > this.end && this.opStack.peek() == '#') {
                if (this.values.pop() > 0) {
                    return true;
                }
                return false;
            } else {
                final char ch = this.pos <= this.end ? expr.charAt(this.pos) : '#';
                final int column;
                // Any character not in operators starts an operand.
                if ((column = this.operators.indexOf((int) ch)) < 0) {
                    this.values.push(this.readToken());
                } else {
                    this.operators.indexOf(this.opStack.peek());
                    switch (PRECEDENCE[this.operators.indexOf(this.opStack.peek())][column]) {
                        case '<': {
                            this.opStack.push((int) ch);
                            ++this.pos;
                            break;
                        }
                        // A pair such as '(' with ')' matches here: the opener is discarded and
                        // the closer consumed, which leaves the bracketed value on values.
                        case '=': {
                            this.opStack.pop();
                            ++this.pos;
                            break;
                        }
                        // A reduction does not advance pos, so the same incoming character is
                        // compared again with the new top of stack, repeating until it can shift
                        // or match.
                        case '>': {
                            final int op = this.opStack.pop();
                            int right = 0;
                            // '!' is unary and takes a single operand
                            if (op != 33) {
                                right = this.values.pop();
                            }
                            // left is popped second because it was pushed first; every result is 1
                            // or 0, and any positive value counts as true.
                            int left = this.values.pop();
                            switch (op) {
                                case 33: {
                                    left = left > 0 ? 0 : 1;
                                    break;
                                }
                                case 38: {
                                    left = left > 0 && right > 0 ? 1 : 0;
                                    break;
                                }
                                case 124: {
                                    left = left <= 0 && right <= 0 ? 0 : 1;
                                    break;
                                }
                                case 60: {
                                    left = left < right ? 1 : 0;
                                    break;
                                }
                                case 62: {
                                    left = left > right ? 1 : 0;
                                    break;
                                }
                                case 61: {
                                    left = left == right ? 1 : 0;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            this.values.push(left);
                            break;
                        }
                        // A combination the table marks as an error makes the whole condition
                        // false.
                        case 'E': {
                            return false;
                        }
                    }
                }
            }
        }
    }
}
