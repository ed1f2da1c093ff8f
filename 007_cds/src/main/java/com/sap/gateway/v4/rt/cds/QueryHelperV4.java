/*
 * Turns a parsed OData V4 request (resource path, $filter, $orderby, $expand and the $apply
 * groups) into a tree of EntityInfo objects. Each EntityInfo holds the columns, filters, grouping,
 * having clauses, ordering and navigations that a CDS query needs. The constructor takes the
 * namespace of the first entity set as schema and calls prepEntityInfo, which handles one path
 * segment per call, recurses on the rest and hands down the alias path of the parent. The last
 * segment also takes $apply, $filter, $orderby, key ordering and $expand, while a segment followed
 * by $count takes $filter alone. Column aliases join path parts with the ZZ separator, and filter
 * and order strings come from CDSExpressionVisitor, whose ROOT_ENTITY_SELECT_ALIAS and
 * PATH_FROM_ROOT placeholders are removed or expanded here.
 */
package com.sap.gateway.v4.rt.cds;

import com.sap.gateway.rt.cds.domain.Column;
import com.sap.gateway.rt.cds.domain.ColumnType;
import com.sap.gateway.rt.cds.domain.EntityInfo;
import com.sap.gateway.rt.cds.domain.Filter;
import com.sap.gateway.rt.cds.domain.OrderBy;
import com.sap.gateway.rt.cds.domain.QueryHelper;
import com.sap.gateway.v4.rt.api.util.HeaderUtil;
import com.sap.gateway.v4.rt.cds.exception.CDSRuntimeException;
import com.sap.gateway.v4.rt.core.ApplyTransformationsPerGroup;
import com.sap.gateway.v4.rt.core.apply.ApplyExpandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.olingo.commons.api.edm.EdmComplexType;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmKeyPropertyRef;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.EdmStructuredType;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.edm.EdmTypeDefinition;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriInfoResource;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceCount;
import org.apache.olingo.server.api.uri.UriResourceEntitySet;
import org.apache.olingo.server.api.uri.UriResourceNavigation;
import org.apache.olingo.server.api.uri.UriResourcePartTyped;
import org.apache.olingo.server.api.uri.UriResourceProperty;
import org.apache.olingo.server.api.uri.queryoption.ExpandItem;
import org.apache.olingo.server.api.uri.queryoption.ExpandOption;
import org.apache.olingo.server.api.uri.queryoption.OrderByItem;
import org.apache.olingo.server.api.uri.queryoption.expression.Expression;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All query state is built once in the constructor; afterwards callers read it through getSchema
 * and getEntityInfo, and set and read the paging values through the setters and limitValue or
 * offsetValue.
 */
public class QueryHelperV4 implements QueryHelper {
	/**
	 * Namespace of the entity type of the first path segment; it is set once and never changed.
	 */
	private String schema;
	/**
	 * Root of the EntityInfo tree that prepEntityInfo returns for the whole resource path.
	 */
	private EntityInfo eInfo;
	/**
	 * Separator joined between the parts of an alias or alias path; for example, parent path P and
	 * property Name give the alias PZZName.
	 */
	private static String ALIASHLP = "ZZ";
	/**
	 * Paging values are not taken from the request here; they stay null until setTopValue or
	 * setSkipValue is called.
	 */
	private Long topValue;
	private Long skipValue;
	/**
	 * Used by prepeareFilter to log a failed filter conversion before it is wrapped.
	 */
	static final Logger logger = LoggerFactory.getLogger(QueryHelperV4.class);

	/**
	 * The path must start with an entity set, because its first part is cast to
	 * UriResourceEntitySet and any other kind throws ClassCastException.
	 */
	public QueryHelperV4(UriInfo uriInfo, ODataRequest request, List<ApplyTransformationsPerGroup> applyTrafoList)
			throws CDSRuntimeException {
		UriInfoResource uriInfoResource = uriInfo.asUriInfoResource();
		List<UriResource> uriResourceParts = uriInfoResource.getUriResourceParts();
		UriResourceEntitySet startEntitySetUriResource = (UriResourceEntitySet) uriResourceParts.get(0);
		this.schema = startEntitySetUriResource.getEntityType().getNamespace();
		// The root call passes null as the parent alias, so the first segment gets no alias
		// prefix.
		this.eInfo = prepEntityInfo(uriResourceParts, uriInfo, request, applyTrafoList, null);
	}

