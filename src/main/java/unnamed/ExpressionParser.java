package unnamed;

public final class ExpressionParser {
    public GameCanvas world;
    ObjectStack operandStack = new ObjectStack(20);
    ObjectStack operatorStack = new ObjectStack(20);
    final String operators = new String("><=&|!()#");
    final byte[][] precedence = new byte[][]{{62, 62, 62, 62, 62, 60, 60, 62, 62}, {62, 62, 62, 62, 62, 60, 60, 62, 62}, {60, 60, 62, 60, 60, 60, 60, 62, 62}, {60, 60, 62, 62, 62, 60, 60, 62, 62}, {60, 60, 62, 62, 62, 60, 60, 62, 62}, {62, 62, 62, 62, 62, 62, 60, 62, 62}, {60, 60, 60, 60, 60, 60, 60, 61, 69}, {62, 62, 62, 62, 62, 62, 69, 62, 62}, {60, 60, 60, 60, 60, 60, 60, 69, 61}};
    String expression;
    int position;
    int length;

    public ExpressionParser() {
    }

    public ExpressionParser(GameCanvas world) {
        this.world = world;
    }
}
