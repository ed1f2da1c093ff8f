/*
 * Holds the settings of one UI data field read from a JSON object and turns them into an OData
 * annotation record. The constructor copies each known key as text and leaves absent keys null.
 * setValue may then rewrite the value path. getRecord builds a fresh CsdlRecord whose type comes
 * from getType and whose properties cover only the fields that are not null.
 */
package com.sap.gateway.v4.rt.cds.ui.annotations;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.olingo.commons.api.edm.provider.annotation.CsdlConstantExpression;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlPath;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlPropertyValue;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlRecord;

/**
 * All fields hold text as read from JSON; type holds a short code that getType translates into a
 * term name.
 */
public class DataField {

    private String type;
    private String label;
    private String iconUrl;
    private String criticality;
    private String dataAction;
    private String invocationGrouping;
    private String semanticObjectAction;
    private String value;
    private String targetElement;
    private String url;

    /**
     * A null node leaves every field null, which later gives a record of type UI.DataField with no
     * properties. Each key present is read through asText, so numbers and booleans arrive in their
     * text form.
     */
    public DataField(JsonNode obj) {
        if (obj != null) {
            criticality = obj.has("criticality") ? obj.findValue("criticality").asText() : null;
            type = obj.has("type") ? obj.findValue("type").asText() : null;
            iconUrl = obj.has("iconUrl") ? obj.findValue("iconUrl").asText() : null;
            label = obj.has("label") ? obj.findValue("label").asText() : null;
            targetElement = obj.has("targetElement") ? obj.findValue("targetElement").asText() : null;
            url = obj.has("url") ? obj.findValue("url").asText() : null;
            criticality = obj.has("criticality") ? obj.findValue("criticality").asText() : null;
            dataAction = obj.has("dataAction") ? obj.findValue("dataAction").asText() : null;
            invocationGrouping = obj.has("invocationGrouping") ? obj.findValue("invocationGrouping").asText() : null;
            semanticObjectAction = obj.has("semanticObjectAction") ? obj.findValue("semanticObjectAction").asText() : null;
            value = obj.has("value") ? obj.findValue("value").asText() : null;
        }
    }

    /**
     * Maps type codes to term names by exact, case-sensitive match. Null and STANDARD both give
     * UI.DataField, and the three AS_ codes share UI.DataFieldForAnnotation. Any other code is
     * prefixed as it stands, so FOO becomes UI.FOO.
     */
    public String getType() {
        if (type == null)
            return "UI.DataField";
        if (type.compareTo("STANDARD") == 0)
            return "UI.DataField";
        if (type.compareTo("FOR_ACTION") == 0)
            return "UI.DataFieldForAction";
        if (type.compareTo("AS_ADDRESS") == 0)
            return "UI.DataFieldForAnnotation";
        if (type.compareTo("AS_CONTACT") == 0)
            return "UI.DataFieldForAnnotation";
        if (type.compareTo("AS_DATAPOINT") == 0)
            return "UI.DataFieldForAnnotation";
        if (type.compareTo("FOR_INTENT_BASED_NAVIGATION") == 0)
            return "UI.DataFieldForIntentBasedNavigation";
        if (type.compareTo("WITH_INTENT_BASED_NAVIGATION") == 0)
            return "UI.DataFieldWithIntentBasedNavigation";
        if (type.compareTo("WITH_NAVIGATION_PATH") == 0)
            return "UI.DataFieldWithNavigationPath";
        if (type.compareTo("WITH_URL") == 0)
            return "UI.DataFieldWithURL";
        return "UI." + type;
    }

    /**
     * When the current value contains dots, builds a slash path from the argument and the dot
     * segments after the first. With argument "X", current "a.b.c" gives "X/b/c" and current
     * "a.b" gives "X/b". Otherwise the argument replaces the value.
     */
    public void setValue(String value) {
        if (this.value != null && this.value.contains(".")) {
            String val = value;
            // Pattern.quote is needed because split takes a regular expression, where a bare dot
            // matches any character. Trailing empty segments are dropped, so a current value of
            // "a.b." also gives "X/b".
            String[] dotSplit = this.value.split(Pattern.quote("."));
            for (int i = 1; i < dotSplit.length; i++)
                val += "/" + dotSplit[i];
            this.value = val;
        } else
            this.value = value;
    }

    /**
     * Each call builds a new record. Properties appear in a fixed order from Label to Value, and
     * each is guarded only by a null check, so an empty string still yields a property. Label,
     * IconUrl, DataAction, InvocationGrouping and SemanticObjectAction become String constants,
     * while TargetElement, Url, Criticality and Value become paths.
     */
    public CsdlRecord getRecord() {
        CsdlRecord record = new CsdlRecord();
        record.setType(getType());
        List<CsdlPropertyValue> propertyValues = new ArrayList<>();
        if (label != null)
            propertyValues.add(new CsdlPropertyValue().setProperty("Label").setValue(new CsdlConstantExpression(CsdlConstantExpression.ConstantExpressionType.String).setValue(label)));
        if (iconUrl != null)
            propertyValues.add(new CsdlPropertyValue().setProperty("IconUrl").setValue(new CsdlConstantExpression(CsdlConstantExpression.ConstantExpressionType.String).setValue(iconUrl)));
        if (targetElement != null)
            propertyValues.add(new CsdlPropertyValue().setProperty("TargetElement").setValue(new CsdlPath().setValue(targetElement)));
        if (url != null)
            propertyValues.add(new CsdlPropertyValue().setProperty("Url").setValue(new CsdlPath().setValue(url)));
        if (criticality != null)
            propertyValues.add(new CsdlPropertyValue().setProperty("Criticality").setValue(new CsdlPath().setValue(criticality)));
        if (dataAction != null)
            propertyValues.add(new CsdlPropertyValue().setProperty("DataAction").setValue(new CsdlConstantExpression(CsdlConstantExpression.ConstantExpressionType.String).setValue(dataAction)));
        if (invocationGrouping != null)
            propertyValues.add(new CsdlPropertyValue().setProperty("InvocationGrouping").setValue(new CsdlConstantExpression(CsdlConstantExpression.ConstantExpressionType.String).setValue(invocationGrouping)));
        if (semanticObjectAction != null)
            propertyValues.add(new CsdlPropertyValue().setProperty("SemanticObjectAction").setValue(new CsdlConstantExpression(CsdlConstantExpression.ConstantExpressionType.String).setValue(semanticObjectAction)));
        if (value != null)
            propertyValues.add(new CsdlPropertyValue().setProperty("Value").setValue(new CsdlPath().setValue(value)));
        record.setPropertyValues(propertyValues);
        return record;
    }
}
