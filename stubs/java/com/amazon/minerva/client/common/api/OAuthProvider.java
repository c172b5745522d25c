/*
 * Stand-in for the metrics service client's OAuthProvider, as its builder takes it.
 */
package com.amazon.minerva.client.common.api;

public interface OAuthProvider {
}
