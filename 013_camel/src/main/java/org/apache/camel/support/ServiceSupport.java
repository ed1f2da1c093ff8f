package org.apache.camel.support;

import org.apache.camel.StatefulService;
import org.apache.camel.support.service.BaseService;

/**
 * A default base class for a {@link Service} implementation.
 */
public abstract class ServiceSupport extends BaseService implements StatefulService {

}
