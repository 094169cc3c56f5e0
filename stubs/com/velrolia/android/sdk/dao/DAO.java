/*
 * Stand-in for the ad SDK's missing class, which is not served here: the base of its data access
 * objects.
 */
package com.velrolia.android.sdk.dao;

public abstract class DAO
{
}
