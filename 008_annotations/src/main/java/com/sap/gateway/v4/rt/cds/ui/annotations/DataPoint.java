/*
 * Turns a JSON description of one data point into an OData UI.DataPoint annotation for Olingo. The
 * constructor copies each recognised key into a flat field, descending into the valueFormat,
 * referencePeriod, criticalityCalculation and trendCalculation objects for their members.
 * getAnnotation then reads only those fields and builds a CsdlAnnotation whose record holds one
 * property value per non-null field. The two steps share nothing but the fields, so getAnnotation
 * may be called any number of times after construction, and each call builds a new annotation
 * tree.
 */
package com.sap.gateway.v4.rt.cds.ui.annotations;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.olingo.commons.api.edm.provider.CsdlAnnotation;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlConstantExpression;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlConstantExpression.ConstantExpressionType;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlPath;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlPropertyValue;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlRecord;

/**
 * Nullable wrapper types let null mean "absent": the constructor leaves a field null when its key
 * is missing, and getAnnotation emits a property only for a non-null field.
 */
public class DataPoint{

	/**
	 * Used twice in the output: as the annotation qualifier and as the Path of the Value property.
	 * Data points for different properties therefore get different qualifiers.
	 */
	String propertyName;	
	String title;
	String description;
	String longDescription;
	Double targetValue; // Edm.Decimal;
	String targetValueElement;
	/**
	 * Kept as the raw nested object. Its presence alone decides whether a UI.NumberFormat record
	 * is emitted, so an object with neither scaleFactor nor numberOfFractionalDigits still yields
	 * an empty ValueFormat record.
	 */
	JsonNode valueFormat;
	Double valueFormatScaleFactor; // Edm.Decimal
	Integer valueFormatNumberOfFractionalDigits;
	String visualization;
	/**
	 * As with valueFormat, its presence alone triggers a UI.ReferencePeriod record, whose three
	 * children come from the fields just below.
	 */
	JsonNode referencePeriod;
	String referenceDescription;
	String referenceStart;
	String referenceEnd;
	/**
	 * Written out as a Path rather than a string constant, so the JSON text is treated as a path
	 * expression.
	 */
	String criticality;
	/**
	 * Presence decides whether a CriticalityCalculation record is emitted; the eight criticality
	 * fields below are filled only from this object.
	 */
	JsonNode criticalityCalculation;
	String criticalityimprovementDirection; 
	Double criticalitytoleranceRangeLowValue; 
	String criticalitytoleranceRangeLowValueElement; 
	Double criticalitytoleranceRangeHighValue; 
	String criticalitytoleranceRangeHighValueElement;
	Double criticalitydeviationRangeLowValue; 
	String criticalitydeviationRangeLowValueElement;
	Double criticalitydeviationRangeHighValue; 
	String criticalitydeviationRangeHighValueElement; 
	String trend;
	/**
	 * Presence decides whether a TrendCalculation record is emitted; the trend fields below are
	 * filled only from this object.
	 */
	JsonNode trendCalculation;
	String trendreferenceValue; 
	/**
	 * The initial false is never written on its own. IsRelativeDifference is emitted only inside a
	 * TrendCalculation record, and when trendCalculation exists the constructor always reassigns
	 * this field, either to the JSON value or to null.
	 */
	Boolean trendisRelativeDifference = false; 
	Double trendupDifference; 
	String trendupDifferenceElement; 
	Double trendstrongUpDifference; 
	String trendstrongUpDifferenceElement; 
	Double trenddownDifference; 
	String trenddownDifferenceElement; 
	Double trendstrongDownDifference; 
	String trendstrongDownDifferenceElement;
	String responsible;
	String responsibleName;


