package unnamed;

// State of the operator-precedence evaluator that GameScreen.runScript drives for "if".
public final class ScriptParser {
    public ErrorLog canvas;
    public String text;
    public int pos;
    public int end;
    public IntStack stack = new IntStack();
    public IntStack ops = new IntStack();
    // Column and row order of table; a char not in it starts an operand.
    public String operators = "|&<=>!()#";
    // [operator on top of ops][incoming operator]: '<' shift, '=' drop the pair, '>' reduce,
    // 'E' syntax error. '|' binds loosest, then '&', then '<' '=' '>', then unary '!'.
    public char[][] table = {
        {'>', '<', '<', '<', '<', '<', '<', '>', '>'},
        {'>', '>', '<', '<', '<', '<', '<', '>', '>'},
        {'>', '>', '>', '>', '>', '<', '<', '>', '>'},
        {'>', '>', '>', '>', '>', '<', '<', '>', '>'},
        {'>', '>', '>', '>', '>', '<', '<', '>', '>'},
        {'>', '>', '>', '>', '>', '<', '<', '>', '>'},
        {'<', '<', '<', '<', '<', '<', '<', '=', 'E'},
        {'E', 'E', 'E', 'E', 'E', 'E', 'E', 'E', 'E'},
        {'<', '<', '<', '<', '<', '<', '<', 'E', '='}
    };

    public ScriptParser(ErrorLog canvas) {
        this.canvas = canvas;
    }

    /**
     * Growable int stack used for both operands and operators.
     */
    public static final class IntStack {
        private int[] items = new int[16];
        private int size;

        public final void clear() {
            size = 0;
        }

        public final void push(int value) {
            if (size == items.length) {
                // A full stack doubles in size, from 16 to 32 and so on. clear keeps the array.
                int[] grown = new int[size * 2];
                System.arraycopy(items, 0, grown, 0, size);
                items = grown;
            }
            items[size++] = value;
        }

        public final int pop() {
            // pop and peek do not check for emptiness, so callers must never use them on an empty
            // stack.
            return items[--size];
        }

        public final int peek() {
            return items[size - 1];
        }
    }
}
