/*
 * Stand-in for the Volcengine APMPlus SDK (served by no registry here): the ids that the app hands
 * to performance reports when they are sent.
 */
package com.bytedance.apm.insight;

public interface IDynamicParams {
    String getSsid();

    String getDid();

    String getUserId();

    String getUserUniqueID();

    String getAbSdkVersion();
}
