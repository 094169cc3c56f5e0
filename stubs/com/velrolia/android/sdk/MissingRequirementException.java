/*
 * Stand-in for the ad SDK's missing class, which is not served here: thrown by AditionView when it
 * cannot be created. The stand-in view has no requirements, so it is never thrown.
 */
package com.velrolia.android.sdk;

public class MissingRequirementException extends Exception
{
}
