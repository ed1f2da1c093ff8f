/*
 * Decorates an existing UriInfo so that the expand, filter, apply and resource-path parts can be
 * replaced without changing the original. Each replaceable part has a flag that its setter turns
 * on. The matching getter returns the stored value once the flag is set and otherwise delegates to
 * the wrapped object, as all other getters do. Setters return the wrapper for chaining, and
 * asUriInfoResource returns the wrapper itself so the overrides stay visible through that view.
 */
package com.sap.gateway.v4.rt.core;

import java.util.List;

import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriInfoAll;
import org.apache.olingo.server.api.uri.UriInfoBatch;
import org.apache.olingo.server.api.uri.UriInfoCrossjoin;
import org.apache.olingo.server.api.uri.UriInfoEntityId;
import org.apache.olingo.server.api.uri.UriInfoKind;
import org.apache.olingo.server.api.uri.UriInfoMetadata;
import org.apache.olingo.server.api.uri.UriInfoResource;
import org.apache.olingo.server.api.uri.UriInfoService;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.queryoption.AliasQueryOption;
import org.apache.olingo.server.api.uri.queryoption.ApplyOption;
import org.apache.olingo.server.api.uri.queryoption.CountOption;
import org.apache.olingo.server.api.uri.queryoption.CustomQueryOption;
import org.apache.olingo.server.api.uri.queryoption.DeltaTokenOption;
import org.apache.olingo.server.api.uri.queryoption.ExpandOption;
import org.apache.olingo.server.api.uri.queryoption.FilterOption;
import org.apache.olingo.server.api.uri.queryoption.FormatOption;
import org.apache.olingo.server.api.uri.queryoption.IdOption;
import org.apache.olingo.server.api.uri.queryoption.OrderByOption;
import org.apache.olingo.server.api.uri.queryoption.SearchOption;
import org.apache.olingo.server.api.uri.queryoption.SelectOption;
import org.apache.olingo.server.api.uri.queryoption.SkipOption;
import org.apache.olingo.server.api.uri.queryoption.SkipTokenOption;
import org.apache.olingo.server.api.uri.queryoption.SystemQueryOption;
import org.apache.olingo.server.api.uri.queryoption.TopOption;

public class UriInfoWrapped implements UriInfo {

  
  /**
   * Source for every getter that is not overridden. It must be non-null before any delegated call.
   */
  UriInfo originalUriInfo;
  
  public UriInfoWrapped(UriInfo uriInfo) {
    this.originalUriInfo=uriInfo;
  }
  
  ExpandOption expandOption;
  /**
   * A separate flag is used instead of a null check, so setting null suppresses the original's
   * $expand rather than falling back to it.
   */
  boolean expandOptionSet=false;
  public UriInfoWrapped setExpandOption(ExpandOption expand) {
    expandOptionSet=true;
    this.expandOption=expand;
    return this;
  }
  ApplyOption applyOption;
  boolean applyOptionSet=false;
  public UriInfoWrapped setApplyOption(ApplyOption apply) {
    applyOptionSet = true;
    this.applyOption=apply;
    return this;
  }
  FilterOption filterOption;
  boolean filterOptionSet=false;
  public UriInfoWrapped setFilterOption(FilterOption filter) {
    filterOptionSet=true;
    this.filterOption=filter;
    return this;
  }
  

  @Override
  public FormatOption getFormatOption() {
    return originalUriInfo.getFormatOption();
  }

  @Override
  public String getFragment() {
    return originalUriInfo.getFragment();
  }

  @Override
  public List<CustomQueryOption> getCustomQueryOptions() {
    return originalUriInfo.getCustomQueryOptions();
  }

  /**
   * After setExpandOption(null) this returns null even if the request carried $expand. Before any
   * set, it returns the original's option.
   */
  @Override
  public ExpandOption getExpandOption() {
    if(!expandOptionSet)
      return originalUriInfo.getExpandOption();
    else 
      return this.expandOption;
  }

