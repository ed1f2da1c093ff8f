/*
 * Keeps two static tables, filled once when the class loads, that pair each keyword with an
 * annotation term and with a value template built from Olingo CSDL expressions. Callers look up
 * the term with getTerm and the filled value with getExpression(keyword, value). That call copies
 * the template with cloneCsdlExpression, then fillInExpression walks the copy. Records go to
 * fillInRecord, collections to fillInCollection and leaf expressions to fillInSimpleExpression,
 * and these call each other for nested shapes. Caller values may be single objects, lists or
 * nested lists that mirror the template's layout.
 */
package com.sap.gateway.v4.rt.cds.ui.annotations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.olingo.commons.api.edm.provider.annotation.CsdlCollection;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlConstantExpression;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlExpression;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlNavigationPropertyPath;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlPath;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlPropertyPath;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlPropertyValue;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlRecord;

/**
 * Builds OData annotation expressions from templates keyed by keyword. Templates hold only
 * types and structure. getExpression(keyword, value) copies a template and fills the copy, so the
 * template stays empty.
 */
public class CsdlExpressionCreationHelper {

    /**
     * termMap maps a keyword to its term. expressionMap maps the keyword to its template.
     */
    static HashMap<String, String> termMap = new HashMap<>();
    static HashMap<String, CsdlExpression> expressionMap = new HashMap<>();

    /**
     * The static block below reads these shared leaf templates, so they must stay declared above
     * it. Java runs static initializers in textual order and would otherwise see null here.
     */
    static CsdlExpression string = new CsdlConstantExpression(CsdlConstantExpression.ConstantExpressionType.String);
    static CsdlExpression bool = new CsdlConstantExpression(CsdlConstantExpression.ConstantExpressionType.Bool);
    static CsdlExpression enumMember = new CsdlConstantExpression(CsdlConstantExpression.ConstantExpressionType.EnumMember);
    static CsdlExpression integer = new CsdlConstantExpression(CsdlConstantExpression.ConstantExpressionType.Int);
    static CsdlExpression path = new CsdlPath();
    static CsdlExpression propertyPath = new CsdlPropertyPath();
    static CsdlExpression navigationPropertyPath = new CsdlNavigationPropertyPath();
    /**
     * Each collection template wraps its own new item instead of reusing the leaf field above.
     * That single item only serves as the pattern that fillInCollection copies once per value.
     */
    static CsdlExpression stringCollection = collection(new CsdlConstantExpression(CsdlConstantExpression.ConstantExpressionType.String));
    static CsdlExpression boolCollection = collection(new CsdlConstantExpression(CsdlConstantExpression.ConstantExpressionType.Bool));
    static CsdlExpression enumMemberCollection = collection(new CsdlConstantExpression(CsdlConstantExpression.ConstantExpressionType.EnumMember));
    static CsdlExpression integerCollection = collection(new CsdlConstantExpression(CsdlConstantExpression.ConstantExpressionType.Int));
    static CsdlExpression pathCollection = collection(new CsdlPath());
    static CsdlExpression propertyPathCollection = collection(new CsdlPropertyPath());
    static CsdlExpression navigationPropertyPathCollection = collection(new CsdlNavigationPropertyPath());

    static {

        // Keywords, terms and expressions are matched by position, so an entry added to one list
        // must go at the same index in the others.
        List<String> keywords = Arrays.asList("hidden", "readOnly", "optional", "mandatory", "masked", "multiLineText", "virtualElement", "ObjectModel.text", "labelElement", "quickInfoElement"
                , "createEnabled", "updateEnabled", "deleteEnabled", "filter", "filterExpressionRestrictions", "semanticObject", "semanticKey", "unitOfMeasure", "currencyCode", "address");
        List<String> terms = Arrays.asList("com.sap.vocabularies.Common.v1.FieldControl", "com.sap.vocabularies.Common.v1.FieldControl", "com.sap.vocabularies.Common.v1.FieldControl", "com.sap.vocabularies.Common.v1.FieldControl",
                "com.sap.vocabularies.Common.v1.Masked", "com.sap.vocabularies.UI.v1.MultiLineText", "Core.Computed", "com.sap.vocabularies.Common.v1.Text", "com.sap.vocabularies.Common.v1.Label", "com.sap.vocabularies.Common.v1.QuickInfo",
                "Capabilities.InsertRestrictions", "Capabilities.UpdateRestrictions", "Capabilities.DeleteRestrictions", "Capabilities.FilterRestrictions", "com.sap.vocabularies.Common.v1.FilterExpressionRestrictions", "com.sap.vocabularies.Common.v1.SemanticObject", "com.sap.vocabularies.Common.v1.SemanticKey", "Measures.Unit", "Measures.ISOCurrency", "Communication.AddressType", "UI.HeaderInfo");
        // A null entry means the keyword has no value template, and getExpression returns null for
        // it. A null inside a record marks a property whose value is left empty.
        List<CsdlExpression> expressions = Arrays.asList(new CsdlConstantExpression(CsdlConstantExpression.ConstantExpressionType.EnumMember, "com.sap.vocabularies.Common.v1.FieldControlType/Hidden")
                , new CsdlConstantExpression(CsdlConstantExpression.ConstantExpressionType.EnumMember, "com.sap.vocabularies.Common.v1.FieldControlType/ReadOnly")
                , new CsdlConstantExpression(CsdlConstantExpression.ConstantExpressionType.EnumMember, "com.sap.vocabularies.Common.v1.FieldControlType/Optional")
                , new CsdlConstantExpression(CsdlConstantExpression.ConstantExpressionType.EnumMember, "com.sap.vocabularies.Common.v1.FieldControlType/Mandatory")
                , null, null, null, string, string, string,
                //Capabilities Features
                record(Arrays.asList("Insertable"), Arrays.asList(bool)),
                record(Arrays.asList("Updatable"), Arrays.asList(bool)),
                record(Arrays.asList("Deletable"), Arrays.asList(bool)),
                record(Arrays.asList("Filterable", "RequiresFilter", "RequiredProperties", "NonFilterableProperties", "FilterExpressionRestrictions"), Arrays.asList(bool, bool, propertyPathCollection, null, null)),
                collection(record(Arrays.asList("Property", "AllowedExpressions"), Arrays.asList(propertyPath, enumMember))),
                string,
                propertyPathCollection,
                path, path,
                record(Arrays.asList("street", "locality", "region", "code", "country", "pobox", "ext", "label", "type"), Arrays.asList(path, path, path, path, path, path, path, path, enumMember))
        );

        for (int i = 0, size = keywords.size(); i < size; i++) {
            termMap.put(keywords.get(i), terms.get(i));
            expressionMap.put(keywords.get(i), expressions.get(i));
        }

    }