	/**
	 * Builds the EntityInfo for the first part of uriResourceParts and handles the rest by
	 * recursion. A segment that is not last gets key filters and columns and links the EntityInfo
	 * of the next segment through setEntityNavigated. The last segment also takes $apply, $filter,
	 * $orderby, key ordering and $expand. parentAssociation is the alias path of the enclosing
	 * segment, or null at the root.
	 */
	private EntityInfo prepEntityInfo(List<UriResource> uriResourceParts, UriInfo uriInfo, ODataRequest request,
			List<ApplyTransformationsPerGroup> applyTrafoList, String parentAssociation) throws CDSRuntimeException {
		EntityInfo eInfo = null;
		EdmEntityType entity = null;
		UriResource currentUri = uriResourceParts.get(0);
		// This is true only in the call for the final segment, since each recursion removes one
		// segment from the front of the list.
		boolean lastUriResourcepartNav = false;
		// This is set when the segment after this one is $count.
		boolean beforeCount = false;
		// This is set when the properties of an $apply expand node replaced the columns; in that
		// case key properties are not added to the ordering.
		boolean columnsAggregated = false;
		if (uriResourceParts.size() == 1) {
			lastUriResourcepartNav = true;
		} else {
			if (uriResourceParts.get(1) instanceof UriResourceCount) {
				beforeCount = true;
			}
		}
		// A navigation segment uses its own alias path, the parent path plus ZZ plus the segment,
		// both as the parent entity name and as the prefix of its column aliases.
		if (currentUri instanceof UriResourceNavigation) {
			UriResourceNavigation uriRN = (UriResourceNavigation) currentUri;
			entity = uriRN.getProperty().getType();
			eInfo = new EntityInfo();
			eInfo.setFqName(entity.getFullQualifiedName().getFullQualifiedNameAsString());
			eInfo.setEntityName(currentUri.toString());
			if (parentAssociation != null) {
				eInfo.setParententityName(parentAssociation + QueryHelperV4.ALIASHLP + currentUri.toString());
			} else {
				eInfo.setParententityName(currentUri.toString());
			}
			eInfo.setIscollection(uriRN.isCollection());
			// Each key predicate becomes an equality filter on the key under the root
			// placeholders, and a key path a/b is written as a.b. For example, key ID with text 5
			// gives ROOT_ENTITY_SELECT_ALIAS.PATH_FROM_ROOT.ID = 5.
			for (int j = 0; j < uriRN.getKeyPredicates().size(); j++) {
				// date and time keys are compared as quoted literals
				EdmType keyPredType = entity.getKeyPropertyRef(uriRN.getKeyPredicates().get(j).getName()).getProperty()
						.getType();
				// Keys of any type other than these three, or with a null type, take the key text
				// from the URI exactly as written, without added quotes.
				if (keyPredType != null && (keyPredType.getFullQualifiedName()
						.equals(EdmPrimitiveTypeKind.DateTimeOffset.getFullQualifiedName())
						|| keyPredType.getFullQualifiedName()
								.equals(EdmPrimitiveTypeKind.TimeOfDay.getFullQualifiedName())
						|| keyPredType.getFullQualifiedName().equals(EdmPrimitiveTypeKind.Date.getFullQualifiedName())

				)) {
					eInfo.getFilters()
							.add(new Filter("ROOT_ENTITY_SELECT_ALIAS.PATH_FROM_ROOT."
									+ entity.getKeyPropertyRef(uriRN.getKeyPredicates().get(j).getName()).getName()
											.replace("/", ".")
									+ " = '" + uriRN.getKeyPredicates().get(j).getText() + "'"));
				} else {
					eInfo.getFilters()
							.add(new Filter("ROOT_ENTITY_SELECT_ALIAS.PATH_FROM_ROOT."
									+ entity.getKeyPropertyRef(uriRN.getKeyPredicates().get(j).getName()).getName()
											.replace("/", ".")
									+ " = " + uriRN.getKeyPredicates().get(j).getText()));
				}
			}
			// Columns get the alias path as prefix, so a property Qty under path P gets the alias
			// PZZQty.
			eInfo.setColumns(resolvePropertiesToColumns(entity, eInfo.getParententityName(), null, eInfo));
		} else if (currentUri instanceof UriResourceEntitySet) {
			UriResourceEntitySet startUriRes = (UriResourceEntitySet) currentUri;
			entity = startUriRes.getEntityType();
			eInfo = new EntityInfo();
			eInfo.setEntityName(currentUri.getSegmentValue().toString());
			eInfo.setFqName(entity.getFullQualifiedName().getFullQualifiedNameAsString());
			if (parentAssociation != null) {
				eInfo.setParententityName(parentAssociation + QueryHelperV4.ALIASHLP + currentUri.toString());
			} else {
				// On this branch parentAssociation is null, so a root entity set keeps a null
				// parent entity name and its columns below use an empty alias prefix.
				eInfo.setParententityName(parentAssociation);
			}
			// Unlike navigation keys, these filters use the bare property name, for example ID =
			// 5, or ID = '2020-01-01' for a Date key.
			for (int j = 0; j < startUriRes.getKeyPredicates().size(); j++) {
				EdmType keyPredType = entity.getKeyPropertyRef(startUriRes.getKeyPredicates().get(j).getName())
						.getProperty().getType();
				if (keyPredType != null && (keyPredType.getFullQualifiedName()
						.equals(EdmPrimitiveTypeKind.DateTimeOffset.getFullQualifiedName())
						|| keyPredType.getFullQualifiedName()
								.equals(EdmPrimitiveTypeKind.TimeOfDay.getFullQualifiedName())
						|| keyPredType.getFullQualifiedName().equals(EdmPrimitiveTypeKind.Date.getFullQualifiedName())

				)) {
					eInfo.getFilters()
							.add(new Filter(entity.getKeyPropertyRef(startUriRes.getKeyPredicates().get(j).getName())
									.getName().replace("/", ".") + " = '"
									+ startUriRes.getKeyPredicates().get(j).getText() + "'"));
				} else {
					eInfo.getFilters()
							.add(new Filter(entity.getKeyPropertyRef(startUriRes.getKeyPredicates().get(j).getName())
									.getName().replace("/", ".") + " = " + startUriRes.getKeyPredicates().get(j).getText()));
				}
			}
			eInfo.setIscollection(startUriRes.isCollection());
			// for count(*) of related entities
			if (beforeCount) {
				// The aggregate column is named COUNT(*) and gets the database alias C.
				Column count = new Column("COUNT(*)").setDbaliasName("C");
				List<Column> countColumn = new ArrayList<>();
				countColumn.add(count);
				eInfo.setColumns(countColumn);
			}
			// subList is a view of the remaining segments; it is empty when this segment is the
			// last one.
			List<UriResource> subUriResourceParts = uriResourceParts.subList(1, uriResourceParts.size());
			if (subUriResourceParts != null && !subUriResourceParts.isEmpty()) {
				// The kind is compared by its enum constant name. A $value or primitive property
				// segment needs the columns fetched, and isMedia decides whether only the keys and
				// the stream are wanted.
				if (subUriResourceParts.get(0).getKind().name().equals("value")
						|| subUriResourceParts.get(0).getKind().name().equals("primitiveProperty")) {
					eInfo.setFetchColumns(true);
					eInfo.setMediaURL(isMedia(subUriResourceParts.get(0)));
				}
			}
			// This runs after setMediaURL because formNewColumnObject reads the media flag to
			// choose the columns. The empty prefix gives, for example, a property Name the alias
			// ZZName.
			eInfo.setColumns(resolvePropertiesToColumns(entity, "", null, eInfo));
		}
		// Query options apply only to the EntityInfo of the final segment.
		if (lastUriResourcepartNav && eInfo != null) {
			eInfo.setFetchColumns(true);
			if (applyTrafoList != null && !applyTrafoList.isEmpty()) {
				// Only the first $apply group may aggregate or group; a second group with
				// aggregates or grouping properties is rejected with HTTP 501.
				if (applyTrafoList.size() > 1) {
					if (!applyTrafoList.get(1).getAggregateExpressions().isEmpty()
							|| !applyTrafoList.get(1).getGroupingProperties().isEmpty()) {
						throw new CDSRuntimeException(
								CDSRuntimeException.MessageKeys.NOT_IMPLEMENTED, "Nested grouping not implemented",
								HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), HeaderUtil.getlocale(request),
								"Nested grouping");
					}
				}
				ApplyTransformationsPerGroup firstApplyTrafo = applyTrafoList.get(0);
				eInfo.setGroupBy(firstApplyTrafo.getGroupingProperties());
				// The filter list becomes the filter expressions of the first group, with the
				// PKJOIN placeholder in each one expanded for the current segment by
				// replacePkJoin.
				eInfo.setFilters(firstApplyTrafo.getFilterExpressions().stream().map(s -> {
					return new Filter(replacePkJoin(s, currentUri));
				}).collect(Collectors.toList()));
				ApplyExpandNode applyExpandNode = firstApplyTrafo.getApplyExpandNode();
				// An expand node turns its child navigations into expanded EntityInfos, and its
				// own property list becomes the column list.
				if (applyExpandNode != null) {
					eInfo.setEntitiesExpanded(prepExpandInfoListFromApplyExpandNode(applyExpandNode, ""));
					eInfo.setColumns(getColumnsFromListOfStrings(applyExpandNode.getProperties()));
					columnsAggregated = true;
				}
				// Computed expressions are added after the columns, and an expression written as
				// "expr AS alias" keeps its alias.
				eInfo.getColumns().addAll(getColumnsFromListOfStrings(firstApplyTrafo.getComputeExpressions()));
				// there are further Apply clauses
				if(applyTrafoList.size() > 1) {
					// Each later group that groups or expands wraps the previous EntityInfo as its
					// target. The EntityInfo returned is then the outermost level, and the one of
					// the entity set is nested innermost.
					EntityInfo previousEntityInfo = eInfo;

					for(int i = 1; i < applyTrafoList.size(); i++) {
						ApplyTransformationsPerGroup currentApplyTrafo = applyTrafoList.get(i);
						List<String> groupingProperties = currentApplyTrafo.getGroupingProperties();
						ApplyExpandNode currentApplyExpandNode = currentApplyTrafo.getApplyExpandNode();
						// Computed expressions and filters of a later group go to the level below
						// it, since that level produces the rows the group works on.
						previousEntityInfo.getColumns().addAll(getColumnsFromListOfStrings(currentApplyTrafo.getComputeExpressions()));
						// Only check for grouping and create an additional nested EntityInfo
						// if there is additional grouping or an append-on-expand node
						for(int k = 0; k < currentApplyTrafo.getFilterExpressions().size(); k++) {
							// The group's filter list is changed in place, with the root
							// placeholders removed because the expressions go into the having list
							// of the previous level;
							// ROOT_ENTITY_SELECT_ALIAS.PATH_FROM_ROOT.Amount becomes Amount.
							currentApplyTrafo.getFilterExpressions().set(k, currentApplyTrafo.getFilterExpressions().get(k)
								.replaceAll("ROOT_ENTITY_SELECT_ALIAS\\.", "")
								.replaceAll("ROOT_ENTITY_SELECT\\.", "")
								.replaceAll("PATH_FROM_ROOT\\.", ""));
						}
						previousEntityInfo.getHaving().addAll(currentApplyTrafo.getFilterExpressions());
						if (!groupingProperties.isEmpty() || currentApplyExpandNode != null) {
							EntityInfo currentEntityInfo = new EntityInfo().setTargetEntityInfo(previousEntityInfo);
							// further grouping or expand require aliases
							currentEntityInfo.setFetchColumns(true);
							// Outer levels group by alias names, with each dot replaced by ZZ and
							// ZZ put in front, so a.b becomes ZZaZZb.
							currentEntityInfo.setGroupBy(groupingProperties.stream().map(s -> {
								return QueryHelperV4.ALIASHLP + s.replaceAll("\\.", QueryHelperV4.ALIASHLP);
							}).collect(Collectors.toList()));
							if (currentApplyExpandNode != null) {
								// The empty path gives the prefix ZZ, so the expand node's
								// property Name becomes a column named ZZName.
								getColumnsFromApplyExpandNode(currentApplyExpandNode, currentEntityInfo.getColumns(),
										"");
							}
							previousEntityInfo = currentEntityInfo;
						}
					}
					// From here on eInfo is the outermost level, so $filter, $orderby and $expand
					// below apply to it.
					eInfo = previousEntityInfo;
				}
			}
			// $filter applies to the rows that $apply gives, to the groups of a grouping
			if (uriInfo.getFilterOption() != null) {
				String filterExp = null;

				filterExp = prepeareFilter(uriInfo.getFilterOption().getExpression());

				// When groups exist, the filter becomes a having entry with the root prefix
				// removed; otherwise it is a plain filter with its PKJOIN placeholder expanded.
				if (filterExp != null && !eInfo.getGroupBy().isEmpty()) {
					eInfo.getHaving().add(filterExp.replaceAll("ROOT_ENTITY_SELECT_ALIAS\\.PATH_FROM_ROOT\\.", ""));
				} else if (filterExp != null) {
					eInfo.getFilters().add(new Filter(replacePkJoin(filterExp, currentUri)));
				}
			}
			// Fill for OrderBy and order seq
			if (uriInfo.getOrderByOption() != null) {

				List<OrderByItem> orderItemList = uriInfo.getOrderByOption().getOrders();
				for (OrderByItem orderByItem : orderItemList) {
					OrderBy orderBy = new OrderBy();
					Expression expression = orderByItem.getExpression();
					String orderExp = null;
					try {
						// A CDSRuntimeException from the visitor is rethrown unchanged. An
						// ODataApplicationException keeps its status code, and an
						// ExpressionVisitException maps to HTTP 500.
						try {
							orderExp = expression.accept(new CDSExpressionVisitor()).toString();
						} catch (CDSRuntimeException e) {
							throw e;
						} catch (ODataApplicationException e) {
							throw new CDSRuntimeException(CDSRuntimeException.MessageKeys.INTERNAL_ERROR, "Error Occured While converting orderby Expression::"+e.getMessage(),
									e.getStatusCode(), Locale.ENGLISH, e);
						}
					} catch (ExpressionVisitException e) {
						throw new CDSRuntimeException(CDSRuntimeException.MessageKeys.INTERNAL_ERROR, "Error Occured While converting orderby Expression::"+e.getMessage(),
								HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH, e);
					}
					if (orderExp != null) {
						// The placeholders are removed so the expression can be matched against
						// column names, for example ROOT_ENTITY_SELECT_ALIAS.PATH_FROM_ROOT.Name
						// becomes Name.
						orderExp = orderExp.replaceAll("ROOT_ENTITY_SELECT_ALIAS\\.", "")
								.replaceAll("ROOT_ENTITY_SELECT\\.", "").replaceAll("PATH_FROM_ROOT\\.", "");

					}
					orderBy.setDescending(orderByItem.isDescending());
					orderBy.setPropertyName(orderExp);
					Column col = eInfo.getColumnByName(orderExp, eInfo.getColumns());
					// an alias of $apply is no column name; it is ordered by as it is
					orderBy.setAliasName(col != null ? col.getDbaliasName() : orderExp);
					eInfo.getOrderby().put(orderExp, orderBy);
					// When a property repeats, it moves to the end of the sequence, and the map
					// keeps the last OrderBy for it; for example, $orderby=A,B,A gives the
					// sequence B,A with the direction of the second A.
					if (eInfo.getOrderBySeq().contains(orderExp)) {
						eInfo.getOrderBySeq().remove(orderExp);
					}
					eInfo.getOrderBySeq().add(orderExp);
				}
			}
			// in-place append of primary keys of root entity select!
			if(!columnsAggregated) {
				// Key properties are added after the explicit $orderby items, and keys already
				// listed are skipped.
				addOrderByForKeyPredicates(eInfo, entity);
			}
			// do expand
			if (uriInfo.getExpandOption() != null) {
				// The alias path of this EntityInfo is the expand prefix; for a root entity set it
				// is null, so expanded aliases start with the navigation name itself.
				eInfo.setEntitiesExpanded(prepExpandInfoList(uriInfo.getExpandOption(), eInfo.getParententityName()));
			}
		} else if (eInfo != null) {
			// A segment that is not last only narrows the path, so its columns are not fetched
			// unless the next segment reads a property or $value.
			eInfo.setFetchColumns(false);
			List<UriResource> subUriResourceParts = uriResourceParts.subList(1, uriResourceParts.size());
			if (subUriResourceParts != null && !subUriResourceParts.isEmpty()) {
				if (subUriResourceParts.get(0).getKind().name().equals("value")
						|| subUriResourceParts.get(0).getKind().name().equals("primitiveProperty")) {
					eInfo.setFetchColumns(true);
					eInfo.setMediaURL(isMedia(subUriResourceParts.get(0)));
				} else if (!(subUriResourceParts.get(0) instanceof UriResourceCount)) {
					// The recursion passes this segment's alias path, so the next navigation gets
					// an alias path built from this one plus ZZ and its own segment.
					eInfo.setEntityNavigated(
							prepEntityInfo(subUriResourceParts, uriInfo, request, applyTrafoList, eInfo.getParententityName()));
				} else {
					// When $count follows this segment, the count flag is set and $filter is
					// applied as a plain filter to the rows being counted.
					eInfo.setCountStar(true);
					if (uriInfo.getFilterOption() != null) {
						String filterExp = prepeareFilter(uriInfo.getFilterOption().getExpression());

						if (filterExp != null) {
							eInfo.getFilters().add(new Filter(replacePkJoin(filterExp, currentUri)));
						}
					}
				}
			}
		}
		return eInfo;
	}

	/**
	 * Adds to columnsList one column for each property of the node and of all its descendants. A
	 * plain property is prefixed with currentPath plus ZZ and that string is used as the column
	 * name. With an empty path, Name gives ZZName, and child Items gives ZZItemsZZQty for its
	 * property Qty. An "expr AS alias" entry is split into an expression and an alias, and the
	 * root placeholders are removed from both.
	 */
	private void getColumnsFromApplyExpandNode(ApplyExpandNode currentApplyExpandNode, List<Column> columnsList,
			final String currentPath) {
		String aliasPrefix = currentPath + ALIASHLP;
		if (currentApplyExpandNode != null) {
			columnsList.addAll(currentApplyExpandNode.getProperties().stream().map(s1 -> {
				if ((!s1.contains(" AS "))) {
					return new Column(aliasPrefix + s1);
				} else {
					return new Column(s1.split("AS ")[0].replaceAll("ROOT_ENTITY_SELECT_ALIAS\\.", "")
							.replaceAll("ROOT_ENTITY_SELECT\\.", "").replaceAll("PATH_FROM_ROOT\\.", ""))
									.setDbaliasName(s1.split(" AS ")[1].replaceAll("ROOT_ENTITY_SELECT_ALIAS\\.", "")
											.replaceAll("ROOT_ENTITY_SELECT\\.", "")
											.replaceAll("PATH_FROM_ROOT\\.", ""))
									.setAliasName(s1.split(" AS ")[1].replaceAll("ROOT_ENTITY_SELECT_ALIAS\\.", "")
											.replaceAll("ROOT_ENTITY_SELECT\\.", "")
											.replaceAll("PATH_FROM_ROOT\\.", ""));
				}
			}).collect(Collectors.toList()));
			List<ApplyExpandNode> children = currentApplyExpandNode.getChildren();
			for (ApplyExpandNode child : children) {
				String navigationProperty = child.getName();
				String childPath = aliasPrefix + navigationProperty;
				getColumnsFromApplyExpandNode(child, columnsList, childPath);
			}
		}
	}

	/**
	 * Returns one EntityInfo for each child navigation of the node and recurses for deeper
	 * children. Columns are built and fetched only when the child lists properties. With an empty
	 * path, child Items gives the expand path ZZItems, and its property Qty gets the alias
	 * ZZItemsZZQty.
	 */
	private List<EntityInfo> prepExpandInfoListFromApplyExpandNode(ApplyExpandNode applyExpandNode,
			String currentExpandPath) {
		List<EntityInfo> entityInfoToBeExpandedList = new ArrayList<>();
		if (applyExpandNode != null) {
			List<ApplyExpandNode> children = applyExpandNode.getChildren();
			for (ApplyExpandNode child : children) {
				EntityInfo childEnInfo = new EntityInfo();
				String navigationProperty = child.getName();
				String childExpandPath = currentExpandPath + ALIASHLP + navigationProperty;
				childEnInfo.setEntityName(navigationProperty);
				if (!child.getProperties().isEmpty()) {
					List<String> complexProperties = child.getProperties().stream()
							.filter(s -> !s.contains(" AS ") && s.contains(".")).collect(Collectors.toList());
					childEnInfo.setColumns(child.getProperties().stream().map(s1 -> {
						if (!s1.contains(" AS ") && (!s1.contains(".")))
							return new Column(s1).setDbaliasName(childExpandPath + ALIASHLP + s1);
						else if (s1.contains(" AS "))
							return new Column(s1.split(" AS ")[0].replaceAll("ROOT_ENTITY_SELECT_ALIAS\\.", "")
									.replaceAll("ROOT_ENTITY_SELECT\\.", "").replaceAll("PATH_FROM_ROOT\\.", ""))
											.setDbaliasName(s1.split(" AS ")[1]
													.replaceAll("ROOT_ENTITY_SELECT_ALIAS\\.", "")
													.replaceAll("ROOT_ENTITY_SELECT\\.", "")
													.replaceAll("PATH_FROM_ROOT\\.", ""))
											.setAliasName(s1.split(" AS ")[1]
													.replaceAll("ROOT_ENTITY_SELECT_ALIAS\\.", "")
													.replaceAll("ROOT_ENTITY_SELECT\\.", "")
													.replaceAll("PATH_FROM_ROOT\\.", ""));
						else
							return null;
					}).filter(s -> s != null).collect(Collectors.toList()));
					// The complex columns come after the plain columns and the AS columns.
					childEnInfo.getColumns().addAll(createComplexColumnsFromProperties(complexProperties));
					childEnInfo.setFetchColumns(true);
				}
				// The recursion gets this child's expand path, so the aliases of grandchildren
				// nest one more ZZ level.
				childEnInfo.setEntitiesExpanded(prepExpandInfoListFromApplyExpandNode(child, childExpandPath));
				entityInfoToBeExpandedList.add(childEnInfo);
			}
		}
		return entityInfoToBeExpandedList;
	}

	/**
	 * Turns dotted property paths into one Complex column for each first part, with nested maps
	 * holding the rest. For example, Address.City gives {Address: "City"} and Address.Geo.Lat
	 * gives {Address: {Geo: "Lat"}}. The columns come out in HashMap iteration order, not input
	 * order.
	 */
	private List<Column> createComplexColumnsFromProperties(List<String> complexProperties) {
		HashMap<String, Object> columns = new HashMap<>();
		for (String cp : complexProperties) {
			String[] components = cp.split("\\.");
			String complexPropertyName = components[0];
			columns.put(complexPropertyName, createPropertyObject(components, 1));
		}
		List<Column> complexColumns = new ArrayList<Column>();
		for (Map.Entry<String, Object> col : columns.entrySet()) {
			complexColumns.add(new Column(col.getKey()).setType(ColumnType.Complex)
					.setComplexCols(getColumns(col.getValue(), col.getKey())));
		}
		return complexColumns;
	}

	/**
	 * A String leaf becomes one column named by the leaf, with the alias path plus ZZ. A map gives
	 * one Complex column for each key and recurses with the path extended by ZZ and that key.
	 */
	private List<Column> getColumns(Object value, String path) {
		List<Column> columns = new ArrayList<Column>();
		if (value instanceof String) {
			columns.add(new Column(value.toString()).setDbaliasName(path + ALIASHLP));
		} else if (value instanceof HashMap) {
			HashMap<String, Object> valueHashMap = (HashMap<String, Object>) value;
			for (Map.Entry<String, Object> entry : valueHashMap.entrySet()) {
				columns.add(new Column(entry.getKey()).setType(ColumnType.Complex)
						.setComplexCols(getColumns(entry.getValue(), path + ALIASHLP + entry.getKey())));
			}
		}
		return columns;
	}

	/**
	 * Nests the components from index i onward and returns the last one as a plain String. For
	 * example, [Address, Geo, Lat] with i = 1 gives {Geo: "Lat"}. i must be no larger than the
	 * last index; callers pass only dotted paths, so there are at least two components.
	 */
	private Object createPropertyObject(String[] components, int i) {
		if (components.length - 1 == i) {
			return components[i];
		} else {
			HashMap<String, Object> columns = new HashMap<>();
			columns.put(components[i], createPropertyObject(components, i + 1));
			return columns;
		}
	}

	/**
	 * Builds one column for each property the media rules allow, marking the key properties. The
	 * entity is cast to EdmEntityType, so it must be an entity type; complex types go through
	 * resolveComplexPropertiesToColumns. A null entity gives an empty list.
	 */
	public List<Column> resolvePropertiesToColumns(EdmStructuredType entity, String dbalias,
			String parentComplexName, EntityInfo eInfo) {
		List<Column> columns = new ArrayList<>();
		List<String> keys = new ArrayList<>();
		boolean isKey = false;
		EdmEntityType entKey = null;
		List<String> propertyNames = null;
		if (entity != null) {
			propertyNames = entity.getPropertyNames();
			entKey = (EdmEntityType) entity;
			for (int i = 0; i < entKey.getKeyPredicateNames().size(); i++) {
				// A key path is cut at the first slash, so a key Address/City marks the whole
				// Address property as a key.
				keys.add(entKey.getKeyPropertyRef(entKey.getKeyPredicateNames().get(i)).getName().split(Pattern.quote("/"))[0]);
			}
			for (int i = 0; i < propertyNames.size(); i++) {
				if (!keys.isEmpty()) {
					if (keys.contains(propertyNames.get(i))) {
						isKey = true;
					}
				}
				Column col = formNewColumnObject(entity, propertyNames.get(i), dbalias, isKey, parentComplexName, eInfo);
				if (col != null) {
					columns.add(col);
				}
				// The flag is reset for each property so that the key mark never carries over to
				// the next one.
				isKey = false;
			}
		}
		return columns;
	}

	/**
	 * Returns null for a property that is left out. In a media read only keys and Edm.Stream
	 * properties are kept; in any other read every property except Edm.Stream ones is kept. The
	 * property must exist on targetEntityType, because its type is read without a null check.
	 */
	public Column formNewColumnObject(EdmStructuredType targetEntityType, String propertyName, String dbalias,
			boolean isKey, String parentComplexName, EntityInfo eInfo) {
		Column col = null;
		if (isKey || !eInfo.isMediaURL() || (eInfo.isMediaURL() && !isKey && targetEntityType.getProperty(propertyName)
				.getType().getFullQualifiedName().getFullQualifiedNameAsString().equals("Edm.Stream"))) {
			if (!targetEntityType.getProperty(propertyName).getType().getFullQualifiedName()
					.getFullQualifiedNameAsString().equals("Edm.Stream")
					|| (targetEntityType.getProperty(propertyName).getType().getFullQualifiedName()
							.getFullQualifiedNameAsString().equals("Edm.Stream") && eInfo.isMediaURL())) {
				col = new Column();
				col.setpKey(isKey);
				col.setName(propertyName);
				// The alias always starts with the given prefix, while the path name joins the
				// complex parents with dots, for example Address.City.
				col.setDbaliasName(dbalias + ALIASHLP + propertyName);
				if (parentComplexName != null) {
					col.setPathName(parentComplexName + "." + propertyName);
				} else {
					col.setPathName(propertyName);
				}
				// A complex property recurses with its own alias as prefix and its path as parent,
				// and passes its key flag on to every nested property.
				if (targetEntityType.getProperty(propertyName).getType() instanceof EdmComplexType) {
					EdmComplexType complexType = (EdmComplexType) targetEntityType.getProperty(propertyName).getType();
					col.setType(ColumnType.Complex);
					col.setComplexCols(resolveComplexPropertiesToColumns(complexType, dbalias + ALIASHLP + propertyName,
							col.getPathName(), col.ispKey(), eInfo));
				} else if (targetEntityType.getProperty(propertyName).getType() instanceof EdmTypeDefinition) {
					// A type definition is stored as Scalar with its underlying type name, for
					// example Edm.String for a definition based on it.
					col.setType(ColumnType.Scalar);
					col.setColumnDataType(((EdmTypeDefinition) targetEntityType.getProperty(propertyName).getType())
							.getUnderlyingType().getFullQualifiedName().getFullQualifiedNameAsString());
				} else {
					// Any other type, such as an Edm primitive, is stored as Primitive with its
					// full name.
					col.setType(ColumnType.Primitive);
					col.setColumnDataType(targetEntityType.getProperty(propertyName).getType().getFullQualifiedName()
							.getFullQualifiedNameAsString());
				}
			}
		}
		return col;

	}

	/**
	 * Works like resolvePropertiesToColumns but does no cast or key lookup; isKey comes from the
	 * parent complex property and is applied to every nested property.
	 */
	public List<Column> resolveComplexPropertiesToColumns(EdmStructuredType entity, String dbalias,
			String parentComplexName, boolean isKey, EntityInfo eInfo) {
		List<Column> columns = new ArrayList<>();
		List<String> propertyNames = entity.getPropertyNames();
		for (int i = 0; i < propertyNames.size(); i++) {
			Column col = formNewColumnObject(entity, propertyNames.get(i), dbalias, isKey, parentComplexName, eInfo);
			if (col != null) {
				columns.add(col);
			}
		}
		return columns;
	}

	/**
	 * Builds one EntityInfo for each $expand item, treating the first segment of the item's path
	 * as a navigation. The alias path is the parent path plus ZZ plus the navigation name, or the
	 * name alone when the parent is null. For example, Items under a root entity set gives Items
	 * with column alias ItemsZZQty, and a nested Product gives ItemsZZProduct.
	 */
	private List<EntityInfo> prepExpandInfoList(ExpandOption expandOption, String parentAssociation)
			throws CDSRuntimeException {
		List<EntityInfo> eInfoList = new ArrayList<>();
		List<ExpandItem> expandItems = expandOption.getExpandItems();
		for (int i = 0; i < expandItems.size(); i++) {
			UriResource uriResource = expandItems.get(i).getResourcePath().getUriResourceParts().get(0);
			EntityInfo eInfo = new EntityInfo();
			EdmEntityType entity = ((UriResourceNavigation) uriResource).getProperty().getType();
			eInfo.setFqName(entity.getFullQualifiedName().getFullQualifiedNameAsString());
			eInfo.setEntityName(((UriResourceNavigation) uriResource).getProperty().getName());
			if (parentAssociation != null) {
				eInfo.setParententityName(parentAssociation + QueryHelperV4.ALIASHLP
						+ ((UriResourceNavigation) uriResource).getProperty().getName());
			} else {
				eInfo.setParententityName(((UriResourceNavigation) uriResource).getProperty().getName());
			}
			eInfo.setColumns(resolvePropertiesToColumns(entity, eInfo.getParententityName(), null, eInfo));
			eInfo.setIscollection(((UriResourceNavigation) uriResource).getProperty().isCollection());
			eInfo.setFetchColumns(true);
			if (expandItems.get(i).getFilterOption() != null) {
				String filterExpExpand = null;
				filterExpExpand = prepeareFilter(expandItems.get(i).getFilterOption().getExpression());
				if (filterExpExpand != null) {
					// The filter string is added as the visitor produced it; replacePkJoin is not
					// applied here.
					eInfo.getFilters().add(new Filter(filterExpExpand));
				}
			}
			if (expandItems.get(i).getTopOption() != null) {
				// $top and $skip of an expand item are stored per level on its EntityInfo, not on
				// the fields of this class.
				eInfo.setLeveltop(expandItems.get(i).getTopOption().getValue());
			}
			if (expandItems.get(i).getSkipOption() != null) {
				eInfo.setLevelSkip(expandItems.get(i).getSkipOption().getValue());
			}
			if (expandItems.get(i).getOrderByOption() != null) {
				List<OrderByItem> orderItemList = expandItems.get(i).getOrderByOption().getOrders();
				for (OrderByItem orderByItem : orderItemList) {
					OrderBy orderBy = new OrderBy();
					Expression expression = orderByItem.getExpression();
					String orderExp = null;
					try {
						try {
							orderExp = expression.accept(new CDSExpressionVisitor()).toString();
						} catch (CDSRuntimeException e) {
							throw e;
						} catch (ODataApplicationException e) {
							throw new CDSRuntimeException(CDSRuntimeException.MessageKeys.INTERNAL_ERROR, "Error Occured While converting orderby Expression::"+e.getMessage(),
									e.getStatusCode(), Locale.ENGLISH, e);
						}
					} catch (ExpressionVisitException e) {
						throw new CDSRuntimeException(CDSRuntimeException.MessageKeys.INTERNAL_ERROR, "Error Occured While converting orderby Expression::"+e.getMessage(),
								HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH, e);
					}
					if (orderExp != null) {
						orderExp = orderExp.replaceAll("ROOT_ENTITY_SELECT_ALIAS\\.", "")
								.replaceAll("ROOT_ENTITY_SELECT\\.", "").replaceAll("PATH_FROM_ROOT\\.", "");
					}
					orderBy.setDescending(orderByItem.isDescending());
					orderBy.setPropertyName(orderExp);
					// The alias is taken from the column of the expanded entity that has the same
					// name as the stripped order expression.
					Column col = eInfo.getColumnByName(orderExp, eInfo.getColumns());
					orderBy.setAliasName(col.getDbaliasName());
					eInfo.getOrderby().put(orderExp, orderBy);
					// Fill for order sequence
					if (eInfo.getOrderBySeq().contains(orderExp)) {
						eInfo.getOrderBySeq().remove(orderExp);
					}
					eInfo.getOrderBySeq().add(orderExp);

				}
			}
			// inplace add of keys!
			addOrderByForKeyPredicates(eInfo, entity);
			// for each further expand navigation options
			if (expandItems.get(i).getExpandOption() != null) {
				eInfo.setEntitiesExpanded(
						prepExpandInfoList(expandItems.get(i).getExpandOption(), eInfo.getParententityName()));
			}
			eInfoList.add(eInfo);
		}
		return eInfoList;
	}

	/**
	 * Adds each key that is not yet in the sequence as ascending, after any explicit items, and
	 * writes a key path a/b as a.b. For example, $orderby=Name on an entity with key ID gives the
	 * sequence Name, ID. The key must have a column in eInfo, since its alias is read from that
	 * column.
	 */
	private void addOrderByForKeyPredicates(EntityInfo eInfo, EdmEntityType entity) {
		if (entity != null && entity.getKeyPredicateNames() != null) {
			for (int i = 0; i < entity.getKeyPredicateNames().size(); i++) {
				String keyName = entity.getKeyPropertyRef(entity.getKeyPredicateNames().get(i)).getName()
						.replace("/", ".");
				if (!eInfo.getOrderBySeq().contains(keyName)) {
					eInfo.getOrderBySeq().add(keyName);
					OrderBy orderBy = new OrderBy();
					orderBy.setDescending(false);
					orderBy.setPropertyName(keyName);
					Column col = eInfo.getColumnByName(keyName, eInfo.getColumns());
					orderBy.setAliasName(col.getDbaliasName());
					eInfo.getOrderby()
							.put(entity.getKeyPropertyRef(entity.getKeyPredicateNames().get(i)).getName()
									.replace("/", "."), orderBy);
				}
			}
		}
	}

	/**
	 * Converts the expression with CDSExpressionVisitor. A CDSRuntimeException passes through
	 * unchanged; any other exception is logged and wrapped, keeping the status of an
	 * ODataApplicationException and using HTTP 500 otherwise.
	 */
	public String prepeareFilter(Expression filterExpression) throws CDSRuntimeException {
		String filterExp = null;
		try {
			filterExp = filterExpression.accept(new CDSExpressionVisitor()).toString();
		} catch (CDSRuntimeException e) {
			throw e;
		}catch(Exception e) {
			logger.error(e.getMessage(),e);
			throw new CDSRuntimeException(CDSRuntimeException.MessageKeys.INTERNAL_ERROR, "Error Occured While converting filter Expression::"+e.getMessage(),
					e instanceof ODataApplicationException ? ((ODataApplicationException) e).getStatusCode()
							: HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH, e);
		}
		if (filterExp != null) {
			return filterExp;
		}
		return null;
	}

	public String getSchema() {
		return this.schema;
	}

	public EntityInfo getEntityInfo() {
		return this.eInfo;
	}

	public List<Column> getColumnsFromListOfStrings(List<String> columns) {
		return columns.stream().map(s -> {
			if ((!s.contains(" AS "))) {
				return new Column(s).setDbaliasName(ALIASHLP + s);
			} else {
				return new Column(s.split(" AS ")[0].replaceAll("ROOT_ENTITY_SELECT_ALIAS\\.", "")
						.replaceAll("ROOT_ENTITY_SELECT\\.", "").replaceAll("PATH_FROM_ROOT\\.", ""))
								.setDbaliasName(s.split(" AS ")[1].replaceAll("ROOT_ENTITY_SELECT_ALIAS\\.", "")
										.replaceAll("ROOT_ENTITY_SELECT\\.", "").replaceAll("PATH_FROM_ROOT\\.", ""))
								.setAliasName(s.split(" AS ")[1].replaceAll("ROOT_ENTITY_SELECT_ALIAS\\.", "")
										.replaceAll("ROOT_ENTITY_SELECT\\.", "").replaceAll("PATH_FROM_ROOT\\.", ""));
			}
		}).collect(Collectors.toList());
	}

	/**
	 * Returns the value stored by setTopValue, or null; nothing in this class derives it from
	 * $top.
	 */
	public Long limitValue() {
		return this.topValue;
	}

	/**
	 * Returns the value stored by setSkipValue, or null.
	 */
	public Long offsetValue() {
		return this.skipValue;
	}

	public void setTopValue(Long topValue) {
		this.topValue = topValue;
	}

	public void setSkipValue(Long skipValue) {
		this.skipValue = skipValue;
	}

	/**
	 * A media read fetches the keys and the stream only; a read of another property fetches all
	 * columns.
	 */
	private boolean isMedia(UriResource part) {
		// Any segment that is not a property, such as $value, counts as media; a property counts
		// as media only if its type is Edm.Stream.
		return !(part instanceof UriResourceProperty) || ((UriResourceProperty) part).getProperty().getType()
				.getFullQualifiedName().equals(EdmPrimitiveTypeKind.Stream.getFullQualifiedName());
	}

	/**
	 * Replaces the ROOT_ENTITY_SELECT_ALIAS_PKJOIN placeholder with an AND chain that sets each
	 * key of the segment's entity type equal to the same key under the root alias. For example,
	 * keys A and B give PATH_FROM_ROOT.A = ROOT_ENTITY_SELECT_ALIAS.PATH_FROM_ROOT.A AND
	 * PATH_FROM_ROOT.B = ROOT_ENTITY_SELECT_ALIAS.PATH_FROM_ROOT.B. The string is returned
	 * unchanged when the placeholder is absent or the segment's type is not an entity type.
	 */
	public String replacePkJoin(String filterExp, UriResource currentUri) {
		if (filterExp.contains("ROOT_ENTITY_SELECT_ALIAS_PKJOIN") && (currentUri instanceof UriResourcePartTyped)) {
			UriResourcePartTyped currentTypedUri = (UriResourcePartTyped) currentUri;
			EdmType currentType = currentTypedUri.getType();
			if (currentType instanceof EdmEntityType) {
				EdmEntityType entityType = (EdmEntityType) currentType;
				List<EdmKeyPropertyRef> currentEntityKeys = entityType.getKeyPropertyRefs();
				List<String> currentEntityPrimaryKeys = currentEntityKeys.stream().map(keyRef -> {
					return keyRef.getName();
				}).collect(Collectors.toList());
				// The entity type must declare at least one key, because remove(0) on an empty
				// list throws; the first key starts the chain and the rest follow.
				String firstKey = currentEntityPrimaryKeys.remove(0);

				String joinString = new StringBuilder().append("PATH_FROM_ROOT.").append(firstKey).append(" = ")
						.append("ROOT_ENTITY_SELECT_ALIAS").append(".").append("PATH_FROM_ROOT.").append(firstKey)
						.toString();

				for (String key : currentEntityPrimaryKeys) {
					joinString += " AND ";
					joinString = new StringBuilder().append(joinString).append("PATH_FROM_ROOT.").append(key)
							.append(" = ").append("ROOT_ENTITY_SELECT_ALIAS").append(".").append("PATH_FROM_ROOT.")
							.append(key).toString();
				}
				// Every occurrence of the placeholder is replaced with the same join string.
				filterExp = filterExp.replaceAll("ROOT_ENTITY_SELECT_ALIAS_PKJOIN", joinString);
			}
		}
		return filterExp;
	}

}
