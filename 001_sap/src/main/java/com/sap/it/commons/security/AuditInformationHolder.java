/*
 * Lets an object expose and replace the AuditInformation attached to it.
 */
package com.sap.it.commons.security;

public interface AuditInformationHolder {
	void setAuditInformation(AuditInformation information);

	AuditInformation getAuditInformation();
}
