/*
 * Looks up collection numbers for one project by combining the caller's local numbers with the
 * remote number list and the latest version record of the typed number. It then ranks the
 * suggestions and decides whether the typed number may be created. local reads only the local
 * numbers; search, suggest and verify all go through lookup, switching the paged list query and
 * the version read on or off. The current callback runs at entry, after each remote call and after
 * any caught failure. Remote errors other than cancellation are returned in the result rather than
 * thrown.
 */
package com.selterio.anyfield.mapgocollection

import com.selterio.anyfield.AnyWebHttpException
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CancellationException

class CollectionNumberLookup(
    private val project: CollectionProject,
    private val transport: NumberLookupTransport,
    private val current: () -> Unit = {},
) {
    // A non-empty invalid query returns invalid at once. An empty query matches every valid local
    // number, because contains of an empty string is true. Ordering puts the exact match first,
    // then prefix matches, then the rest alphabetically: query "A1" over "BA1", "A12" and "A1"
    // gives A1, A12, BA1.
    fun local(input: String, localNumbers: Collection<String>): NumberLookupResult {
        current()
        val query = input.trim()
        if (query.isNotEmpty() && !CollectionRules.validNumber(query)) {
            return NumberLookupResult(rows = emptyList(), canCreate = false, invalid = true)
        }
        val matches = localNumbers
            .filter { CollectionRules.validNumber(it) && it.contains(query, ignoreCase = true) }
            .distinct()
            .sortedWith(compareBy<String> { it != query }.thenBy { !it.startsWith(query, ignoreCase = true) }.thenBy { it })
        // At most 100 rows are kept, and more flags any overflow. canCreate checks exact,
        // case-sensitive membership in the raw local numbers.
        return NumberLookupResult(
            rows = matches.take(100).map { NumberSuggestion(it, true, false) },
            canCreate = query.isNotEmpty() && query !in localNumbers,
            more = matches.size > 100,
        )
    }

    fun search(input: String, localNumbers: Collection<String>): NumberLookupResult =
        lookup(input, localNumbers, searchNumbers = true, readVersion = true)

    fun suggest(input: String, localNumbers: Collection<String>): NumberLookupResult =
        lookup(input, localNumbers, searchNumbers = true, readVersion = false)

    fun verify(input: String, localNumbers: Collection<String>): NumberLookupResult =
        lookup(input, localNumbers, searchNumbers = false, readVersion = true)

    private fun lookup(
        input: String,
        localNumbers: Collection<String>,
        searchNumbers: Boolean,
        readVersion: Boolean,
    ): NumberLookupResult {
        val query = input.trim()
        // Local matches are gathered before the query is validated. They later set the local flag
        // of each suggestion.
        val traditional = localNumbers
            .filter { CollectionRules.validNumber(it) && it.contains(query, ignoreCase = true) }
            .toSet()
        if (query.isNotEmpty() && !CollectionRules.validNumber(query)) {
            return NumberLookupResult(rows = emptyList(), canCreate = false, invalid = true)
        }
        val remote = mutableSetOf<String>()
        var deleted = false
        var version: Int? = null
        var remoteTruncated = false
        // failure is null on success or holds the caught exception. Cancellation is rethrown so it
        // is never reported as an ordinary failure.
        val failure = try {
            current()
            if (searchNumbers) {
                val body = transport.get(
                    "/api/mapgo-projects/${project.id}/collection" +
                        "?number=${URLEncoder.encode(query, "UTF-8")}&page=1&pageSize=100",
                )
                current()
                val rows = body.getJSONArray("rows")
                // A failed check throws, is caught below and ends up in failure, like a transport
                // error.
                check(rows.length() <= 100) { "编号列表无法读取，请重试。" }
                for (row in jsonRows(rows)) {
                    val number = row.getString("number")
                    // Every remote row must carry a valid number and the record id derived from
                    // this project and that number, or the whole lookup fails. Valid rows that do
                    // not contain the query are skipped.
                    check(CollectionRules.validNumber(number) &&
                        row.getString("recordId") == CollectionDataRules.recordId(project.id, number)) {
                        "编号列表与当前项目不一致，请重新打开项目。"
                    }
                    if (number.contains(query, ignoreCase = true)) remote += number
                }
                // More rows exist on the server when its total exceeds the rows returned on this
                // page.
                remoteTruncated = body.getJSONObject("pagination").getInt("total") > rows.length()
            }
            if (readVersion && query.isNotEmpty()) {
                val recordId = CollectionDataRules.recordId(project.id, query)
                val body = try {
                    transport.get("/api/v1/mapgo/projects/${project.id}/numbers/$recordId/latest")
                } catch (exception: AnyWebHttpException) {
                    // A missing number record counts as absent, not as a failure.
                    if (exception.status == 404 && exception.code == "NUMBER_NOT_FOUND") {
                        null
                    } else {
                        throw exception
                    }
                }
                current()
                if (body != null) {
                    check(body.getString("schema") == "mapgo.number-version/v2" &&
                        body.getString("recordId") == recordId &&
                        body.getString("number") == query &&
                        body.getInt("version") >= 0) {
                        "编号资料与当前项目不一致，请重新查询。"
                    }
                    // A deleted record removes the query from the remote set and keeps its
                    // version. A live one adds the query even when the paged list missed it or was
                    // not requested.
                    deleted = body.getBoolean("deleted")
                    version = if (deleted) body.getInt("version") else null
                    if (deleted) remote -= query else remote += query
                }
            }
            null
        } catch (exception: Exception) {
            if (exception is CancellationException) throw exception
            exception
        }.also { if (it != null) current() }
        // A deleted query is also dropped from the local matches. The root-locale lowercase key
        // sorts case-insensitively, and the final raw comparison fixes the order of case variants.
        val combined = (traditional + remote)
            .minus(if (deleted) setOf(query) else emptySet())
            .sortedWith(
                compareBy<String> { it != query }
                    .thenBy { !it.startsWith(query, ignoreCase = true) }
                    .thenBy { it.lowercase(Locale.ROOT) }
                    .thenBy { it },
            )
        val suggestions = combined
            .take(100)
            .map { NumberSuggestion(it, it in traditional, it in remote) }
        // A deleted number may be created again.
        val alreadyAvailable = !deleted && (query in traditional || query in remote)
        // Creation stays possible after a temporary failure or a 409 PROJECT_TRADITIONAL. Any
        // other failure blocks it, even though partial results are still returned.
        val supportedRemoteFailure = failure != null &&
            (temporaryCollectionFailure(failure) ||
                (failure is AnyWebHttpException &&
                    failure.status == 409 && failure.code == "PROJECT_TRADITIONAL"))
        return NumberLookupResult(
            rows = suggestions,
            canCreate = query.isNotEmpty() && !alreadyAvailable &&
                (failure == null || supportedRemoteFailure),
            more = remoteTruncated || combined.size > 100,
            deleted = deleted,
            failure = failure,
            deletedVersion = version,
        )
    }
}

/**
 * IOException and HTTP 408, 429 or any 5xx status count as temporary. Every other error does not.
 */
fun temporaryCollectionFailure(error: Throwable): Boolean = when (error) {
    is IOException -> true
    is AnyWebHttpException -> error.status in listOf(408, 429) || error.status in 500..599
    else -> false
}
