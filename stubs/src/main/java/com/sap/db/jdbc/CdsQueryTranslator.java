/* Part of the stand-in for the database the CDS side was written for (see Driver): translates a
 * CDS query statement, SELECT FROM <entity> [AS <alias>] { <projection> } [WHERE ...]
 * [GROUP BY ...] [HAVING ...] [ORDER BY ...] [LIMIT n|NULL OFFSET m], into H2 SQL. In the projection
 * "path.{ ... }" selects relative to path, and "path[condition].{ ... }" relative to the rows of path
 * that meet the condition on the target's own elements (a join of its own). A path through an
 * association of the catalog becomes a left join on the association's keys, the rest of the path
 * names the column (a structured element "a.b" is the flattened column "a.b"), and a path may
 * start with the alias of its own or an enclosing query. Names and aliases are quoted so that
 * their case stays; ORDER BY may name an alias of the projection, the other clauses get its
 * expression. Other statements pass unchanged. */
package com.sap.db.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CdsQueryTranslator {

	private static final Pattern CDS_SELECT = Pattern.compile("(?is)\\s*SELECT\\s+FROM\\s.*");
	private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|\"[^\"]*\"|[A-Za-z_][\\w$]*(?:(?:\\.|::)[A-Za-z_][\\w$]*)*"
			+ "|\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?|<=|>=|<>|!=|\\|\\||\\S");
	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("SELECT", "FROM", "WHERE", "AND",
			"OR", "NOT", "IN", "IS", "NULL", "LIKE", "ESCAPE", "BETWEEN", "AS", "ASC", "DESC", "ORDER", "GROUP", "BY",
			"HAVING", "LIMIT", "OFFSET", "ANY", "ALL", "SOME", "EXISTS", "DISTINCT", "CASE", "WHEN", "THEN", "ELSE",
			"END", "TRUE", "FALSE"));

	/** One query level: its source, the joins its paths need and the aliases of its projection. */
	private static final class Scope {
		final Scope outer;
		final String alias;
		String artifact;
		String cdsAlias;
		final Map<String, String> joinAliases = new HashMap<String, String>();
		final StringBuilder joins = new StringBuilder();
		final Map<String, String> projection = new HashMap<String, String>();

		Scope(Scope outer, String alias) {
			this.outer = outer;
			this.alias = alias;
		}
	}

	private final Connection conn;
	private final List<String> tokens = new ArrayList<String>();
	/** The conditions of filtered paths, "path[n]" naming the n-th; "\0" stands for the joined alias. */
	private final List<String> pathFilters = new ArrayList<String>();
	private int pos;
	private int aliasCount;

	private CdsQueryTranslator(Connection conn, String sql) {
		this.conn = conn;
		Matcher matcher = TOKEN.matcher(sql);
		while (matcher.find()) {
			tokens.add(matcher.group());
		}
	}

	static String translate(Connection conn, String sql) throws SQLException {
		return CDS_SELECT.matcher(sql).matches() ? new CdsQueryTranslator(conn, sql).select(null) : sql;
	}

	private String at(int index) {
		return index < tokens.size() ? tokens.get(index) : "";
	}

	private void expect(String token) throws SQLException {
		if (!at(pos++).equals(token)) {
			throw new SQLException("CDS query: " + token + " expected at " + String.join(" ", tokens.subList(0, pos - 1)));
		}
	}

	private static String quote(String name) {
		return '"' + name.replace("\"", "\"\"") + '"';
	}

	private String select(Scope outer) throws SQLException {
		pos += 2;
		Scope scope = new Scope(outer, "T" + aliasCount++);
		scope.artifact = at(pos++);
		if (at(pos).equalsIgnoreCase("AS")) {
			scope.cdsAlias = at(pos + 1);
			pos += 2;
		}
		expect("{");
		List<String> items = new ArrayList<String>();
		projection(scope, "", items);
		StringBuilder clauses = new StringBuilder();
		boolean orderBy = false;
		int depth = 0;
		while (pos < tokens.size() && !(depth == 0 && at(pos).equals(")"))) {
			String token = at(pos).toUpperCase();
			if (token.equals("LIMIT") && at(pos + 1).equalsIgnoreCase("NULL")) {
				pos += 2;
				continue;
			}
			if (token.matches("ORDER|WHERE|GROUP|HAVING|LIMIT|OFFSET")) {
				orderBy = token.equals("ORDER");
			}
			String piece = term(scope, "", orderBy);
			depth += piece.equals("(") ? 1 : piece.equals(")") ? -1 : 0;
			clauses.append(' ').append(piece);
		}
		return "SELECT " + String.join(", ", items) + " FROM " + quote(scope.artifact) + " " + scope.alias + scope.joins
				+ clauses;
	}

	/** Reads projection items up to and including the closing brace. */
	private void projection(Scope scope, String prefix, List<String> items) throws SQLException {
		while (pos < tokens.size() && !at(pos).equals("}")) {
			if (at(pos).equals(",")) {
				pos++;
			} else if (at(pos + 1).equals("[")) {
				String path = prefix + at(pos) + "[" + pathFilters.size() + "]";
				StringBuilder condition = new StringBuilder();
				for (pos += 2; !at(pos).equals("]"); ) {
					String token = at(pos++);
					boolean name = (Character.isLetter(token.charAt(0)) || token.charAt(0) == '_')
							&& !KEYWORDS.contains(token.toUpperCase()) && !at(pos).equals("(");
					condition.append(' ').append(name ? "\0." + quote(token) : token);
				}
				pathFilters.add(condition.toString());
				pos += 3;
				projection(scope, path + ".", items);
			} else if (at(pos + 1).equals(".") && at(pos + 2).equals("{")) {
				String path = at(pos);
				pos += 3;
				projection(scope, prefix + path + ".", items);
			} else {
				StringBuilder expression = new StringBuilder();
				int depth = 0;
				while (pos < tokens.size() && !(depth == 0 && (at(pos).equals(",") || at(pos).equals("}")
						|| at(pos).equalsIgnoreCase("AS")))) {
					String piece = term(scope, prefix, false);
					depth += piece.equals("(") ? 1 : piece.equals(")") ? -1 : 0;
					expression.append(expression.length() > 0 ? " " : "").append(piece);
				}
				if (at(pos).equalsIgnoreCase("AS")) {
					String alias = at(pos + 1);
					pos += 2;
					scope.projection.put(alias, expression.toString());
					items.add(expression + " AS " + quote(alias));
				} else {
					items.add(expression.toString());
				}
			}
		}
		expect("}");
	}

	/** Translates the token at pos, or the sub-query that starts there, and moves past it. */
	private String term(Scope scope, String prefix, boolean orderBy) throws SQLException {
		String token = at(pos++);
		if (token.equals("(") && at(pos).equalsIgnoreCase("SELECT") && at(pos + 1).equalsIgnoreCase("FROM")) {
			String subQuery = select(scope);
			expect(")");
			return "(" + subQuery + ")";
		}
		if (token.equals("*") && !prefix.isEmpty()) {
			return resolve(scope, prefix + token);
		}
		if (!Character.isLetter(token.charAt(0)) && token.charAt(0) != '_' || KEYWORDS.contains(token.toUpperCase())
				|| at(pos).equals("(")) {
			return token;
		}
		String aliased = scope.projection.get(token);
		if (aliased != null) {
			return orderBy ? quote(token) : "(" + aliased + ")";
		}
		return resolve(scope, prefix + token);
	}

	/**
	 * The column a path names, joining the associations it passes through. A path that ends in "*"
	 * names a key of the last association's target, so that COUNT(*) counts only the rows it joined.
	 */
	private String resolve(Scope scope, String path) throws SQLException {
		List<String> segments = new ArrayList<String>(Arrays.asList(path.split("\\.")));
		for (Scope s = scope; s != null && segments.size() > 1; s = s.outer) {
			if (segments.get(0).equals(s.cdsAlias)) {
				scope = s;
				segments.remove(0);
				break;
			}
		}
		String alias = scope.alias;
		String artifact = scope.artifact;
		String anchor = "*";
		while (segments.size() > 1) {
			String segment = segments.get(0);
			int filter = segment.indexOf('[');
			String[] association = association(artifact, filter < 0 ? segment : segment.substring(0, filter));
			if (association == null) {
				break;
			}
			String joinPath = alias + "." + segments.remove(0);
			String joined = scope.joinAliases.get(joinPath);
			if (joined == null) {
				joined = "T" + aliasCount++;
				scope.joinAliases.put(joinPath, joined);
				scope.joins.append(" LEFT JOIN ").append(quote(association[0])).append(' ').append(joined).append(" ON ");
				String[] keys = association[1].split(",");
				for (int i = 0; i < keys.length; i++) {
					String[] pair = keys[i].trim().split("=");
					scope.joins.append(i > 0 ? " AND " : "").append(joined).append('.').append(quote(pair[1].trim()))
							.append(" = ").append(alias).append('.').append(quote(pair[0].trim()));
				}
				if (filter >= 0) {
					scope.joins.append(" AND").append(pathFilters
							.get(Integer.parseInt(segment.substring(filter + 1, segment.length() - 1))).replace("\0", joined));
				}
			}
			alias = joined;
			artifact = association[0];
			anchor = joined + "." + quote(association[1].split(",")[0].split("=")[1].trim());
		}
		return segments.get(0).equals("*") ? anchor : alias + "." + quote(String.join(".", segments));
	}

	/** The target and keys ("source element=target element, ...") of an association, or null. */
	private String[] association(String artifact, String element) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement("SELECT TARGET, ASSOCIATION_KEYS FROM PUBLIC.CDS_CATALOG "
				+ "WHERE SCHEMA_NAME = ? AND ARTIFACT_NAME = ? AND ELEMENT_NAME = ? AND TARGET IS NOT NULL")) {
			stmt.setString(1, conn.getSchema());
			stmt.setString(2, artifact);
			stmt.setString(3, element);
			ResultSet rs = stmt.executeQuery();
			return rs.next() ? new String[] { rs.getString(1), rs.getString(2) } : null;
		}
	}
}
