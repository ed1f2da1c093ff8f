/*
 * Renders the body of an any or all lambda as comparisons against ANY or ALL subselects over the
 * root entity select. CDSExpressionVisitor.visitMember creates one per lambda, giving it the
 * function text, the dotted path to the collection and a related key column, and then visits the
 * body with it. Members after the lambda variable become bare property paths. visitBinaryOperator
 * prefixes those paths with PATH_FROM_ROOT and the collection path, places them inside the
 * subselect, and mirrors the operator because the operands swap sides. Literal handling and
 * outer-entity members come from the parent class.
 */
package com.sap.gateway.v4.rt.cds;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.queryoption.expression.BinaryOperatorKind;
import org.apache.olingo.server.api.uri.queryoption.expression.Expression;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitException;
import org.apache.olingo.server.api.uri.queryoption.expression.Member;
import org.apache.olingo.server.api.uri.queryoption.expression.MethodKind;

public class CDSLambdaExpressionVisitor extends CDSExpressionVisitor {
    
    /**
     * Either " ANY " or " ALL ", written verbatim in front of each subselect.
     */
    private String lambdaFunction;
    private String pathToCollection;
    /**
     * Column tested IS NOT NULL in each subselect's WHERE clause, alongside the
     * ROOT_ENTITY_SELECT_ALIAS_PKJOIN condition.
     */
    private String relatedKey;
    /**
     * Mirrored operators, needed because the right operand is written to the left of the
     * subselect: x gt 5 becomes 5 < ANY (...), while eq and ne map to themselves. Only these six
     * kinds take the subselect path.
     */
    HashMap<BinaryOperatorKind, String> invertedValues;
    
    public CDSLambdaExpressionVisitor(String lambdaFunction,
                                      String pathToCollection, String relatedKey) {
        this.lambdaFunction = lambdaFunction;
        this.pathToCollection = pathToCollection;
        this.relatedKey = relatedKey;
        invertedValues = new HashMap<BinaryOperatorKind, String>();
        invertedValues.put(BinaryOperatorKind.GT,"<");
        invertedValues.put(BinaryOperatorKind.LT,">");
        invertedValues.put(BinaryOperatorKind.EQ,"=");
        invertedValues.put(BinaryOperatorKind.NE,"<>");
        invertedValues.put(BinaryOperatorKind.LE,">=");
        invertedValues.put(BinaryOperatorKind.GE,"<=");
    }
    
