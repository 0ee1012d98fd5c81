// Stand-in for the function API's CognitoIdentity: LambdaContext only returns null for it.
package com.amazonaws.services.lambda.runtime;

/**
 * Empty in this stub, unlike the library's CognitoIdentity, which declares getIdentityId() and
 * getIdentityPoolId().
 */
public interface CognitoIdentity {
}
