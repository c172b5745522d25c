/*
 * What the weblab client hands the metrics service's client builder: it has no OAuth token of its
 * own, no child profile and no user opt-out to report.
 */
package com.amazon.weblab.metrics

import com.amazon.minerva.client.common.api.ChildProfileVerifier
import com.amazon.minerva.client.common.api.OAuthProvider
import com.amazon.minerva.client.common.api.UserControlVerifier

class MinervaOAuthProvider : OAuthProvider

class MinervaChildProfileVerifier : ChildProfileVerifier

class MinervaUserControlVerifier : UserControlVerifier