	/**
	 * A null json sets only propertyName, so getAnnotation then yields a record with nothing but
	 * Value. Each lookup first tests has(key), which checks only the node's direct fields. It then
	 * reads with findValue, which walks the fields in order, descends into nested values, and
	 * returns the first field with that name it meets.
	 */
	public DataPoint(String propertyName, JsonNode json){
		this.propertyName = propertyName;
		if( json != null){
			this.title = (json.has("title")) ? json.findValue("title").asText(): null ;
			// This line reads with get, which looks only at the top-level field. The neighbouring
			// lines use findValue, which could meet a description nested under referencePeriod
			// before the top-level one if that object came first in the JSON.
			this.description = (json.has("description")) ? json.get("description").asText(): null ;
			this.longDescription = (json.has("longDescription")) ? json.findValue("longDescription").asText(): null ;
			// asDouble converts both numbers and numeric text: 1500 and "1500" both give 1500.0.
			// Non-numeric text gives 0.0 rather than null, so the TargetValue property is still
			// emitted.
			this.targetValue = (json.has("targetValue")) ? json.findValue("targetValue").asDouble(): null ;
			this.targetValueElement = (json.has("targetValueElement")) ? json.findValue("targetValueElement").asText(): null ;
			// Members of valueFormat are read only when the object is present, so a scaleFactor
			// placed at the top level of the JSON is ignored.
			this.valueFormat = (json.has("valueFormat")) ? json.findValue("valueFormat"): null ;
			if (this.valueFormat != null){
				this.valueFormatScaleFactor = (this.valueFormat.has("scaleFactor")) ? this.valueFormat.findValue("scaleFactor").asDouble(): null ;
				// asInt truncates fractional JSON numbers, so 2.7 becomes 2.
				this.valueFormatNumberOfFractionalDigits = (this.valueFormat.has("numberOfFractionalDigits")) ? this.valueFormat.findValue("numberOfFractionalDigits").asInt(): null ;
			}
			this.visualization = (json.has("visualization")) ? json.findValue("visualization").asText(): null ;
			this.referencePeriod = (json.has("referencePeriod")) ? json.findValue("referencePeriod"): null ;
			// start and end are kept as plain text and later emitted as Paths, not as date
			// constants.
			if (referencePeriod != null){
				this.referenceDescription = (this.referencePeriod.has("description")) ? this.referencePeriod.findValue("description").asText(): null ;
				this.referenceStart = (this.referencePeriod.has("start")) ? this.referencePeriod.findValue("start").asText(): null ;
				this.referenceEnd = (this.referencePeriod.has("end")) ? this.referencePeriod.findValue("end").asText(): null ;
			}
			this.criticality = (json.has("criticality")) ? json.findValue("criticality").asText(): null ;
			this.criticalityCalculation = (json.has("criticalityCalculation")) ? json.findValue("criticalityCalculation"): null ;
			if (this.criticalityCalculation != null){
				// Every criticality member follows the same rule: a missing key leaves the field
				// null, and getAnnotation then skips it inside the CriticalityCalculation record.
				this.criticalityimprovementDirection = (this.criticalityCalculation.has("improvementDirection")) ? this.criticalityCalculation.findValue("improvementDirection").asText(): null ;
				this.criticalitytoleranceRangeLowValue = (this.criticalityCalculation.has("toleranceRangeLowValue")) ? this.criticalityCalculation.findValue("toleranceRangeLowValue").asDouble(): null ;
				this.criticalitytoleranceRangeLowValueElement = (this.criticalityCalculation.has("toleranceRangeLowValueElement")) ? this.criticalityCalculation.findValue("toleranceRangeLowValueElement").asText(): null ;
				this.criticalitytoleranceRangeHighValue = (this.criticalityCalculation.has("toleranceRangeHighValue")) ? this.criticalityCalculation.findValue("toleranceRangeHighValue").asDouble(): null ;
				this.criticalitytoleranceRangeHighValueElement = (this.criticalityCalculation.has("toleranceRangeHighValueElement")) ? this.criticalityCalculation.findValue("toleranceRangeHighValueElement").asText(): null ;
				this.criticalitydeviationRangeLowValue = (this.criticalityCalculation.has("deviationRangeLowValue")) ? this.criticalityCalculation.findValue("deviationRangeLowValue").asDouble(): null ;
				this.criticalitydeviationRangeLowValueElement = (this.criticalityCalculation.has("deviationRangeLowValueElement")) ? this.criticalityCalculation.findValue("deviationRangeLowValueElement").asText(): null ;
				this.criticalitydeviationRangeHighValue = (this.criticalityCalculation.has("deviationRangeHighValue")) ? this.criticalityCalculation.findValue("deviationRangeHighValue").asDouble(): null ;
				this.criticalitydeviationRangeHighValueElement = (this.criticalityCalculation.has("deviationRangeHighValueElement")) ? this.criticalityCalculation.findValue("deviationRangeHighValueElement").asText(): null ;

			}
			this.trend = (json.has("trend")) ? json.findValue("trend").asText(): null ;
			this.trendCalculation = (json.has("trendCalculation")) ? json.findValue("trendCalculation"): null ;
			if (trendCalculation != null){
				this.trendreferenceValue = (this.trendCalculation.has("referenceValue")) ? this.trendCalculation.findValue("referenceValue").asText(): null ;
				// If trendCalculation has no isRelativeDifference, this replaces the false default
				// with null. IsRelativeDifference is then left out of the TrendCalculation record
				// instead of being written as false.
				this.trendisRelativeDifference = (this.trendCalculation.has("isRelativeDifference")) ? this.trendCalculation.findValue("isRelativeDifference").asBoolean(): null ;
				this.trendupDifference = (this.trendCalculation.has("upDifference")) ? this.trendCalculation.findValue("upDifference").asDouble(): null ;
				this.trendupDifferenceElement = (this.trendCalculation.has("upDifferenceElement")) ? this.trendCalculation.findValue("upDifferenceElement").asText(): null ;
				this.trendstrongUpDifference = (this.trendCalculation.has("strongUpDifference")) ? this.trendCalculation.findValue("strongUpDifference").asDouble(): null ;
				this.trendstrongUpDifferenceElement = (this.trendCalculation.has("strongUpDifferenceElement")) ? this.trendCalculation.findValue("strongUpDifferenceElement").asText(): null ;
				this.trenddownDifference = (this.trendCalculation.has("downDifference")) ? this.trendCalculation.findValue("downDifference").asDouble(): null ;
				this.trenddownDifferenceElement = (this.trendCalculation.has("downDifferenceElement")) ? this.trendCalculation.findValue("downDifferenceElement").asText(): null ;
				this.trendstrongDownDifference = (this.trendCalculation.has("strongDownDifference")) ? this.trendCalculation.findValue("strongDownDifference").asDouble(): null ;
				this.trendstrongDownDifferenceElement = (this.trendCalculation.has("strongDownDifferenceElement")) ? this.trendCalculation.findValue("strongDownDifferenceElement").asText(): null ;

			}
			// responsible and responsibleName are read as text but emitted as Paths, like
			// criticality and trend.
			this.responsible = (json.has("responsible")) ? json.findValue("responsible").asText(): null ;
			this.responsibleName = (json.has("responsibleName")) ? json.findValue("responsibleName").asText(): null ;
		}
		


	}

