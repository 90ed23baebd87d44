/*
 * Parses a space-separated filter query into postfix tokens and evaluates them into Vectors of
 * Criteria. parse resets the cursor and token list, then parseExpression and parseComparison
 * recognise single comparisons and parenthesised binary AND/OR groups. An optional sort clause
 * fills selector and an optional LIMIT clause fills limit. evaluate walks the tokens with a stack
 * of Vectors, and getMatches pops the one remaining Vector and returns the Criteria that pass
 * validate. All parse state sits in instance fields that each parse call overwrites.
 */
import java.util.Stack;
import java.util.Vector;

public final class QueryParser {

    // Parser state
    private boolean error = false;
    /**
     * The token being examined; the empty string marks the end of the query.
     */
    private String currentToken;
    private String query;
    /**
     * Parse output in postfix order, e.g. "name = 'x'" becomes name, x, =.
     */
    private Vector tokens = new Vector();
    /**
     * Accepted comparison operators and field names, supplied by each parse call.
     */
    private String[] operators;
    private String[] fields;
    private Vector pending = new Vector();

    // External components
    private MediaSession context = null;
    /**
     * Its newInstance supplies one fresh Criteria per comparison.
     */
    private Criteria conditionFactory = null;

    // Output components
    public Sorter selector = null;
    /**
     * Stays -1 unless a LIMIT clause sets it.
     */
    public int limit = -1;

    // Evaluation state
    private int tokenIndex = 0;
    /**
     * Each element is a Vector of Criteria; a well-formed query leaves exactly one.
     */
    private Stack operandStack = new Stack();
    /**
     * Read position in query; nextToken moves it past each token and the space after it.
     */
    private int charIndex = 0;

    // Constructor
    public QueryParser(MediaSession ctx, Criteria condition) {
        context = ctx;
        conditionFactory = condition;
    }

    // Parse input query
    public final void parse(String str, String[] operatorNames, String[] fieldNames) {
        error = false;
        
        // Set column references
        operators = operatorNames;
        fields = fieldNames;
        query = str;
        
        // Give up if both '/' and '\\' appear after the first character
        if (query.indexOf('/') > 0 && query.indexOf('\\') > 0) {
            return;
        }
        
        // From here on, any backslash in the query, values included, reads as '/'.
        query = query.replace('\\', '/');
        
        // Clear previous state
        tokens.removeAllElements();
        // Clearing tokens and both cursors lets one instance parse query after query.
        pending.removeAllElements();
        charIndex = 0;
        tokenIndex = 0;
        
        // Begin parsing
        nextToken();
        // The whole expression must be consumed before the optional clauses, which only inspect
        // currentToken.
        parseExpression();
        
        // Parse optional components
        if (!error) {
            parseSelector();
        }
        if (!error) {
            parseLimit();
        }
        
        // Validate end of query
        if (!error && currentToken.compareTo("") != 0) {
            error = true;
        }
        
        // Evaluate parsed expression
        if (!error) {
            evaluate();
        }
    }

    // Get matching Criteria results
    public final Criteria[] getMatches() {
        // Exactly one operand means the expression reduced to a single result; popping it means a
        // second call returns null until the next parse.
        if (operandStack != null && operandStack.size() == 1) {
            Vector resultVec = (Vector) operandStack.pop();
            if (resultVec != null) {
                // Sized for every candidate, so rejected ones leave null slots at the end:
                // candidates a, b, c with b failing validate give [a, c, null].
                Criteria[] results = new Criteria[resultVec.size()];
                int count = 0;
                
                for (int i = 0; i < resultVec.size(); i++) {
                    if (((Criteria) resultVec.elementAt(i)).validate()) {
                        results[count++] = (Criteria) resultVec.elementAt(i);
                    }
                }
                return results;
            }
        }
        return null;
    }

    // Evaluate parsed expression
    private void evaluate() {
        Object left;
        Object right;
        Vector combined;
        
        operandStack.removeAllElements();
        
        // A field name starts a triple of field, value and operator, while OR and AND combine the
        // two Vectors on top of the stack.
        while (tokenIndex < tokens.size()) {
            String operator;
            operator = (String) tokens.elementAt(tokenIndex);
            
            if (operator.compareTo("OR") == 0) {
                // Handle OR operation
                right = operandStack.pop();
                left = operandStack.pop();
                // Union: the right operand's Criteria followed by the left's, with no duplicate
                // removal.
                combined = new Vector();
                
                for (int i = 0; i < ((Vector) right).size(); i++) {
                    combined.addElement(((Vector) right).elementAt(i));
                }
                for (int i = 0; i < ((Vector) left).size(); i++) {
                    combined.addElement(((Vector) left).elementAt(i));
                }
                
                operandStack.push(combined);
                
            } else if (operator.compareTo("AND") == 0) {
                // Handle AND operation
                right = operandStack.pop();
                left = operandStack.pop();
                // Every right Criteria is paired with every left one, so operands of 2 and 3 give
                // at most 6 results.
                combined = new Vector(((Vector) right).size() * ((Vector) left).size());
                
                for (int i = 0; i < ((Vector) right).size(); i++) {
                    for (int j = 0; j < ((Vector) left).size(); j++) {
                        // The copy, not the stored Criteria, receives the merge, and it is kept
                        // only when merge returns true.
                        Criteria temp = ((Criteria) ((Vector) right).elementAt(i)).copy();
                        if (temp.merge((Criteria) ((Vector) left).elementAt(j))) {
                            combined.addElement(temp);
                        }
                    }
                }
                
                operandStack.push(combined);
                
            } else {
                // Create new criteria from column-value-operator
                Criteria temp = conditionFactory.newInstance();
                // Arguments are evaluated left to right, so the two increments read the value and
                // then the operator; tokenIndex ends on the operator and the increment below moves
                // past it.
                temp.addField(operator, (String) tokens.elementAt(++tokenIndex), 
                             (String) tokens.elementAt(++tokenIndex));
                                    
                Vector singleTemp = new Vector(1);
                singleTemp.addElement(temp);
                operandStack.push(singleTemp);
            }
            tokenIndex++;
        }
    }

