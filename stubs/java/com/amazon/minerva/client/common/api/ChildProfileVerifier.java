/*
 * Stand-in for the metrics service client's ChildProfileVerifier, as its builder takes it.
 */
package com.amazon.minerva.client.common.api;

public interface ChildProfileVerifier {
}
