/*
 * A request must call, in order, initialize, formSQLQueryForMasterTable, which resets parameters
 * and sets master, then the $filter, $orderby and $top/$skip steps, then formExpandSQLQueries,
 * which resets expanded and reads master, then execute and processResultSet, which pairs result
 * sets with expanded. That state is held per instance, so an instance serves one request at a
 * time. The inner visitor writes $filter and $orderby expressions as SQL and appends each
 * literal's value to parameters as it writes the marker. Statements stay open until entities()
 * closes them while reading their rows.
 */
package com.sap.gateway.v4.rt.jdbc.core;

import com.sap.gateway.v4.rt.core.extensions.EdmHelper;
import com.sap.gateway.v4.rt.jdbc.util.DBODataArtifact;
import com.sap.gateway.v4.rt.jdbc.util.Navigation;

import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.Link;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.data.ValueType;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmEnumType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeException;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.serializer.SerializerException;
import org.apache.olingo.server.api.uri.UriHelper;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriParameter;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceEntitySet;
import org.apache.olingo.server.api.uri.UriResourceKind;
import org.apache.olingo.server.api.uri.UriResourceNavigation;
import org.apache.olingo.server.api.uri.UriResourcePartTyped;
import org.apache.olingo.server.api.uri.UriResourcePrimitiveProperty;
import org.apache.olingo.server.api.uri.queryoption.ExpandItem;
import org.apache.olingo.server.api.uri.queryoption.ExpandOption;
import org.apache.olingo.server.api.uri.queryoption.FilterOption;
import org.apache.olingo.server.api.uri.queryoption.OrderByItem;
import org.apache.olingo.server.api.uri.queryoption.OrderByOption;
import org.apache.olingo.server.api.uri.queryoption.SkipOption;
import org.apache.olingo.server.api.uri.queryoption.TopOption;
import org.apache.olingo.server.api.uri.queryoption.expression.BinaryOperatorKind;
import org.apache.olingo.server.api.uri.queryoption.expression.Expression;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitException;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitor;
import org.apache.olingo.server.api.uri.queryoption.expression.Literal;
import org.apache.olingo.server.api.uri.queryoption.expression.Member;
import org.apache.olingo.server.api.uri.queryoption.expression.MethodKind;
import org.apache.olingo.server.api.uri.queryoption.expression.UnaryOperatorKind;

/**
 * Turns a read request into SQL over the tables of the artifacts: the master query, narrowed by
 * $filter, $orderby, $top and $skip in that order, and one query per expanded navigation that reads
 * the target rows of the master rows. Values from the URI become parameters, kept in the order of
 * their markers; every query of a request holds the master query once, so all take the same values.
 */
public class ODataToJDBCProcessor {
	Connection conn = null;
	/**
	 * Null leaves table names unqualified in select.
	 */
	private String schema;
	/**
	 * Searched by entity type name in artifact().
	 */
	private List<DBODataArtifact> artifacts;
	/** The artifact whose rows the master query reads. */
	private DBODataArtifact master;
	/** The navigations of the expand queries, in their order. */
	private final List<Navigation> expanded = new ArrayList<>();
	/**
	 * Values bound to the ? markers by position, so their order must follow the markers in the SQL
	 * text; cleared by formSQLQueryForMasterTable and then filled by key predicates, $filter and
	 * $orderby literals, $skip and $top, in that order.
	 */
	private final List<Object> parameters = new ArrayList<>();
	/**
	 * Builds the key predicates of the ids of inline entities in processResultSet.
	 */
	private static final UriHelper URI_HELPER = OData.newInstance().createUriHelper();
	/**
	 * The binary operators $filter and $orderby may use; any other is answered with 501.
	 */
	private static final Map<BinaryOperatorKind, String> OPERATORS = Map.of(BinaryOperatorKind.EQ, "=",
			BinaryOperatorKind.NE, "<>", BinaryOperatorKind.GT, ">", BinaryOperatorKind.GE, ">=",
			BinaryOperatorKind.LT, "<", BinaryOperatorKind.LE, "<=", BinaryOperatorKind.AND, "AND",
			BinaryOperatorKind.OR, "OR");
	/**
	 * Segment kinds that address a value or a count of rows already chosen, so they add no step to
	 * the master query.
	 */
	private static final Set<UriResourceKind> ROW_KEEPING = EnumSet.of(UriResourceKind.primitiveProperty,
			UriResourceKind.value, UriResourceKind.count);