    // Parse expression with parentheses and operators
    private void parseExpression() {
        // Each group takes exactly one operator, so "(a = 'x' OR b = 'y' OR c = 'z')" sets error;
        // more terms need nesting.
        if (currentToken.compareTo("(") == 0) {
            nextToken();
            parseExpression();
            
            if (currentToken.compareTo("AND") == 0 || currentToken.compareTo("OR") == 0) {
                String operator = currentToken;
                nextToken();
                parseExpression();
                // Adding the operator after both operands gives the postfix order evaluate
                // expects.
                addToken(operator);
            } else {
                error = true;
            }
            
            if (currentToken.compareTo(")") == 0) {
                nextToken();
            } else {
                error = true;
            }
        } else {
            if (!parseComparison()) {
                error = true;
            }
        }
    }

    // Parse optional sort clause
    private void parseSelector() {
        // Sort clause: a token accepted by Sorter.isValidOrder, followed by a token from
        // fieldNames.
        if (Sorter.isValidOrder(currentToken)) {
            selector = new Sorter(currentToken);
            nextToken();
            
            if (isColumn()) {
                selector.setSortKey(currentToken);
                nextToken();
            } else {
                error = true;
            }
        }
    }

    // Parse LIMIT clause
    private void parseLimit() {
        // "LIMIT 10" sets limit to 10; a count that is not an integer sets error.
        if (currentToken.equals("LIMIT")) {
            nextToken();
            try {
                limit = Integer.parseInt(currentToken);
                nextToken();
            } catch (Exception e) {
                error = true;
            }
        }
    }

    // Parse comparison expression
    private boolean parseComparison() {
        // The first token must match fieldNames and the second must match operatorNames. The
        // second is emitted after the value.
        if (!isColumn()) {
            return false;
        }
        
        // The field is emitted first, which is how evaluate recognises the start of a comparison.
        addToken(currentToken);
        nextToken();
        
        if (!isOperator()) {
            return false;
        }
        String operator = currentToken;
        
        nextToken();
        
        if (!parseValue()) {
            return false;
        }
        
        // currentToken now holds the resolved value, e.g. x for 'x'.
        addToken(currentToken);
        nextToken();
        
        addToken(operator);
        return true;
    }

    // Check if current token is a column name
    private boolean isColumn() {
        for (int i = 0; i < fields.length; i++) {
            if (currentToken.equals(fields[i])) {
                return true;
            }
        }
        return false;
    }

    // Check if current token is an operator
    private boolean isOperator() {
        for (int i = 0; i < operators.length; i++) {
            if (currentToken.equals(operators[i])) {
                return true;
            }
        }
        return false;
    }

    // Parse value expression
    private boolean parseValue() {
        // Handle quoted string
        if (currentToken.startsWith("'") && 
            currentToken.endsWith("'") && 
            currentToken.length() > 1) {
            // Quotes are stripped, so '' yields an empty value; since tokens end at spaces, a
            // quoted value cannot contain a space.
            currentToken = currentToken.substring(1, currentToken.length() - 1);
            return true;
        }
        
        // Handle dollar sign (e.g. $variable)
        if (currentToken.startsWith("$")) {
            // $name becomes getTextContent(name) and @name becomes getVariable(name).toString().
            // Any exception fails the value, and a bare literal is rejected.
            currentToken = currentToken.substring(1, currentToken.length());
            try {
                currentToken = context.getTextContent(currentToken);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        
        // Handle at sign (e.g. @variable)
        if (currentToken.startsWith("@")) {
            currentToken = currentToken.substring(1, currentToken.length());
            try {
                currentToken = context.getVariable(currentToken).toString();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        
        return false;
    }

    // Get next token from query string
    private void nextToken() {
        currentToken = "";
        
        // Past the end, currentToken stays empty, which callers read as end of input.
        if (charIndex >= query.length()) {
            return;
        }
        
        int temp;
        // Skip spaces
        while ((temp = query.indexOf(' ', charIndex)) == charIndex) {
            charIndex++;
        }
        
        // If no more spaces, take rest of string
        if (temp == -1) {
            temp = query.length();
        }
        
        currentToken = query.substring(charIndex, temp);
        
        // Handle parentheses
        if (currentToken.startsWith("(")) {
            // An opening parenthesis is split off alone, so "(name" yields "(" now and name on the
            // next call.
            currentToken = "(";
            charIndex++;
            return;
        }
        
        if (currentToken.startsWith(")")) {
            currentToken = ")";
            charIndex++;
            return;
        }
        
        // Handle attached parentheses
        if (currentToken.endsWith(")")) {
            // Trailing parentheses are trimmed and charIndex moves only past the text, so "x))"
            // yields x and then ")" on each of the next two calls.
            while (currentToken.endsWith(")")) {
                currentToken = 
                    currentToken.substring(0, currentToken.length() - 1);
            }
            charIndex += currentToken.length();
            return;
        }
        
        // Skips the token and the single space after it.
        charIndex = temp + 1;
    }

    // Add token to collection
    private void addToken(String token) {
        tokens.addElement(token);
    }
}
