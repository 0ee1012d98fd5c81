// Stand-in for the function API's ClientContext: what a handler reads of its invoker's client context.
package com.amazonaws.services.lambda.runtime;

import java.util.Map;

/**
 * Unlike the library's ClientContext, which also declares getClient(), this stub has only these
 * two maps.
 */
public interface ClientContext {
    Map<String, String> getCustom();

    Map<String, String> getEnvironment();
}
