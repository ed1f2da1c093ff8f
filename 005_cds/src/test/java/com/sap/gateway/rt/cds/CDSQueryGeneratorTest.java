/*
 * Tests the query generator end to end. Each test builds an EntityInfo by hand and has the
 * generator turn it into a statement through a query helper whose limit and offset are overridden.
 * It then runs that statement on the demo connection and compares the rows as text. Every entity
 * built here orders by its last column, under that column's alias, so the expected row order
 * follows from that choice.
 */
package com.sap.gateway.rt.cds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sap.gateway.rt.cds.domain.Column;
import com.sap.gateway.rt.cds.domain.ColumnType;
import com.sap.gateway.rt.cds.domain.EntityInfo;
import com.sap.gateway.rt.cds.domain.Filter;
import com.sap.gateway.rt.cds.domain.OrderBy;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class CDSQueryGeneratorTest {

	/**
	 * Builds a column whose path name equals its name; the alias is the label the result set gives
	 * the value.
	 */
	private static Column column(String name, String alias, boolean key, String type) {
		Column column = new Column(name).setDbaliasName(alias);
		column.setpKey(key);
		column.setPathName(name);
		column.setColumnDataType(type);
		return column;
	}

	/**
	 * The last column is put both in the order sequence and in the order map under its name, so
	 * each entity built here sorts by its last column.
	 */
	private static EntityInfo entity(String name, boolean descending, Column... columns) {
		EntityInfo eInfo = new EntityInfo();
		eInfo.setEntityName(name);
		eInfo.setFetchColumns(true);
		eInfo.setColumns(Arrays.asList(columns));
		OrderBy orderBy = new OrderBy();
		orderBy.setDescending(descending);
		orderBy.setAliasName(columns[columns.length - 1].getDbaliasName());
		eInfo.getOrderBySeq().add(columns[columns.length - 1].getName());
		eInfo.getOrderby().put(columns[columns.length - 1].getName(), orderBy);
		return eInfo;
	}

	/** Runs the generated statement and gives each row as its values joined by "|". */
	private static List<String> run(EntityInfo eInfo, Long top, Long skip) throws Exception {
		// The anonymous subclass hands top and skip to the generator as the limit and offset, in
		// place of whatever the helper itself would return.
		String sql = new CDSQueryGenerator(new SimpleQueryHelper(eInfo, "demo._.Shop") {
			@Override
			public Long limitValue() {
				return top;
			}

			@Override
			public Long offsetValue() {
				return skip;
			}
		}).generateSQl();
		ResultSet rs = DemoDatabase.connect().createStatement().executeQuery(sql);
		List<String> rows = new ArrayList<String>();
		while (rs.next()) {
			List<String> values = new ArrayList<String>();
			// Labels come from the metadata, so each value is prefixed with its alias, e.g.
			// "ZZid=B1".
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				values.add(rs.getMetaData().getColumnLabel(i) + "=" + rs.getString(i));
			}
			rows.add(String.join("|", values));
		}
		return rows;
	}

	@Test
	void filtersOrdersAndPages() throws Exception {
		EntityInfo orders = entity("Orders", true, column("id", "ZZid", true, "Edm.String"),
				column("amount", "ZZamount", false, "Edm.Decimal"));
		orders.getFilters().add(new Filter("ROOT_ENTITY_SELECT_ALIAS.PATH_FROM_ROOT.amount > 50"));

		// Orders with amount above 50 are sorted descending by amount; with one skipped and one
		// taken, only the second of them, B1 at 75.25, remains.
		assertEquals(List.of("ZZid=B1|ZZamount=75.25"), run(orders, 1L, 1L));
	}

	@Test
	void projectsAnAssociationAndAStructuredElementForAPageOfTheRoot() throws Exception {
		Column address = new Column("address").setType(ColumnType.Complex)
				.setComplexCols(List.of(column("city", "ZZaddressZZcity", false, "Edm.String")));
		// Customers sort ascending by id, the last column; the complex address column projects its
		// city under the flattened alias.
		EntityInfo customers = entity("Customers", false, address, column("id", "ZZid", true, "Edm.Int32"));
		customers.getEntitiesExpanded().add(entity("orders", false, column("id", "ordersZZid", true, "Edm.String")));

		// Skipping one customer leaves customers 2 and 3. Customer 3 has no order but is still
		// returned, with null in the order's column, so the offset counts root rows.
		assertEquals(List.of("ZZaddressZZcity=Paris|ZZid=2|ordersZZid=B1", "ZZaddressZZcity=Rome|ZZid=3|ordersZZid=null"),
				run(customers, null, 1L));
	}
}