	/**
	 * Must run before any other method: select reads schema, artifact() reads artifacts and
	 * execute reads conn.
	 */
	public void initialize(String schema, Connection conn, List<DBODataArtifact> dboArtifacts) {
		setSchema(schema);
		setConnection(conn);
		artifacts = dboArtifacts;
	}

	public void setConnection(Connection conn) {
		this.conn = conn;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	/**
	 * Reads the entity set of the first segment, follows each navigation segment to the rows its
	 * columns point at, and narrows each step to its key predicates; a property, $value or $count
	 * segment selects no other rows.
	 */
	public String formSQLQueryForMasterTable(UriInfo uriInfo) throws ODataApplicationException {
		String sql = "";
		// Each request starts with no values, so the markers of the new query line up from the
		// first.
		parameters.clear();
		for (UriResource part : uriInfo.getUriResourceParts()) {
			List<String> where = new ArrayList<>();
			List<UriParameter> keys;
			// For /Orders(1)/Name/$value only the Orders segment adds a step.
			if (ROW_KEEPING.contains(part.getKind())) {
				continue;
			} else if (part instanceof UriResourceEntitySet) {
				keys = ((UriResourceEntitySet) part).getKeyPredicates();
			} else if (part instanceof UriResourceNavigation) {
				// The navigation is looked up in the previous segment's artifact before master
				// moves to the target, and the previous query becomes the S of the EXISTS; this
				// condition goes before the key conditions because its markers come first in the
				// text, matching the values already in parameters.
				String name = ((UriResourceNavigation) part).getProperty().getName();
				where.add(exists(sql, master.getNavigations().stream().filter(n -> n.getName().equals(name)).findFirst().get()));
				keys = ((UriResourceNavigation) part).getKeyPredicates();
			} else {
				throw notImplemented(part.getSegmentValue());
			}
			EdmEntityType type = (EdmEntityType) ((UriResourcePartTyped) part).getType();
			// Entity type names lead back to their artifact because both are the set name plus
			// _type.
			master = artifact(type.getName());
			for (UriParameter key : keys) {
				where.add(quote(key.getName()) + " = ?");
				// The key's URI literal is parsed by its property's type, so 5 of an Int32 key
				// becomes the Integer 5.
				parameters.add(value(type.getStructuralProperty(key.getName()).getType(), key.getText()));
			}
			// For /Orders(1)/Customer this first gives SELECT * FROM "Orders" T WHERE "ID" = ?
			// with values [1], then SELECT * FROM "Customers" T WHERE EXISTS (SELECT 1 FROM (that
			// query) S WHERE S."CUST_ID" = T."ID") with the same values.
			sql = select(master, where);
		}
		return sql;
	}

	/**
	 * Runs each query with the request's parameter values.
	 */
	public List<ResultSet> execute(List<String> sqlQueries) throws ODataApplicationException {
		// Each query takes the full list, which fits because each holds the master query once and
		// adds no markers of its own; statements stay open with their result sets until entities()
		// or countEntitySet closes them.
		List<ResultSet> resultSets = new ArrayList<>();
		try {
			for (String sql : sqlQueries) {
				PreparedStatement statement = conn.prepareStatement(sql);
				for (int i = 0; i < parameters.size(); i++) {
					statement.setObject(i + 1, parameters.get(i));
				}
				resultSets.add(statement.executeQuery());
			}
		} catch (SQLException e) {
			throw new ODataApplicationException("Error while reading the database: " + e.getMessage(),
					HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH, e);
		}
		return resultSets;
	}

	/**
	 * The first result set gives the entities; each further one gives the targets of one expanded
	 * navigation, linked inline to the entity whose source columns match their target columns.
	 */
	public EntityCollection processResultSet(List<ResultSet> resultSets, UriInfo uriInfo)
			throws ODataApplicationException {
		try {
			EntityCollection collection = entities(resultSets.get(0));
			EdmEntitySet entitySet = EdmHelper.getEdmEntitySet(uriInfo);
			for (int i = 1; i < resultSets.size(); i++) {
				// Result set i belongs to expanded.get(i - 1), so formExpandSQLQueries must have
				// run on this processor for the same request.
				Navigation navigation = expanded.get(i - 1);
				List<Entity> targets = entities(resultSets.get(i)).getEntities();
				// an inline entity's id names its own entity set, not the set of the request
				EdmEntityType targetType = entitySet.getEntityType().getNavigationProperty(navigation.getName()).getType();
				String targetSet = entitySet.getRelatedBindingTarget(navigation.getName()).getName();
				for (Entity target : targets) {
					target.setId(URI.create(targetSet + "(" + URI_HELPER.buildKeyPredicate(targetType, target) + ")"));
				}
				// Every master entity gets one link per expanded navigation, even with no match; a
				// link holds one inline entity, so when several targets match, the last one in the
				// result set stays.
				for (Entity entity : collection.getEntities()) {
					Link link = new Link();
					link.setTitle(navigation.getName());
					for (Entity target : targets) {
						if (matches(entity, navigation, target)) {
							link.setInlineEntity(target);
						}
					}
					entity.getNavigationLinks().add(link);
				}
			}
			return collection;
		} catch (SQLException | SerializerException e) {
			throw new ODataApplicationException("Error while reading the database: " + e.getMessage(),
					HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH, e);
		}
	}

	/**
	 * Runs last, after $filter and $orderby, because its clauses end the statement and their
	 * values follow all others; $skip=20&$top=10 appends OFFSET ? ROWS FETCH NEXT ? ROWS ONLY and
	 * the values 20 and 10, OFFSET first as the SQL syntax requires.
	 */
	public String modifySQLForTopSkip(String sql, TopOption topOption, SkipOption skipOption) {
		if (skipOption != null) {
			sql += " OFFSET ? ROWS";
			parameters.add(skipOption.getValue());
		}
		if (topOption != null) {
			sql += " FETCH NEXT ? ROWS ONLY";
			parameters.add(topOption.getValue());
		}
		return sql;
	}

	/**
	 * The master query becomes subquery F, so the condition applies to its columns whatever WHERE
	 * it already has; $filter=Price gt 10 gives SELECT * FROM (...) F WHERE ("Price" > ?) and adds
	 * 10 after the master query's values.
	 */
	public String modifySQLForFilter(String sql, FilterOption filterOption) throws ODataApplicationException {
		if (filterOption == null) {
			return sql;
		}
		return "SELECT * FROM (" + sql + ") F WHERE " + toSQL(filterOption.getExpression());
	}

	/**
	 * Items are written by the same visitor as $filter, so their literals add values too;
	 * $orderby=Name desc,ID gives ORDER BY "Name" DESC, "ID".
	 */
	public String modifySQLForOrderBy(String sql, OrderByOption orderByOption) throws ODataApplicationException {
		if (orderByOption == null) {
			return sql;
		}
		List<String> orders = new ArrayList<>();
		for (OrderByItem item : orderByOption.getOrders()) {
			orders.add(toSQL(item.getExpression()) + (item.isDescending() ? " DESC" : ""));
		}
		return sql + " ORDER BY " + String.join(", ", orders);
	}

	/**
	 * One query for each navigation of the master artifact that $expand names, or for all of them
	 * with $expand=*.
	 */
	public List<String> formExpandSQLQueries(String sql, ExpandOption expandOption) throws ODataApplicationException {
		List<String> sqls = new ArrayList<>();
		// Rebuilt in step with sqls so processResultSet can pair the two by position.
		expanded.clear();
		if (expandOption != null) {
			for (ExpandItem item : expandOption.getExpandItems()) {
				// master is the artifact of the last path segment, set by
				// formSQLQueryForMasterTable, which must therefore run first; for a named item the
				// first segment of its path names the navigation.
				for (Navigation navigation : master.getNavigations()) {
					if (item.isStar() || navigation.getName().equals(((UriResourceNavigation) item.getResourcePath()
							.getUriResourceParts().get(0)).getProperty().getName())) {
						expanded.add(navigation);
						sqls.add(select(artifact(navigation.getTargetType()), List.of(exists(sql, navigation))));
					}
				}
			}
		}
		return sqls;
	}

	/**
	 * The first artifact whose type name matches, so Orders_type finds the artifact Orders.
	 */
	private DBODataArtifact artifact(String entityTypeName) {
		return artifacts.stream().filter(a -> a.getEntityTypeName().equals(entityTypeName)).findFirst().get();
	}

	/**
	 * The alias T is the outer row that exists() refers to, and conditions are joined with AND:
	 * schema S1 and one key give SELECT * FROM "S1"."Orders" T WHERE "ID" = ?.
	 */
	private String select(DBODataArtifact artifact, List<String> where) {
		return "SELECT * FROM " + (schema == null ? "" : quote(schema) + ".") + quote(artifact.getArtifactName())
				+ " T" + (where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where));
	}

