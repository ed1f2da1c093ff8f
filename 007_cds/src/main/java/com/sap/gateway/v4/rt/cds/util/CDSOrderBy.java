package com.sap.gateway.v4.rt.cds.util;

import com.sap.gateway.rt.cds.domain.OrderBy;

/**
 * Class to represent an order option in URL, as OrderBy does for the query generator
 *
 */
public class CDSOrderBy extends OrderBy {

}
