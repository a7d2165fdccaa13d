/*
 * Plain data holder grouping a distance, two vectors and a triggering flag, with no behavior of
 * its own.
 */
package com.velreren.qiyivrsdkcore;

class BoundaryTestResult {
    float ClosestDistance;
    Vector3f ClosestPoint;
    Vector3f ClosestPointNormal;
    boolean IsTriggering;
}