    /**
     * Comparisons return "right op' FUNCTION( subselect )", while arithmetic, MOD, AND and OR are
     * joined without the surrounding parentheses the parent class adds.
     */
    @Override
    public Object visitBinaryOperator(BinaryOperatorKind operator,
                                      Object left, Object right)
        throws ExpressionVisitException, ODataApplicationException {
        StringBuffer rightString = new StringBuffer();
        String rightSide;
        boolean caseMod = false;
        String leftString;
        if (!(left instanceof Number) && (operator != BinaryOperatorKind.AND) &&
            (operator != BinaryOperatorKind.OR)) {
            leftString = left.toString();
        } else {
            leftString = left.toString();
        }
        rightSide = right.toString();

        // Datetime, datetimeoffset and duration texts go through evaluateComparingExpression; the
        // duration test only requires PT, H, M and S to appear somewhere in the text.
        if ((rightSide.contains("datetimeoffset'") || rightSide.contains("datetime'")) ||
            (rightSide.contains("PT") && rightSide.contains("S") && rightSide.contains("H") &&
             rightSide.contains("M"))) {
            rightString.append(evaluateComparingExpression(rightSide));
        } else if ((leftString.indexOf(" LIKE ") < 0) ||
                   (operator != BinaryOperatorKind.EQ)) {
            if (isThisDateValid(right.toString(), "yyyy-MM-dd'T'HH:mm:ss") ||
                isThisDateValid(right.toString(), "HH:mm:ss") ||
                isThisDateValid(right.toString(), "yyyy-MM-dd")) {
                rightString.append("'" + right + "'");
            } else {
                rightString.append(right);
            }
        }            
        // With collection path Orders and related key PATH_FROM_ROOT.Orders.ID, Price gt 5 gives
        // "5 <  ANY ( ROOT_ENTITY_SELECT {PATH_FROM_ROOT.Orders.Price} WHERE
        // ROOT_ENTITY_SELECT_ALIAS_PKJOIN AND PATH_FROM_ROOT.Orders.ID IS NOT NULL)". An empty or
        // null path leaves the member unprefixed.
        if (invertedValues.containsKey(operator)){
            String whereCondition =
                " WHERE " + "ROOT_ENTITY_SELECT_ALIAS_PKJOIN AND " + relatedKey + " IS NOT NULL";
            if (pathToCollection != null &&
                !pathToCollection.equals("")) {
                 
                leftString =
                    "PATH_FROM_ROOT." + pathToCollection + "." + leftString;
            }
            String lambdaPart =
                lambdaFunction + "( " + "ROOT_ENTITY_SELECT" + " {" +
                leftString + "}" + whereCondition + ")";
            return rightString.toString() + " " + invertedValues.get(operator) + " " +  lambdaPart;
        } 
        
        StringBuffer buffer = new StringBuffer(leftString);
        switch (operator) {
        case ADD:
            buffer.append(' ').append("+").append(' ');
            break;
        case SUB:
            buffer.append(' ').append("-").append(' ');
            break;
        case MUL:
            buffer.append(' ').append("*").append(' ');
            break;
        case DIV:
            buffer.append(' ').append("/").append(' ');
            break;
        case MOD:
            caseMod = true;
            break;
        case AND:
        case OR:
            buffer.append(' ').append(operator.toString()).append(' ');
            break;
        default:
            throw new ODataApplicationException("Operator " +
                                                operator +
                                                " not implemented",
                                                HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                                                Locale.ENGLISH);
        }

        // MOD becomes "MOD (a , 3)" from the raw right text, so a date-like right operand is not
        // quoted; the other kinds append the prepared rightString.
        if (caseMod) {
            buffer.delete(0, buffer.length());
            buffer.append("MOD (" + leftString + " , " + rightSide +
                          ")");
        } else {
            buffer.append(rightString);
        }
        return buffer.toString();
    }
    
    /**
     * Returns null, so a string function inside a lambda body produces no text.
     */
    @Override
    public Object visitMethodCall(MethodKind methodCall, List parameters)
        throws ExpressionVisitException, ODataApplicationException {
        return null;
    }
    
    @Override
    public Object visitLambdaExpression(String lambdaFunction,
                                        String lambdaVariable,
                                        Expression expression)
        throws ExpressionVisitException, ODataApplicationException {
        return null;
    }
    
    @Override
    public Object visitMember(Member member)
        throws ExpressionVisitException, ODataApplicationException {
        List<UriResource> uriPartsWithinLambda =
            member.getResourcePath().getUriResourceParts();
        // without the lambda variable the member is a property of the outer entity
        if (uriPartsWithinLambda.size() == 1) {
            return super.visitMember(member);
        }
        // Segment 0 is the lambda variable and is dropped; the remaining segment values are joined
        // with dots, e.g. d/Address/City gives Address.City.
        String propertyPath =
            uriPartsWithinLambda.get(1).getSegmentValue();
        if (uriPartsWithinLambda.size() > 2) {
            List<UriResource> restOfUri =
                uriPartsWithinLambda.subList(2, uriPartsWithinLambda.size());
            for (UriResource uPa : restOfUri) {
                propertyPath = propertyPath + ".";
                propertyPath = propertyPath + uPa.getSegmentValue();
            }
        }
        return propertyPath;
    }
    
    /**
     * Returns null; references to the lambda variable are resolved through visitMember paths
     * instead.
     */
    @Override
    public Object visitLambdaReference(String variableName)
        throws ExpressionVisitException, ODataApplicationException {
        return null;
    }
}
