/*
 * Translates an OData filter expression tree, which Olingo visits bottom-up, into the text of a
 * SQL-like condition over a root entity select. Each visit method receives its children already
 * rendered and combines them. Comparisons and arithmetic are wrapped in parentheses, and string
 * functions become LIKE, CONCAT, LENGTH, UCASE, LCASE or TRIM calls. Members become column paths
 * under ROOT_ENTITY_SELECT_ALIAS.PATH_FROM_ROOT unless the alias map or a dynamic property
 * supplies the name, and an any or all segment at the end of a member path is handed to a
 * CDSLambdaExpressionVisitor to become a subselect. Literals are checked against strict date and
 * time patterns, and unsupported operators and methods raise HTTP 501 errors.
 */
package com.sap.gateway.v4.rt.cds;

import com.sap.gateway.v4.rt.cds.exception.CDSRuntimeException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.olingo.commons.api.edm.EdmEnumType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceLambdaAll;
import org.apache.olingo.server.api.uri.UriResourceLambdaAny;
import org.apache.olingo.server.api.uri.UriResourceNavigation;
import org.apache.olingo.server.api.uri.UriResourcePrimitiveProperty;
import org.apache.olingo.server.api.uri.queryoption.expression.BinaryOperatorKind;
import org.apache.olingo.server.api.uri.queryoption.expression.Expression;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitException;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitor;
import org.apache.olingo.server.api.uri.queryoption.expression.Literal;
import org.apache.olingo.server.api.uri.queryoption.expression.Member;
import org.apache.olingo.server.api.uri.queryoption.expression.MethodKind;
import org.apache.olingo.server.api.uri.queryoption.expression.UnaryOperatorKind;
import org.apache.olingo.server.core.uri.queryoption.apply.DynamicProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDSExpressionVisitor implements ExpressionVisitor<Object> {
    
    static final Logger logger =
        LoggerFactory.getLogger(CDSExpressionVisitor.class);
    
    /**
     * Maps a property name to the text emitted in place of its prefixed column path; visitMember
     * consults it first, so an entry wins over both dynamic and declared properties, but only
     * single-segment primitive members are looked up.
     */
    Map<String,String> aliases;
    
    public CDSExpressionVisitor() {
        aliases = new HashMap<String,String>();
    }
    
    /**
     * The map is kept by reference, so entries the caller adds later still apply; a null map
     * throws NullPointerException at the first single-segment primitive member.
     */
    public CDSExpressionVisitor(Map<String,String> aliases) {
        this.aliases = aliases;
    }
    
    /**
     * Renders "( left op right )" from the already-visited operands, e.g. Price gt 5 becomes "(
     * ROOT_ENTITY_SELECT_ALIAS.PATH_FROM_ROOT.Price > 5 )". Both operands must be non-null because
     * toString is called on them first.
     */
    @Override
    public Object visitBinaryOperator(BinaryOperatorKind operator, Object left,
                                      Object right)
        throws ExpressionVisitException, ODataApplicationException {
        String leftString = left.toString();
        String rightSide = right.toString();
        boolean caseMod = false;
        // The buffer starts with "( " plus the left operand, so the EQ case can search it for the
        // " LIKE " produced by visitMethodCall and insert text right after the opening
        // parenthesis.
        StringBuffer buffer = new StringBuffer("( " + leftString);
        switch (operator) {
        case GT:
            buffer.append(' ').append('>').append(' ');
            break;
        case LT:
            buffer.append(' ').append('<').append(' ');
            break;
        case EQ:
            // contains(...) eq true is the LIKE condition itself, eq false its negation
            if (buffer.indexOf(" LIKE ") < 0) {
                // A null literal turns the test into IS, e.g. Name eq null gives "( ... IS null
                // )", since a SQL comparison with = null matches no row.
                buffer.append(' ').append(rightSide.equals("null") ? "IS" : "=").append(' ');
            } else if (rightSide.equals("false")) {
                // Offset 2 lands just after "( ", so a left side "a LIKE x" compared eq false
                // becomes "( NOT a LIKE x )".
                buffer.insert(2, "NOT ");
            }
            break;

        case NE:
            buffer.append(' ').append(rightSide.equals("null") ? "IS NOT" : "<>").append(' ');
            break;
        case LE:
            buffer.append(' ').append("<=").append(' ');
            break;
        case GE:
            buffer.append(' ').append(">=").append(' ');
            break;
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
            // MOD appends no operator here; the flag makes the whole buffer be rebuilt as a MOD
            // function call once the right operand has been added.
            caseMod = true;
            break;
        case AND:
        case OR:
            buffer.append(' ').append(operator.toString()).append(' ');
            break;
        // Any other operator kind is logged and rejected with a CDSRuntimeException carrying HTTP
        // 501.
        default:
            CDSRuntimeException cdsRuntimeException =
                new CDSRuntimeException(CDSRuntimeException.MessageKeys.NOT_IMPLEMENTED,
                                        "Operator " + operator +
                                        " not implemented",
                                        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                                        Locale.ENGLISH, "Operator " + operator);
            logger.error("Not Implemented", cdsRuntimeException);
            throw (cdsRuntimeException);
        }

        // Chooses how the right operand is appended: not at all for eq on a LIKE condition, quoted
        // when it parses strictly as a timestamp, a time of day or a date, and unchanged
        // otherwise.
        if (operator == BinaryOperatorKind.EQ && buffer.indexOf(" LIKE ") >= 0) {
            // the boolean literal is already folded into the LIKE condition
        } else if (isThisDateValid(right.toString(), "yyyy-MM-dd'T'HH:mm:ss") ||
            isThisDateValid(right.toString(), "HH:mm:ss") ||
            isThisDateValid(right.toString(), "yyyy-MM-dd")) {
            // For example 10:15:00 becomes '10:15:00'. SimpleDateFormat.parse only needs a
            // matching prefix, so text that begins with such a pattern and has more characters
            // after it is quoted as well.
            buffer.append("'" + right + "'");
        } else {
            buffer.append(right);
        }

        // The buffer, including the right operand just appended, is discarded and rebuilt from the
        // raw operand strings. So a mod 3 yields "( MOD (a , 3) )" after the closing parenthesis
        // below, and a date-like right operand is not quoted here.
        if (caseMod) {
            buffer.delete(0, buffer.length());
            buffer.append("( MOD (" + leftString + " , " + rightSide +
                          ")");
        }
        buffer.append(" )");
        return buffer.toString();
    }

    /**
     * This overload receives a list of values on the right side; every call logs and throws a 501
     * CDSRuntimeException.
     */
    @Override
    public Object visitBinaryOperator(BinaryOperatorKind operator, Object left,
                                      List<Object> right)
        throws ExpressionVisitException, ODataApplicationException {
        CDSRuntimeException cdsRuntimeException =
            new CDSRuntimeException(CDSRuntimeException.MessageKeys.NOT_IMPLEMENTED,
                                    "Operator " + operator +
                                    " not implemented",
                                    HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                                    Locale.ENGLISH, "Operator " + operator);
        logger.error("Not Implemented", cdsRuntimeException);
        throw (cdsRuntimeException);
    }

    /**
     * NOT prefixes a rendered string condition, e.g. "NOT ( a > 1 )", and MINUS negates only an
     * Integer operand. Any other combination is rejected with HTTP 400, including MINUS on the
     * String text that visitLiteral returns.
     */
    @Override
    public Object visitUnaryOperator(UnaryOperatorKind operator,
                                     Object operand)
        throws ExpressionVisitException, ODataApplicationException {

        if (operator == UnaryOperatorKind.NOT &&
            operand instanceof String) {
            return "NOT " + operand;
        } else if (operator == UnaryOperatorKind.MINUS &&
                   operand instanceof Integer) {
            return -(Integer) operand;
        } else {
            throw new ODataApplicationException("Invalid type for unary operator",
                                                HttpStatusCode.BAD_REQUEST.getStatusCode(),
                                                Locale.ENGLISH);
        }
    }

    /**
     * Parameters arrive already rendered, and only the first one or two are read. startswith,
     * endswith and contains become LIKE conditions whose pattern is built with CONCAT around '%',
     * e.g. contains(Name,x) gives "Name LIKE CONCAT(CONCAT('%' ,x ) ,'%' )". visitBinaryOperator
     * relies on that " LIKE " text to fold a following eq true or eq false.
     */
    @Override
    public Object visitMethodCall(MethodKind methodCall,
                                  List<Object> parameters)
        throws ExpressionVisitException, ODataApplicationException {
        String fExpression = "";

        switch (methodCall) {
        case ENDSWITH:
            fExpression = parameters.get(0) + " LIKE " +
                "CONCAT('%' ," + parameters.get(1) + " )";
            break;
        case STARTSWITH:
            fExpression = parameters.get(0) + " LIKE " +
                "CONCAT( " + parameters.get(1) + " ,'%' )";
            break;
        case CONTAINS:
            fExpression = parameters.get(0) + " LIKE " +
                "CONCAT(CONCAT('%' ," + parameters.get(1) + " )" +
                " ,'%' )";
            break;
        case CONCAT:
            fExpression = "CONCAT(" + parameters.get(0) + " , " +
                parameters.get(1) + ")";
            break;
        case LENGTH:
            fExpression = "LENGTH(" + parameters.get(0) + ")";
            break;
        case TOUPPER:
            fExpression = "UCASE(" + parameters.get(0) + ")";
            break;
        case TOLOWER:
            fExpression = "LCASE(" + parameters.get(0) + ")";
            break;
        case TRIM:
            fExpression = "TRIM(" + parameters.get(0) + ")";
            break;
        case SUBSTRING:
            // substring and indexof are logged and rejected as CDSRuntimeException with 501, while
            // every other unlisted method kind gets a plain ODataApplicationException with 501
            // from the default branch.
            CDSRuntimeException cdsRuntimeException =
                new CDSRuntimeException(CDSRuntimeException.MessageKeys.NOT_IMPLEMENTED,
                                        "Substring not implemented",
                                        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                                        Locale.ENGLISH, "Substring");
            logger.error("Not Implemented", cdsRuntimeException);
            throw (cdsRuntimeException);
        case INDEXOF:
            cdsRuntimeException =
                new CDSRuntimeException(CDSRuntimeException.MessageKeys.NOT_IMPLEMENTED,
                                        "INDEXOF not implemented",
                                        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                                        Locale.ENGLISH, "INDEXOF");
            logger.error("Not Implemented", cdsRuntimeException);
            throw (cdsRuntimeException);
        default:
            throw new ODataApplicationException("Method call " +
                                                methodCall +
                                                " not implemented",
                                                HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                                                Locale.ENGLISH);
        }

        return fExpression;
    }
    
    /**
     * Returns null, because any and all reach this visitor as the last segment of a member path
     * and are rendered in visitMember.
     */
    @Override
    public Object visitLambdaExpression(String lambdaFunction,
                                        String lambdaVariable,
                                        Expression expression)
        throws ExpressionVisitException, ODataApplicationException {
        return null;
    }
    
    /**
     * A single primitive segment resolves to its alias, then to the bare name of a
     * DynamicProperty, then to the root-prefixed path. A single segment of any other kind is cast
     * to a navigation and yields that navigation's name. Longer paths either end in any or all and
     * become a subselect, or are joined with dots under the root prefix.
     */
    @Override
    public Object visitMember(Member member)
        throws ExpressionVisitException, ODataApplicationException {
        String propertyName;
        if(member.getResourcePath().getUriResourceParts().size() == 1){
            
            UriResource uriResource =
                member.getResourcePath().getUriResourceParts().get(0);
            if (uriResource instanceof UriResourcePrimitiveProperty) {
                propertyName =
                    ((UriResourcePrimitiveProperty) uriResource).getProperty().getName();
            
                if (aliases.containsKey(propertyName)){
                    return aliases.get(propertyName);
                } else if (((UriResourcePrimitiveProperty) uriResource).getProperty() instanceof DynamicProperty){
                    return propertyName;
                } else {
                    return
                        "ROOT_ENTITY_SELECT_ALIAS.PATH_FROM_ROOT." +
                        propertyName;
                }
            } else {
                return
                    ((UriResourceNavigation) uriResource).getProperty().getName();
            }
         
        } else {
            List<UriResource> uriResourceParts =
                member.getResourcePath().getUriResourceParts();
            UriResource lastUriResourcePart =
                uriResourceParts.get(uriResourceParts.size() - 1);
            if (lastUriResourcePart instanceof UriResourceLambdaAny ||
                lastUriResourcePart instanceof UriResourceLambdaAll) {
                // Joins the string forms of all segments before the lambda with dots. For segments
                // Orders and Items followed by any, the result is Orders.Items; no trailing dot
                // appears because none is added after index size-2.
                StringBuffer pathTillLambda = new StringBuffer();
                for (int i = 0; i < uriResourceParts.size() - 1; i++) {
                    pathTillLambda.append(uriResourceParts.get(i));
                    if (i != uriResourceParts.size() - 2) {
                        pathTillLambda.append(".");
                    }
                }

                // The related key below appends the first key property of the navigation just
                // before the lambda, with / replaced by ., to PATH_FROM_ROOT and the joined path.
                // For key ID that gives PATH_FROM_ROOT.Orders.Items.ID, which every subselect
                // filters on.
                String visitedLambdaExpression;
                // a key of the related entity, which is null in the row of a root without related rows
                String relatedKey = "PATH_FROM_ROOT." + pathTillLambda + "." +
                    ((UriResourceNavigation) uriResourceParts.get(uriResourceParts.size() - 2)).getProperty()
                        .getType().getKeyPropertyRefs().get(0).getName().replace("/", ".");
                if(lastUriResourcePart instanceof UriResourceLambdaAny){
                    UriResourceLambdaAny any =
                        (UriResourceLambdaAny) lastUriResourcePart;
                    // An any without a body only asks whether a related row exists, as an EXISTS
                    // over the root entity select joined by ROOT_ENTITY_SELECT_ALIAS_PKJOIN with
                    // the related key not null.
                    if (any.getExpression() == null) {
                        return "EXISTS ( ROOT_ENTITY_SELECT {" + relatedKey + "} WHERE ROOT_ENTITY_SELECT_ALIAS_PKJOIN AND " +
                            relatedKey + " IS NOT NULL)";
                    }
                    // The body is rendered by a new CDSLambdaExpressionVisitor holding the
                    // function text, collection path and related key. Its constructor runs the
                    // no-argument constructor, so it starts with an empty alias map and this
                    // visitor's aliases do not apply to outer members inside the body.
                    visitedLambdaExpression =
                        any.getExpression().accept(new CDSLambdaExpressionVisitor(" ANY ",
                                                                               pathTillLambda.toString(), relatedKey)).toString();
     
                } else {
                    // The all case visits its body the same way, passing " ALL " so that
                    // comparisons become ALL subselects.
                    UriResourceLambdaAll all = (UriResourceLambdaAll) lastUriResourcePart;
                    visitedLambdaExpression =
                        all.getExpression().accept(new CDSLambdaExpressionVisitor(" ALL ",
                                                                               pathTillLambda.toString(), relatedKey)).toString();
                }
                return visitedLambdaExpression;
            } else {
                // A path without a lambda, such as a complex property and its member, is joined
                // from the segments' string forms, e.g. Address and City give
                // ROOT_ENTITY_SELECT_ALIAS.PATH_FROM_ROOT.Address.City.
                StringBuffer complexPropName = new StringBuffer("");
                for (int i = 0; i < member.getResourcePath().getUriResourceParts().size(); i++) {
                    complexPropName.append(member.getResourcePath().getUriResourceParts().get(i));
                    if (i != member.getResourcePath().getUriResourceParts().size()-1){
                        complexPropName.append(".");
                    }
                }
            
                return "ROOT_ENTITY_SELECT_ALIAS.PATH_FROM_ROOT." + complexPropName;
            }
        }
    }

    /**
     * Parameter aliases and type literals are not rendered; both methods return null.
     */
    @Override
    public Object visitAlias(String aliasName)
        throws ExpressionVisitException, ODataApplicationException {
        return null;
    }

    @Override
    public Object visitTypeLiteral(EdmType type)
        throws ExpressionVisitException, ODataApplicationException {
        return null;
    }

    @Override
    public Object visitLambdaReference(String variableName)
        throws ExpressionVisitException, ODataApplicationException {
        throw new ODataApplicationException("Lambda Expression not implemented", 
                                            HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), 
                                            Locale.ENGLISH);
    }

    @Override
    public Object visitEnum(EdmEnumType type, List<String> enumValues)
        throws ExpressionVisitException, ODataApplicationException {
        throw new ODataApplicationException("Enum Filters not implemented", 
                                            HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), 
                                            Locale.ENGLISH);
    }

    /**
     * Tries each pattern in turn without stopping, so when both parse, the later result is kept.
     * Failures are logged at debug level, and null is returned for null input or when neither
     * pattern matches. These formatters keep the default lenient parsing, unlike isThisDateValid.
     */
    public Date parseDate(String dateValue) {
            
        final String[] dateFormats =
            { "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss" };
        Date date = null;
        if (dateValue == null) {
            date = null;
        } else {
            for (String parse : dateFormats) {
                SimpleDateFormat sdf = new SimpleDateFormat(parse);
                try {
                    date = sdf.parse(dateValue);
                } catch (ParseException e) {
                    logger.debug("Failed DateFormat ::" + parse, e);
                }
            }
        }

        return date;
    }
    
    /**
     * The literal's text is returned exactly as Olingo supplies it, once validateDate has passed
     * it.
     */
    @Override
    public Object visitLiteral(Literal literal)
        throws ExpressionVisitException, ODataApplicationException {
        validateDate(literal.getText(), literal.getType());
        return literal.getText();
    }
    
    /**
     * DateTimeOffset text must match yyyy-MM-dd'T'HH:mm:ss and carry no numeric offset, TimeOfDay
     * text must match HH:mm:ss, and Date text must match yyyy-MM-dd. A failure throws a
     * CDSRuntimeException with status 501. Other types, and a null text or type, pass unchecked.
     */
    public void validateDate(String text,EdmType type) throws ODataApplicationException {
        if (text == null || type == null){
            return;
        }

        if (type.getFullQualifiedName().equals(EdmPrimitiveTypeKind.DateTimeOffset.getFullQualifiedName())) {
            if (!isThisDateValid(text, "yyyy-MM-dd'T'HH:mm:ss")) {
                CDSRuntimeException cdsRuntimeException =
                    new CDSRuntimeException(CDSRuntimeException.MessageKeys.INCORRECT_FORMAT,
                                            "Date Time Offset Format invalid",
                                            HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                                            Locale.ENGLISH, "Date Time Offset");
                logger.error("Not Implemented", cdsRuntimeException);
                throw (cdsRuntimeException);
            }
            // A trailing numeric offset such as +02:00 or -05:00 is refused, while text ending in
            // Z matches neither pattern and passes.
            if (text.matches(".+\\+\\d\\d:\\d\\d$") || text.matches(".+\\-\\d\\d:\\d\\d$")) {
                CDSRuntimeException cdsRuntimeException =
                    new CDSRuntimeException(CDSRuntimeException.MessageKeys.NOT_IMPLEMENTED,
                                            "Offset For DateTimeOffset Not implemented",
                                            HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                                            Locale.ENGLISH, "Offset For DateTimeOffset");
                logger.error("Not Implemented", cdsRuntimeException);
                throw (cdsRuntimeException);
            }
        }
        if (type.getFullQualifiedName().equals(EdmPrimitiveTypeKind.TimeOfDay.getFullQualifiedName())) {
            if (!isThisDateValid(text, "HH:mm:ss")) {
                CDSRuntimeException cdsRuntimeException =
                    new CDSRuntimeException(CDSRuntimeException.MessageKeys.INCORRECT_FORMAT,
                                            "Time Of Day Format invalid",
                                            HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                                            Locale.ENGLISH, "Time Of Day");
                logger.error("Not Implemented", cdsRuntimeException);
                throw (cdsRuntimeException);
            }
        }
        if (type.getFullQualifiedName().equals(EdmPrimitiveTypeKind.Date.getFullQualifiedName())) {
            if (!isThisDateValid(text, "yyyy-MM-dd")) {
                CDSRuntimeException cdsRuntimeException =
                    new CDSRuntimeException(CDSRuntimeException.MessageKeys.INCORRECT_FORMAT,
                                            "Time Of Day Format invalid",
                                            HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                                            Locale.ENGLISH, "Time Of Day");
                logger.error("Not Implemented", cdsRuntimeException);
                throw (cdsRuntimeException);
            }
        }
    }

    /**
     * Non-lenient parsing rejects out-of-range fields such as month 13 or hour 25. parse(String)
     * only needs a matching prefix, though, so characters after the pattern, like an offset after
     * the seconds, are ignored. Null returns false.
     */
    public boolean isThisDateValid(String dateToValidate,
                                   String dateFromat) {
        if (dateToValidate == null) {
            return false;
        }

        SimpleDateFormat sdf = new SimpleDateFormat(dateFromat);
        sdf.setLenient(false);

        try {
            //if not valid, it will throw ParseException
            sdf.parse(dateToValidate);
        } catch (ParseException e) {
            return false;
        }

        return true;
    }

    /**
     * Turns datetime, datetimeoffset or duration text into a quoted literal. For the first two,
     * the first 9 (or 15) characters and the last one are cut, and the rest is parsed with
     * parseDate and printed as 'yyyy-MM-dd HH:mm:ss' in the default time zone. Any other text is
     * read as hours, minutes and seconds.
     */
    public String evaluateComparingExpression(String value) {
        if (value.contains("datetime") && !value.contains("datetimeoffset")) {
            value = value.substring(9, value.length() - 1);
            // When parseDate returns null, the calendar keeps the current time from
            // Calendar.getInstance, and that time is what gets formatted.
            Calendar cal = Calendar.getInstance();
            Date date = parseDate(value);
            if (date != null) {
                cal.setTime(date);
            }
            String year = String.format("%04d", cal.get(Calendar.YEAR));
            String month = String.format("%02d", cal.get(Calendar.MONTH) + 1);
            String day = String.format("%02d", cal.get(Calendar.DATE));
            String hour = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY));
            String min = String.format("%02d", cal.get(Calendar.MINUTE));
            String sec = String.format("%02d", cal.get(Calendar.SECOND));
            value = "'" + year + "-" + month + "-" + day + " " + hour + ":"
                + min + ":" + sec + "'";
        } else if (value.contains("datetimeoffset")) {
            value = value.substring(15, value.length() - 1);
            Calendar cal = Calendar.getInstance();
            Date date = parseDate(value);
            if (date != null) {
                cal.setTime(date);
            }
            String year = String.format("%04d", cal.get(Calendar.YEAR));
            String month = String.format("%02d", cal.get(Calendar.MONTH) + 1);
            String day = String.format("%02d", cal.get(Calendar.DATE));
            String hour = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY));
            String min = String.format("%02d", cal.get(Calendar.MINUTE));
            String sec = String.format("%02d", cal.get(Calendar.SECOND));
            String offset = "";
            // The offset is the text from a + to the end, or from the last - when that - follows
            // the T, so the date's hyphens are not taken for one; e.g. T10:00:00-05:00 keeps
            // -05:00 after the seconds.
            if (value.contains("+")) {
                offset = value.substring(value.indexOf('+'), value.length());
            } else if (value.lastIndexOf('-') > value.indexOf('T')) {
                offset = value.substring(value.lastIndexOf('-'), value.length());
            }
            value = "'" + year + "-" + month + "-" + day + " " + hour + ":" +
                min + ":" + sec + offset + "'";

        } else {
            // Hours are the digits from index 7 up to the first H, minutes those between H and M,
            // and seconds those between M and S. Each is zero-padded, so 5, 30 and 7 give
            // '05:30:07'. Fractional seconds make Integer.parseInt throw NumberFormatException.
            String hourValue =
                String.format("%02d", Integer.parseInt(value.substring(7, value.indexOf('H'))));
            String minValue =
                String.format("%02d", Integer.parseInt(value.substring(value.indexOf('H') + 1,
                                                                       value.indexOf('M'))));
            String secValue =
                String.format("%02d", Integer.parseInt(value.substring(value.indexOf('M') + 1,
                                                                       value.indexOf('S'))));
            value = "'" + hourValue + ":" + minValue + ":" + secValue + "'";
        }
        return value;
    }
}
