/*
 * Stand-in: the Swrve analytics SDK's rewards of an in-app purchase. The project only hands it on.
 */
package com.swrve.sdk;

public class SwrveIAPRewards {
}