  @Override
  public FilterOption getFilterOption() {
    if(!filterOptionSet)
      return originalUriInfo.getFilterOption();
    else 
      return this.filterOption;
  }

  @Override
  public IdOption getIdOption() {
    return originalUriInfo.getIdOption();
  }

  @Override
  public CountOption getCountOption() {
    return originalUriInfo.getCountOption();

  }

  @Override
  public OrderByOption getOrderByOption() {
    return originalUriInfo.getOrderByOption();

  }

  @Override
  public SearchOption getSearchOption() {
    return originalUriInfo.getSearchOption();

  }

  @Override
  public SelectOption getSelectOption() {
    return originalUriInfo.getSelectOption();

  }

  @Override
  public SkipOption getSkipOption() {
    return originalUriInfo.getSkipOption();
  }

  @Override
  public SkipTokenOption getSkipTokenOption() {
    return originalUriInfo.getSkipTokenOption();
  }

  @Override
  public TopOption getTopOption() {
    return originalUriInfo.getTopOption();
  }

  @Override
  public ApplyOption getApplyOption() {
    if(!applyOptionSet)
      return originalUriInfo.getApplyOption();
    else 
      return applyOption;
  }

  /**
   * Follows the same flag rule as the options: a list that was set, even a null or empty one,
   * replaces the original's segments.
   */
  @Override
  public List<UriResource> getUriResourceParts() {
    if(!uriResourcePartsSet)
      return originalUriInfo.getUriResourceParts();
    else 
      return uriResourceParts;
  }

  @Override
  public String getValueForAlias(String alias) {
    return originalUriInfo.getValueForAlias(alias);
  }

  @Override
  public List<String> getEntitySetNames() {
    return originalUriInfo.getEntitySetNames();
  }

  @Override
  public EdmEntityType getEntityTypeCast() {
    return originalUriInfo.getEntityTypeCast();
  }

  /**
   * The kind comes from the original, so it does not change when the resource parts are replaced.
   */
  @Override
  public UriInfoKind getKind() {
    return originalUriInfo.getKind();
  }

  /**
   * Apart from asUriInfoResource, the as* views come from the original and do not show the
   * overrides.
   */
  @Override
  public UriInfoService asUriInfoService() {
    return originalUriInfo.asUriInfoService();
  }

  @Override
  public UriInfoAll asUriInfoAll() {
    return originalUriInfo.asUriInfoAll();
  }

  @Override
  public UriInfoBatch asUriInfoBatch() {
    return originalUriInfo.asUriInfoBatch();
  }

  @Override
  public UriInfoCrossjoin asUriInfoCrossjoin() {
    return originalUriInfo.asUriInfoCrossjoin();
  }

  @Override
  public UriInfoEntityId asUriInfoEntityId() {
    return originalUriInfo.asUriInfoEntityId();
  }

  @Override
  public UriInfoMetadata asUriInfoMetadata() {
    return originalUriInfo.asUriInfoMetadata();
  }

  /**
   * Returning the wrapper keeps the replaced expand, filter, apply and resource parts visible to
   * code that works on the resource view.
   */
  @Override
  public UriInfoResource asUriInfoResource() {
    return this;
  }

  /**
   * This list comes straight from the original and is not updated by any of the setters.
   */
  @Override
  public List<SystemQueryOption> getSystemQueryOptions() {
    return originalUriInfo.getSystemQueryOptions();
  
  }

  @Override
  public List<AliasQueryOption> getAliases() {
    return originalUriInfo.getAliases();
  }
  boolean uriResourcePartsSet=false;
  List<UriResource> uriResourceParts;
  /**
   * Returns UriInfo rather than UriInfoWrapped, so a chain after this call reaches only the
   * interface methods.
   */
  public UriInfo setUriResourceParts(List<UriResource> uriResourceParts) {
    uriResourcePartsSet=true;
    this.uriResourceParts=uriResourceParts;
    return this;
  }
  @Override
  public DeltaTokenOption getDeltaTokenOption() {
    return originalUriInfo.getDeltaTokenOption();
  }

}
