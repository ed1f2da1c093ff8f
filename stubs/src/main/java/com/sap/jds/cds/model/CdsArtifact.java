/* Stand-in for the CDS model library (not served by any registry): an imported CDS artifact
 * (entity, view, structured or derived type) with its elements, associations and annotations. */
package com.sap.jds.cds.model;

import com.sap.jds.cds.model.annotations.CdsAnnotation;
import com.sap.jds.cds.model.assoc.CdsAssociation;
import com.sap.jds.cds.model.assoc.CdsEntityElement;

import java.util.ArrayList;
import java.util.List;

public class CdsArtifact {

	private final CdsIdentifier identifier;
	private final CdsArtifactKind artifactKind;
	private final List<CdsEntityElement> entityElements = new ArrayList<CdsEntityElement>();
	private final List<CdsAssociation> associations = new ArrayList<CdsAssociation>();
	private final List<CdsAnnotation> annotations = new ArrayList<CdsAnnotation>();

	public CdsArtifact(CdsIdentifier identifier, CdsArtifactKind artifactKind) {
		this.identifier = identifier;
		this.artifactKind = artifactKind;
	}

	public CdsIdentifier getIdentifier() {
		return identifier;
	}

	public CdsArtifactKind getArtifactKind() {
		return artifactKind;
	}

	public String getEntityName() {
		return identifier.getEntityName();
	}

	public String getTableName() {
		return identifier.getTableName();
	}

	/** "ns" for "ns::Ctx.Orders"; empty for a name without a namespace. */
	public String getNamespace() {
		String name = getTableName();
		return name.contains("::") ? name.substring(0, name.indexOf("::")) : "";
	}

	/** "Ctx" for "ns::Ctx.Orders": the part between the namespace and the last segment. */
	public String getContextName() {
		String name = getTableName();
		int start = name.contains("::") ? name.indexOf("::") + 2 : 0;
		return name.substring(start, Math.max(start, name.lastIndexOf('.')));
	}

	/** The elements in their catalog order; the list may be added to. */
	public List<CdsEntityElement> getEntityElements() {
		return entityElements;
	}

	/** The associations to other entities or views; the list may be added to. */
	public List<CdsAssociation> getAssociations() {
		return associations;
	}

	public List<CdsAnnotation> getAnnotations() {
		return annotations;
	}
}