	/**
	 * The condition that a row T of the navigation's target is pointed at by a row of the query.
	 */
	private static String exists(String sql, Navigation navigation) {
		List<String> joins = new ArrayList<>();
		for (int i = 0; i < navigation.getSourceProperties().size(); i++) {
			joins.add("S." + quote(navigation.getSourceProperties().get(i)) + " = T."
					+ quote(navigation.getTargetProperties().get(i)));
		}
		return "EXISTS (SELECT 1 FROM (" + sql + ") S WHERE " + String.join(" AND ", joins) + ")";
	}

	/**
	 * The in-memory form of exists(): every source value must equal its paired target value.
	 * Objects.equals counts two nulls as equal and compares by equals, so an Integer 5 and a Long
	 * 5 differ.
	 */
	private static boolean matches(Entity entity, Navigation navigation, Entity target) {
		for (int i = 0; i < navigation.getSourceProperties().size(); i++) {
			if (!Objects.equals(entity.getProperty(navigation.getSourceProperties().get(i)).getValue(),
					target.getProperty(navigation.getTargetProperties().get(i)).getValue())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Each row becomes an entity with one untyped primitive property per column, named by its
	 * label; these names are what matches() and readPrimitiveValue look up. Closing the statement
	 * also closes rs.
	 */
	private static EntityCollection entities(ResultSet rs) throws SQLException {
		EntityCollection collection = new EntityCollection();
		ResultSetMetaData md = rs.getMetaData();
		while (rs.next()) {
			Entity entity = new Entity();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				entity.addProperty(new Property(null, md.getColumnLabel(i), ValueType.PRIMITIVE, rs.getObject(i)));
			}
			collection.getEntities().add(entity);
		}
		rs.getStatement().close();
		return collection;
	}

	/**
	 * Delimited identifiers keep their case, so names must match the database's exactly.
	 */
	private static String quote(String identifier) {
		return "\"" + identifier + "\"";
	}

	/**
	 * fromUriLiteral strips the URI syntax, such as the quotes of 'abc', and valueOfString gives
	 * the type's default Java class; a literal that does not parse is answered with 400.
	 */
	private static Object value(EdmType type, String literal) throws ODataApplicationException {
		try {
			EdmPrimitiveType primitiveType = (EdmPrimitiveType) type;
			// a literal has no facets of its own: any number of fraction digits is taken
			return primitiveType.valueOfString(primitiveType.fromUriLiteral(literal), null, null, null, Integer.MAX_VALUE,
					null, primitiveType.getDefaultType());
		} catch (EdmPrimitiveTypeException e) {
			throw new ODataApplicationException("Invalid value " + literal, HttpStatusCode.BAD_REQUEST.getStatusCode(),
					Locale.ENGLISH, e);
		}
	}

	/**
	 * Olingo's expression errors become 400; the visitor's own 501 exceptions pass through
	 * unchanged.
	 */
	private String toSQL(Expression expression) throws ODataApplicationException {
		try {
			return expression.accept(new SQLExpressionVisitor());
		} catch (ExpressionVisitException e) {
			throw new ODataApplicationException(e.getMessage(), HttpStatusCode.BAD_REQUEST.getStatusCode(),
					Locale.ENGLISH, e);
		}
	}

	/**
	 * Returned rather than thrown, so callers write throw notImplemented(...); answered with 501.
	 */
	private static ODataApplicationException notImplemented(String what) {
		return new ODataApplicationException("Not implemented: " + what, HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
				Locale.ENGLISH);
	}

	/**
	 * Writes an expression as an SQL condition; each literal becomes a parameter.
	 */
	private class SQLExpressionVisitor implements ExpressionVisitor<String> {

		/**
		 * Both sides arrive already written, their literals already in parameters. Null on the
		 * right of eq or ne becomes IS NULL or IS NOT NULL, since = NULL is never true in SQL:
		 * Name eq null gives ("Name" IS NULL), Price gt 5 gives ("Price" > ?).
		 */
		@Override
		public String visitBinaryOperator(BinaryOperatorKind operator, String left, String right)
				throws ODataApplicationException {
			if (!OPERATORS.containsKey(operator)) {
				throw notImplemented(operator.toString());
			}
			if ("NULL".equals(right) && (operator == BinaryOperatorKind.EQ || operator == BinaryOperatorKind.NE)) {
				return "(" + left + (operator == BinaryOperatorKind.EQ ? " IS NULL)" : " IS NOT NULL)");
			}
			return "(" + left + " " + OPERATORS.get(operator) + " " + right + ")";
		}

		/**
		 * This form serves the in operator, which is answered with 501.
		 */
		@Override
		public String visitBinaryOperator(BinaryOperatorKind operator, String left, List<String> right)
				throws ODataApplicationException {
			throw notImplemented(operator.toString());
		}

		/**
		 * Only not is written; minus is answered with 501.
		 */
		@Override
		public String visitUnaryOperator(UnaryOperatorKind operator, String operand) throws ODataApplicationException {
			if (operator != UnaryOperatorKind.NOT) {
				throw notImplemented(operator.toString());
			}
			return "(NOT " + operand + ")";
		}

		@Override
		public String visitMethodCall(MethodKind method, List<String> arguments) throws ODataApplicationException {
			switch (method) {
			case CONTAINS:
			case STARTSWITH:
			case ENDSWITH:
				// a literal pattern matches its own % and _ only
				if (arguments.get(1).equals("?")) {
					int last = parameters.size() - 1;
					parameters.set(last, parameters.get(last).toString().replaceAll("[\\\\%_]", "\\\\$0"));
				}
				// startswith gives CONCAT(p, '%'), endswith gives CONCAT('%', p) and contains
				// wraps both.
				String pattern = method == MethodKind.ENDSWITH ? arguments.get(1) : "CONCAT(" + arguments.get(1) + ", '%')";
				if (method != MethodKind.STARTSWITH) {
					pattern = "CONCAT('%', " + pattern + ")";
				}
				return "(" + arguments.get(0) + " LIKE " + pattern + " ESCAPE '\\')";
			case TOLOWER:
				return "LOWER(" + arguments.get(0) + ")";
			case TOUPPER:
				return "UPPER(" + arguments.get(0) + ")";
			case TRIM:
				return "TRIM(" + arguments.get(0) + ")";
			case LENGTH:
				return "LENGTH(" + arguments.get(0) + ")";
			case CONCAT:
				return "CONCAT(" + arguments.get(0) + ", " + arguments.get(1) + ")";
			case INDEXOF:
				// INSTR counts from 1 and gives 0 when the text is absent, so minus 1 gives
				// OData's 0-based index or -1: indexof('abc','b') is 2 - 1 = 1.
				return "(INSTR(" + arguments.get(0) + ", " + arguments.get(1) + ") - 1)";
			case SUBSTRING:
				// OData counts from 0 and SQL from 1: substring(Name,1,2) gives SUBSTRING("Name",
				// ? + 1, ?) with 1 and 2 bound.
				return "SUBSTRING(" + arguments.get(0) + ", " + arguments.get(1) + " + 1" + (arguments.size() > 2 ? ", " + arguments.get(2) : "") + ")";
			default:
				throw notImplemented(method.toString());
			}
		}

		@Override
		public String visitLiteral(Literal literal) throws ODataApplicationException {
			// An untyped literal is null; it becomes NULL with no marker and no value, which is
			// how visitBinaryOperator spots it.
			if (literal.getType() == null) {
				return "NULL";
			}
			parameters.add(value(literal.getType(), literal.getText()));
			return "?";
		}

		@Override
		public String visitMember(Member member) throws ODataApplicationException {
			List<UriResource> parts = member.getResourcePath().getUriResourceParts();
			// Only a single primitive property is allowed, and its name is used as the column
			// name, as JDBCEdmProvider names properties by COLUMN_NAME.
			if (parts.size() != 1 || !(parts.get(0) instanceof UriResourcePrimitiveProperty)) {
				throw notImplemented("path " + parts);
			}
			return quote(((UriResourcePrimitiveProperty) parts.get(0)).getProperty().getName());
		}

		/**
		 * Aliases, type literals, lambdas and enums are not written; each is answered with 501.
		 */
		@Override
		public String visitAlias(String aliasName) throws ODataApplicationException {
			throw notImplemented(aliasName);
		}

		@Override
		public String visitTypeLiteral(EdmType type) throws ODataApplicationException {
			throw notImplemented(type.getName());
		}

		@Override
		public String visitLambdaExpression(String lambdaFunction, String lambdaVariable, Expression expression)
				throws ODataApplicationException {
			throw notImplemented(lambdaFunction);
		}

		@Override
		public String visitLambdaReference(String variableName) throws ODataApplicationException {
			throw notImplemented(variableName);
		}

		@Override
		public String visitEnum(EdmEnumType type, List<String> enumValues) throws ODataApplicationException {
			throw notImplemented(type.getName());
		}
	}
}
