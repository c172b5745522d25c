/*
 * Holds runtime options and flattens two groups of them into semicolon-separated strings. One
 * group is the optional integer settings; the other is the signed settings added through
 * addRustVerifiedSettings. Each string is a flat run of alternating fields, not key=value pairs.
 */
package com.amazon.weblab

class AmazonWeblabRuntimeConfiguration(val logLevel: AmazonWeblabLogLevel = AmazonWeblabLogLevel.ERROR,
                                       val enableGetTreatmentTTLCache: Boolean = false,
                                       val getTreatmentTTLCacheInitCapacity: Int = 512,
                                       val blockOnColdInit: Int? = null,
                                       val blockWhenOlderThan: Int? = null,
                                       val inMemoryTriggerBufferSize: Int? = null,
                                       val enableKotlinAssignment: Boolean = false,
                                       val devMode: Boolean = false) {
    /**
     * The weblab service's base URL, from which the client fetches its files; without one it
     * fetches nothing.
     */
    var serviceBaseUrl: String? = null

    /** Whether the client clears its fetched files, and whether it fetches them anew, when it starts. */
    var cleanUpAtInit: Boolean = false
    var updateAtInit: Boolean = false

    /**
     * Grows with every addRustVerifiedSettings call. Entries with the same name are all kept, in
     * insertion order.
     */
    private var rustVerifiedSettings: MutableList<AmazonWeblabRustVerifiedConfigSettings> = mutableListOf()

    fun addRustVerifiedSettings(configName: String, configValue: String, signature: String) {
        rustVerifiedSettings.add(
            AmazonWeblabRustVerifiedConfigSettings(
                configName,
                configValue,
                signature
            )
        )
    }

    /**
     * Only non-null values are emitted, each as its name followed by its number. For example,
     * blockOnColdInit = 5 with the others null gives "block_on_cold_init;5", and all null gives an
     * empty string.
     */
    fun getSafeSettingString(): String {
        val safeSettings = mutableListOf<String>()

        blockOnColdInit?.let {
            safeSettings.add("block_on_cold_init")
            safeSettings.add(blockOnColdInit.toString())
        }

        blockWhenOlderThan?.let{
            safeSettings.add("block_when_older_than")
            safeSettings.add(blockWhenOlderThan.toString())
        }

        inMemoryTriggerBufferSize?.let{
            safeSettings.add("in_memory_trigger_buffer_size")
            safeSettings.add(inMemoryTriggerBufferSize.toString())
        }

        return safeSettings.joinToString(";")
    }

    fun getVerifiedSettingString(): String {
        val verifiedSettings = mutableListOf<String>()

        // Each entry contributes three fields, so two entries yield
        // name;value;signature;name;value;signature with no separator distinguishing entries.
        rustVerifiedSettings.forEach { verifiedSettingAndValue ->
            verifiedSettings.addAll(
                listOf(
                    verifiedSettingAndValue.name,
                    verifiedSettingAndValue.value,
                    verifiedSettingAndValue.signature
                )
            )
        }

        return verifiedSettings.joinToString(";")
    }
}
