-- Demo data for the CDS stand-in database (com.sap.db.jdbc.Driver), loaded on the first connection
-- when -Dstubs.db.script=classpath:/cds-demo.sql is set. The container (schema) DEMO holds the
-- context demo::Shop, published as an OData service: Customers (integer key, a structured address,
-- a BLOB and an NCLOB), Orders (string key, a derived type) and Items (a structured key), with the
-- associations orders, customer and items; CDS_CATALOG describes them, CDS_ANNOTATION_VALUES holds
-- their annotations.
CREATE SCHEMA DEMO;
CREATE TABLE DEMO."demo::Shop.Customers" ("id" INTEGER PRIMARY KEY, "name" NVARCHAR(100),
  "address.street" NVARCHAR(100), "address.city" NVARCHAR(100), "photo" BLOB, "notes" NCLOB);
CREATE TABLE DEMO."demo::Shop.Orders" ("id" NVARCHAR(10) PRIMARY KEY, "customerId" INTEGER,
  "amount" DECIMAL(10,2), "currency" NVARCHAR(3), "orderDate" DATE);
CREATE TABLE DEMO."demo::Shop.Items" ("pos.orderId" NVARCHAR(10), "pos.line" INTEGER, "product" NVARCHAR(100),
  "quantity" INTEGER, PRIMARY KEY ("pos.orderId", "pos.line"));

INSERT INTO DEMO."demo::Shop.Customers" VALUES
  (1, 'Ada', 'Main Street 1', 'Berlin', X'89504E470D0A1A0A', 'Prefers mail'),
  (2, 'Bob', 'Elm Road 5', 'Paris', NULL, NULL),
  (3, 'Cleo', 'Oak Lane 9', 'Rome', NULL, NULL);
INSERT INTO DEMO."demo::Shop.Orders" VALUES
  ('A1', 1, 120.50, 'EUR', DATE '2024-01-15'),
  ('A2', 1, 30.00, 'EUR', DATE '2024-02-01'),
  ('B1', 2, 75.25, 'USD', DATE '2024-03-10');
INSERT INTO DEMO."demo::Shop.Items" VALUES ('A1', 1, 'Pen', 10), ('A1', 2, 'Ink', 2), ('B1', 1, 'Paper', 5);

INSERT INTO CDS_CATALOG (SCHEMA_NAME, ARTIFACT_NAME, ARTIFACT_KIND) VALUES
  ('DEMO', 'demo::Shop', 'CONTEXT'),
  ('DEMO', 'demo::Shop.Customers', 'ENTITY'),
  ('DEMO', 'demo::Shop.Orders', 'ENTITY'),
  ('DEMO', 'demo::Shop.Items', 'ENTITY'),
  ('DEMO', 'demo::Shop.Address', 'STRUCTURED_TYPE'),
  ('DEMO', 'demo::Shop.ItemKey', 'STRUCTURED_TYPE');
INSERT INTO CDS_CATALOG (SCHEMA_NAME, ARTIFACT_NAME, ARTIFACT_KIND, TYPE_NAME, LENGTH) VALUES
  ('DEMO', 'demo::Shop.CurrencyCode', 'DERIVED_TYPE', 'NVARCHAR', 3);