    /**
     * Returns the term name for a keyword, or null when the keyword is not in the table; for
     * example "filter" gives "Capabilities.FilterRestrictions".
     */
    public static String getTerm(String word) {
        return termMap.get(word);
    }

    /**
     * Wraps one representative item in a new collection; the clone and fill code expects that item
     * at index 0.
     */
    private static CsdlCollection collection(CsdlExpression representative) {
        CsdlCollection csdlCollection = new CsdlCollection();
        csdlCollection.getItems().add(representative);
        return csdlCollection;
    }

    /**
     * Dispatches on the template's shape. Records and collections take a list, and a single
     * non-list value is wrapped so it fills the first property or yields one item. Every other
     * expression receives value.toString(), so a leaf value must not be null.
     */
    private static CsdlExpression fillInExpression(CsdlExpression csdlExpression, Object value) {
        if (csdlExpression instanceof CsdlRecord || csdlExpression instanceof CsdlCollection) {
            if (csdlExpression instanceof CsdlRecord) {
                return fillInRecord((CsdlRecord) csdlExpression, convertToList(value));
            } else
                return fillInCollection((CsdlCollection) csdlExpression, convertToList(value));
        } else {
            return fillInSimpleExpression(csdlExpression, value.toString());
        }
    }

    /**
     * Replaces the template's items with one fresh copy of the first item per value, each filled
     * recursively. With propertyPathCollection and ["A", "B"] the result is two property paths, A
     * and B, and an empty list yields an empty collection. A collection with no items takes the
     * values as they are instead, so they must already be expressions.
     */
    private static CsdlExpression fillInCollection(CsdlCollection collection, List values) {
        if (!collection.getItems().isEmpty()) {
            CsdlExpression representativeItem = collection.getItems().get(0);
            List<CsdlExpression> items = new ArrayList<>();
            for (Object o : values) {
                CsdlExpression clonedExpression = cloneCsdlExpression(representativeItem);
                items.add(fillInExpression(clonedExpression, o));
            }
            collection.setItems(items);
        } else {
            collection.getItems().addAll(values);
        }
        return collection;
    }

    /**
     * Lists pass through as the same object; any other value, null included, becomes a one-element
     * list.
     */
    private static List convertToList(Object value) {
        if (value instanceof List)
            return (List) value;
        else {
            List wrappingList = new ArrayList();
            wrappingList.add(value);
            return wrappingList;
        }
    }

    /**
     * Sets the text on the expression in place and returns that same object; an expression of any
     * other type, or null, comes back untouched.
     */
    private static CsdlExpression fillInSimpleExpression(CsdlExpression csdlExpression, String value) {
        if (csdlExpression instanceof CsdlConstantExpression)
            csdlExpression.asConstant().setValue(value);
        else if (csdlExpression instanceof CsdlPath)
            csdlExpression.asDynamic().asPath().setValue(value);
        else if (csdlExpression instanceof CsdlPropertyPath)
            csdlExpression.asDynamic().asPropertyPath().setValue(value);
        else if (csdlExpression instanceof CsdlNavigationPropertyPath)
            csdlExpression.asDynamic().asNavigationPropertyPath().setValue(value);
        return csdlExpression;
    }

