/*
 * Holds a treatment assignment together with the token and identifiers that come with it when no
 * trigger is requested. It overrides result and treatment from the AmazonWeblabTreatmentResultBase
 * interface, so code needing only those two can handle it like AmazonWeblabTreatmentResult. Only
 * result, treatment and tokenDoNotUse are required; the rest default, with assignmentIdentifier at
 * -1 and hasV2TokenContents false. @JvmOverloads gives Java callers one constructor per trailing
 * default, since Java cannot use Kotlin default arguments.
 */
package com.amazon.weblab.util

/**
 * Result for a no trigger treatment request.
 *
 * @property result AmazonWeblabResult object representing the result
 * of a Weblab operation
 * @property treatment The assigned treatment for a Weblab
 * @property tokenDoNotUse Raw token bytes, not meant for direct use
 * @property weblabAlias Alias for the weblab
 * @property activationId Activation ID for the weblab
 * @property obfuscatedMarketplaceId Obfuscated marketplace ID
 * @property sessionId Session ID
 * @property directedId Directed ID
 * @property assignmentIdentifier Assigned identifier for the treatment
 * @property hasV2TokenContents Whether the token contents are v2
 *
 * @constructor Constructor for the AmazonWeblabTreatmentNoTriggerResult
 * @param result The result of the treatment
 * @param treatment The treatment of the specified Weblab
 * @param tokenDoNotUse Raw token bytes
 * @param weblabAlias Alias for the weblab
 * @param activationId Activation ID
 * @param obfuscatedMarketplaceId Obfuscated marketplace ID
 * @param sessionId Session ID
 * @param directedId Directed ID
 * @param assignmentIdentifier Assigned identifier for treatment
 * @param hasV2TokenContents Whether the token contents are v2
 */
data class AmazonWeblabTreatmentNoTriggerResult @JvmOverloads constructor(
    override val result: AmazonWeblabResult,
    override val treatment: Int,
    val tokenDoNotUse: ByteArray?,
    val weblabAlias: String = "",
    val activationId: String = "",
    val obfuscatedMarketplaceId: String = "",
    val sessionId: String = "",
    val directedId: String = "",
    val assignmentIdentifier: Int = -1,
    val hasV2TokenContents: Boolean = false
): AmazonWeblabTreatmentResultBase {
    companion object
}