INSERT INTO CDS_CATALOG (SCHEMA_NAME, ARTIFACT_NAME, ARTIFACT_KIND, ELEMENT_NAME, IS_KEY, IS_NULLABLE, TYPE_NAME,
  LENGTH, PRECISION, SCALE) VALUES
  ('DEMO', 'demo::Shop.Customers', 'ELEMENT', 'id', 'TRUE', 'FALSE', 'INTEGER', -1, -1, -1),
  ('DEMO', 'demo::Shop.Customers', 'ELEMENT', 'name', 'FALSE', 'TRUE', 'NVARCHAR', 100, -1, -1),
  ('DEMO', 'demo::Shop.Customers', 'ELEMENT', 'address', 'FALSE', 'TRUE', 'demo::Shop.Address', -1, -1, -1),
  ('DEMO', 'demo::Shop.Customers', 'ELEMENT', 'photo', 'FALSE', 'TRUE', 'LARGE_BINARY', -1, -1, -1),
  ('DEMO', 'demo::Shop.Customers', 'ELEMENT', 'notes', 'FALSE', 'TRUE', 'LARGE_STRING', -1, -1, -1),
  ('DEMO', 'demo::Shop.Orders', 'ELEMENT', 'id', 'TRUE', 'FALSE', 'NVARCHAR', 10, -1, -1),
  ('DEMO', 'demo::Shop.Orders', 'ELEMENT', 'customerId', 'FALSE', 'TRUE', 'INTEGER', -1, -1, -1),
  ('DEMO', 'demo::Shop.Orders', 'ELEMENT', 'amount', 'FALSE', 'TRUE', 'DECIMAL', -1, 10, 2),
  ('DEMO', 'demo::Shop.Orders', 'ELEMENT', 'currency', 'FALSE', 'TRUE', 'demo::Shop.CurrencyCode', -1, -1, -1),
  ('DEMO', 'demo::Shop.Orders', 'ELEMENT', 'orderDate', 'FALSE', 'TRUE', 'DATE', -1, -1, -1),
  ('DEMO', 'demo::Shop.Items', 'ELEMENT', 'pos', 'TRUE', 'FALSE', 'demo::Shop.ItemKey', -1, -1, -1),
  ('DEMO', 'demo::Shop.Items', 'ELEMENT', 'product', 'FALSE', 'TRUE', 'NVARCHAR', 100, -1, -1),
  ('DEMO', 'demo::Shop.Items', 'ELEMENT', 'quantity', 'FALSE', 'TRUE', 'INTEGER', -1, -1, -1),
  ('DEMO', 'demo::Shop.Address', 'ELEMENT', 'street', 'FALSE', 'TRUE', 'NVARCHAR', 100, -1, -1),
  ('DEMO', 'demo::Shop.Address', 'ELEMENT', 'city', 'FALSE', 'TRUE', 'NVARCHAR', 100, -1, -1),
  ('DEMO', 'demo::Shop.ItemKey', 'ELEMENT', 'orderId', 'FALSE', 'FALSE', 'NVARCHAR', 10, -1, -1),
  ('DEMO', 'demo::Shop.ItemKey', 'ELEMENT', 'line', 'FALSE', 'FALSE', 'INTEGER', -1, -1, -1);
-- ASSOCIATION_KEYS pairs an element of the source with one of the target: "source=target, ..."
INSERT INTO CDS_CATALOG (SCHEMA_NAME, ARTIFACT_NAME, ARTIFACT_KIND, ELEMENT_NAME, TARGET, MIN_CARDINALITY,
  MAX_CARDINALITY, ASSOCIATION_KEYS) VALUES
  ('DEMO', 'demo::Shop.Customers', 'ASSOCIATION', 'orders', 'demo::Shop.Orders', 0, -1, 'id=customerId'),
  ('DEMO', 'demo::Shop.Orders', 'ASSOCIATION', 'customer', 'demo::Shop.Customers', 0, 1, 'customerId=id'),
  ('DEMO', 'demo::Shop.Orders', 'ASSOCIATION', 'items', 'demo::Shop.Items', 0, -1, 'id=pos.orderId');

