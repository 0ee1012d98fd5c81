// Stand-in for the function API's LambdaLogger: the one method that handlers and the runtime call.
package com.amazonaws.services.lambda.runtime;

public interface LambdaLogger {
    /**
     * The library's LambdaLogger also has log(byte[]), but this stub declares only the String
     * form.
     */
    void log(String message);
}
