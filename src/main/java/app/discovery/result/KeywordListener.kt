/*
 * Lets the search host pass keyword changes to the results fragment.
 */
package app.discovery.result

interface KeywordListener {

    public fun onKeywordChanged(keyword: String)


}