INSERT INTO CDS_ANNOTATION_VALUES (SCHEMA_NAME, ARTIFACT_NAME, ELEMENT_NAME, ANNOTATION_NAME, VALUE) VALUES
  ('DEMO', 'demo::Shop', '', 'sap.cds::OData.publish', '{"value":true}'),
  ('DEMO', 'demo::Shop.Customers', '', 'UI', '{"value":{"headerInfo":{"typeName":"Customer","typeNamePlural":"Customers","title":{"value":"name"},"description":{"value":"address.city"}}}}'),
  ('DEMO', 'demo::Shop.Customers', '', 'Consumption', '{"value":{"labelElement":"Customer","quickInfoElement":"Who orders","semanticObject":"Customer"}}'),
  ('DEMO', 'demo::Shop.Customers', '', 'ObjectModel', '{"value":{"createEnabled":true,"updateEnabled":false,"deleteEnabled":false}}'),
  ('DEMO', 'demo::Shop.Customers', 'id', 'UI', '{"value":{"lineItem":[{"position":10,"label":"ID","importance":"HIGH"}],"identification":[{"position":10}],"selectionField":[{"position":10}]}}'),
  ('DEMO', 'demo::Shop.Customers', 'name', 'UI', '{"value":{"lineItem":[{"position":20,"exclude":true}],"fieldGroup":[{"qualifier":"General","position":10,"groupLabel":"General"}],"readOnly":true}}'),
  ('DEMO', 'demo::Shop.Customers', 'name', 'Semantics', '{"value":{"contact":{"type":"PERSON"},"name":{"fullName":true}}}'),
  ('DEMO', 'demo::Shop.Customers', 'name', 'Consumption', '{"value":{"labelElement":"Name","filter":{"mandatory":true}}}'),
  ('DEMO', 'demo::Shop.Customers', 'address', 'UI', '{"value":{"selectionField":[{"position":20,"element":"address.city"}]}}'),
  ('DEMO', 'demo::Shop.Customers', 'notes', 'UI', '{"value":{"hidden":true}}'),
  ('DEMO', 'demo::Shop.Orders', '', 'UI', '{"value":{"chart":[{"qualifier":"ByDate","title":"Amounts","chartType":"BAR","dimensions":["orderDate"],"measures":["amount"],"measureAttributes":[{"measure":"amount","role":"AXIS_1","asDataPoint":true}]}]}}'),
  ('DEMO', 'demo::Shop.Orders', 'id', 'UI', '{"value":{"lineItem":[{"position":10}],"statusInfo":[{"position":10}]}}'),
  ('DEMO', 'demo::Shop.Orders', 'amount', 'UI', '{"value":{"dataPoint":{"title":"Amount","targetValue":100},"mandatory":true}}'),
  ('DEMO', 'demo::Shop.Orders', 'amount', 'Semantics', '{"value":{"amount":{"currencyCode":"currency"}}}'),
  ('DEMO', 'demo::Shop.Orders', 'customerId', 'ObjectModel', '{"value":{"text":{"element":"customer.name"}}}'),
  ('DEMO', 'demo::Shop.Items', 'quantity', 'Semantics', '{"value":{"quantity":{"unitOfMeasure":"product"}}}');

-- Shipments: a plain key followed by a structured key, a BOOLEAN column, a three-part line item
-- value and a filter that is not mandatory.
CREATE TABLE DEMO."demo::Shop.Shipments" ("id" INTEGER, "pos.orderId" NVARCHAR(10), "pos.line" INTEGER,
  "delivered" BOOLEAN, PRIMARY KEY ("id", "pos.orderId", "pos.line"));
INSERT INTO DEMO."demo::Shop.Shipments" VALUES (1, 'A1', 2, TRUE);
INSERT INTO CDS_CATALOG (SCHEMA_NAME, ARTIFACT_NAME, ARTIFACT_KIND, ELEMENT_NAME, IS_KEY, IS_NULLABLE, TYPE_NAME,
  LENGTH, PRECISION, SCALE) VALUES
  ('DEMO', 'demo::Shop.Shipments', 'ENTITY', NULL, NULL, NULL, NULL, NULL, NULL, NULL),
  ('DEMO', 'demo::Shop.Shipments', 'ELEMENT', 'id', 'TRUE', 'FALSE', 'INTEGER', -1, -1, -1),
  ('DEMO', 'demo::Shop.Shipments', 'ELEMENT', 'pos', 'TRUE', 'FALSE', 'demo::Shop.ItemKey', -1, -1, -1),
  ('DEMO', 'demo::Shop.Shipments', 'ELEMENT', 'delivered', 'FALSE', 'TRUE', 'BOOLEAN', -1, -1, -1);
INSERT INTO CDS_ANNOTATION_VALUES (SCHEMA_NAME, ARTIFACT_NAME, ELEMENT_NAME, ANNOTATION_NAME, VALUE) VALUES
  ('DEMO', 'demo::Shop.Shipments', 'pos', 'UI', '{"value":{"lineItem":[{"position":10,"value":"pos.order.id"}]}}'),
  ('DEMO', 'demo::Shop.Shipments', 'delivered', 'Consumption',
   '{"value":{"filter":{"mandatory":false,"selectionType":"SINGLE","multipleSelections":true}}}');
