/*
 * Turns the EntityInfo tree supplied by a QueryHelper into one CDS query string. generateSQl first
 * renders the SELECT FROM part recursively, and that pass also fills the instance fields with
 * WHERE fragments, ORDER BY entries, the root select text and the count flag. Only after that pass
 * does it assemble WHERE, GROUP BY/HAVING, ORDER BY and LIMIT/OFFSET from those fields. When the
 * last navigated entity has expansions, limit and offset instead go into IN subqueries on its key
 * columns, built by the parallel "Limit" methods with their own buffers. The main buffers are
 * never cleared, so each instance serves one generateSQl call.
 */
package com.sap.gateway.rt.cds;

import com.sap.gateway.rt.cds.domain.Column;
import com.sap.gateway.rt.cds.domain.ColumnType;
import com.sap.gateway.rt.cds.domain.EntityInfo;
import com.sap.gateway.rt.cds.domain.Filter;
import com.sap.gateway.rt.cds.domain.OrderBy;
import com.sap.gateway.rt.cds.domain.QueryHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class CDSQueryGenerator {

	private QueryHelper qHelper;
	private StringBuffer groupByHavingClause = new StringBuffer("");
	private StringBuffer globalOrderBy = new StringBuffer("");
	/**
	 * Filter fragments collected while rendering the select; prepareGlobalWhereClause joins them
	 * with AND.
	 */
	private List<String> globalWherePlaceHolder = new ArrayList<>();
	private StringBuffer globalWhereClause = new StringBuffer("");

	private String limitOffset;
	private boolean limitInnerQueryReq;
	private boolean isCountStar = false;
	private StringBuffer globalOrderByLimit = new StringBuffer("");
	/**
	 * Fragments for the subquery being built for one key column; cleared after each subquery so
	 * the next key column starts empty.
	 */
	private List<String> globalWherePlaceHolderLimit = new ArrayList<>();
	private StringBuffer globalWhereClauseLimit = new StringBuffer("");
	private String limitOffsetInner;
	/**
	 * Becomes "SELECT FROM " plus the root table during rendering and replaces ROOT_ENTITY_SELECT
	 * in filter expressions.
	 */
	private String rootEntitySelect = "SELECT FROM ";
	private String rootEntitySelectAlias = "ROOT_ENTITY_ALIAS";
	private String rootEntity;

	public CDSQueryGenerator(QueryHelper domainRoot) {
		this.qHelper = domainRoot;
	}

	/**
	 * selectPart must run first because it sets isCountStar, the ORDER BY entries and the root
	 * filters; the IN fragments must be added before prepareGlobalWhereClause turns the list into
	 * text.
	 */
	public String generateSQl() {
		StringBuffer sql = new StringBuffer("");
		sql.append(selectPart());
		if (!isCountStar) {
			//limitInnerQueryReq is true if the last navigated entity has expanded entities;
			//limit and offset then go into inner queries on its key columns.
			determineLimitFlow();
			if ( limitInnerQueryReq && (qHelper.limitValue() != null || qHelper.offsetValue() != null))
				formWhereClauseforLimitOffset();
		
		}
		prepareGlobalWhereClause();
		if (globalWhereClause.length() > 0)
			sql.append(" " + globalWhereClause);
		if (!isCountStar) {
			prepareGroupByHavingClause();
			if (groupByHavingClause.length() > 0)
				sql.append(" " + groupByHavingClause);
			if (globalOrderBy.length() > 0)
				sql.append(" ORDER BY ").append(globalOrderBy.toString().substring(1));
			formLimitOffsetSql();
			if (limitOffset != null)
				sql.append(limitOffset);
		}
		return sql.toString();
	}

	/**
	 * Follows the getEntityNavigated chain to its end; only that last entity's expansions decide
	 * the limit flow.
	 */
	private void determineLimitFlow() {
		EntityInfo lasteInfo = qHelper.getEntityInfo();
		while (lasteInfo.getEntityNavigated() != null) {
			lasteInfo = lasteInfo.getEntityNavigated();
		}
		if (!(lasteInfo.getEntitiesExpanded().isEmpty()))
			limitInnerQueryReq = true;
		else
			limitInnerQueryReq = false;

	}

	/**
	 * Example: group by [a, b] with having [x, y] gives "GROUP BY a, b HAVING x AND y"; HAVING is
	 * ignored when there is no GROUP BY.
	 */
	private void prepareGroupByHavingClause() {
		EntityInfo enInfo = qHelper.getEntityInfo();
		if (!enInfo.getGroupBy().isEmpty()) {
			groupByHavingClause.append("GROUP BY ")
					.append(enInfo.getGroupBy().stream().collect(Collectors.joining(", ")));
			if (!enInfo.getHaving().isEmpty()) {
				groupByHavingClause.append(" HAVING ");
				groupByHavingClause.append(enInfo.getHaving().stream().collect(Collectors.joining(" AND ")));
			}
		}
	}

	/**
	 * Example: fragments f1 and f2 give "WHERE f1  AND f2 ".
	 */
	private void prepareGlobalWhereClause() {
		if (!globalWherePlaceHolder.isEmpty()) {
			globalWhereClause.append("WHERE ");
			for (int i = 0; i < globalWherePlaceHolder.size(); i++) {
				globalWhereClause.append(globalWherePlaceHolder.get(i) + " ");
				if (i != (globalWherePlaceHolder.size() - 1))
					globalWhereClause.append(" AND ");
			}
		}
	}

	public String selectPart() {
		StringBuffer select = new StringBuffer("");
		select.append("SELECT FROM ");
		select.append(prepareSelectRecursively(qHelper.getEntityInfo(), true, "", false));

		return select.toString();
	}

	/** The filters of an expanded entity filter its association path, not the root rows. */
	public String prepareSelectRecursively(EntityInfo eInfo, boolean rootTable, String currentPath, boolean expanded) {
		StringBuffer recSelect = new StringBuffer("");
		String table;
		if (rootTable) {
			// with a target entity info the root is a nested query on it
			if (eInfo.getTargetEntityInfo() == null) {
				table = qHelper.getSchema().replace("._.", "::") + '.' + eInfo.getEntityName();
				rootEntity = table;
			} else {
				// The nested generator's helper returns null limit and offset, so the inner query
				// carries no LIMIT clause.
				table = " ( " + new CDSQueryGenerator(new SimpleQueryHelper(eInfo.getTargetEntityInfo(), qHelper.getSchema())).generateSQl() + " )";
			}
		} else {

			table = eInfo.getEntityName();
		}
		recSelect.append(table);

		if (expanded && !eInfo.getFilters().isEmpty()) {
			// Example: "ROOT_ENTITY_SELECT_ALIAS.PATH_FROM_ROOT.Price gt 5" becomes "[Price gt
			// 5]". Several filters are joined as "[a AND b]".
			recSelect.append(eInfo.getFilters().stream().map(f -> f.getExpression()
					.replaceAll("ROOT_ENTITY_SELECT_ALIAS\\.PATH_FROM_ROOT\\.", "")).collect(Collectors.joining(" AND ", "[", "]")));
		} else if (!rootTable) {
			addFilterStringtoGlobalWhere(eInfo.getFilters(), currentPath);
		}
		if (!rootTable) {
			recSelect.append(".");
		} else {
				recSelect.append(getParameterString(eInfo.getParameters()));
			recSelect.append(" AS " + rootEntitySelectAlias);
			// Set before addRootTableFilterstoWhere so that root filters can use the full root
			// select text.
			rootEntitySelect = rootEntitySelect + rootEntity;
			addRootTableFilterstoWhere(eInfo);
		}
		recSelect.append("{");
		// A count entity selects only COUNT(*). The instance-wide flag then makes generateSQl skip
		// limit flow, GROUP BY, ORDER BY and LIMIT.
		if (!eInfo.isCountStar()) {
			appendOrderByString(eInfo);
			if (eInfo.isFetchColumns()) {
				recSelect.append(appendColumnNames(eInfo.getColumns(), eInfo.isMediaURL()));
			}
			String newPath = "";
			if (eInfo.getEntityNavigated() != null) {
				EntityInfo navigatedEntityInfo = eInfo.getEntityNavigated();
				newPath = currentPath.equals("") ? navigatedEntityInfo.getEntityName() : currentPath + "."
						+ navigatedEntityInfo.getEntityName();
				recSelect.append(prepareSelectRecursively(eInfo.getEntityNavigated(), false, newPath, false));
			}
			if (!eInfo.getEntitiesExpanded().isEmpty()) {
				for (int i = 0; i < eInfo.getEntitiesExpanded().size(); i++) {
					EntityInfo expandedEntityInfo = eInfo.getEntitiesExpanded().get(i);
					newPath = currentPath.equals("")?expandedEntityInfo.getEntityName():currentPath + "."+ expandedEntityInfo.getEntityName();
					// A comma goes before an expansion only when the parent lists columns.
					if (eInfo.isFetchColumns() && !(eInfo.getColumns().isEmpty())) {
						recSelect.append(",");
					}
					recSelect.append(prepareSelectRecursively(eInfo.getEntitiesExpanded().get(i), false,
							newPath, true));
				}
			}
		} else {
			isCountStar = true;
			recSelect.append("COUNT(*) AS C");
		}
		recSelect.append("}");
		return recSelect.toString();
	}

	/**
	 * Example: {P1=a, P2=b} gives "(P1:a,P2:b)", in the map's iteration order. An empty or null
	 * map gives "".
	 */
	private Object getParameterString(Map<String, String> parameters) {
		if (parameters != null && !parameters.isEmpty()) {
			String parameterString = "(";
			for (Map.Entry<String, String> e : parameters.entrySet()) {
				if (!parameterString.equals("(")) {
					parameterString += ',';
				}
				parameterString += e.getKey() + ":" + e.getValue();
			}
			parameterString += ")";
			return parameterString;
		}
		return "";
	}

	/**
	 * Complex columns with sub-columns render as "Name.{sub}" recursively. Edm.Stream columns are
	 * skipped unless isMediaURL is set, and each kept column can have an "AS alias".
	 */
	public String appendColumnNames(List<Column> columnList, boolean isMediaURL) {
		StringBuffer appColumnNames = new StringBuffer("");
		boolean appendDelimiter = true;
		for (int i = 0; i < columnList.size(); i++) {
			Column col = columnList.get(i);
			if (col.getType() == ColumnType.Complex && !col.getComplexCols().isEmpty()) {
				appColumnNames.append(col.getName() + ".{" + appendColumnNames(col.getComplexCols(), isMediaURL) + "}");
			} else {
				if (null != col.getColumnDataType()) {
					if (col.getColumnDataType().equals("Edm.Stream")){
						// Always true here unless isMediaURL is set, so a stream column is kept
						// only for media URLs.
						if(!(col.getColumnDataType().equals("Edm.Stream") && isMediaURL)){
							appendDelimiter =  false; 
							continue;
						}
					}
					appendDelimiter = true;
				}
				appColumnNames.append(col.getName());
				if (col.getDbaliasName() != null)
					appColumnNames.append(" AS " + col.getDbaliasName());
			}
			if (i != columnList.size() - 1 && appendDelimiter)
				appColumnNames.append(",");
		}
		String columns = appColumnNames.toString();
		// A skipped column at the end leaves the previous comma behind. Example: [A, B(stream)]
		// without media gives "A,", which is trimmed to "A".
		if (columns.endsWith(",")) {
			columns = columns.substring(0, columns.lastIndexOf(',')).trim();
		}
		return columns;
	}

	/**
	 * ROOT_ENTITY_SELECT_ALIAS is replaced before ROOT_ENTITY_SELECT because the latter is its
	 * prefix. Example with path "Nav": "ROOT_ENTITY_SELECT_ALIAS.PATH_FROM_ROOT.X eq 1" becomes
	 * "ROOT_ENTITY_ALIAS.Nav.X eq 1".
	 */
	private void addFilterStringtoGlobalWhere(List<Filter> filters, String currentPath) {
		if (filters != null && !filters.isEmpty()) {
			for (int i = 0; i < filters.size(); i++) {
				globalWherePlaceHolder.add(filters.get(i).getExpression()
						.replaceAll("ROOT_ENTITY_SELECT_ALIAS", rootEntitySelectAlias)
						.replaceAll("ROOT_ENTITY_SELECT", rootEntitySelect)
						.replaceAll("PATH_FROM_ROOT", currentPath));

			}
		}
	}

	/**
	 * The root has no path, so "PATH_FROM_ROOT." is removed. Example:
	 * "ROOT_ENTITY_SELECT_ALIAS.PATH_FROM_ROOT.X eq 1" becomes "ROOT_ENTITY_ALIAS.X eq 1".
	 */
	private void addRootTableFilterstoWhere(EntityInfo eInfo) {
		if(!eInfo.getFilters().isEmpty()){
			for (int i = 0; i < eInfo.getFilters().size(); i++) {
				globalWherePlaceHolder.add(
						eInfo.getFilters().get(i).getExpression()
						.replaceAll("ROOT_ENTITY_SELECT_ALIAS", rootEntitySelectAlias)
						.replaceAll("ROOT_ENTITY_SELECT", rootEntitySelect)
						.replaceAll("PATH_FROM_ROOT\\.", ""));
			}
		}
		
	}

	/**
	 * Entries follow getOrderBySeq, skipping names with no OrderBy; the alias name is preferred
	 * over the property name.
	 */
	private void appendOrderByString(EntityInfo eInfo) {
		StringBuffer localOrderBy = new StringBuffer();
		for (String propName : eInfo.getOrderBySeq()) {

			OrderBy orderBy = eInfo.getOrderby().get(propName);
			if (orderBy != null) {
				localOrderBy.append(", ");
				String orderByAlias = orderBy.getAliasName() != null ? orderBy.getAliasName() : propName;
				localOrderBy.append(orderByAlias);

				if (orderBy.isDescending()) {
					localOrderBy.append(" DESC");
				} else {
					localOrderBy.append(" ASC");
				}
			}
		}
		globalOrderBy.append(localOrderBy.toString());
	}

	/**
	 * Used only when no inner query carries the paging. A missing limit renders NULL and a missing
	 * offset renders 0: limit 10 alone gives " LIMIT 10 OFFSET 0".
	 */
	private void formLimitOffsetSql() {
		StringBuffer localTopSkip = new StringBuffer();
		if (!limitInnerQueryReq) {
			if ((qHelper.limitValue() != null || qHelper.offsetValue() != null)) {
				localTopSkip.append(" LIMIT ");
				if (qHelper.limitValue() != null) {
					localTopSkip.append(qHelper.limitValue());
				} else {
					localTopSkip.append("NULL");
				}
				localTopSkip.append(" OFFSET ");
				if (qHelper.offsetValue() != null) {
					localTopSkip.append(qHelper.offsetValue());
				} else {
					localTopSkip.append("0");
				}
				
				limitOffset = localTopSkip.toString();     
			}
		}
	}

	/**
	 * Adds one fragment per key column of the last navigated entity, each with its own paged
	 * subquery. Example: "ROOT_ENTITY_ALIAS.Nav.ID IN ( SELECT FROM ... LIMIT 10 OFFSET 0 )".
	 */
	private void formWhereClauseforLimitOffset() {

		String pathtolastNavEnt = formPathtoLastNavEnInfo();
		List<Column> lastNavEInfoKeyCols = getLastEntityNavigatedKeyColumns();

		for (Column keyCol : lastNavEInfoKeyCols) {
			StringBuffer limitsql = new StringBuffer("");
			limitsql.append(pathtolastNavEnt + keyCol.getName());
			limitsql.append(" IN ( ");
			limitsql.append(formInnerQueriesforLimitOffset(keyCol));
			limitsql.append(" )");
			globalWherePlaceHolder.add(limitsql.toString());
		}

	}

	/**
	 * Each shared limit buffer is emptied after use, so the next key column's subquery does not
	 * inherit fragments, order or paging.
	 */
	private String formInnerQueriesforLimitOffset(Column keyCol) {
		StringBuffer sql = new StringBuffer("");
		sql.append(selectPartLimit(keyCol));
		prepareGlobalWhereClauseLimit();
		if (globalWhereClauseLimit.length() > 0) {
			sql.append(" " + globalWhereClauseLimit);
			globalWhereClauseLimit.delete(0, (globalWhereClauseLimit.length()));
		}
		if (globalOrderByLimit.length() > 0) {
			sql.append(" ORDER BY ").append(globalOrderByLimit.toString().substring(1));
			globalOrderByLimit.delete(0, (globalOrderByLimit.length()));
		}

		formInnerLimitOffsetSql();
		if (limitOffsetInner != null) {
			sql.append(limitOffsetInner);
			limitOffsetInner = "";
		}
		return sql.toString();
	}

	/**
	 * Example: root → Nav1 → Nav2 gives "ROOT_ENTITY_ALIAS.Nav1.Nav2.".
	 */
	private String formPathtoLastNavEnInfo() {
		String path = rootEntitySelectAlias + ".";
		EntityInfo eInfo = qHelper.getEntityInfo();
		while (eInfo.getEntityNavigated() != null) {
			path = path + eInfo.getEntityNavigated().getEntityName() + ".";
			eInfo = eInfo.getEntityNavigated();
		}
		return path;
	}

	/**
	 * Ends with the deepest navigated entity's key columns, or the root's if there is no
	 * navigation.
	 */
	private List<Column> getLastEntityNavigatedKeyColumns() {
		EntityInfo eInfo = qHelper.getEntityInfo();
		List<Column> keyCols = eInfo.getKeyColumns(eInfo.getColumns());
		while (eInfo.getEntityNavigated() != null) {
			keyCols = eInfo.getEntityNavigated().getKeyColumns(eInfo.getEntityNavigated().getColumns());
			eInfo = eInfo.getEntityNavigated();
		}
		return keyCols;

	}

	private void prepareGlobalWhereClauseLimit() {
		if (!globalWherePlaceHolderLimit.isEmpty()) {
			globalWhereClauseLimit.append("WHERE ");
			for (int i = 0; i < globalWherePlaceHolderLimit.size(); i++) {
				globalWhereClauseLimit.append(globalWherePlaceHolderLimit.get(i) + " ");
				if (i != (globalWherePlaceHolderLimit.size() - 1))
					globalWhereClauseLimit.append(" AND ");
			}
			globalWherePlaceHolderLimit.clear();
		}
	}

	public String selectPartLimit(Column keyCol) {
		StringBuffer select = new StringBuffer("");
		select.append("SELECT FROM ");
		select.append(prepareSelectRecursivelyLimit(qHelper.getEntityInfo(), true, keyCol, ""));
		return select.toString();
	}

	/**
	 * Mirrors prepareSelectRecursively but selects only keyCol, adds no alias, parameters or
	 * expansions, and wraps only the root in braces. Filters from every level, root included, go
	 * to the limit WHERE.
	 */
	public String prepareSelectRecursivelyLimit(EntityInfo eInfo, boolean rootTable, Column keyCol,
			String currentPath) {
		StringBuffer recSelect = new StringBuffer("");
		String table;
		if (rootTable) {
			table = qHelper.getSchema().replace("._.", "::") + '.' + eInfo.getEntityName();
		} else {

			table = eInfo.getEntityName();
		}
		recSelect.append(table);

		addFilterstoWhereLimit(eInfo, currentPath);
		if (rootTable)
			recSelect.append("{");
		else
			recSelect.append(".");

		appendOrderByStringLimit(eInfo);
		if (eInfo.isFetchColumns()) {
			recSelect.append(appendColumnNamesLimit(eInfo.getColumns(), keyCol, keyCol.getPathName(), eInfo.isMediaURL()));
		}
		if (eInfo.getEntityNavigated() != null) {
			String newPath = currentPath.equals("") ? eInfo.getEntityNavigated().getEntityName() : currentPath + "."
					+ eInfo.getEntityNavigated().getEntityName();
			recSelect.append(prepareSelectRecursivelyLimit(eInfo.getEntityNavigated(), false, keyCol, newPath));
		}

		if (rootTable)
			recSelect.append("}");

		return recSelect.toString();
	}

	/**
	 * Each level of a complex key takes the first segment of the dotted path name. Example:
	 * "Addr.Id" matches complex key "Addr", then recurses with "Id". Matching uses object identity
	 * with keyCol and stops at the first match.
	 */
	public String appendColumnNamesLimit(List<Column> columnList, Column keyCol, String diminishingPathName, boolean isMediaURL) {
		
		StringBuffer appColumnNames = new StringBuffer("");
		
		for(int i = 0 ; i < columnList.size(); i++) {
			
			Column col = columnList.get(i);
			// With no dot, indexOf gives -1 and the substring at the recursion keeps the whole
			// name.
			String nametoComp = diminishingPathName.split(Pattern.quote("."))[0]; 
			
			if(!"Edm.Stream".equals(col.getColumnDataType()) || isMediaURL){
			if(col.getType() == ColumnType.Complex && ((!col.getComplexCols().isEmpty()) && col.ispKey() && col.getName().equals(nametoComp))) {
				appColumnNames.append(col.getName()+"."+appendColumnNamesLimit(col.getComplexCols(), keyCol, diminishingPathName.substring(diminishingPathName.indexOf('.') + 1), isMediaURL));
			} else if ((col.ispKey() && col == keyCol)) {
				appColumnNames.append(col.getName());
				break;
			}
			}
		}
		return appColumnNames.toString();
	}
	
	/**
	 * Root prefixes are removed. At the root, where the path is empty, "PATH_FROM_ROOT." is
	 * dropped; deeper, it is replaced by the path, e.g. "Nav".
	 */
	private void addFilterstoWhereLimit(EntityInfo eInfo, String currentPath) {

		String pathToBeReplaced = "PATH_FROM_ROOT";
		if (!eInfo.getFilters().isEmpty()) {
			for (int i = 0; i < eInfo.getFilters().size(); i++) {

				String filterExpression = eInfo.getFilters().get(i).getExpression()
						.replaceAll("ROOT_ENTITY_SELECT_ALIAS\\.", "").replaceAll("ROOT_ENTITY_SELECT\\.", "");
				if (currentPath.equals(""))
					pathToBeReplaced = "PATH_FROM_ROOT\\.";
				globalWherePlaceHolderLimit.add(filterExpression.replaceAll(pathToBeReplaced, currentPath));

			}
		}
	}
	
	private void appendOrderByStringLimit(EntityInfo eInfo) {
		StringBuffer localOrderBy = new StringBuffer();
		for (String propName : eInfo.getOrderBySeq()) {
			OrderBy orderBy = eInfo.getOrderby().get(propName);
			if (orderBy != null) {
				localOrderBy.append(", ");
				// Example: parent name "AZZB" and property "Price" give "A.B.Price".
				String orderByAlias = eInfo.getParententityName() != null ? eInfo.getParententityName().replaceAll("ZZ", ".") + "." + propName : propName;
				localOrderBy.append(orderByAlias);
				if (orderBy.isDescending()) {
					localOrderBy.append(" DESC");
				} else {
					localOrderBy.append(" ASC");
				}

			}
		}
		globalOrderByLimit.append(localOrderBy.toString());
	}

	/**
	 * Unlike formLimitOffsetSql, this always emits the clause, with NULL and 0 as defaults.
	 */
	private void formInnerLimitOffsetSql() {
		StringBuffer localTopSkip = new StringBuffer();
		localTopSkip.append(" LIMIT ");
		if (qHelper.limitValue() != null) {
			localTopSkip.append(qHelper.limitValue());
		} else {
			localTopSkip.append("NULL");
		}
		localTopSkip.append(" OFFSET ");
		if (qHelper.offsetValue() != null) {
			localTopSkip.append(qHelper.offsetValue());
		} else {
			localTopSkip.append("0");
		}

		limitOffsetInner = localTopSkip.toString();
	}
}