	/**
	 * Builds a new annotation on each call from the current field values. The order of properties
	 * in the record follows the order of the checks below, not the key order in the JSON. Example:
	 * for property "Amount" with {"title":"Revenue","targetValue":1000}, the result is a record
	 * with Value = Path Amount, Title = "Revenue" and TargetValue = "1000.0", under qualifier
	 * Amount.
	 */
	public CsdlAnnotation getAnnotation(){
		
		CsdlAnnotation dataPoint = new CsdlAnnotation();
		dataPoint.setTerm("UI.DataPoint");
		// The qualifier keeps annotations for different properties distinct under the same
		// UI.DataPoint term.
		dataPoint.setQualifier(propertyName);
		
		CsdlRecord parentRecord = new CsdlRecord();
		List<CsdlPropertyValue> propertyValues = new ArrayList<>();
		
		
		// Value is always added and always first. Even with a null propertyName it appears, as a
		// Path holding null.
		propertyValues.add(new CsdlPropertyValue().setProperty("Value").setValue(new CsdlPath().setValue(propertyName)));
		if (title != null)
			propertyValues.add(new CsdlPropertyValue().setProperty("Title").
					setValue(new CsdlConstantExpression(ConstantExpressionType.String).setValue(title)));
		if (description != null)
			propertyValues.add(new CsdlPropertyValue().setProperty("Description").
					setValue(new CsdlConstantExpression(ConstantExpressionType.String).setValue(description)));
		if (longDescription != null)
			propertyValues.add(new CsdlPropertyValue().setProperty("LongDescription").
					setValue(new CsdlConstantExpression(ConstantExpressionType.String).setValue(longDescription)));
		// Decimal constants are written with Double.toString, so 1000 becomes "1000.0" and
		// 12345678 becomes "1.2345678E7".
		if (targetValue != null)
			propertyValues.add(new CsdlPropertyValue().setProperty("TargetValue").
					setValue(new CsdlConstantExpression(ConstantExpressionType.Decimal).setValue(targetValue.toString())));
		// Each ...Element variant is written as a Path, while its plain variant is a constant.
		// Both are emitted when the JSON carries both keys.
		if (targetValueElement!= null)
			propertyValues.add(new CsdlPropertyValue().setProperty("TargetValueElement").
					setValue(new CsdlPath().setValue(targetValueElement)));
		// The nested record is attached only after its children are collected. When neither child
		// exists, an empty list is set and the record has no properties.
		if (valueFormat != null){
			CsdlRecord valueFormatRecord = new CsdlRecord();
			valueFormatRecord.setType("UI.NumberFormat");
			List<CsdlPropertyValue>  valueFormatProperties = new ArrayList<>();
			if (valueFormatScaleFactor != null)
				valueFormatProperties.add(new CsdlPropertyValue().setProperty("ScaleFactor").
						setValue(new CsdlConstantExpression(ConstantExpressionType.Decimal).setValue(valueFormatScaleFactor.toString())));
			if (valueFormatNumberOfFractionalDigits != null)
				valueFormatProperties.add(new CsdlPropertyValue().setProperty("NumberOfFractionalDigits").
						setValue(new CsdlConstantExpression(ConstantExpressionType.Int).setValue(valueFormatNumberOfFractionalDigits.toString())));
			valueFormatRecord.setPropertyValues(valueFormatProperties);
			propertyValues.add(new CsdlPropertyValue().setProperty("ValueFormat").
					setValue(valueFormatRecord));
		}
		if (visualization!= null)
			propertyValues.add(new CsdlPropertyValue().setProperty("Visualization").
					setValue(new CsdlConstantExpression(ConstantExpressionType.String).setValue(visualization)));
		// Description is a string constant here, while Start and End are Paths.
		if (referencePeriod != null){
			CsdlRecord referencePeriodRecord = new CsdlRecord();
			referencePeriodRecord.setType("UI.ReferencePeriod");
			List<CsdlPropertyValue>  referencePeriodProperties = new ArrayList<>();
			if (referenceDescription != null)
				referencePeriodProperties.add(new CsdlPropertyValue().setProperty("Description").
						setValue(new CsdlConstantExpression(ConstantExpressionType.String).setValue(referenceDescription.toString())));
			if (referenceStart != null)
				referencePeriodProperties.add(new CsdlPropertyValue().setProperty("Start").
						setValue(new CsdlPath().setValue(referenceStart)));
			if (referenceEnd != null)
				referencePeriodProperties.add(new CsdlPropertyValue().setProperty("End").
						setValue(new CsdlPath().setValue(referenceEnd)));
			referencePeriodRecord.setPropertyValues(referencePeriodProperties);
			propertyValues.add(new CsdlPropertyValue().setProperty("ReferencePeriod").
					setValue(referencePeriodRecord));
		}
		if (criticality!= null)
			propertyValues.add(new CsdlPropertyValue().setProperty("Criticality").
					setValue(new CsdlPath().setValue(criticality)));
		// The eight criticality children follow a fixed order: the tolerance low and high pairs,
		// then the deviation low and high pairs. Each pair lists the constant before its Element
		// path.
		if (criticalityCalculation != null){
			CsdlRecord criticalityRecord = new CsdlRecord();
			criticalityRecord.setType("UI.CriticalityCalculationType");
			List<CsdlPropertyValue>  criticalityProperties = new ArrayList<>();
			if (criticalityimprovementDirection != null)
				criticalityProperties.add(new CsdlPropertyValue().setProperty("ImprovementDirection").
						setValue(new CsdlConstantExpression(ConstantExpressionType.String).setValue(criticalityimprovementDirection)));
			if (criticalitytoleranceRangeLowValue != null)
				criticalityProperties.add(new CsdlPropertyValue().setProperty("ToleranceRangeLowValue").
						setValue(new CsdlConstantExpression(ConstantExpressionType.Decimal).setValue(criticalitytoleranceRangeLowValue.toString())));
			if (criticalitytoleranceRangeLowValueElement != null)
				criticalityProperties.add(new CsdlPropertyValue().setProperty("ToleranceRangeLowValueElement").
						setValue(new CsdlPath().setValue(criticalitytoleranceRangeLowValueElement)));
			if (criticalitytoleranceRangeHighValue != null)
				criticalityProperties.add(new CsdlPropertyValue().setProperty("ToleranceRangeHighValue").
						setValue(new CsdlConstantExpression(ConstantExpressionType.Decimal).setValue(criticalitytoleranceRangeHighValue.toString())));
			if (criticalitytoleranceRangeHighValueElement != null)
				criticalityProperties.add(new CsdlPropertyValue().setProperty("ToleranceRangeHighValueElement").
						setValue(new CsdlPath().setValue(criticalitytoleranceRangeHighValueElement)));
			if (criticalitydeviationRangeLowValue != null)
				criticalityProperties.add(new CsdlPropertyValue().setProperty("DeviationRangeLowValue").
						setValue(new CsdlConstantExpression(ConstantExpressionType.Decimal).setValue(criticalitydeviationRangeLowValue.toString())));
			if (criticalitydeviationRangeLowValueElement != null)
				criticalityProperties.add(new CsdlPropertyValue().setProperty("DeviationRangeLowValueElement").
						setValue(new CsdlPath().setValue(criticalitydeviationRangeLowValueElement)));
			if (criticalitydeviationRangeHighValue != null)
				criticalityProperties.add(new CsdlPropertyValue().setProperty("DeviationRangeHighValue").
						setValue(new CsdlConstantExpression(ConstantExpressionType.Decimal).setValue(criticalitydeviationRangeHighValue.toString())));
			if (criticalitydeviationRangeHighValueElement != null)
				criticalityProperties.add(new CsdlPropertyValue().setProperty("DeviationRangeHighValueElement").
						setValue(new CsdlPath().setValue(criticalitydeviationRangeHighValueElement)));
			criticalityRecord.setPropertyValues(criticalityProperties);
			propertyValues.add(new CsdlPropertyValue().setProperty("CriticalityCalculation").
					setValue(criticalityRecord));
		}
		// Trend is emitted as a Path, so the JSON text is treated as a path expression rather than
		// as a literal trend value.
		if (trend!= null)
			propertyValues.add(new CsdlPropertyValue().setProperty("Trend").
					setValue(new CsdlPath().setValue(trend)));
		if (trendCalculation != null){
			CsdlRecord trendRecord = new CsdlRecord();
			trendRecord.setType("UI.TrendCalculationType");
			List<CsdlPropertyValue>  trendProperties = new ArrayList<>();
			// ReferenceValue is a Path, unlike the Decimal constants that follow.
			if (trendreferenceValue != null)
				trendProperties.add(new CsdlPropertyValue().setProperty("ReferenceValue").
						setValue(new CsdlPath().setValue(trendreferenceValue)));
			// Boolean.toString gives the Bool constant the text "true" or "false".
			if (trendisRelativeDifference != null)
				trendProperties.add(new CsdlPropertyValue().setProperty("IsRelativeDifference").
						setValue(new CsdlConstantExpression(ConstantExpressionType.Bool).setValue(trendisRelativeDifference.toString())));
			if (trendupDifference != null)
				trendProperties.add(new CsdlPropertyValue().setProperty("UpDifference").
						setValue(new CsdlConstantExpression(ConstantExpressionType.Decimal).setValue(trendupDifference.toString())));
			if (trendupDifferenceElement != null)
				trendProperties.add(new CsdlPropertyValue().setProperty("UpDifferenceElement").
						setValue(new CsdlPath().setValue(trendupDifferenceElement)));
			if (trendstrongUpDifference != null)
				trendProperties.add(new CsdlPropertyValue().setProperty("StrongUpDifference").
						setValue(new CsdlConstantExpression(ConstantExpressionType.Decimal).setValue(trendstrongUpDifference.toString())));
			if (trendstrongUpDifferenceElement != null)
				trendProperties.add(new CsdlPropertyValue().setProperty("StrongUpDifferenceElement").
						setValue(new CsdlPath().setValue(trendstrongUpDifferenceElement)));
			if (trenddownDifference != null)
				trendProperties.add(new CsdlPropertyValue().setProperty("DownDifference").
						setValue(new CsdlConstantExpression(ConstantExpressionType.Decimal).setValue(trenddownDifference.toString())));
			if (trenddownDifferenceElement != null)
				trendProperties.add(new CsdlPropertyValue().setProperty("DownDifferenceElement").
						setValue(new CsdlPath().setValue(trenddownDifferenceElement)));
			if (trendstrongDownDifference != null)
				trendProperties.add(new CsdlPropertyValue().setProperty("StrongDownDifference").
						setValue(new CsdlConstantExpression(ConstantExpressionType.Decimal).setValue(trendstrongDownDifference.toString())));
			if (trendstrongDownDifferenceElement != null)
				trendProperties.add(new CsdlPropertyValue().setProperty("StrongDownDifferenceElement").
						setValue(new CsdlPath().setValue(trendstrongDownDifferenceElement)));
			trendRecord.setPropertyValues(trendProperties);
			propertyValues.add(new CsdlPropertyValue().setProperty("TrendCalculation").
					setValue(trendRecord));
		}
		// Responsible and ResponsibleName come last and are both Paths.
		if (responsible!= null)
			propertyValues.add(new CsdlPropertyValue().setProperty("Responsible").
					setValue(new CsdlPath().setValue(responsible)));
		if (responsibleName!= null)
			propertyValues.add(new CsdlPropertyValue().setProperty("ResponsibleName").
					setValue(new CsdlPath().setValue(responsibleName)));
		// The list is complete at this point. Later additions to propertyValues would change the
		// record already set on the annotation only if the library keeps the same list.
		parentRecord.setPropertyValues(propertyValues);
		dataPoint.setExpression(parentRecord);
		return dataPoint;
	}
	
}