    /**
     * Returns null for an unknown keyword or for a keyword with no template. It works on a copy so the
     * shared template is never filled.
     */
    public static CsdlExpression getExpression(String keyword, Object value) {
        CsdlExpression csdlExpression = expressionMap.get(keyword);
        if (csdlExpression == null)
            return null;
        // The copy keeps only a constant's type, so the preset enum values in the hidden,
        // readOnly, optional and mandatory templates are not carried over. getExpression("hidden",
        // "X") gives an enum member whose value is "X".
        csdlExpression = cloneCsdlExpression(csdlExpression);
        return fillInExpression(csdlExpression, value);
    }

    /**
     * Returns the stored template object itself, not a copy, so any change made to the result is
     * seen by later calls.
     */
    public static CsdlExpression getExpression(String keyword) {
        return expressionMap.get(keyword);
    }

    /**
     * Pairs each name with the expression at the same index. The expression list must be at least
     * as long as the name list, and a null expression gives a property whose value is empty.
     */
    private static CsdlRecord record(List<String> propertyNames, List<CsdlExpression> csdlExpressions) {
        List<CsdlPropertyValue> csdlPropertyValues = new ArrayList<>();
        for (int i = 0; i < propertyNames.size(); i++)
            csdlPropertyValues.add(new CsdlPropertyValue().setProperty(propertyNames.get(i)).setValue(csdlExpressions.get(i)));
        return new CsdlRecord().setPropertyValues(csdlPropertyValues);
    }

    /**
     * Fills properties by position, so value i goes to property i. A null value marks the property
     * for removal, and a CsdlExpression replaces the property's value as given. A list or single
     * value descends into a nested record or collection, and anything else is set as text. Values
     * must not outnumber properties. For the filter template, [true, false, ["A", "B"]] sets
     * Filterable and RequiresFilter, builds two RequiredProperties paths and drops the two
     * unfilled properties.
     */
    private static CsdlRecord fillInRecord(CsdlRecord record, List values) {
        List<CsdlPropertyValue> propertyValues = record.getPropertyValues();
        List<CsdlPropertyValue> propertyValuesToBeRemoved = new ArrayList<>();
        int i = 0;
        for (i = 0; i < values.size(); i++) {
            CsdlPropertyValue currentPropertyValue = propertyValues.get(i);
            CsdlExpression csdlExpression = currentPropertyValue.getValue();
            // A slot whose template value is null can only be filled by passing a CsdlExpression.
            // A plain value reaches fillInSimpleExpression with null, and the property stays
            // empty.
            Object currentValue = values.get(i);
            if (currentValue == null)
                propertyValuesToBeRemoved.add(currentPropertyValue);
            else if (currentValue instanceof CsdlExpression)
                currentPropertyValue.setValue((CsdlExpression) currentValue);
            else if (csdlExpression instanceof CsdlRecord || csdlExpression instanceof CsdlCollection) {
                if (csdlExpression instanceof CsdlRecord)
                    fillInRecord((CsdlRecord) csdlExpression, convertToList(currentValue));
                else if (csdlExpression instanceof CsdlCollection)
                    fillInCollection((CsdlCollection) csdlExpression, convertToList(currentValue));
            } else
                fillInSimpleExpression(csdlExpression, currentValue.toString());
        }
        // Properties past the last supplied value are dropped from the end, so a shorter value
        // list trims the record to its leading properties.
        while (i < propertyValues.size())
            propertyValues.remove(i);
        // Null-marked properties are removed only after the loop, because removing them during it
        // would shift later properties out of line with their values.
        propertyValues.removeAll(propertyValuesToBeRemoved);
        return record;
    }

    /**
     * Rebuilds the record through record(), carrying property names and cloned values. The copy
     * holds no record type, and the templates set none.
     */
    private static CsdlRecord cloneCsdlRecord(CsdlRecord record) {
        return record(record.getPropertyValues().stream().map(p -> p.getProperty()).collect(Collectors.toList()), record.getPropertyValues().stream().map(p -> cloneCsdlExpression(p.getValue())).collect(Collectors.toList()));
    }

    /**
     * Builds an empty copy of the same shape. Constants keep only their type and paths lose their
     * text. A collection copies only its first item, so it needs at least one, and records are
     * rebuilt member by member. Null or any other type gives null.
     */
    private static CsdlExpression cloneCsdlExpression(CsdlExpression csdlExpression) {
        if (csdlExpression instanceof CsdlConstantExpression) {
            return new CsdlConstantExpression(((CsdlConstantExpression) csdlExpression).getType());
        } else if (csdlExpression instanceof CsdlPath) {
            return new CsdlPath();
        } else if (csdlExpression instanceof CsdlPropertyPath) {
            return new CsdlPropertyPath();
        } else if (csdlExpression instanceof CsdlNavigationPropertyPath) {
            return new CsdlNavigationPropertyPath();
        } else if (csdlExpression instanceof CsdlCollection) {
            return collection(cloneCsdlExpression(((CsdlCollection) csdlExpression).getItems().get(0)));
        } else if (csdlExpression instanceof CsdlRecord) {
            return cloneCsdlRecord((CsdlRecord) csdlExpression);
        }
        return null;
    }


}
