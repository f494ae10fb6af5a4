// Stand-in for androidx.window's internal EmbeddingCompat, whose served build holds no `a`:
// `a` hands the split info that the window extensions reported to the embedding callback.
package androidx.window.embedding

class EmbeddingCompat {
    companion object {
        fun a(callback: EmbeddingInterfaceCompat.EmbeddingCallbackInterface, compat: EmbeddingCompat, splitInfo: List<*>) {
            callback.onSplitInfoChanged(splitInfo)
        }
    }
}
