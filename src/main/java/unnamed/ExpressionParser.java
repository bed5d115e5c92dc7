/*
 * Evaluates a condition string to true or false with an operator-precedence parser over two
 * stacks. evaluate scans the text, readOperand turns each operand into a number, the precedence
 * table decides for each operator whether to push it, pop a bracket pair or reduce, and apply
 * computes each reduction as 0 or 1. The stacks and scan position are fields reset on every call,
 * so one instance handles one evaluation at a time.
 */
package unnamed;

public final class ExpressionParser {
    public GameCanvas world;
    ObjectStack operandStack = new ObjectStack(20);
    ObjectStack operatorStack = new ObjectStack(20);
    final String operators = new String("><=&|!()#");
    /**
     * Row is the operator on top of the stack and column is the incoming one, both indexed by
     * position in operators. An entry of 60 pushes, 61 pops a matched pair, 62 reduces, and any
     * other value rejects the text.
     */
    final byte[][] precedence = new byte[][]{{62, 62, 62, 62, 62, 60, 60, 62, 62}, {62, 62, 62, 62, 62, 60, 60, 62, 62}, {60, 60, 62, 60, 60, 60, 60, 62, 62}, {60, 60, 62, 62, 62, 60, 60, 62, 62}, {60, 60, 62, 62, 62, 60, 60, 62, 62}, {62, 62, 62, 62, 62, 62, 60, 62, 62}, {60, 60, 60, 60, 60, 60, 60, 61, 69}, {62, 62, 62, 62, 62, 62, 69, 62, 62}, {60, 60, 60, 60, 60, 60, 60, 69, 61}};
    String expression;
    int position;
    int length;

    public ExpressionParser() {
    }

    public ExpressionParser(GameCanvas world) {
        this.world = world;
    }

    /**
     * True if the condition holds. Operands: numbers, fN (story flag N set: 1), iN (count of
     * item N), g (money), r (result of the last battle), c (the last answer chosen).
     */
    public final boolean evaluate(String text) {
        // The trailing # meets the # sentinel pushed first, and their 61 entry returns the last
        // operand. Example "f3&i5>2": & and > are pushed, then # reduces > first (count of item 5
        // against 2) and then &, so > binds tighter than &.
        expression = text + "#";
        position = 0;
        length = expression.length();
        operandStack.count = 0;
        operatorStack.count = 0;
        operatorStack.add((short) 8);
        while (true) {
            char ch = expression.charAt(position);
            int op = operators.indexOf(ch);
            if (op < 0) {
                operandStack.add((short) readOperand());
                continue;
            }
            int top = operatorStack.get(operatorStack.count - 1);
            switch (precedence[top][op]) {
                case 60:
                    operatorStack.add((short) op);
                    position++;
                    break;
                case 61:
                    operatorStack.count--;
                    if (op == 8) {
                        return operandStack.get(operandStack.count - 1) != 0;
                    }
                    position++;
                    break;
                case 62:
                    operatorStack.count--;
                    int b = operandStack.get(--operandStack.count);
                    // ! is the only unary operator. It pops a single operand, and apply's default
                    // case turns it into 1 when it is 0.
                    int a = top == 5 ? 0 : operandStack.get(--operandStack.count);
                    operandStack.add((short) apply(top, a, b));
                    break;
                default:
                    throw new IllegalArgumentException(text);
            }
        }
    }

    private int readOperand() {
        char kind = expression.charAt(position);
        // Digits with no leading letter form a plain number. Otherwise the letter is skipped and
        // the digits after it, if any, form n, which is 0 when none follow, as for g.
        int start = kind >= '0' && kind <= '9' ? position : ++position;
        while (position < length && expression.charAt(position) >= '0' && expression.charAt(position) <= '9') {
            position++;
        }
        int n = position > start ? Integer.parseInt(expression.substring(start, position)) : 0;
        switch (kind) {
            case 'f':
                return GameData.isFlagSet(n) ? 1 : 0;
            case 'i':
                return GameData.getItem(n).count;
            case 'g':
                // Gold is capped at Short.MAX_VALUE because every operand is stored as a short. g,
                // r and c read world, so they need world set.
                return Math.min(world.gold, Short.MAX_VALUE);
            case 'r':
                return world.battleResult;
            case 'c':
                return world.choice;
            default:
                // A letter not listed above yields just its number.
                return n;
        }
    }

    private static int apply(int op, int a, int b) {
        boolean v;
        switch (op) {
            case 0: v = a > b; break;
            case 1: v = a < b; break;
            case 2: v = a == b; break;
            case 3: v = a != 0 && b != 0; break;
            case 4: v = a != 0 || b != 0; break;
            default: v = b == 0; break;
        }
        return v ? 1 : 0;
    }
}
