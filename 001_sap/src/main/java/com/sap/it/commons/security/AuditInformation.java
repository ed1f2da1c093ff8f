/*
 * Carries who started an action and from which source, plus an optional entity, tenant and
 * category, as a serializable value whose fields are bound to XML attributes. The shorter public
 * constructors delegate to the five-argument one and leave the omitted fields null. The protected
 * copy constructor copies all five fields directly. Equality, hashing and toString cover the same
 * five fields, so two instances are equal only when every field matches.
 */
package com.sap.it.commons.security;

import com.sap.it.commons.lang.Equals;
import com.sap.it.commons.lang.Hash;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;

public class AuditInformation implements Serializable {
	private static final long serialVersionUID = 8698771243966873271L;
	@XmlAttribute
	private String userName;
	@XmlAttribute
	private String initiatingSource;
	@XmlAttribute
	private String entity;
    @XmlAttribute
    private String tenantId;
    @XmlAttribute
    private String category;

	/** JAXB */
	@SuppressWarnings("unused")
	private AuditInformation() {
	    // JAXB needs a no-argument constructor. It starts every field at null, and any attribute
	    // missing from the XML stays null after unmarshalling.
	    this(null, null, null, null, null);
	}

	public AuditInformation(String userName, String initiatingSource) {
		// Only user and source are set, and the other three fields stay null. Such an instance is
		// therefore not equal to one with the same user and source that also carries a tenant.
		this(userName, initiatingSource, null, null, null);
	}

    public AuditInformation(String userName, String initiatingSource, String entity, String tenantId) {
        this(userName, initiatingSource, entity, tenantId, null);
    }

    public AuditInformation(String userName, String initiatingSource, String entity, String tenantId, String category) {
        this.userName = userName;
        this.initiatingSource = initiatingSource;
        this.entity = entity;
        this.tenantId = tenantId;
        this.category = category;
    }

    /**
     * Copy constructor; a {@code null} source leaves all fields {@code null}.
     */
    protected AuditInformation(AuditInformation other) {
        if (other == null) {
            userName = null;
            initiatingSource = null;
            entity = null;
            tenantId = null;
            category = null;
        } else {
            userName = other.userName;
            initiatingSource = other.initiatingSource;
            entity = other.entity;
            tenantId = other.tenantId;
            category = other.category;
        }
    }

    public String getUserName() {
		return userName;
	}

	public String getInitiatingSource() {
		return initiatingSource;
	}

    public String getEntity() {
        return entity;
    }

    public String getTenantId() {
        return tenantId;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, which keeps equal instances at equal
        // hash codes.
        return Hash.hash(userName, initiatingSource, entity, tenantId, category);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // instanceof rejects null. It also accepts subclasses, so a subclass instance with the
        // same five fields counts as equal.
        if (!(obj instanceof AuditInformation)) return false;
        AuditInformation other = (AuditInformation) obj;
        return Equals.equals(userName, other.userName)
                && Equals.equals(initiatingSource, other.initiatingSource)
                && Equals.equals(entity, other.entity)
                && Equals.equals(tenantId, other.tenantId)
                && Equals.equals(category, other.category)
                ;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "AuditInformation [userName=" + userName + ", initiatingSource=" + initiatingSource + ", entity="
                + entity + ", tenantId=" + tenantId + ", category=" + category + "]";
    }

}
